/*
 * Loads a PNG file from the application resources into memory, finds its palette chunk, and edits
 * the palette colors in place so an indexed image can be recolored without decoding its pixels.
 * load reads the whole file and records the chunk's offsets; adjustHsv and toGrayscale rewrite the
 * three-byte color entries in the shared byte array; toImage then recomputes that chunk's CRC-32
 * and builds an Image from the modified bytes. Edits must come before toImage, and each later edit
 * needs another toImage call for its colors and CRC to take effect.
 */
package RenroNex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.util.ContextHolder;

public final class PngImage {
    /**
     * CRC-32 lookup table shared by all instances; built on the first toImage call and reused
     * after that.
     */
    private static int[] crc_table = null;
    /**
     * Entire PNG file; color edits and the new CRC are written straight into this array.
     */
    private byte bytes[];
    /**
     * Copy of the palette chunk taken at load time; the shown code uses only its length, so later
     * edits to bytes do not reach it.
     */
    private byte chunk[];
    private int chunk_offset;
    private int pixel_offset;
    private int crc_offset;
    private int pixel_count;

    /**
     * Only load creates instances; the constructor forces a garbage collection and prints the heap
     * in use, in kilobytes.
     */
    private PngImage() {
        System.gc();
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        System.out.println("kpngUtils() useMemory:" + (usedMemory / 1024));
    }

    /**
     * Counts a stream's bytes by reading one at a time to the end; returns -1 for a null stream
     * and the count so far if a read fails. The stream is consumed, so callers must open a fresh
     * one to read the data.
     */
    private static int countBytes(InputStream stream) {
        if (stream != null) {
            int count = 0;
            do {
                try {
                    int value = stream.read();
                    if (value != -1) {
                        count++;
                    } else {
                        return count;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return count;
                }
            } while (true);
        } else {
            return -1;
        }
    }

    public static PngImage load(String s) {
        if (s == null) {
            return null;
        }
        // The resource is opened twice: once to size the buffer, then again to fill it, because
        // the first stream is left at its end.
        int size = resourceSize(s);
        if (size == -1) {
            return null;
        }
        InputStream stream = ContextHolder.getResourceAsStream(s.getClass(), s);
        if (stream == null) {
            return null;
        }
        byte data[] = new byte[size];
        try {
            try {
                new DataInputStream(stream).readFully(data);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            try {
                stream.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }
        int end = data.length - 4;
        int offset = -1;
        // Scans for the four-byte chunk type marker; the chunk begins four bytes earlier, at its
        // big-endian length field.
        for (int pos = 0; pos < end; pos++) {
            if ((data[pos] & 0xff) != 80 || (data[pos + 1] & 0xff) != 76 || (data[pos + 2] & 0xff) != 84 || (data[pos + 3] & 0xff) != 69) {
                continue;
            }
            offset = pos - 4; // chunk头开始位置
            break;
        }

        if (offset == -1) {
            return null;
        }

        /*头*/
        int chunkLength = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
        // Each palette entry is three bytes of red, green and blue, so a length not divisible by
        // three is rejected.
        if (chunkLength % 3 != 0) {
            return null;
        }

        // A chunk is length field (4) + type (4) + data + CRC (4); for example chunkLength 48
        // gives a 60-byte copy, 16 colors, and a CRC at offset + 56.
        byte chunk[] = new byte[chunkLength + 12]; // pixel块
        System.arraycopy(data, offset, chunk, 0, chunk.length); // 开始位置~结束位置
        PngImage png = new PngImage();
        png.bytes = data;

        png.chunk = chunk;
        png.chunk_offset = offset; // 分块头开始坐标
        png.pixel_offset = offset + 8; // 分块颜色内容开始坐标
        png.crc_offset = offset + (chunk.length - 4); // chunk CRC 开始坐标
        png.pixel_count = chunkLength / 3; // 调色板颜色数
        return png;
    }

    /**
     * Maps a hue to one channel value between low and high: rising over 0-60, at high up to 180,
     * falling over 180-240, at low after that; hue is wrapped once into 0-359. For example low 50,
     * high 200, hue 30 gives 50 + 150*30/60 = 125.
     */
    private static int hueToChannel(int low, int high, int hue) {
        if (hue < 0) {
            hue += 360;
        }

        if (hue >= 360) {
            hue -= 360;
        }

        return hue < 60 ? low + (high - low) * hue / 60 : (hue < 180 ? high : (hue < 240 ? low + (high - low) * (240 - hue) / 60 : low));
    }

    private static int resourceSize(String s) {
        InputStream stream = ContextHolder.getResourceAsStream(s.getClass(), s);
        int size = countBytes(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * 重新计算调色板块的 CRC，转换回 png 图像
     */
    public final Image toImage() {
        // The CRC covers the type and data bytes but not the length field: it starts four bytes
        // into the chunk and spans chunkLength + 4 bytes.
        int crcStart = chunk_offset + 4;
        int crcLength = chunk.length - 8;

        // crc32 start ************
        byte[] data = bytes;
        int start = crcStart;
        int length = crcLength;
        int crc = 0;
        if (crc_table == null) {
            crc_table = new int[256];

            // Reflected CRC-32 table: each entry shifts its index right eight times, xoring the
            // polynomial whenever the low bit is set.
            for (int n = 0; n < 256; ++n) {
                int c = n;

                for (int bit = 0; bit < 8; ++bit) {
                    if ((c & 1) > 0) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }

                crc_table[n] = c;
            }
        }

        if (data == null) {
            throw new NullPointerException();
        } else if (start < 0 || start > data.length || length < 0 || start + length > data.length || start + length < 0) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            crc =  -1;
        } else {
            // The register starts at all ones and is inverted at the end, as CRC-32 requires; each
            // byte indexes the table through the low eight bits.
            int running = -1;

            for (int idx = 0; idx < length; ++idx) {
                running = crc_table[(running ^ data[start + idx]) & 255] ^ running >>> 8;
            }

            crc =  ~running;
        }

        // Stored big-endian in the chunk's CRC field after the data, so a PNG decoder accepts the
        // modified palette.
        bytes[crc_offset] = (byte) (crc >> 24);
        bytes[crc_offset + 1] = (byte) (crc >> 16 & 0xFF);
        bytes[crc_offset + 2] = (byte) (crc >> 8 & 0xFF);
        bytes[crc_offset + 3] = (byte) (crc & 0xFF);
        // crc32 end
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * @param dh 色相(0~360)
     * @param ds	饱和度(0 ~ 255)
     * @param dl	亮度(0 ~ 255)
     */
    public final void adjustHsv(int dh, int ds, int dl) {
        // Each palette entry is converted to hue (0-359) and to saturation and lightness scaled to
        // 0-255, shifted by the deltas, clamped, and converted back.
        for (int i = 0; i < pixel_count; i++) {
            int p = pixel_offset + i * 3;
            int h, s, l;
            int r, g, b;

            r = (int) (bytes[p] & 0xFF);
            g = (int) (bytes[p + 1] & 0xFF);
            b = (int) (bytes[p + 2] & 0xFF);

            int max, min, chroma;
            min = Math.min(r, Math.min(b, g));
            max = Math.max(r, Math.max(b, g));
            chroma = max - min;
            l = (max + min) / 2;
            if (chroma == 0) {
                h = 0;
                s = 0;
            } else {
                if (l < 128) {
                    s = 256 * chroma / (max + min);
                } else {
                    s = 256 * chroma / (512 - max - min);
                }
                // Integer hue from each channel's distance to max; for pure red (255,0,0) chroma
                // is 255 and hb and hg both come to 240, so h = 0, with l = 127 and s clamped from
                // 256 to 255.
                int hr = (360 * (max - r) / 6 + 360 * chroma / 2) / chroma;
                int hg = (360 * (max - g) / 6 + 360 * chroma / 2) / chroma;
                int hb = (360 * (max - b) / 6 + 360 * chroma / 2) / chroma;
                if (r == max) {
                    h = hb - hg;
                } else if (g == max) {
                    h = 120 + hr - hb;
                } else if (b == max) {
                    h = 240 + hg - hr;
                } else {
                    h = 0;
                }
                if (h < 0) {
                    h += 360;
                }
                if (h >= 360) {
                    h -= 360;
                }

                if (l >= 256) {
                    l = 255;
                }
                if (s >= 256) {
                    s = 255;
                }
            }

            h += dh; // hue
            s += ds;
            l += dl;
            // Hue is clamped to 0-360 rather than wrapped, so a large dh stops at the end of the
            // hue range.
            if (h < 0) {
                h = 0;
            }
            if (s < 0) {
                s = 0;
            }

            if (l < 0) {
                l = 0;
            }
            if (h > 360) {
                h = 360;
            }
            if (s > 255) {
                s = 255;
            }
            if (l > 255) {
                l = 255;
            }

            if (s == 0) {
                r = g = b = l;
            } else {
                int q, j;

                // q and j are the upper and lower channel bounds; for h 0, s 255, l 127 this gives
                // q 253 and j 1, so red comes out at 253 and green and blue at 1.
                if (l < 128) {
                    q = l * (s + 256) / 256;
                } else {
                    q = l + s - (l * s / 256);
                }
                j = 2 * l - q;
                r = hueToChannel(j, q, h + 120);
                g = hueToChannel(j, q, h);
                b = hueToChannel(j, q, h - 120);
            }
            // Packs the channels into one int, then unpacks them byte by byte, keeping the low
            // eight bits of each.
            l = r + (g << 8) + (b << 8 << 8);
            bytes[p] = (byte) (l & 0xff);
            bytes[p + 1] = (byte) ((l >> 8) & 0xff);
            bytes[p + 2] = (byte) ((l >> 16) & 0xff);
        }
    }

    /**
     * Replaces each palette color with the truncated mean of its channels, so (10, 20, 31) becomes
     * 20 in all three; call toImage afterwards to apply it.
     */
    public final void toGrayscale() {
        int l, j, k;
        for (int i = 0; i < pixel_count; i++) {
            int p = pixel_offset + i * 3;
            j = bytes[p] & 0xFF;
            k = bytes[p + 1] & 0xFF;
            l = bytes[p + 2] & 0xFF;
            l = (j + k + l) / 3;
            bytes[p] = (byte) l;
            bytes[p + 1] = (byte) l;
            bytes[p + 2] = (byte) l;
        }
    }
}
