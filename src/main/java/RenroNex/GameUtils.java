/*
 * Static helpers for random numbers, binary stream reading, resource and text loading, number
 * formatting, string splitting and sorting. readInt, readUnsignedByte and readUnsignedShort treat
 * a negative read result as end of stream and throw EOFException. readString builds on two of them
 * to decode length-prefixed strings.
 */
package RenroNex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.util.ContextHolder;

public final class GameUtils {

	private GameUtils() { /* 防止外部创建 */ }

	private static Random random = new Random();
	private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// 使用位掩码确保非负结果
	public static int randomInt(int maxExclusive) {
		// maxExclusive must be positive: clearing the sign bit makes the value non-negative, and
		// zero throws ArithmeticException from the modulo.
		return (random.nextInt() & Integer.MAX_VALUE) % maxExclusive;
	}

	public static int randomRange(int min, int max) {
		// Both ends are inclusive: randomRange(3, 5) calls randomInt(3) and adds 3, giving 3, 4 or
		// 5.
		return randomInt((max - min) + 1) + min;
	}

	/**
	 * 从输入流中读入一个无符号的8位整数，流结束时抛出EOFException
	 */
	public static int readUnsignedByte(InputStream in) throws IOException {
		// @从输入流中读入一个无符号的8位整数
		int ret;
		if ((ret = in.read()) < 0) {
			throw new EOFException();
		}
		return ret;
	}

	/**
	 * 从输入流中读 4byte（Int）
	 * 
	 * @param type
	 *            大小 0 前大后小 1 反之
	 */
	public static int readInt(InputStream in, int type) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();

		// A -1 from any of the four reads makes the OR negative.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		// Bytes 01 02 03 04 give 0x01020304 for type 0 and 0x04030201 for any other type.
		if (type == 0) {
			return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
		} else {
			return (ch1 + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
		}
	}

	public static long currentTime() {
		return (System.currentTimeMillis());
	}

	public static Actor loadImage(String filename) {
		Actor image = null;
		try {
			// On IOException the name is printed and null is returned, so callers must check the
			// result.
			image = Actor.load(filename, null);
		} catch (IOException e) {
			System.out.println("can't load image" + filename);

		}
		return image;
	}

	/**
	 * 
	 * @param denomitor
	 *            除数
	 */
	public static String formatDecimal(long total, long denomitor) {
		// 格式化成 整数.小数
		long a, b;
		a = total / denomitor;
		// The fraction is in hundredths of denomitor, padded to two digits: 1536 over 1024 gives
		// "1.50" and 1034 over 1024 gives "1.00".
		b = (total % denomitor) * 100 / denomitor;
		StringBuffer buf = new StringBuffer();
		buf.append(a);
		buf.append(".");
		if (b < 10) {
			buf.append('0');
		}
		buf.append(b);
		return buf.toString();
	}

	public static void sort(Object a[], int lo0, int hi0, boolean asc,
			int sortType, ElementComparator elementComparator) {
		// Hoare-style quicksort on the inclusive range lo0..hi0, partitioned around the middle
		// element. The comparator receives sortType and asc and so decides both key and direction.
		// Equal pairs are not swapped, but both indices still move on, and each side is sorted
		// recursively once the indices cross.
		int lo = lo0;
		int hi = hi0;
		if (hi0 > lo0) {
			Object mid = a[(lo0 + hi0) / 2];
			while (lo <= hi) {
				while ((lo < hi0)
						&& (elementComparator.compare(a[lo], mid, sortType, asc) < 0)) {
					++lo;
				}
				while ((hi > lo0)
						&& (elementComparator.compare(a[hi], mid, sortType, asc) > 0)) {
					--hi;
				}
				if (lo <= hi) {
					if (elementComparator.compare(a[lo], a[hi], sortType, asc) != 0) {
						Object T = a[lo];
						a[lo] = a[hi];
						a[hi] = T;

					}
					++lo;
					--hi;
				}
			}
			if (lo0 < hi) {
				sort(a, lo0, hi, asc, sortType, elementComparator);
			}
			if (lo < hi0) {
				sort(a, lo, hi0, asc, sortType, elementComparator);
			}
		}
	}

	public static String[] split(String str, char c) {
		if (str == null)
			return null;
		// 将字符串分割
		Vector vector = new Vector();
		int len = str.length();
		int indexStart = 0;
		for (int i = 0; i < len; i++) {
			// Empty tokens are dropped: leading, trailing and doubled separators add nothing, so
			// "a,,b," split on ',' gives {"a", "b"}; null input or a string with no tokens returns
			// null.
			if (str.charAt(i) != c) {
				if (i == len - 1) {
					vector.addElement(str.substring(indexStart, len));
				}
				continue;
			}
			if (i - indexStart >= 1) {
				vector.addElement(str.substring(indexStart, i));
			}
			indexStart = i + 1;
		}
		int count = vector.size();
		if (count == 0)
			return null;
		String strs[] = new String[count];
		for (int i = 0; i < count; i++) {
			strs[i] = (String) vector.elementAt(i);
		}
		return strs;
	}

	public static int readUnsignedShort(InputStream in, int type) throws IOException {
		// 从输入流中读一个无符号的16位整数，低字节在前
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		// type is ignored and the low byte comes first, so bytes 0x34 0x12 give 0x1234.
		int r = (ch1 << 0) + (ch2 << 8);
		return r;
	}

	/**
	 * 从资源中获取输入流
	 */
	public static InputStream getResourceStream(String iResourceName) {
		// The lookup is given String's class together with the name.
		InputStream inStream = ContextHolder.getResourceAsStream(iResourceName.getClass(), iResourceName);
		return inStream;
	}

	/** The whole resource, or null when it is missing. */
	public static byte[] readResource(String path) {
		try {
			InputStream in = getResourceStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			// Copies in 512-byte chunks until read reports no more data; an IOException returns
			// null, the same as a missing resource.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** The non-blank lines of UTF-8 text, trimmed. */
	public static Vector readLines(byte[] data) {
		Vector lines = new Vector();
		String text;
		try {
			// UnsupportedEncodingException is an IOException, so an unsupported encoding yields an
			// empty list.
			text = new String(data, "UTF-8");
		} catch (IOException e) {
			return lines;
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// trim also strips a trailing carriage return, so CRLF text gives the same lines as LF
			// text.
			String line = text.substring(start, end).trim();
			if (line.length() > 0) {
				lines.addElement(line);
			}
			start = end + 1;
		}
		return lines;
	}

	/**
	 * 获取系统默认的FONT
	 * 
	 * @return
	 */
	public static Font getDefaultFont() {
		return defaultFont;
	}

	public static String readString(InputStream in, int type) {
		StringBuffer strBuffer = null;
		String str = null;
		try {
			strBuffer = new StringBuffer();
			int length = 0;
			// The layout is one unsigned length byte (0 to 255) followed by that many 16-bit
			// little-endian character codes; running out of bytes prints an error and returns
			// null.
			length = readUnsignedByte(in);
			int t1;
			strBuffer.setLength(length);
			for (int i = 0; i < length; i++) {
				// 两个字节
				t1 = readUnsignedShort(in, 1);
				// t1 映射到一个字符上
				strBuffer.setCharAt(i, (char) (t1));
			}
			str = strBuffer.toString();

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("字符串格式错误:" + 0);
			str = null;
		}
		return str;
	}

}
