/*
 * Reads named byte entries from one packed archive kept open as a single forward-moving stream.
 * open parses the header and an index of key hashes plus offset, size and flag records, and
 * returns null if the header is rejected. readAll sorts the requested keys by stored offset so
 * that reads mostly skip forward, then puts results back in the caller's order. readEntry rewinds
 * by reset or by reopening when an entry lies behind the current position. loadEntries wraps open,
 * readAll and close over resourcePath.
 */
package RenroNex;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import app.game.ScriptGameCanvas;
import javax.microedition.util.ContextHolder;

public final class PackedResources
{
	public static String resourcePath = "";
	
	/**
	 * Static, so once a reset fails every later instance goes straight to reopening the source on
	 * a backward seek.
	 */
	private static boolean resetSupported = true;
	
	private InputStream stream;

	private String sourceName;
	private int[] keyHashes;
	private int[] offsets;
	private int[] sizes;
	private int[] flags;
	/**
	 * Byte offset within the data area that follows the index; offsets are compared against it to
	 * decide between skipping and rewinding.
	 */
	private int position;
	private int entryCount;
	
	private static boolean enabled = true;
	
	private PackedResources() {}

	private static int readByte(InputStream dataInputStream) throws IOException {
		int read = dataInputStream.read();
		if (read < 0) {
			throw new EOFException();
		}
		return read;
	}
	
	/**
	 * number 0 means big-endian, anything else little-endian; for bytes 01 02 03 04 that gives
	 * 0x01020304 or 0x04030201.
	 */
	private static int bytesToInt(InputStream dataInputStream, int number) throws Exception {
		int read = dataInputStream.read();
		int read2 = dataInputStream.read();
		int read3 = dataInputStream.read();
		int read4 = dataInputStream.read();
		if ((read | read2 | read3 | read4) < 0) {
			throw new EOFException();
		}
		if (number == 0) {
			return (read & 0xff) << 24 | (read2 & 0xff) << 16 | (read3 & 0xff) << 8 | (read4 & 0xff);
		}
		return (read & 0xff) | (read2 & 0xff) << 8 | (read3 & 0xff) << 16 | (read4 & 0xff) << 24;
	}

	
	/**
	 * Orders keys by their stored data offset rather than by text, and throws
	 * IllegalArgumentException if either key is absent from the index.
	 */
	private int compareKeys(String firstKey, String secondKey) {
		int firstOffset = offsetOf(firstKey), secondOffset = offsetOf(secondKey);
		if ((firstOffset | secondOffset) < 0) {
			throw new IllegalArgumentException();
		}
		if (firstOffset > secondOffset) {
			return 1;
		}
		if (firstOffset < secondOffset) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * The header is 16 bytes: two signature bytes, a version byte, a format byte and three ints of
	 * which only the last (the entry count) is kept. For format byte 0x81, byteOrder is 1
	 * (little-endian) and the low nibble 1 passes the check.
	 */
	public static PackedResources open(String resourceName) {
		try {
			PackedResources packedResources = null;
			if (resourceName != null)
			{
				// String.class serves as the lookup context passed to the resource loader.
				InputStream stream = ContextHolder.getResourceAsStream(resourceName.getClass(), resourceName);
				if (stream != null) {
					try {
						int read = stream.read();
						int read2 = stream.read();
						if ((read | read2) < 0) {
							throw new EOFException();
						}
						final int resourcesVersionNumber = readByte(stream);
						final int formatFlags = readByte(stream);
						// bit 7 set means the integers are little-endian
						int byteOrder = (formatFlags & 0x80) >> 7;
						bytesToInt(stream, byteOrder);
						bytesToInt(stream, byteOrder);
						int count = bytesToInt(stream, byteOrder);
						// Only a stream starting with 0x5243, low format nibble 1 and version 1 is
						// accepted; any other header yields null and closes the stream.
						if (((read & 0xFF) << 8 | (read2 & 0xFF)) == 0x5243 && (formatFlags & 0xF) == 1 && resourcesVersionNumber == 1) {
							int[] hashes = new int[count];
							int[] entryOffsets = new int[count];
							int[] entrySizes = new int[count];
							int[] entryFlags = new int[count];
							for (int i = 0; i < count; ++i) {
								hashes[i] = bytesToInt(stream, byteOrder);
							}
							for (int i = 0; i < count; ++i) {
								entryOffsets[i] = bytesToInt(stream, byteOrder);
								entrySizes[i] = bytesToInt(stream, byteOrder);
								entryFlags[i] = bytesToInt(stream, byteOrder);
							}
							PackedResources resources = new PackedResources();
							resources.entryCount = count;
							resources.keyHashes = hashes;
							resources.offsets = entryOffsets;
							resources.sizes = entrySizes;
							resources.flags = entryFlags;
							resources.sourceName = resourceName;
							resources.stream = stream;
							resources.position = 0;
							packedResources = resources;
						} else {
							stream.close();
						}
					} catch (Exception e) {
						// The stream is closed on any parse failure before the exception goes on
						// to the caller.
						stream.close();
						throw e;
					}
				}
			}
			return packedResources;
		} catch (Throwable thrown) {
			// Checked exceptions reach the caller unwrapped even though the method declares none.
			throw rethrow(thrown);
		}
	}

	
	/**
	 * Quicksort over keys[firstIndex..secondIndex] that swaps indices in step with keys, so each
	 * index still names the key's original slot; it reorders the caller's array in place.
	 */
	private void sortKeys(final String[] keys, final int[] indices, final int firstIndex, final int secondIndex) {
		int left = firstIndex;
		int right = secondIndex;
		if (secondIndex > firstIndex) {
			// + binds before >>>, so this takes the middle element (firstIndex + secondIndex) / 2.
			final String pivot = keys[firstIndex + secondIndex >>> 1];
			do {
				while (left < secondIndex && this.compareKeys(keys[left], pivot) < 0) {
					++left;
				}
				while (right > firstIndex && this.compareKeys(keys[right], pivot) > 0) {
					--right;
				}
				if (left <= right) {
					final String tmpKey = keys[left];
					keys[left] = keys[right];
					keys[right] = tmpKey;
					final int tmpIndex = indices[left];
					indices[left] = indices[right];
					indices[right] = tmpIndex;
					--right;
					++left;
				}
			}
			while (left <= right);
			if (firstIndex < right) {
				this.sortKeys(keys, indices, firstIndex, right);
			}
			if (left < secondIndex) {
				this.sortKeys(keys, indices, left, secondIndex);
			}
		}
	}
	
	
	/**
	 * When packed is false the key is loaded as a standalone resource instead of an archive entry;
	 * a key missing from the index yields null.
	 */
	private byte[] readEntry(final String key, final boolean packed) {
		try {
			byte[] array = null;
			if (packed) {
				final int index = this.indexOf(key);
				if (index != -1) {
					final int offset = this.offsets[index];
					final int size = this.sizes[index];
					final int delta = offset - this.position;
					if (delta >= 0) {
						this.position += delta;
						this.stream.skip(delta);
					}
					else {
						try {
							if (this.sourceName != null && this.stream != null) {
								InputStream inputStream;
								// A successful reset is treated as returning to the start of the
								// file, so the header and index are skipped again below just as
								// after a reopen.
								if (resetSupported) {
									try {
										this.stream.reset();
									}
									catch (IOException ioe) {
										resetSupported = false;
										this.stream.close();
										inputStream = (this.stream = ScriptGameCanvas.openRes(this.sourceName.getClass(), this.sourceName));
										if (inputStream == null) {
											throw new IOException();
										}
									}
								}
								else {
									if (this.stream != null) {
										this.stream.close();

										this.stream = null;

									}
									inputStream = (this.stream = ScriptGameCanvas.openRes(this.sourceName.getClass(), this.sourceName));
									if (inputStream == null) {
										throw new IOException();
									}
								}
								// skip the 16-byte header and the 16-byte index record of every entry
								this.stream.skip(16 + (this.entryCount << 4));
								this.position = 0;
							}
							this.stream.skip(offset);
							this.position = offset;
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}

					// The entry is read whole however the stream splits it; an entry cut short by the
					// end of the stream yields null, and position still advances by the full size.
					array = new byte[size];
					this.position += size;
					try {
						new DataInputStream(this.stream).readFully(array);
					} catch (EOFException e) {
						array = null;
					}
				}
			}
			else {
				final InputStream resourceAsStream = ScriptGameCanvas.openRes(key.getClass(), key);
				if (resourceAsStream != null) {
					// The buffer is sized by available(), so the whole resource is taken to be
					// available at once.
					array = new byte[resourceAsStream.available()];
					new DataInputStream(resourceAsStream).readFully(array);
					resourceAsStream.close();
				}
			}
			return array;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Returns null when disabled, when resourcePath does not open as an archive, or on any
	 * Exception; the archive is closed in every case once opened.
	 */
	public static byte[][] loadEntries(String[] keys)
	{
		if (!enabled)
		{
			return null;
		}
		byte[][] readAll = null;
		try
		{
			PackedResources open = open(resourcePath);
			if (open == null)
			{
				return null;
			}
			try {
				readAll = open.readAll(keys);
			} finally {
				open.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			readAll = null;
		}
		return readAll;
	}
	
	/**
	 * Only hashes are stored, so two keys with the same uppercased hash resolve to the same slot.
	 * With 8 entries and a masked hash of 13, probing starts at slot 5, then tries 6, 7, 0, and so
	 * on back to 5.
	 */
	private int indexOf(final String s) {
		final int hashCode = s.toUpperCase().hashCode();
		final int start = (hashCode & Integer.MAX_VALUE) % this.entryCount;
		int slot = start;
		// linear probing until the hash is found or the table wraps around
		do {
			if (this.keyHashes[slot] == hashCode) {
				return slot;
			}
			slot = (slot + 1) % this.entryCount;
		} while (this.keyHashes[slot] == hashCode || slot != start);
		return -1;
	}

	
	private int offsetOf(final String s) {
		final int index = this.indexOf(s);
		int n = -1;
		if (index != -1) {
			n = this.offsets[index];
		}
		return n;
	}
	
	public final void close()
			throws IOException {
		// Acting only while sourceName is set makes a second close do nothing.
		if (this.sourceName != null) {
			this.keyHashes = null;
			this.offsets = null;
			this.sizes = null;
			this.flags = null;
			this.sourceName = null;
			this.position = 0;
			if (this.stream != null) {
				this.stream.close();
			}
			this.stream = null;
		}
	}

	
	/**
	 * For names {"b","a"} with offsets 100 and 20, sorting gives names {"a","b"} and order {1,0},
	 * so "a" is read first and stored in entries[1], its original slot.
	 */
	public final byte[][] readAll(final String[] names) {
		final int[] order = new int[names.length];
		for (int i = 0; i < order.length; ++i) {
			order[i] = i;
		}
		this.sortKeys(names, order, 0, names.length - 1);
		final byte[][] entries = new byte[names.length][];
		for (int j = 0; j < names.length; ++j) {
			entries[order[j]] = this.readEntry(names[j], enabled);
		}
		return entries;
	}
	
	public final byte[] read(final String s) {
		return this.readEntry(s, enabled);
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
