/*
 * Runs a tile-map game scene. Script events reach handleEvent, which creates and steers actors
 * kept in ten Vectors. rebuildSprites or buildSpriteArray copy the drawable actors into the
 * sprites array, and updateScene, chosen by sceneState, ticks them, moves the camera and reads
 * keys through handleInput. saveGame and loadGame write and read one record layout in the same
 * order, so any field added to one must be added to the other at the same place. A second
 * constructor shows a splash canvas whose run loop raises startedCount at its end; that count
 * gates currentDisplayable, openRes and currentTimeMillis. The splash image and twenty integer
 * keys come from a resource that is decrypted with SHA-1 and RC4.
 */
package app.game;

import RenroNex.KApp;
import RenroNex.DebugLog;
import RenroNex.ElementComparator;
import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import RenroNex.RecordStream;
import RenroNex.SpriteSheet;
import game.actor.Actor;
import game.actor.BubbleActor;
import game.actor.MonsterActor;
import game.actor.MovingActor;
import game.actor.NpcActor;
import game.actor.RouteActor;
import game.actor.SeekerActor;
import game.actor.TriggerActor;
import game.scene.GameConfig;
import game.scene.LoopingSprite;
import game.scene.ScriptEntry;
import app.tilemap.ResourceEntry;
import app.tilemap.TileFrame;
import app.tilemap.TileMap;
import script.ScriptEventListener;
import script.ScriptRunner;
import ui.scene.HistoryStack;
import ui.scene.PageCanvas;
import ui.scene.ScenePage;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.util.ContextHolder;

/**
 * Main gameplay canvas driving scripted map loading and NPC behavior.
 */
public final class ScriptGameCanvas extends Canvas implements ElementComparator, ScriptEventListener, Runnable
{
	/**
	 * Splash time in milliseconds. The MIDlet constructor resets it and run adds to it; the
	 * checkTamper methods subtract it from their hashes, so any nonzero value shifts what they
	 * compare.
	 */
	private static long elapsedTime;
	/**
	 * Set only by the MIDlet constructor. loadSplash, destroyApp and currentDisplayable all go
	 * through it, so it must be set before any of them runs.
	 */
	private static MIDlet midlet;
	/**
	 * Static, so every instance shares it. While true, drawMonsters draws nothing and updateScene
	 * skips monster updates and contact checks; it is saved and restored just ahead of the monster
	 * list.
	 */
	private static boolean enemiesHidden;

	// Integrity values compared with hashes of the decoded key strings.
	private static int tamperInt0 = -1923377669;
	private static long tamperLong1 = 424936062;
	private static int tamperInt2 = -108680981;
	private static long tamperLong3 = -1634563036;
	private static int tamperInt4 = -910664584;
	private static long tamperLong5 = 1954889757;
	private static int tamperInt6 = -108680981;
	private static long tamperLong7 = 19526;
	private static int tamperInt8 = 1199315758;
	private static long tamperLong9 = -581017634;
	private static int tamperInt10 = -1867857405;
	private static long tamperLong11 = 1801282363;
	private static int tamperInt12 = -581017634;
	private static long tamperLong13 = 19526;
	private static int tamperInt14 = 1294978629;
	private static long tamperLong15 = -1757983097;
	private static int tamperInt16 = 19526;
	private static long tamperLong17 = 19526;
	private static int tamperInt18 = 19545;
	private static long tamperLong19 = -624049017;
	/**
	 * Twenty strings: loadSplash fills them with the decimal text of the blob's first 20 ints, and
	 * paint then runs each one through decodeString in place.
	 */
	private static String[] tamperKeys = new String[20];

	/**
	 * Filled from the /_bb resource by the static block below; loadSplash replaces it with the
	 * decrypted bytes and then drops it to null.
	 */
	private static byte[] data = new byte[652];
	/**
	 * Stays 0 until run finishes the splash and calls markStarted. While it is below 1,
	 * currentDisplayable and openRes return null and currentTimeMillis returns 0.
	 */
	private static int startedCount = 0;
	public static boolean ready = true;
	
	static {
		// Any failure here is swallowed and data keeps what was read. decryptBlob then rejects a
		// malformed blob, loadPackedData returns null, and loadSplash ends the MIDlet.
		try {
    		InputStream is = ContextHolder.getResourceAsStream("".getClass(), "/_bb");
    		// A single read call, which may fill less than the whole 652-byte array.
    		is.read(data);
    		is.close();
    	} catch (Exception e) {}
	}
	
	/**
	 * Draws s with a one-pixel black outline: four black copies offset up, left, right and down,
	 * then white text on top. Anchor 20 is Graphics.TOP | Graphics.LEFT.
	 */
	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0x000000);
		g.drawString(s, x, y-1, 20);
		g.drawString(s, x-1, y, 20);
		g.drawString(s, x+1, y, 20);
		g.drawString(s, x, y+1, 20);
		
		g.setColor(0xFFFFFF);
		
		g.drawString(s, x, y, 20);
		
	}

	/**
	 * Returns true on a mismatch between the stored constant and hashString(tamperKeys[18]) minus
	 * elapsedTime; the int hash is widened to long before the subtraction. A null key makes
	 * hashString throw a NullPointerException.
	 */
	public static boolean checkTamper0() { return tamperInt18 != hashString(tamperKeys[18]) - elapsedTime; }

	/**
	 * Same comparison as checkTamper0, against tamperKeys[2] and tamperInt2.
	 */
	public static boolean checkTamper1() { return tamperInt2 != hashString(tamperKeys[2]) - elapsedTime; }

	public static boolean checkTamper2() { return tamperInt2 != hashString(tamperKeys[2]) - elapsedTime; }

	/**
	 * sceneState to return to once a camera pan in state 2 arrives; it is set whenever a focus
	 * event pauses its script.
	 */
	private int savedState;
	
	/**
	 * How many tamperKeys entries paint has passed through decodeString so far. Each splash paint
	 * decodes one entry until all 20 are done.
	 */
	private int decodedCount = 0;
	/**
	 * RC4 permutation. rc4Init sets it up and rc4Crypt advances it; rc4I and rc4J carry the stream
	 * position from one rc4Crypt call to the next.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * Required value of the blob's first byte; decryptBlob rejects any other value.
	 */
	private byte packFormat = 2;
	/**
	 * SHA-1 state: the five chaining words, the bit count of whole blocks hashed, the number of
	 * bytes pending in sha1Buffer and the 80-word schedule. sha1Reset must run before sha1Update,
	 * because it allocates the buffer and the word array.
	 */
	private int sha1H0, sha1H1, sha1H2, sha1H3, sha1H4;
	private long sha1Count;
	private int sha1Used;
	private byte[] sha1Buffer;
	private int[] sha1Words;
	
	/**
	 * Returns what the MIDlet's Display is showing, or null if nothing is shown or the splash has
	 * not finished yet.
	 */
	public static Displayable currentDisplayable() {
		Displayable d;
		if(Display.getDisplay(midlet).getCurrent() == null) {
			d = null;
		} else if(startedCount < 1) {
			d = null;
		} else {
			d = Display.getDisplay(midlet).getCurrent();
		}
		return d;
	}
	
	/**
	 * Called once, at the end of run. It raises startedCount so that the gated static helpers
	 * start returning real values.
	 */
	private void markStarted() {
		++startedCount;
	}
	
	/**
	 * Decrypts the blob and turns its first 80 bytes into twenty decimal strings for tamperKeys.
	 * The rest becomes the splash image. Any exception, including the NullPointerException caused
	 * by a null result from loadPackedData, ends the MIDlet.
	 */
	private void loadSplash() {
		try {
			data = loadPackedData();
			int offset = 0;
			for(int i = 0; i < tamperKeys.length; i++) {
				// Four bytes are read big-endian into an int, which is then written as decimal
				// text. For example 0x00 0x00 0x01 0x02 gives "258"; negative ints keep their
				// minus sign.
				tamperKeys[i] = "" + (( ((int)data[offset] & 0xFF) << 24) | ( ((int)data[offset + 1] & 0xFF) << 16) | ( ((int)data[offset + 2] & 0xFF) << 8) | (((int)data[offset + 3] & 0xFF)));
				offset += 4;
			}
	        // The image bytes start right after the twenty keys, at 20 × 4 = 80.
	        splashImage = Image.createImage(data, 80, data.length - 80 );
	        data = null;
			if (splashImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}
	
	private Image splashImage;
	private void tick() { }
	
	/**
	 * Hashes the ISO-8859-1 bytes from the last byte to the first. It starts at 0x93 (147); for
	 * each byte it multiplies by 147, then XORs in the signed byte, and int overflow wraps. For
	 * "A" (65): 147 × 147 = 21609, and 21609 XOR 65 = 21544. A byte of 0x80 or above is XORed as a
	 * negative value, which flips the high bits.
	 */
	private static final int hashString(String s)
	{
		byte[] bytes;
		try
		{
			bytes = s.getBytes("ISO-8859-1");
		}
		catch (Throwable t)
		{
			// Passes the checked UnsupportedEncodingException, or any other Throwable, on without
			// declaring it; see rethrowUnchecked.
			throw rethrowUnchecked(t);
		}
		int hash = 0x93;
		try
		{
			for (int i = bytes.length; i > 0;)
			{
				hash *= 0x93;
				hash ^= bytes[--i];
			}
		}
		catch (Exception e)
		{
		}
		return hash;
	}

	/**
	 * Returns null until the splash has finished. With a class, the lookup is made relative to
	 * that class. Without one, the name is made absolute, so "map.bin" becomes "/map.bin".
	 */
	public static InputStream openRes(Class c, String name) {
    	if(!(startedCount < 1)) {
    	    if(c != null) {
    	        return ContextHolder.getResourceAsStream(c, name);
    	    } else {
    	        String path = name;
    	        if(!name.startsWith("/")) {
    	            path = "/" + name;
    	        }
    	        return ContextHolder.getResourceAsStream("".getClass(), path);
    	    }
    	}
    	return null;
    }
    
	/** True when scripts come from .rc archives; false (the default) reads them as plain resources. */
	public static boolean packedMode;

	/**
	 * Returns 0 until startedCount is raised, so any time difference taken from it during the
	 * splash is zero.
	 */
	public static long currentTimeMillis() { return startedCount < 1 ? 0 : System.currentTimeMillis(); }

	/**
	 * For each char, subtracts 1 and then XORs with a counter that starts at 0 and rises by 1 per
	 * char. So 'b' at position 0 becomes 'a', and 'c' at position 1 becomes 98 XOR 1 = 99. Used on
	 * both halves of the cipher key and on each tamperKeys entry.
	 */
	private String decodeString(String s)
	{
		char[] cipher = new char[s.length()];
		s.getChars(0, s.length(), cipher, 0);
		char state = 0;
		for (int pos = 0; pos < cipher.length; pos++)
		{
			char cur = cipher[pos];
			cur = (char)(cur - 1);
			cipher[pos] = cur;
			cipher[pos] = (char)(cur ^ state++);
		}
		return new String(cipher);
	}
	/**
	 * Big-endian int at pos; each byte is masked so that its sign bits do not spread.
	 */
	private static int readInt(byte[] arr, int pos) { return (((int)arr[pos] & 0xFF) << 24) | (((int)arr[pos + 1] & 0xFF) << 16) | (((int)arr[pos + 2] & 0xFF) << 8) | (((int)arr[pos + 3] & 0xFF)); }
	
	/**
	 * Reads the blob as follows: byte 0 is the format, bytes 1 to 7 are hashed with the key, and
	 * everything from byte 8 on is RC4 ciphertext. The RC4 key is the SHA-1 of bytes 1 to 7
	 * followed by key. The decrypted bytes hold a 4-byte length, a 4-byte marker that must be -1,
	 * the payload and a final 20-byte SHA-1. Any check that fails throws IllegalArgumentException.
	 */
	private byte[] decryptBlob(byte[] key, byte[] seed) {
		int scAM = seed.length;
		// 36 is 8 header bytes, plus 8 bytes of length and marker, plus 20 digest bytes: the
		// smallest blob with an empty payload.
		if(scAM < 36 || seed[0] != packFormat) {
			throw new IllegalArgumentException();
		} else {
			sha1Reset();
			sha1Update(seed, 1, 7);
			sha1Update(key, 0, key.length);
			rc4Init(sha1Digest());
			byte[] dest = new byte[scAM - 8];
			rc4Crypt(seed, 8, dest, 0, scAM - 8);
			sha1Reset();
			sha1Update(seed, 0, 8);
			// The digest covers the 8 plaintext header bytes and the decrypted data up to its last
			// 20 bytes, which hold the expected value. For a 100-byte blob, dest has 92 bytes,
			// bytes 0 to 71 are hashed and bytes 72 to 91 are compared.
			sha1Update(dest, 0, scAM - 28);
			byte[] cmpbuf = sha1Digest();
			for(int i = 0; i < 20; i++) {
				if(cmpbuf[i] != dest[scAM - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}
			
			int srclen = readInt(dest, 0);
			int ident = readInt(dest, 4);
			// Sized from the stored length. The copy below moves scAM - 36 bytes, so the two
			// counts must agree for the copy to fit exactly.
			byte[] srcdata = new byte[srclen];
			if(ident != -1) {
				throw new IllegalArgumentException();
			}
			System.arraycopy(dest, 8, srcdata, 0, scAM - 36);

			return srcdata;
		}
	}
	
	/**
	 * Builds a 16-byte key from two decoded 8-char strings, taken as ISO-8859-1 bytes, and
	 * decrypts the static data with it. Returns null on any exception, including a failed
	 * integrity check.
	 */
	private byte[] loadPackedData() {
		try {
			byte[] cipherkey = new byte[16];
			// Each decoded string must give at least 8 bytes, or arraycopy throws and the catch
			// returns null.
			System.arraycopy(decodeString("5e2<3a?b").getBytes("ISO-8859-1"), 0, cipherkey, 0, 8);
			System.arraycopy(decodeString("764<73fe").getBytes("ISO-8859-1"), 0, cipherkey, 8, 8);
			byte[] result = decryptBlob(cipherkey, data);
			
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Big-endian counterpart of readInt.
	 */
	private static void writeInt(byte[] buf, int offset, int value) {
		buf[offset]     = (byte)(value >>> 24);
		buf[offset + 1] = (byte)(value >>> 16);
		buf[offset + 2] = (byte)(value >>> 8);
		buf[offset + 3] = (byte)value;
	}
	
	/**
	 * Hashes one 64-byte block starting at pos. It expands 16 big-endian words into 80, runs four
	 * 20-round stages, adds the result into H0 to H4 and counts 512 bits. -0x70E44324 and
	 * -0x359D3E2A are the SHA-1 constants 0x8F1BBCDC and 0xCA62C1D6 written as negative ints.
	 */
	private void sha1Block(byte[] block, int pos) {
		int[] w = sha1Words;
		for (int t = 0; t < 16; ++t) {
			// The first byte is left unmasked because << 24 shifts its sign-extended bits out of
			// the int.
			w[t] = ((int)block[pos] << 24) | (((int)block[pos + 1] & 0xFF) << 16) |
					(((int)block[pos + 2] & 0xFF) << 8) | ((int)block[pos + 3] & 0xFF);
			pos += 4;
		}
		
		for (int t = 16; t < 80; ++t) {
			int k = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			// Rotate left by one bit.
			w[t] = (k << 1) | (k >>> 31);
		}
		
		int a = sha1H0, b = sha1H1, c = sha1H2, d = sha1H3, e = sha1H4;
		int t = 0;
		// Rounds 0 to 19 use the choose function: each bit comes from c where b is 1 and from d
		// where b is 0.
		for (; t < 20; ++t) {
			int f = (b & c) | (~b & d);
			f += (a << 5) | (a >>> 27);
			f += e + w[t] + 0x5A827999;
			e = d; d = c; c = (b << 30) | (b >>> 2);
			b = a; a = f;
		}
		
		for (; t < 40; ++t) {
			// Rounds 20 to 39 and 60 to 79 use the parity b ^ c ^ d.
			int f = (b ^ c ^ d);
			f += (a << 5) | (a >>> 27);
			f += e + w[t] + 0x6ED9EBA1;
			e = d; d = c; c = (b << 30) | (b >>> 2);
			b = a; a = f;
		}
		
		for (; t < 60; ++t) {
			// Rounds 40 to 59 use the majority of b, c and d.
			int f = (b & c) | (b & d) | (c & d);
			f += (a << 5) | (a >>> 27);
			f += e + w[t] - 0x70E44324;
			e = d; d = c; c = (b << 30) | (b >>> 2);
			b = a; a = f;
		}
		
		for (; t < 80; ++t) {
			int f = (b ^ c ^ d);
			f += (a << 5) | (a >>> 27);
			f += e + w[t] - 0x359D3E2A;
			e = d; d = c; c = (b << 30) | (b >>> 2);
			b = a; a = f;
		}
		
		sha1H0 += a;
		sha1H1 += b;
		sha1H2 += c;
		sha1H3 += d;
		sha1H4 += e;
		sha1Count += 512;
	}
	
	/**
	 * Pads with 0x80, zeros and the 64-bit bit length, hashes the last one or two blocks and
	 * writes the five words big-endian. Setting sha1Buffer to null marks the hash as finished, so
	 * calling this again only rewrites the same digest; hashing new data needs sha1Reset first.
	 */
	private final void sha1Finish(byte[] output, int offset) {
		byte[] buffer = sha1Buffer;
		if (buffer != null) {
			int pos = sha1Used;
			// Total length in bits: the whole blocks already counted, plus pending bytes times 8.
			// With 7 pending bytes and no whole block, this is 56.
			long length = sha1Count + (pos << 3);
			// -128 is the 0x80 end-of-message byte.
			buffer[pos++] = -128;
			
			// If more than 56 bytes are used after the 0x80, the 8-byte length no longer fits, so
			// this block is zero-filled and hashed first. With 57 pending bytes, 0x80 lands at
			// index 57, pos becomes 58 and two blocks are hashed; with 55 pending bytes one block
			// is enough.
			if (pos > 56) {
				while (pos < 64) {
					buffer[pos++] = 0;
				}
				sha1Block(buffer, 0); pos = 0;
			}
			
			while (pos < 56) {
				buffer[pos++] = 0;
			}
			
			writeInt(buffer, 56, (int)(length >> 32));
			writeInt(buffer, 60, (int)length);
			sha1Block(buffer, 0);
			sha1Buffer = null;
			sha1Words = null;
		}
		
		writeInt(output, offset     , sha1H0);
		writeInt(output, offset +  4, sha1H1);
		writeInt(output, offset +  8, sha1H2);
		writeInt(output, offset + 12, sha1H3);
		writeInt(output, offset + 16, sha1H4);
	}
	
	private final byte[] sha1Digest() {
		byte[] buffer = new byte[20];
		sha1Finish(buffer, 0);
		
		return buffer;
	}
	
	/**
	 * First tops up a partly filled buffer, then hashes whole 64-byte blocks straight from input,
	 * and keeps any remainder in sha1Buffer. With 20 bytes pending and 100 bytes in: 44 fill the
	 * buffer and one block is hashed, then the 56 left are stored and sha1Used becomes 56.
	 */
	private final void sha1Update(byte[] input, int pos, int remaining) {
		int avail;
		
		// When nothing is pending, or the input cannot fill the buffer, this step is skipped and
		// the bytes go to the loop or the tail copy.
		if (sha1Used > 0 && remaining >= (avail = 64 - sha1Used)) {
			System.arraycopy(input, pos, sha1Buffer, sha1Used, avail);
			sha1Block(sha1Buffer, 0);
			sha1Used = 0;
			pos += avail;
			remaining -= avail;
		}
		
		for (; remaining  >= 64; pos += 64, remaining -= 64) {
			sha1Block(input, pos);
		}
		
		System.arraycopy(input, pos, sha1Buffer, sha1Used, remaining);
		sha1Used += remaining;
	}
	
	private final void sha1Reset() {
		sha1H0 = 0x67452301; sha1H1 = 0xEFCDAB89; sha1H2 = 0x98BADCFE; sha1H3 = 0x10325476; sha1H4 = 0xC3D2E1F0;
		sha1Count = 0; sha1Used = 0;
		sha1H4 = 0xC3D2E1F0;
		// New arrays each time, because sha1Finish sets both fields to null.
		sha1Buffer = new byte[64];
		sha1Words  = new int[80];
	}
	
	/**
	 * RC4 keystream: swaps two state bytes per output byte and XORs the selected state byte into
	 * the source. Java bytes are signed, so & 0xFF keeps j and the lookup index in the range 0 to
	 * 255. For example, j = 10 plus a state byte of -3 (253) gives 7, the same as (10 + 253) mod
	 * 256.
	 */
	private void rc4Crypt(byte[] source, int srcOffset, byte[] target, int tgtOffset, int amt) {
		int i = rc4I;
		int j = rc4J;
		for(int k = 0; k < amt; k++) {
			i = (i + 1) & 0xFF;
			j = (j + (int)rc4State[i]) & 0xFF;
			byte temp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = temp;
			target[tgtOffset + k] = (byte)(source[srcOffset + k] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xFF]);
		}
		
		rc4I = i;
		rc4J = j;
	}
	
	/**
	 * RC4 key schedule. It cycles through passwd with i % passwd.length, which here means the 20
	 * bytes of a SHA-1 digest, and resets the stream position to the start.
	 */
	private void rc4Init(byte[] passwd) {
		for(int i = 0; i < 256; i++) {
			rc4State[i] = (byte)i;
		}
		
		int j = 0;
		for(int i = 0; i < 256; i++) {
			j = (j + (int)rc4State[i] + (int)passwd[i % passwd.length]) & 0xFF;
			byte temp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = temp;
		}
		
		rc4I = 0;
		rc4J = 0;
	}
	
	/**
	 * Builds an empty scene: all ten actor lists and a TileMap that has this object registered as
	 * both its object listener and its draw listener. It leaves the static MIDlet and splash state
	 * alone.
	 */
	public ScriptGameCanvas() {
		sceneState = 0;
		cameraSpeedX = 4;
		cameraSpeedY = 4;
		controlEnabled = true;
		this.movingActors = new Vector();
		this.triggerActors = new Vector();
		this.bubbleActors = new Vector();
		this.actorList = new Vector();
		this.pageCanvases = new Vector();
		this.routeActors = new Vector();
		this.scriptEntries = new Vector();
		this.npcActors = new Vector();
		this.monsters = new Vector();
		this.seekerActors = new Vector();
		this.tileMap = new TileMap();
		this.tileMap.setObjectListener(this);
		this.tileMap.setDrawListener(this);
	}

	/**
	 * Splash instance: 64 ms frames up to 2048 ms. It decrypts the splash data and shows this
	 * canvas full screen. The actor lists and tile map stay null in this instance, so scene
	 * methods need one built by the no-argument constructor.
	 */
	public ScriptGameCanvas(MIDlet dlet) {
		frameInterval = 64;
		maxTime = 2048L;
		elapsedTime = 0L;
		midlet = dlet;
		// midlet must already be set, because loadSplash calls notifyDestroyed on it when it
		// fails.
		loadSplash();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Reads the named tileset and charset entries from the packed resource file. If open gives
	 * nothing, or throws, both arrays passed to SpriteSheet are null; if readAll returns null, two
	 * empty arrays are passed instead.
	 */
	public static SpriteSheet loadSceneAsset(String charsetName, String tilesetName) {
		byte[] charsetData = null;
		byte[] tilesetData = null;
		try {
			PackedResources packedVtx = PackedResources.open(PackedResources.resourcePath);
			byte[][] packedData = new byte[2][0];
			if(packedVtx != null) {
				byte[][] read = packedVtx.readAll(new String[] {tilesetName, charsetName});
				if(read != null) {
					packedData = read;
				}
				charsetData = packedData[0];
				tilesetData = packedData[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new SpriteSheet(charsetName, tilesetName, tilesetData, charsetData);
	}
	
	/**
	 * run() then executes on the new thread, apart from the caller.
	 */
	public void startThread() { new Thread(this).start(); }

	private int frameInterval;
	private long maxTime;
	
	/**
	 * The cast requires the MIDlet to be a KApp; otherwise it throws ClassCastException, which run
	 * ignores.
	 */
	public void destroyApp() throws Exception {
		((KApp)midlet)._a_a();
		((KApp)midlet)._b_b();
	}

	/**
	 * Actor lists. rebuildSprites and buildSpriteArray copy six of them into sprites: moving,
	 * trigger, bubble, page canvas, route and seeker. actorList and monsters are drawn on their
	 * own, and npcActors is only searched by walkScriptStep.
	 */
	private Vector movingActors;
	private Vector triggerActors;
	private Vector bubbleActors;
	private Vector actorList;
	private Vector pageCanvases;
	private Vector routeActors;
	private Vector scriptEntries;
	private Vector npcActors;
	private Vector monsters;
	private Vector seekerActors;
	private TileMap tileMap;
	/**
	 * Screen-space band set by setViewport. followPlayerCamera scrolls so that the player's
	 * on-screen position stays inside it.
	 */
	private int boundMinX;
	private int boundMaxX;
	private int boundMinY;
	private int boundMaxY;
	/**
	 * Flat draw list, rebuilt whenever list membership changes. drawLayer sorts it in place by
	 * home Y each time it draws.
	 */
	private Actor sprites[];
	/**
	 * The last map loaded; saveGame writes it first and loadGame loads it again.
	 */
	private String mapName;
	
	/**
	 * Handles only type 100, ordering by home Y: ascending when isGroup is false, descending when
	 * it is true. A pair with an inactive or spriteless actor, or any other type, compares equal,
	 * so its place after sorting depends on GameUtils.sort.
	 */
	@Override
	public final int compare(Object a, Object b, int t, boolean isGroup)
	{
		if (t == 100)
		{
			Actor s1 = (Actor)a;
			Actor s2 = (Actor)b;
			if (!s1.isActive())
				return 0;
			if (!s2.isActive())
				return 0;
			if (s1.getSpriteRef() == null)
				return 0;
			if (s2.getSpriteRef() == null)
				return 0;
			if (s1.getHomeY() < s2.getHomeY())
				return isGroup ? 1 : -1;
			if (s1.getHomeY() > s2.getHomeY())
				return isGroup ? -1 : 1;
		}
		return 0;
	}
	
	/**
	 * The player page. rebuildSprites sets it to the first page of ScenePage.getPages(), and
	 * onPageClosed clears it.
	 */
	private ScenePage scenePage;
	/**
	 * In 1, handleInput reads keys for a new step; in 2, the player is walking toward its target
	 * tile. The move methods and arrival logic switch between the two, and setMode lets callers
	 * force either one.
	 */
	private int inputMode;
	
	public final ScenePage getScenePage() { return scenePage; }
	
	public final void setMode(int i) { inputMode = i; }
	
	/**
	 * Chooses updateScene's behaviour. In 1 the world runs but handleInput ignores keys; in 2 the
	 * camera pans to a fixed target; in 3 play runs with monsters and seekers; in 4 the camera
	 * pans toward focusTarget. Script events and setState can set any value.
	 */
	public int sceneState;
	/**
	 * Pixel camera position that states 2 and 4 approach by at most cameraSpeedX or cameraSpeedY
	 * per update.
	 */
	private int cameraTargetX;
	private int cameraTargetY;
	private int cameraSpeedX;
	private int cameraSpeedY;
	/**
	 * Set by the setControlAble event. While false, input mode 1 ignores keys.
	 */
	private boolean controlEnabled;
	
	public final void setScrollStep(int amtX, int amtY) {
		cameraSpeedX = 4;
		cameraSpeedY = 4;
	}
	
	/**
	 * Note the argument order: the Y band comes before the X band.
	 */
	public final void setViewport(int minY, int maxY, int minX, int maxX)
	{
		boundMinY = minY; boundMaxY = maxY;
		boundMinX = minX; boundMaxX = maxX;
	}
	
	/**
	 * The map is drawn only in states 1 to 4; in the initial state 0, or any other value, nothing
	 * is drawn. Actors are drawn by drawLayer, which the map calls back because this object is its
	 * draw listener.
	 */
	public final void draw(GraphicsWrapper g) {
		switch(sceneState) {
			case 1:
			tileMap.draw(g);
			break;

			case 2:
			tileMap.draw(g);
			break;
			
			case 3:
			tileMap.draw(g);
			break;
			
			case 4:
			tileMap.draw(g);
			break;
		}
	}
	
	/**
	 * Called with (layer, x, y) codes. (-1,-1,-1) draws arrows and the player page while flying,
	 * then every sprite's look overlay. Layer 1 with y > 0, layer 1 with y == -1 and x <= 0, or
	 * (100,100,100) draws arrows, the Y-sorted sprites and then the monsters.
	 */
	public final void drawLayer(GraphicsWrapper gimp, int i, int x, int y, TileMap m) {
		if(i == -1 && x == -1 && y == -1 && SoundState.isFlying()) {
			drawActors(gimp);
			
			if(scenePage != null) {
				scenePage.draw(gimp, scenePage.getSiteX() - m.getCamX(), scenePage.getSiteY() - m.getCamY());
			}
		}
		
		if((i == 1 && y > 0) || (i == 1 && y == -1 && x <= 0)
			|| (i == 100 && x == 100 && y == 100)) {
			// With no sprites, only monsters are drawn and the arrows are skipped.
			if(sprites == null || sprites.length < 1) {
				drawMonsters(gimp);
				return;
			} else {
				drawActors(gimp);
				// Ascending home Y, so actors lower on the map are drawn last and overlap those
				// above them.
				GameUtils.sort(sprites, 0, sprites.length - 1, false, 100, this);
				int spriteLen = sprites.length;
				
				for(int i1 = 0; i1 < spriteLen; i1++) {
					sprites[i1].draw(gimp, sprites[i1].getSiteX() - m.getCamX(), sprites[i1].getSiteY() - m.getCamY());
				}
				
				gimp.resetClip();
				drawMonsters(gimp);
			}
		}
		
		if(i == -1 && x == -1 && y == -1) {
			int spriteLen = sprites.length;
			
			for(int i1 = 0; i1 < spriteLen; i1++) {
				sprites[i1].drawLook(gimp, sprites[i1].getSiteX() - m.getCamX(), sprites[i1].getSiteY() - m.getCamY());
			}
		}
	}
	
	/**
	 * Dispatches a script call by its name. Arguments come off the runner in reverse of the order
	 * the script pushed them, and getters answer through setIntConstant. Events with a wait flag
	 * pause the runner with setRunning(false) and hand it to whoever resumes it. The two if-chains
	 * are separate, so a name that matches in the first chain is tested again in the second.
	 */
	@Override
	public final void handleEvent(ScriptRunner engine, String event) {
		DebugLog.log(event);
		if(event.equals("addArrow")) {
			// Pop order: action, tileY, tileX, then the two resource names.
			int action = engine.popInt();
			int tileY = engine.popInt();
	        int tileX = engine.popInt();
			String path = engine.popString();
			String src = engine.popString();
			String[] names = new String[]{ path, src };
			byte[][] data = new byte[2][];
			// If loadEntries returns null, both entries stay null and initSprite gets null data.
			byte[][] loaded = PackedResources.loadEntries(names);
			if(loaded != null) {
				data = loaded;
			}
			Actor arrow = new Actor();
			arrow.initSprite(names[1], names[0], data[1], data[0]);
			// Centred in the tile: with 16-pixel tiles, tile (2,3) gives (40,56).
			arrow.setSitePos(tileX * Actor.tileWidth + Actor.tileWidth / 2, tileY * Actor.tileHeight + Actor.tileHeight / 2);
			arrow.setAction(action);
			arrow.setActive(true);
			addActor(arrow);
		} else if(event.equals("setFocusPlayerFly")) {
			// Flying on needs SoundState.isFlyEnabled. It rebuilds sprites without the player
			// pages, because drawLayer draws the flying player separately, and doubles the move
			// step. Flying off always works, unlike the landing key, which checks the tile first.
			boolean enable = engine.popBoolean();
			if(enable) {
				if(SoundState.isFlyEnabled()) {
					buildSpriteArray();
					scenePage.initSprite("/fly.sprite", "/fly.png", null, null);
					SoundState.setFlying( true);
					scenePage.setMoveStep(8000, 8000);
				}
			} else {
				rebuildSprites();
				scenePage.initSprite("/zhujue1.sprite", "/zhujue1.png", null, null);
				SoundState.setFlying( false);
				scenePage.setMoveStep(4000, 4000);
			}
		} else if(event.equals("setControlAble")) {
			controlEnabled = engine.popBoolean();
		} else if(event.equals("setFocusPlayerLook")) {
			// Pop order: action, then frame.
			int action = engine.popInt();
			int frame = engine.popInt();
			String[] names = new String[]{ "/npcface.png", "/npcface.sprite" };
			byte[][] data = new byte[2][];
			byte[][] loaded = PackedResources.loadEntries(names);
			if(loaded != null) {
				data = loaded;
			}
			LoopingSprite ls = new LoopingSprite();
			ls.loadAt( "/npcface.sprite", "/npcface.png", data[1], data[0],
					0, 0);
	        ls.setFrame( frame);
	        ls.start( action);
			scenePage.setLook(ls);
			scenePage.setOffset(0, 0);
		} else if(event.equals("closeFocusPlayerLook")) {
			scenePage.clearLook();
		} else if(event.equals("setFocusPlayerSpeed")) {
			int ySp = engine.popInt();
			int xSp = engine.popInt();
			scenePage.setMoveStep(xSp, ySp);
		}
		
		if(event.equals("showFocusPlayer")) {
			scenePage.setActive(true);
		} else if(event.equals("hideFocusPlayer")) {
			scenePage.setActive(false);
		} else if(event.equals("setFocusPlayerRoute")) {
			// Pop order: the wait flag, then the route.
			boolean check = engine.popBoolean();
			scenePage.setWaitForRoute(check);
			scenePage.setRoute(engine.popString());
			if(check == true) {
				scenePage.setSender(engine);
				engine.setRunning(false);
			}
		} else if(event.equals("setFocusPlayerAction")) {
			int action = engine.popInt();
			scenePage.setAction(action);
		} else if(event.equals("getFocusPlayerAction")) {
			engine.setIntConstant(scenePage.getAction());
		} else if(event.equals("getFocusPlayerSiteX")) {
			engine.setIntConstant(scenePage.getTileX());
		} else if(event.equals("getFocusPlayerSiteY")) {
			engine.setIntConstant(scenePage.getTileY());
		} else if(event.equals("setFocusPlayerSite")) {
			int tileY = engine.popInt();
			int tileX = engine.popInt();
			scenePage.setTilePos(tileX, tileY);
			// Tile to pixels: x = tileX × 16 + 8, y = tileY × 16 + 16, the tile's horizontal
			// centre and bottom edge, so tile (2,3) gives (40,64). Every page in the stack is then
			// moved to the same spot before syncFollower runs.
			scenePage.setSitePos(tileX * 16 + 8, tileY * 16 + 16);
			scenePage.setActive(true);
			int pagesLen = ScenePage.getPages().size();
			
			for(int i = 0; i < pagesLen; i++) {
			    ScenePage player = (ScenePage)ScenePage.getPages().elementAt(i);
			    player.setTilePos(scenePage.getTileX(), scenePage.getTileY());
			    player.setSitePos(scenePage.getSiteX(), scenePage.getSiteY());
			}
			
			scenePage.syncFollower();
		} else if(event.equals("setNpcRoute")) {
			// Pop order: wait, route, name. findNpc matches on dialog text; if nothing matches,
			// nothing changes and the runner is not paused.
			boolean wait = engine.popBoolean();
			String route = engine.popString();
			String script = engine.popString();
			if(wait == false) {
				MovingActor npc = findNpc(script);
				if(npc != null) {
					npc.setRoute(route);
					npc.setWaitForRoute(false);
				}
			} else {
				MovingActor npc = findNpc(script);
				if(npc != null) {
					npc.setRoute(route);
					npc.setWaitForRoute(true);
					npc.setSender(engine);
					engine.setRunning(false);
				}
			}
		} else if(event.equals("setNpcMoveSpeed")) {
			// Pop order: ySp, xSp, then the NPC name.
			int ySp = engine.popInt();
			int xSp = engine.popInt();
			MovingActor npc = findNpc(engine.popString());
			if(npc != null) {
				npc.setMoveStep(xSp, ySp);
			}
		} else if(event.equals("setNpcAction")) {
			int action = engine.popInt();
			MovingActor npc = findNpc(engine.popString());
			if(npc != null) {
				npc.setAction(action);
			}
		} else if(event.equals("setNpcLook")) {
			int action = engine.popInt();
			int frame = engine.popInt();
			MovingActor npc = findNpc(engine.popString());
			if(npc != null) {
				String[] names = new String[]{ "/npcface.png", "/npcface.sprite" };
				byte[][] data = new byte[2][];
				byte[][] loaded = PackedResources.loadEntries(names);
				if(loaded != null) {
					data = loaded;
				}
				LoopingSprite ls = new LoopingSprite();
				ls.loadAt( "/npcface.sprite", "/npcface.png", data[1], data[0],
						0, 0);
			    ls.setFrame( frame);
			    ls.start( action);
				npc.setLook(ls);
				npc.setOffset(0, 0);
			}
		} else if(event.equals("closeNpcLook")) {
			MovingActor npc = findNpc(engine.popString());
			npc.clearLook();
		} else if(event.equals("setNpcAlive")) {
			boolean alive = engine.popBoolean();
			MovingActor npc = findNpc(engine.popString());
			npc.setActive(alive);
		} else if(event.equals("setNpcSite")) {
			int tileY = engine.popInt(); 
	        int tileX = engine.popInt();
	        MovingActor npc = findNpc(engine.popString());
	        npc.setTilePos(tileX, tileY);
	        // Uses the same tile-to-pixel formula as setFocusPlayerSite.
	        npc.setSitePos(tileX * 16 + 8, tileY * 16 + 16);
		} else if(event.equals("setFocusToSite")) {
			// The target puts the tile's left and top edges at the screen centre. It is clamped at
			// 0 here and at the map's far edge by setCameraTarget. With wait, state 2 pans until
			// both axes arrive, then restores savedState and resumes the runner. Without wait, the
			// target is set but the state is unchanged, so a pan only happens if the scene is
			// already in state 2.
			boolean wait = engine.popBoolean();
			int tileY = engine.popInt();
	        int tileX = engine.popInt();
	        int cameraY = tileY * Actor.tileHeight;
	        setCameraTarget(Math.max(tileX * Actor.tileWidth - GameLoopCanvas.getScreenWidth() / 2, 0),
	        		Math.max(cameraY - GameLoopCanvas.getScreenHeight() / 2, 0));
			if(wait){
				pendingRunner = engine;
				savedState = sceneState;
				engine.setRunning(false);
				sceneState = 2;
			}
		} else if(event.equals("setFocusToNpc")) {
			// Unlike setFocusToSite, this enters state 4 even without wait. State 4 follows
			// focusTarget every update; on arrival it resumes the runner but stays in state 4
			// until a script changes it.
			boolean b = engine.popBoolean();
			MovingActor npc = findNpc(engine.popString());
			if(npc != null) {
				if(b) {
					pendingRunner = engine;
					savedState = sceneState;
					engine.setRunning(false);
				}
				focusTarget = npc;
				sceneState = 4;
			}
		} else if(event.equals("setFocusToPlayer")) {
			boolean b = engine.popBoolean();
			if(scenePage != null) {
				if(b) {
					pendingRunner = engine;
					savedState = sceneState;
					engine.setRunning(false);
				}
				focusTarget = scenePage;
				sceneState = 4;
			}
		} else if(event.equals("setCameraMoveSpeed")) {
			int ySp = engine.popInt();
			int xSp = engine.popInt();
			cameraSpeedX = xSp;
			cameraSpeedY = ySp;
		} else if(event.equals("setState")) {
			sceneState = engine.popInt();
		} else if(event.equals("addNpc")) {
			// Pop order: tileY, tileX, script, type. Type 44 makes a monster, 0 a MovingActor, 33
			// a RouteActor, 11 an NpcActor and 99 a SeekerActor; other types are ignored. Types 0,
			// 33 and 44 pause the runner and store it as pendingStream, 99 stores it without
			// pausing, and 11 does neither.
			int tileY = engine.popInt();
			int tileX = engine.popInt();
			String script = engine.popString();
			int type = engine.popInt();
			if(type == 44) {
				addEnemy(engine, script, tileX, tileY);
			} else if(type == 0) {
				// The runner is paused before the actor's init script runs.
				engine.setRunning(false);
				MovingActor npc = new MovingActor();
				npc.pendingStream = engine;
				npc.label = script;
				npc.stream = GameCanvas.loadScriptRaw(script, npc);
				npc.setSitePos(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
				npc.setTilePos(tileX, tileY);
				npc.showMessage("init", false);
				addMovingActor(npc);
			} else if(type == 33) {
				engine.setRunning(false);
				RouteActor npc = new RouteActor();
				npc.pendingStream = engine;
				npc.label = script;
				npc.stream = GameCanvas.loadScriptRaw(script, npc);
				npc.setSitePos(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
				npc.setTilePos(tileX, tileY);
				npc.setMap(this);
				npc.showMessage("init", false);
				addRouteActor(npc);
			} else if(type == 11) {
				NpcActor npc = new NpcActor();
				npc.label = script;
				npc.stream = GameCanvas.loadScriptRaw(script, npc);
				npc.setTilePos(tileX, tileY);
				addNpcActor(npc);
			} else if(type == 99) {
				SeekerActor npc = new SeekerActor();
				npc.label = script;
				npc.stream = GameCanvas.loadScriptRaw(script, npc);
				npc.setSitePos(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
				npc.setTilePos(tileX, tileY);
				npc.pendingStream = engine;
				npc.showMessage("init", false);
				addSeeker(npc);
			}
		} else if(event.equals("resetNpc")) {
			rebuildSprites();
		} else if(event.equals("addScriptTile")) {
			// The tile coordinates go into the entry's size fields; handleInput reads them back
			// with getWidth and getHeight as x and y.
			int tileY = engine.popInt();
			int tileX = engine.popInt();
			String script = engine.popString();
			ScriptEntry tile = new ScriptEntry();
			tile.setName(script);
			tile.setSize(tileX, tileY);
			addScriptTile(tile);
		} else if(event.equals("deleteScriptTile")) {
			String script = engine.popString();
			// Walks backwards so that removing an entry does not shift entries not yet visited;
			// every entry with this name is removed.
			for(int i = scriptEntries.size() - 1; i >= 0; i--) {
				ScriptEntry tile = (ScriptEntry)scriptEntries.elementAt(i);
				if(tile.getName().equals(script)) {
					scriptEntries.removeElementAt(i);
				}
			}
		} else if(event.equals("hideEnemy")) {
			enemiesHidden = true;
		} else if(event.equals("showEnemy")) {
			enemiesHidden = false;
		} else if(event.equals("hideRouteNpc")) {
			// isRouteFree ignores inactive route actors, so hidden ones stop blocking movement.
			int len = routeActors.size();
			for(int i = 0; i < len; i++) {
				RouteActor npc = (RouteActor)routeActors.elementAt(i);
				npc.setActive(false);
			}
		} else if(event.equals("showRouteNpc")) {
			int len = routeActors.size();
			for(int i = 0; i < len; i++) {
				RouteActor npc = (RouteActor)routeActors.elementAt(i);
				npc.setActive(true);
			}
		} else if(event.equals("deleteNpc")) {
			// Rebuilds with the builder that matches the flying state, so the player pages stay
			// out of sprites while flying.
			MovingActor npc = findNpc(engine.popString());
			npc.setActive(false);
			movingActors.removeElement(npc);
			if(SoundState.isFlying()) {
				buildSpriteArray();
			} else {
				rebuildSprites();
			}
		} else if(event.equals("deleteEnemy")) {
			monsters.removeAllElements();
			if(SoundState.isFlying()) {
				buildSpriteArray();
			} else {
				rebuildSprites();
			}
		} else if(event.equals("showMapName")) { 
			// The name is popped and dropped so the runner's stack stays balanced.
			engine.popString();
		}
	}

	public final void onPageClosed(ScenePage peer) { scenePage = null; }

	/**
	 * Remembers the name for saveGame. It does not clear the actor lists; clearScene does that.
	 */
	public final void loadMap(String name) {
		mapName = name;
		tileMap.loadMap(name, PackedResources.resourcePath);
	}

	/**
	 * Picks a one-tile route for an idle trigger actor, trying directions in a fixed order set by
	 * its facing. Actions 0 and 4 try +Y, +X, -X, -Y; 1 and 5 try -X, -Y, +Y, +X; 2 and 6 try -Y,
	 * +X, -X, +Y; 3 and 7 try +X, -Y, +Y, -X. The first free tile sets action 4 with "D1", 5 with
	 * "L1", 6 with "U1" or 7 with "R1". If none is free, the actor keeps its action; for example
	 * action 1 at (5,5) with (4,5) blocked and (5,4) free becomes action 6 with "U1".
	 */
	public final void updateTrigger(TriggerActor peer) {
        if(peer.moving == false) {
        	if(peer.getAction() == 0 || peer.getAction() == 4) {
        		if(isFreeTile(peer.getTileX(), peer.getTileY() + 1)) {
                	peer.setAction(4);
                    peer.setRoute("D1");
                } else if(isFreeTile(peer.getTileX() + 1, peer.getTileY())) {
                	peer.setAction(7);
                    peer.setRoute("R1");
                } else if(isFreeTile(peer.getTileX() - 1, peer.getTileY())) {
                	peer.setAction(5);
                    peer.setRoute("L1");
                } else if(isFreeTile(peer.getTileX(), peer.getTileY() - 1)) {
                	peer.setAction(6);
                    peer.setRoute("U1");
                }
            } else if(peer.getAction() == 1 || peer.getAction() == 5) {
            	if(isFreeTile(peer.getTileX() - 1, peer.getTileY())) {
                	peer.setAction(5);
                    peer.setRoute("L1");
                } else if(isFreeTile(peer.getTileX(), peer.getTileY() - 1)) {
                	peer.setAction(6);
                    peer.setRoute("U1");
                } else if(isFreeTile(peer.getTileX(), peer.getTileY() + 1)) {
                	peer.setAction(4);
                    peer.setRoute("D1");
                } else if(isFreeTile(peer.getTileX() + 1, peer.getTileY())) {
                	peer.setAction(7);
                    peer.setRoute("R1");
                }
            } else if(peer.getAction() == 2 || peer.getAction() == 6) {
            	if(isFreeTile(peer.getTileX(), peer.getTileY() - 1)) {
                	peer.setAction(6);
                    peer.setRoute("U1");
                } else if(isFreeTile(peer.getTileX() + 1, peer.getTileY())) {
                	peer.setAction(7);
                    peer.setRoute("R1");
                } else if(isFreeTile(peer.getTileX() - 1, peer.getTileY())) {
                	peer.setAction(5);
                    peer.setRoute("L1");
                } else if(isFreeTile(peer.getTileX(), peer.getTileY() + 1)) {
                	peer.setAction(4);
                    peer.setRoute("D1");
                }
            } else if(peer.getAction() == 3 || peer.getAction() == 7) {
            	if(isFreeTile(peer.getTileX() + 1, peer.getTileY())) {
                	peer.setAction(7);
                    peer.setRoute("R1");
                } else if(isFreeTile(peer.getTileX(), peer.getTileY() - 1)) {
                	peer.setAction(6);
                    peer.setRoute("U1");
                } else if(isFreeTile(peer.getTileX(), peer.getTileY() + 1)) {
                	peer.setAction(4);
                    peer.setRoute("D1");
                } else if(isFreeTile(peer.getTileX() - 1, peer.getTileY())) {
                	peer.setAction(5);
                    peer.setRoute("L1");
                }
            }
        }
	}

	/**
	 * Object callback from the TileMap. i selects the kind: 44 monster, 0 moving, 33 route, 77
	 * trigger, 55 bubble, 11 NpcActor. Coordinates arrive in pixels and are divided by the tile
	 * size, so (37,50) with 16-pixel tiles becomes tile (2,3) and site (40,64). Types 0 and 33 are
	 * skipped for an empty name. The result is true in every case.
	 */
	public final boolean addObject(int i, int tileX, int tileY, String s) {
        s = s.trim();
		if(i == 44) {
			tileX /= Actor.tileWidth;
			tileY /= Actor.tileHeight;
			addEnemy(null, s, tileX, tileY);
		} else if(i == 0) {
			MovingActor npc = new MovingActor();
			if(s != null && s.length() >= 1) {
				npc.label = s;
				npc.stream = GameCanvas.loadScriptRaw(s, npc);
				npc.showMessage("init", false);
				tileX /= Actor.tileWidth;
				tileY /= Actor.tileHeight;
				npc.setSitePos(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
				npc.setTilePos(tileX, tileY);
				addMovingActor(npc);
			}
		} else if(i == 33) {
			RouteActor npc = new RouteActor();
			npc.setMap(this);
			if(s != null && s.length() >= 1) {
				npc.label = s;
				npc.stream = GameCanvas.loadScriptRaw(s, npc);
				npc.showMessage("init", false);
				tileX /= Actor.tileWidth;
				tileY /= Actor.tileHeight;
				npc.setSitePos(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
				npc.setTilePos(tileX, tileY);
				addRouteActor(npc);
			}
		} else if(i == 77) {
			TriggerActor npc = new TriggerActor();
			npc.setTarget(this);
			npc.stream = GameCanvas.loadScriptRaw(s, npc);
			npc.showMessage("init", false);
			tileX /= Actor.tileWidth;
			tileY /= Actor.tileHeight;
			npc.setSitePos(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
			npc.setTilePos(tileX, tileY);
			triggerActors.addElement(npc);
		} else if(i == 55) {
			BubbleActor npc = new BubbleActor();
			npc.stream = GameCanvas.loadScriptRaw(s, npc);
			npc.showMessage("init", false);
			tileX /= Actor.tileWidth;
			tileY /= Actor.tileHeight;
			npc.setSitePos(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
			npc.setTilePos(tileX, tileY);
			bubbleActors.addElement(npc);
		} else if(i == 11) {
			NpcActor npc = new NpcActor();
			npc.label = s;
			npc.stream = GameCanvas.loadScriptRaw(s, npc);
			npc.setTilePos(tileX / Actor.tileWidth, tileY / Actor.tileHeight);
			addNpcActor(npc);
		}
        return true;
    }
	
	/**
	 * Only width and height are passed on; the viewport origin is always (0,0).
	 */
	public final void setViewRect(int x, int y, int width, int height) { tileMap.setViewport(0, 0, width, height); }
	
	/**
	 * Deletes record "save"+slot and writes a new one in this order: map name, player tile,
	 * config, moving actors, route actors, enemy flag and monsters, arrows, seekers, script tiles,
	 * player action and flying flag. Each list section starts with its count. loadGame reads in
	 * the same order, so a section whose writes stop partway shifts everything after it on load.
	 */
	public final void saveGame(String slot) {
        RecordStream stream = new RecordStream();
        RecordStream.deleteRecord("save" + slot);
        stream.open("save" + slot, 6);
        try {
            stream.writeString( mapName);
            stream.writeInt( scenePage.getTileX());
            stream.writeInt( scenePage.getTileY());
            writeConfig( stream);
            RecordStream s = stream;
            try
            {
                int n = movingActors.size();
                s.writeInt(n);
                for (int i = 0; i < n; i++)
                {
                    MovingActor npc = (MovingActor)movingActors.elementAt(i);
                    s.writeString(npc.label);
                    s.writeInt(npc.getTileX());
                    s.writeInt(npc.getTileY());
                    s.writeInt(npc.getSiteX());
                    s.writeInt(npc.getSiteY());
                    s.writeInt(npc.getAction());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            s = stream;
            try
            {
                int n = routeActors.size();
                s.writeInt(n);
                for (int i = 0; i < n; i++)
                {
                    RouteActor npc = (RouteActor)routeActors.elementAt(i);
                    s.writeString(npc.label);
                    s.writeInt(npc.getTileX());
                    s.writeInt(npc.getTileY());
                    s.writeInt(npc.getSiteX());
                    s.writeInt(npc.getSiteY());
                    s.writeInt(npc.getAction());
                    s.writeInt(npc.routeStep);
                    s.writeInt(npc.routeMode);
                    s.writeInt(npc.savedAction);
                    // Waypoint count, followed by each waypoint's x and y.
                    s.writeInt(npc.waypoints.length);
                    
                    for (int j = 0, l = npc.waypoints.length; j < l; j++)
                    {
                    	s.writeInt(npc.waypoints[j][0]);
                    	s.writeInt(npc.waypoints[j][1]);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            s = stream;
            try
            {
                s.writeBoolean(enemiesHidden);
                s.writeInt(monsters.size());
                
                for (int i = 0; i < monsters.size(); i++)
                {
                	MonsterActor enemy = (MonsterActor)monsters.elementAt(i);
                	s.writeString(enemy.label);
                	// Patrol is stored as a tile, return as a pixel site; loadGame rebuilds the
                	// grid and site from them.
                	s.writeInt(enemy.patrolX);
                	s.writeInt(enemy.patrolY);
                	s.writeInt(enemy.returnX);
                	s.writeInt(enemy.returnY);
                	s.writeInt(enemy.getAction());
                	s.writeInt(enemy.xFlag);
                	s.writeInt(enemy.yFlag);
                	s.writeInt(enemy.xStep);
                	s.writeInt(enemy.yStep);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            s = stream;
            try
            {
                int n = actorList.size();
                s.writeInt(n);
                
                for (int i = 0; i < n; i++)
                {
                	Actor child = (Actor)actorList.elementAt(i);
                	// Only position and action are saved for arrows; loadArrows always gives them
                	// the /jiantou sprite.
                	s.writeInt(child.getSiteX());
                	s.writeInt(child.getSiteY());
                	s.writeInt(child.getAction());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            s = stream;
            try
            {
                int n = seekerActors.size();
                s.writeInt(n);
                
                for (int i = 0; i < n; i++)
                {
                	SeekerActor ytmsg = (SeekerActor)seekerActors.elementAt(i);
                	s.writeString(ytmsg.label);
                	s.writeInt(ytmsg.getTileX());
                	s.writeInt(ytmsg.getTileY());
                	s.writeInt(ytmsg.getSiteX());
                	s.writeInt(ytmsg.getSiteY());
                	s.writeInt(ytmsg.getAction());
                	s.writeInt(ytmsg.feelScopeY);
                	s.writeInt(ytmsg.feelScopeX);
                	s.writeInt(ytmsg.state);
                	s.writeInt(ytmsg.animationLength);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            s = stream;
            try
            {
                int n = scriptEntries.size();
                s.writeInt(n);
                
                for (int i = 0; i < n; i++)
                {
                    ScriptEntry tile = (ScriptEntry)scriptEntries.elementAt(i);
                    s.writeString(tile.getName());
                    s.writeInt(tile.getWidth());
                    s.writeInt(tile.getHeight());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Player action and flying flag go last; loadGame reads them after the lists to
            // restore the player sprite.
            stream.writeInt( scenePage.getAction());
            stream.writeBoolean( SoundState.isFlying());
        } catch (Exception e) {
            e.printStackTrace();
        }
        stream.close();
    }
	
	
	public final boolean isLocked() { return false; }

	/**
	 * True when the map has an event object on that tile.
	 */
	public final boolean hasObjectAt(int tileX, int tileY) { return tileMap.getObject(tileX, tileY) == null ? false : true; }
	/** No key or script event shows the minimap, so GameCanvas never draws it. */
	public final boolean isMiniMapVisible() { return false; }
	/** The map is known whole: every tile counts as explored. */
	public final boolean isExplored(int tileX, int tileY) { return true; }
	/** Event tiles are the marked cells. */
	public final boolean isMarked(int tileX, int tileY) { return hasObjectAt(tileX, tileY); }
	
	/**
	 * Does nothing if the record cannot be opened. Otherwise it clears the sprite cache, loads the
	 * saved map, creates a player page if none is held, places the player, and rebuilds each list
	 * in saveGame's order. Actors run their "init" script first and then have position and action
	 * overwritten from the save. The method ends in state 3.
	 */
	public final void loadGame(String slot) {
        RecordStream stream = new RecordStream();
        
        if(stream.open("save" + slot, 1 )) {
            try {
                SpriteSheet.clearCache();
                String mapName = stream.readString();
                int tileX = stream.readInt();
                int tileY = stream.readInt();
                loadMap( mapName);
                controlEnabled = true;
                
                if(scenePage == null) {
                	ScenePage player = new ScenePage();
                    player.setDialogText("\u536b\u9053");
                    player.loadResources("/person.db", null);
                    ScenePage.pushPage( player);
                }

                // This makes the first page scenePage, which the next lines need to be non-null.
                rebuildSprites();
                scenePage.setTilePos(tileX, tileY);
                scenePage.setSitePos(tileX * 16 + 8, tileY * 16 + 16);
                scenePage.setActive(true);
                followPlayerCamera();
                readConfig( stream);
                // Each list is cleared just before its section is read, so a failure later on
                // leaves the earlier lists loaded.
                movingActors.removeAllElements();
                RecordStream s = stream;
                try
                {
                	int c = s.readInt();
                	
                    for (int i = 0; i < c; i++)
                    {
                    	MovingActor npc = new MovingActor();
                        npc.label = s.readString();
                        npc.stream = GameCanvas.loadScriptRaw(npc.label, npc);
                        npc.showMessage("init", false);
                        int tx = s.readInt();
                        int ty = s.readInt();
                        int sx = s.readInt();
                        int sy = s.readInt();
                        int action = s.readInt();
                        npc.setTilePos(tx, ty);
                        npc.setSitePos(sx, sy);
                        npc.setAction(action);
                        addMovingActor(npc);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                routeActors.removeAllElements();
                s = stream;
                try
                {
                	int c = s.readInt();
                	
                    for (int i = 0; i < c; i++)
                    {
                    	RouteActor npc = new RouteActor();
                        npc.label = s.readString();
                        npc.setMap(this);
                        npc.stream = GameCanvas.loadScriptRaw(npc.label, npc);
                        npc.showMessage("init", false);
                        int tx = s.readInt();
                        int ty = s.readInt();
                        int sx = s.readInt();
                        int sy = s.readInt();
                        int action = s.readInt();
                        npc.setTilePos(tx, ty);
                        npc.setSitePos(sx, sy);
                        npc.setAction(action);
                        npc.routeStep = s.readInt();
                        npc.routeMode = s.readInt();
                        npc.savedAction = s.readInt();
                        int n;
                        int lenY = n = s.readInt();
                        npc.waypoints = new int[lenY][2];
                        
                        for (int j = 0; j < n; j++)
                        {
                        	npc.waypoints[j][0] = s.readInt();
                        	npc.waypoints[j][1] = s.readInt();
                        }
                        
                        addRouteActor(npc);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                monsters.removeAllElements();
                s = stream;
                try
                {
                    enemiesHidden = s.readBoolean();
                    int c = s.readInt();
                    
                    for (int i = 0; i < c; i++)
                    {
                    	MonsterActor enemy = new MonsterActor();
                    	enemy.label = s.readString();
                    	// Labels are trimmed to match how addObject stores them.
                    	enemy.label = enemy.label.trim();
                    	int patrolX = s.readInt();
                    	int patrolY = s.readInt();
                    	int returnX = s.readInt();
                    	int returnY = s.readInt();
                    	int action = s.readInt();
                    	enemy.xFlag = s.readInt();
                    	enemy.yFlag = s.readInt();
                    	enemy.xStep = s.readInt();
                    	enemy.yStep = s.readInt();
                    	enemy.patrolX = patrolX;
                    	enemy.patrolY = patrolY;
                    	// The grid starts at the saved patrol tile and speed at 0; the site is the
                    	// saved return point.
                    	enemy.gridX = enemy.patrolX;
                    	enemy.gridY = enemy.patrolY;
                    	enemy.returnX = returnX;
                    	enemy.returnY = returnY;
                    	enemy.setSitePos(enemy.returnX, enemy.returnY);
                    	enemy.setSpeed(0);
                    	enemy.setAction(action);
                    	enemy.setMap(this);
                    	try
                    	{
                    		enemy.stream = GameCanvas.loadScriptRaw(enemy.label, enemy);
                        }
                    	catch (Exception e)
                        {
                    		DebugLog.log("loadEnemyVector()  wrong name:" + enemy.label);
                    		e.printStackTrace();
                        }
                    	enemy.showMessage("init", false);
                    	addMonster(enemy);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                actorList.removeAllElements();
                loadArrows( stream);
                seekerActors.removeAllElements();
                loadSeekers( stream);
                scriptEntries.removeAllElements();
                loadScriptTiles( stream);
                // Puts the newly loaded lists into sprites.
                rebuildSprites();
                int action = stream.readInt();
                boolean flying = stream.readBoolean();
                // A saved flying state swaps in the fly sprite, doubles the step and leaves pages
                // out of sprites. Otherwise the walking sprite is restored only when the game is
                // flying now.
                if( flying) {
	                scenePage.clearSprite();
	                scenePage.initSprite( "/fly.sprite", "/fly.png", null, null);
	                scenePage.setAction( action);
	                SoundState.setFlying( true);
	                scenePage.setMoveStep(8000, 8000);
	                buildSpriteArray();
                } else {
                	if( SoundState.isFlying()) {
		                scenePage.clearSprite();
		                scenePage.initSprite( "/zhujue1.sprite", "/zhujue1.png", null, null);
		                scenePage.setAction( action);
		                SoundState.setFlying( false);
		                scenePage.setMoveStep(4000, 4000);
                	}
	                rebuildSprites();
                }
                sceneState = 3;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                stream.close();
            }
        }
    }
	
	private ScriptRunner pendingRunner;
	public final boolean isControlEnabled() { return controlEnabled; }
	/**
	 * Only active movingActors on the tile block it.
	 */
	public final boolean isNpcFree(int tileX, int tileY)
	{
		int len = movingActors.size();
		for (int i = 0; i < len; i++)
		{
			NpcActor n = (NpcActor)movingActors.elementAt(i);
			if (n.getTileX() == tileX && n.getTileY() == tileY && n.isActive())
				return false;
		}
	    
		return true;
	}

	public final TileMap getTileMap() { return tileMap; }

	/**
	 * A tile is open when it is inside the map, no layer holds a disabled tile (empty cells are
	 * skipped), no opaque tile is present while TileMap.bg2Buffered is set, and no active moving
	 * actor stands on it. Route actors and the player are not checked here.
	 */
	public final boolean isOpen(int tileX, int tileY)
	{
		if (tileX < 0 || tileY < 0 || tileX > tileMap.getWidthInTiles() - 1 || tileY > tileMap.getHeightInTiles() - 1)
			return false;
		int n = tileMap.getLayerCount();
		for (int i = 0; i < n; i++)
		{
			TileFrame tile = tileMap.getTile(i, tileX, tileY);
			if (tile == null) continue;
			if (!tile.isEnabled()) return false;
		}
		if (TileMap.bg2Buffered)
		{
			if (hasBlockingTile(tileX, tileY)) return false;
		}
		return isNpcFree(tileX, tileY);
	}

	/**
	 * Same as isWalkable, but also refuses the player's own tile; used by updateTrigger.
	 */
	private boolean isFreeTile(int tileX, int tileY)
	{
		if (scenePage.getTileX() == tileX && scenePage.getTileY() == tileY) return false;
		return isWalkable(tileX, tileY);
	}

	/**
	 * While flying, only the map bounds are checked. On foot the tile must also be open and free
	 * of active route actors.
	 */
	private boolean isWalkable(int tileX, int tileY)
	{
		if (tileX < 0 || tileY < 0 || tileX > tileMap.getWidthInTiles() - 1 || tileY > tileMap.getHeightInTiles() - 1)
			return false;
		if(SoundState.isFlying()) return true;
		if (!isOpen(tileX, tileY)) return false;
		if (!isNpcFree(tileX, tileY)) return false;
		
		return isRouteFree(tileX, tileY);
	}

	private boolean isRouteFree(int tileX, int tileY)
	{
		int len = routeActors.size();
		for (int i = 0; i < len; i++)
		{
			RouteActor n = (RouteActor)routeActors.elementAt(i);
			if (n.getTileX() == tileX && n.getTileY() == tileY && n.isActive())
				return false;
		}
		return true;
	}

	/**
	 * True when any layer's tile there has opacity above 0. Outside the map this returns false; it
	 * is used for landing and inside isOpen.
	 */
	private boolean hasBlockingTile(int tileX, int tileY)
	{
		if (tileX < 0 || tileY < 0 || tileX > tileMap.getWidthInTiles() - 1 || tileY > tileMap.getHeightInTiles() - 1)
			return false;
		int n = tileMap.getLayerCount();
		for (int i = 0; i < n; i++)
		{
			TileFrame tile = tileMap.getTile(i, tileX, tileY);
			if (tile == null) continue;
			if (tile.getOpacity() > 0) return true;
		}
		return false;
	}

	/**
	 * Same layout as rebuildSprites but without the ScenePage entries; it is used while flying.
	 * Order: moving, trigger, bubble, page canvas, route, seeker. With counts 2, 1, 0, 0, 3, 0,
	 * the route actors take indices 3 to 5.
	 */
	private void buildSpriteArray()
	{
		int len1 = movingActors.size();
		int len2 = triggerActors.size();
		int len3 = bubbleActors.size();
		int len4 = pageCanvases.size();
		int len5 = routeActors.size();
		int len6 = seekerActors.size();
		int n = len1 + len2 + len3 + len4 + len5 + len6;
		sprites = new Actor[n];
		for (int i = 0; i < len1; i++)
		{
			Actor s = (Actor)movingActors.elementAt(i);
			sprites[i] = s;
		}
		for (int i = 0; i < len2; i++)
		{
			Actor s = (Actor)triggerActors.elementAt(i);
			sprites[i + len1] = s;
		}
		for (int i = 0; i < len3; i++)
		{
			Actor s = (Actor)bubbleActors.elementAt(i);
			sprites[i + len1 + len2] = s;
		}
		for (int i = 0; i < len4; i++)
		{
			Actor s = (Actor)pageCanvases.elementAt(i);
			sprites[i + len1 + len2 + len3] = s;
		}
		for (int i = 0; i < len5; i++)
		{
			Actor s = (Actor)routeActors.elementAt(i);
			sprites[i + len1 + len2 + len3 + len4] = s;
		}
		for (int i = 0; i < len6; i++)
		{
			Actor s = (Actor)seekerActors.elementAt(i);
			sprites[i + len1 + len2 + len3 + len4 + len5] = s;
		}
	}
	
	/**
	 * Actor that state 4 keeps the camera centred on.
	 */
	private MovingActor focusTarget;
	
	private void addActor(Actor a) { actorList.addElement(a); }
	private void addMonster(MonsterActor n) { monsters.addElement(n); }
	private void addSeeker(SeekerActor n) { seekerActors.addElement(n); }
	private void addNpcActor(NpcActor a) { npcActors.addElement(a); }
	private void addMovingActor(MovingActor a) { movingActors.addElement(a); }
	private void addRouteActor(RouteActor a) { routeActors.addElement(a); }
	private void addScriptTile(ScriptEntry s) { scriptEntries.addElement(s); }
	
	/**
	 * Reads the arrow section: a count, then site X, site Y and action for each arrow. Exceptions
	 * are printed and end the section early.
	 */
	private void loadArrows(RecordStream stream)
	{
		try
		{
			int len = stream.readInt();
			for (int i = 0; i < len; i++)
			{
				Actor a = new Actor();
				a.initSprite("/jiantou.sprite", "/jiantou.png", null, null);
				int tileX = stream.readInt();
				int tileY = stream.readInt();
				a.setSitePos(tileX, tileY);
				int action = stream.readInt();
				a.setAction(action);
				a.setActive(true);
				addActor(a);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Screen position is the site minus the camera offset.
	 */
	private void drawActors(GraphicsWrapper g)
	{
		int len = actorList.size();
		for (int i = 0; i < len; i++)
		{
			Actor a = (Actor)actorList.elementAt(i);
			a.draw(g, a.getSiteX() - tileMap.getCamX(), a.getSiteY() - tileMap.getCamY());
		}
	}

	private void loadSeekers(RecordStream stream)
	{
		try
		{
			int len = stream.readInt();
			for (int i = 0; i < len; i++)
			{
				SeekerActor a = new SeekerActor();
				a.label = stream.readString();
				a.stream = GameCanvas.loadScriptRaw(a.label, a);
				a.showMessage("init", false);
				int tileX = stream.readInt();
				int tileY = stream.readInt();
				int siteX = stream.readInt();
				int siteY = stream.readInt();
				int action = stream.readInt();
				a.setTilePos(tileX, tileY);
				a.setSitePos(siteX, siteY);
				a.setAction(action);
				// The read order feelScopeY, then feelScopeX, matches saveGame.
				a.feelScopeY = stream.readInt();
				a.feelScopeX = stream.readInt();
				a.state = stream.readInt();
				a.animationLength = stream.readInt();
				addSeeker(a);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	private void drawMonsters(GraphicsWrapper g)
	{
		if (enemiesHidden)
			return;
		int len = monsters.size();
		for (int i = 0; i < len; i++)
		{
			MonsterActor n = (MonsterActor)monsters.elementAt(i);
			n.draw(g, n.getSiteX() - tileMap.getCamX(), n.getSiteY() - tileMap.getCamY());
		}
	}
	
	/**
	 * Reads the main event number, two int arrays and one boolean array, each as a length followed
	 * by its values, in writeConfig's order.
	 */
	private static void readConfig(RecordStream stream)
	{
		try
		{
		    GameConfig.setMainEventNum(stream.readInt());
		    int n;
		    int len = n = stream.readInt();
		    GameConfig.mainLabels = new int[n];
		    
		    for (int i = 0; i < len; i++)
		    {
		    	GameConfig.mainLabels[i] = stream.readInt();
		    }
		    
		    len = n = stream.readInt();
		    GameConfig.mainLabels = new int[n];
		    
		    for (int i = 0; i < len; i++)
		    {
		    	GameConfig.mainLabels[i] = stream.readInt();
		    }
		    
		    len = n = stream.readInt();
		    GameConfig.boxLabels = new boolean[n];
		    
		    for (int i = 0; i < len; i++)
		    {
		    	GameConfig.boxLabels[i] = stream.readBoolean();
		    }
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	
	/**
	 * Writes GameConfig in the layout readConfig expects.
	 */
	private static void writeConfig(RecordStream stream)
	{
		try
		{
		    stream.writeInt(GameConfig.getMainEventNum());

		    int len = GameConfig.mainLabels.length;
		    stream.writeInt(len);
		    
		    for (int i = 0; i < len; i++)
		    {
		    	stream.writeInt(GameConfig.mainLabels[i]);
		    }
		    
		    len = GameConfig.mainLabels.length;
		    stream.writeInt(len);
		    
		    for (int i = 0; i < len; i++)
		    {
		    	stream.writeInt(GameConfig.mainLabels[i]);
		    }
		    
		    len = GameConfig.boxLabels.length;
		    stream.writeInt(len);
		    
		    for (int i = 0; i < len; i++)
		    {
		    	stream.writeBoolean(GameConfig.boxLabels[i]);
		    }
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	
	private void tickNpcs() {
		int len = movingActors.size();
		for (int i = 0; i < len; i++)
		{
			NpcActor n = (NpcActor)movingActors.elementAt(i);
			n.update();
		}
	}
	
	/**
	 * Clamps only the upper end: the target cannot exceed map size minus screen size. For example,
	 * 40 tiles of 16 pixels on a 240-pixel screen give maxX 400. When the map is narrower than the
	 * screen, maxX is negative and becomes the target.
	 */
	private void setCameraTarget(int x, int y)
	{
		int maxX = tileMap.getWidthInTiles() * Actor.tileWidth - GameLoopCanvas.getScreenWidth();
		int maxY = tileMap.getHeightInTiles() * Actor.tileHeight - GameLoopCanvas.getScreenHeight();
		x = Math.min(maxX, x);
		y = Math.min(maxY, y);
		cameraTargetX = x;
		cameraTargetY = y;
	}
	
	/**
	 * Updates every trigger actor; states 1 and 3 call this, and states 2 and 4 skip it.
	 */
	private void tickFlyNpcs() {
		int len = triggerActors.size();
		for (int i = 0; i < len; i++)
		{
			TriggerActor n = (TriggerActor)triggerActors.elementAt(i);
			n.update();
		}
	}

	/**
	 * Scrolls just far enough to bring the player's screen position back inside the bounds. With
	 * boundMaxY 200, site Y 500 and camera Y 280, the screen Y is 220, so the camera moves 20
	 * down.
	 */
	private void followPlayerCamera() {
		if(scenePage == null) {
			return;
		}
		if(scenePage.getSiteY() - tileMap.getCamY() < boundMinY) {
            tileMap.moveCamera(0, scenePage.getSiteY() - tileMap.getCamY() - boundMinY);
        }
        
        if(scenePage.getSiteY() - tileMap.getCamY() > boundMaxY) {
        	tileMap.moveCamera(0, scenePage.getSiteY() - tileMap.getCamY() - boundMaxY);
        }
        
        if(scenePage.getSiteX() - tileMap.getCamX() < boundMinX) {
        	tileMap.moveCamera(scenePage.getSiteX() - tileMap.getCamX() - boundMinX, 0);
        }
        
        if(scenePage.getSiteX() - tileMap.getCamX() > boundMaxX) {
        	tileMap.moveCamera(scenePage.getSiteX() - tileMap.getCamX() - boundMaxX, 0);
        }
	}

	/**
	 * Synchronized on this. It updates the player page first and acts on inputMode only once the
	 * page is not mid-step.
	 */
	private void handleInput()
	{
		synchronized (this)
		{
			if (scenePage == null) return;
			scenePage.update();
			if (scenePage.moving) return;
			switch (inputMode)
			{
				case 1:
					// Keys are ignored in state 1, while controls are disabled, or while a script
					// is waiting.
					if (sceneState == 1 || !controlEnabled || GameCanvas.scriptWaiting)
						return;
					// This key toggles flying. Landing needs the current tile open, free of opaque
					// tiles and free of NPCs; take-off needs isFlyEnabled. The player's action is
					// carried across the sprite swap.
					if (GameLoopCanvas.isPressed(1024))
					{
						if (SoundState.isFlying())
						{
							// Landing is only allowed on an open, uncovered tile without an NPC.
							int tileX = scenePage.getTileX();
							int tileY = scenePage.getTileY();
							boolean open = isOpen(tileX, tileY);
							boolean covered = hasBlockingTile(tileX, tileY);
							boolean npcFree = isNpcFree(tileX, tileY);
							if (!covered && open && npcFree)
							{
								int action = scenePage.getAction();
								rebuildSprites();
								scenePage.initSprite("/zhujue1.sprite", "/zhujue1.png", null, null);
								scenePage.setAction(action);
								SoundState.setFlying( false);
								scenePage.setMoveStep(4000, 4000);
							}
						}
						else if(SoundState.isFlyEnabled())
						{
							int action = scenePage.getAction();
							buildSpriteArray();
							scenePage.initSprite("/fly.sprite", "/fly.png", null, null);
							scenePage.setAction(action);
							SoundState.setFlying( true);
							scenePage.setMoveStep(8000, 8000);
						}
					}
					else if (GameLoopCanvas.isPressed(256)) { }
					else if (GameLoopCanvas.isTapped(32800))
						moveLeft();
					else if (GameLoopCanvas.isTapped(65664))
						moveRight();
					else if (GameLoopCanvas.isTapped(16896))
						moveUp();
					else if (GameLoopCanvas.isTapped(8200))
						moveDown();
					else if (GameLoopCanvas.isPressed(131136))
					{
						// With touchScriptType 0, this key triggers walkScriptStep, but not while
						// flying. With 1, the move methods trigger it when a step is blocked.
						if (GameLoopCanvas.touchScriptType == 0)
						{
							if (SoundState.isFlying())
								return;
							walkScriptStep();
						}
						// Prints the total number of entries in all ten lists to standard output.
						int sum = 0;
						sum += movingActors.size();
						sum += triggerActors.size();
						sum += bubbleActors.size();
						sum += actorList.size();
						sum += pageCanvases.size();
						sum += routeActors.size();
						sum += scriptEntries.size();
						sum += npcActors.size();
						sum += monsters.size();
						sum += seekerActors.size();
						System.out.println("Count :" + sum);
					}
					scenePage.resetTicks();
					break;
				case 2:
					// On arrival at the target tile: nearby bubbles are shown, seekers whose range
					// covers the player fire, and then the tile's map object or script entries
					// run. In state 3 with no script, walking goes on while the same direction key
					// is still tapped.
					if (scenePage.atTarget())
					{
						scenePage.resetTicks();
						int x, y, len;
						x = scenePage.getTileX();
						y = scenePage.getTileY();
						len = bubbleActors.size();
						for (int i = 0; i < len; i++)
						{
							BubbleActor n = (BubbleActor)bubbleActors.elementAt(i);
							int dx = Math.abs(x - n.getTileX());
							int dy = Math.abs(y - n.getTileY());
							// Visible when both distances are under 4, a 7 × 7 square centred on
							// the player.
							if (dx < 4 && dy < 4)
								n.visible = true;
							else
								n.visible = false;
						}
						int px, py, length;
						px = scenePage.getTileX();
						py = scenePage.getTileY();
						length = seekerActors.size();
						for (int i = 0; i < length; i++)
						{
							SeekerActor a = (SeekerActor)seekerActors.elementAt(i);
							if (!a.isActive())
								continue;
							if (a.state != 1)
								continue;
							// feelScopeY bounds the X distance and feelScopeX the Y distance. A
							// seeker at (10,10) with feelScopeY 2 and feelScopeX 1 finds the
							// player at (12,11) but not at (13,10).
							boolean find = 
								a.getTileX() - a.feelScopeY <= px && a.getTileX() + a.feelScopeY >= px &&
								a.getTileY() - a.feelScopeX <= py && a.getTileY() + a.feelScopeX >= py ?
										true : false;
							if (find)
							{
								// State goes to 0 before the call, so the seeker does not fire
								// again on later arrivals until its state is 1 again.
								a.state = 0;
								a.stream.call("touchScript");
							}
						}
						if (hasObjectAt(scenePage.getTileX(), scenePage.getTileY()))
						{
							int px1 = scenePage.getTileX(), py1 = scenePage.getTileY();
							ResourceEntry r = tileMap.getObject(px1, py1);
							String scriptName = r.getPath();
							// The object's script is loaded again on every arrival.
							r.payload = null;
							r.payload = GameCanvas.loadScriptRaw(scriptName, r);
							// Switches to state 1 and ends the walk before main runs, so keys stay
							// ignored while the script is in charge.
							inputMode = 1;
							sceneState = 1;
							scenePage.finishRoute();
							r.payload.call("main");
						}
						else
						{
							int tx = scenePage.getTileX(), ty = scenePage.getTileY();
							// No break, so every entry at this tile runs its main.
							for (int i = 0; i < scriptEntries.size(); i++)
							{
								ScriptEntry tile = (ScriptEntry)scriptEntries.elementAt(i);
								if (tile.getWidth() == tx && tile.getHeight() == ty)
								{
									inputMode = 1;
									sceneState = 1;
									scenePage.finishRoute();
									// Loaded once with loadScript and reused on later arrivals.
									if (tile.owner == null)
										tile.owner = GameCanvas.loadScript(tile.getName(), tile);
									tile.owner.call("main");
								}
							}
							// Walking actions 4 to 7 are paired with the same key checks as
							// handleInput; if the key is released, the player returns to input
							// mode 1.
							if (sceneState == 3)
							{
								switch (scenePage.getAction())
								{
									case 4:
										if (GameLoopCanvas.isTapped(16896))
											moveUp();
										else
										{
											inputMode = 1;
											scenePage.finishRoute();
										}
										break;
									case 5:
										if (GameLoopCanvas.isTapped(32800))
											moveLeft();
										else
										{
											inputMode = 1;
											scenePage.finishRoute();
										}
										break;
									case 6:
										if (GameLoopCanvas.isTapped(8200))
											moveDown();
										else
										{
											inputMode = 1;
											scenePage.finishRoute();
										}
										break;
									case 7:
										if (GameLoopCanvas.isTapped(65664))
											moveRight();
										else
										{
											inputMode = 1;
											scenePage.finishRoute();
										}
										break;
								}
							}
						}
					}
					// These run on every mode-2 update, including the one where the player
					// arrives.
					scenePage.advanceTicks();
					scenePage.stepTowardTarget();
					break;
			}
		}
	}
	
	/**
	 * Looks at the tile the player faces: action 0 is +Y, 1 is -X, 2 is -Y and 3 is +X; any other
	 * action returns at once. It runs touchScript for whatever stands there, checking moving
	 * actors, then route actors, then NpcActors. Moving and route actors are turned to face back
	 * (0↔2, 1↔3).
	 */
	private void walkScriptStep()
	{
		int action = scenePage.getAction();
		int tileX, tileY;
		switch (action)
		{
			case 0:
				tileX = scenePage.getTileX();
				tileY = scenePage.getTileY() + 1;
				break;
			case 1:
				tileX = scenePage.getTileX() - 1;
				tileY = scenePage.getTileY();
				break;
			case 2:
				tileX = scenePage.getTileX();
				tileY = scenePage.getTileY() - 1;
				break;
			case 3:
				tileX = scenePage.getTileX() + 1;
				tileY = scenePage.getTileY();
				break;
			default:
				return;
		}
		if (!isNpcFree(tileX, tileY))
		{
			MovingActor character = null;
			int length = movingActors.size();
			for (int i = 0; i < length; i++)
			{
				character = (MovingActor)movingActors.elementAt(i);
				if (character.getTileX() == tileX && character.getTileY() == tileY)
					break;
			}
			// The touched character turns to face the player.
			switch (action)
			{
				case 0:
					character.setAction(2);
					break;
				case 1:
					character.setAction(3);
					break;
				case 2:
					character.setAction(0);
					break;
				case 3:
					character.setAction(1);
					break;
			}
			sceneState = 1;
			character.stream.call("touchScript");
		}
		else if (!isRouteFree(tileX, tileY))
		{
			RouteActor character = null;
			int length = routeActors.size();
			for (int i = 0; i < length; i++)
			{
				character = (RouteActor)routeActors.elementAt(i);
				if (character.getTileX() == tileX && character.getTileY() == tileY)
					break;
			}
			// The route actor remembers its current action and drops to speed 2 before it is
			// turned.
			character.savedAction = character.getAction();
			character.setSpeed(2);
			switch (action)
			{
				case 0:
					character.setAction(2);
					break;
				case 1:
					character.setAction(3);
					break;
				case 2:
					character.setAction(0);
					break;
				case 3:
					character.setAction(1);
					break;
			}
			character.stream.call("touchScript");
			sceneState = 1;
		}
		else
		{
			// Unlike the checks above, NpcActors match by tile alone, whether active or not, and
			// every match runs its script.
			boolean check = false;
			int len = npcActors.size();
			NpcActor s = null;
			for (int i = 0; i < len; i++)
			{
				s = (NpcActor)npcActors.elementAt(i);
				if (s.getTileX() == tileX && s.getTileY() == tileY)
				{
					check = true;
					break;
				}
			}
			if (check == true)
			{
				len = npcActors.size();
				for (int i = 0; i < len; i++)
				{
					s = (NpcActor)npcActors.elementAt(i);
					if (s.getTileX() == tileX && s.getTileY() == tileY)
					{
						s.stream.call("touchScript");
						sceneState = 1;
					}
				}
			}
		}
	}

	/**
	 * Tries a step to tileY - 1 (walking action 6, facing 2). A walkable tile starts a one-tile
	 * move in mode 2. If both diagonals beside the target are walkable, the player only turns. A
	 * closed target with a walkable side tile and diagonal slides the player sideways, and
	 * otherwise it just faces that way in mode 1.
	 */
	private void moveDown()
	{
		if (isNpcFree(scenePage.getTileX(), scenePage.getTileY() - 1) || SoundState.isFlying())
		{
			if (isWalkable(scenePage.getTileX(), scenePage.getTileY() - 1))
			{
				// The follower takes the old site and tile, so this must come before setTilePos
				// changes them.
				scenePage.followTo(scenePage.getSiteX(), scenePage.getSiteY());
				scenePage.setFollowerSite(scenePage.getTileX(), scenePage.getTileY());
				scenePage.setAction(6);
				scenePage.setTilePos(scenePage.getTileX(), scenePage.getTileY() - 1);
				// The pixel target is one tile height from the current site.
				scenePage.setTargetPos(scenePage.getSiteX(), scenePage.getSiteY() - Actor.tileHeight);
				inputMode = 2;
			}
			else if (isWalkable(scenePage.getTileX() - 1, scenePage.getTileY() - 1) && isWalkable(scenePage.getTileX() + 1, scenePage.getTileY() - 1))
			{
				if (scenePage.getAction() != 6)
				{
					scenePage.setAction(2);
					if (GameLoopCanvas.touchScriptType == 1)
						walkScriptStep();
				}
			}
			else if (!isOpen(scenePage.getTileX(), scenePage.getTileY() - 1) && isWalkable(scenePage.getTileX() - 1, scenePage.getTileY()) && isWalkable(scenePage.getTileX() - 1, scenePage.getTileY() - 1))
				moveLeft();
			else if (!isOpen(scenePage.getTileX(), scenePage.getTileY() - 1) && isWalkable(scenePage.getTileX() + 1, scenePage.getTileY()) && isWalkable(scenePage.getTileX() + 1, scenePage.getTileY() - 1))
				moveRight();
			else
			{
				scenePage.setAction(2);
				inputMode = 1;
				if (GameLoopCanvas.touchScriptType == 1)
					walkScriptStep();
			}
		}
		else
		{
			scenePage.setAction(2);
			inputMode = 1;
			if (GameLoopCanvas.touchScriptType == 1)
				walkScriptStep();
		}
	}

	/**
	 * Tries a step to tileY + 1 (walking action 4, facing 0), with the same fallbacks as moveDown.
	 */
	private void moveUp()
	{
		if (isNpcFree(scenePage.getTileX(), scenePage.getTileY() + 1) || SoundState.isFlying())
		{
			if (isWalkable(scenePage.getTileX(), scenePage.getTileY() + 1))
			{
				scenePage.followTo(scenePage.getSiteX(), scenePage.getSiteY());
				scenePage.setFollowerSite(scenePage.getTileX(), scenePage.getTileY());
				scenePage.setAction(4);
				scenePage.setTilePos(scenePage.getTileX(), scenePage.getTileY() + 1);
				scenePage.setTargetPos(scenePage.getSiteX(), scenePage.getSiteY() + Actor.tileHeight);
				inputMode = 2;
			}
			else if (isWalkable(scenePage.getTileX() - 1, scenePage.getTileY() + 1) && isWalkable(scenePage.getTileX() + 1, scenePage.getTileY() + 1))
			{
				if (scenePage.getAction() != 4)
				{
					scenePage.setAction(0);
					if (GameLoopCanvas.touchScriptType == 1)
						walkScriptStep();
				}
			}
			else if (!isOpen(scenePage.getTileX(), scenePage.getTileY() + 1) && isWalkable(scenePage.getTileX() - 1, scenePage.getTileY()) && isWalkable(scenePage.getTileX() - 1, scenePage.getTileY() + 1))
				moveLeft();
			else if (!isOpen(scenePage.getTileX(), scenePage.getTileY() + 1) && isWalkable(scenePage.getTileX() + 1, scenePage.getTileY()) && isWalkable(scenePage.getTileX() + 1, scenePage.getTileY() + 1))
				moveRight();
			else
			{
				scenePage.setAction(0);
				inputMode = 1;
				if (GameLoopCanvas.touchScriptType == 1)
					walkScriptStep();
			}
		}
		else
		{
			scenePage.setAction(0);
			inputMode = 1;
			if (GameLoopCanvas.touchScriptType == 1)
				walkScriptStep();
		}
	}

	/**
	 * Tries a step to tileX - 1 (walking action 5, facing 1), with sideways fallbacks to moveDown
	 * or moveUp. When none of the options fits, nothing changes.
	 */
	private void moveLeft()
	{
		if (isNpcFree(scenePage.getTileX() - 1, scenePage.getTileY()) || SoundState.isFlying())
		{
			if (isWalkable(scenePage.getTileX() - 1, scenePage.getTileY()))
			{
				scenePage.followTo(scenePage.getSiteX(), scenePage.getSiteY());
				scenePage.setFollowerSite(scenePage.getTileX(), scenePage.getTileY());
				scenePage.setAction(5);
				scenePage.setTilePos(scenePage.getTileX() - 1, scenePage.getTileY());
				scenePage.setTargetPos(scenePage.getSiteX() - Actor.tileWidth, scenePage.getSiteY());
				inputMode = 2;
			}
			else if (isWalkable(scenePage.getTileX() - 1, scenePage.getTileY() - 1) && isWalkable(scenePage.getTileX() - 1, scenePage.getTileY() + 1))
			{
				if (scenePage.getAction() != 5)
				{
					scenePage.setAction(1);
					if (GameLoopCanvas.touchScriptType == 1)
						walkScriptStep();
				}
			}
			else if (!isOpen(scenePage.getTileX() - 1, scenePage.getTileY()) && isWalkable(scenePage.getTileX(), scenePage.getTileY() - 1) && isWalkable(scenePage.getTileX() - 1, scenePage.getTileY() - 1))
				moveDown();
			else if (!isOpen(scenePage.getTileX() - 1, scenePage.getTileY()) && isWalkable(scenePage.getTileX(), scenePage.getTileY() + 1) && isWalkable(scenePage.getTileX() - 1, scenePage.getTileY() + 1))
				moveUp();
		}
		else
		{
			scenePage.setAction(1);
			inputMode = 1;
			if (GameLoopCanvas.touchScriptType == 1)
				walkScriptStep();
		}
	}

	/**
	 * Tries a step to tileX + 1 (walking action 7, facing 3), with the same fallbacks as moveLeft
	 * plus a final turn in place.
	 */
	private void moveRight()
	{
		if (isNpcFree(scenePage.getTileX() + 1, scenePage.getTileY()) || SoundState.isFlying())
		{
			if (isWalkable(scenePage.getTileX() + 1, scenePage.getTileY()))
			{
				scenePage.followTo(scenePage.getSiteX(), scenePage.getSiteY());
				scenePage.setFollowerSite(scenePage.getTileX(), scenePage.getTileY());
				scenePage.setAction(7);
				scenePage.setTilePos(scenePage.getTileX() + 1, scenePage.getTileY());
				scenePage.setTargetPos(scenePage.getSiteX() + Actor.tileWidth, scenePage.getSiteY());
				inputMode = 2;
			}
			else if (isWalkable(scenePage.getTileX() + 1, scenePage.getTileY() - 1) && isWalkable(scenePage.getTileX() + 1, scenePage.getTileY() + 1))
			{
				if (scenePage.getAction() != 7)
				{
					scenePage.setAction(3);
					if (GameLoopCanvas.touchScriptType == 1)
						walkScriptStep();
				}
			}
			else if (!isOpen(scenePage.getTileX() + 1, scenePage.getTileY()) && isWalkable(scenePage.getTileX(), scenePage.getTileY() - 1) && isWalkable(scenePage.getTileX() + 1, scenePage.getTileY() - 1))
				moveDown();
			else if (!isOpen(scenePage.getTileX() + 1, scenePage.getTileY()) && isWalkable(scenePage.getTileX(), scenePage.getTileY() + 1) && isWalkable(scenePage.getTileX() + 1, scenePage.getTileY() + 1))
				moveUp();
			else
			{
				scenePage.setAction(3);
				inputMode = 1;
				if (GameLoopCanvas.touchScriptType == 1)
					walkScriptStep();
			}
		}
		else
		{
			scenePage.setAction(3);
			inputMode = 1;
			if (GameLoopCanvas.touchScriptType == 1)
				walkScriptStep();
		}
	}
	
	/**
	 * Matches on dialog text, not label; it returns the first match, or null.
	 */
	private MovingActor findNpc(String name) {
		int i = 0;
		int size = movingActors.size();
		
		MovingActor n;
		while(i < size) {
			n = (MovingActor)movingActors.elementAt(i);
			if(n.getDialogText().equals(name)) {
				return n;
			}
			
			i++;
		}
		
		return null;
	}
	
	/**
	 * Builds a monster at the tile; tile (2,3) with 16-pixel tiles gives site (40,64), which is
	 * also its return point. When no monster has this name (compared by reference), patrol and
	 * grid are also set to the tile. Either way, the parent runner is paused, stored as
	 * pendingStream, and the monster is added.
	 */
	private void addEnemy(ScriptRunner parent, String label, int tileX, int tileY)
	{
		int pos = -1;
		int len = monsters.size();
		for (int i = 0; i < len; i++)
		{
			MonsterActor m = (MonsterActor)monsters.elementAt(i);
			if (m.getName() == label)
			{
				pos = i;
				break;
			}
		}
		MonsterActor m;
		if (pos == -1)
		{
			m = new MonsterActor();
			m.patrolX = tileX;
			m.patrolY = tileY;
			m.gridX = tileX;
			m.gridY = tileY;
			m.setSitePos(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
			m.returnX = m.getSiteX();
			m.returnY = m.getSiteY();
			m.setName(label);
			if (parent != null) parent.setRunning(false);
			m.label = label;
		}
		else
		{
			m = new MonsterActor();
			m.label = label;
			m.setSitePos(tileX * Actor.tileWidth + 8, tileY * Actor.tileHeight + 16);
			m.returnX = m.getSiteX();
			m.returnY = m.getSiteY();
			m.setName(label);
			if (parent != null) parent.setRunning(false);
		}
		m.stream = GameCanvas.loadScriptRaw(label, m);
		m.showMessage("init", false);
		m.pendingStream = parent;
		m.setActive(true);
		m.setMap(this);
		addMonster(m);
	}
	
	/**
	 * Reads the script-tile section: a count, then name, x and y for each entry.
	 */
	private void loadScriptTiles(RecordStream stream)
	{
		try
		{
			int len = stream.readInt();
	
			for (int i = 0; i < len; i++)
			{
				ScriptEntry tile = new ScriptEntry();
				tile.setName(stream.readString());
				int x = stream.readInt();
				int y = stream.readInt();
				tile.setSize(x, y);
				addScriptTile(tile);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void updateRouteNpcs() {
		int len = routeActors.size();
		for (int i = 0; i < len; i++)
		{
			RouteActor n = (RouteActor)routeActors.elementAt(i);
			n.update();
		}
	}

	/**
	 * Puts the player pages first, then the six lists in buildSpriteArray's order, each shifted by
	 * the page count. It sets scenePage to page 0; with no pages, scenePage keeps its previous
	 * value.
	 */
	public final void rebuildSprites()
    {
        Vector pages = ScenePage.getPages();
        int pageCount = pages.size();
        int n1 = movingActors.size();
        int n2 = triggerActors.size();
        int n3 = bubbleActors.size();
        int n4 = pageCanvases.size();
        int n5 = routeActors.size();
        int n6 = seekerActors.size();
        
        sprites = new Actor[n1 + n2 + n3 + n4 + n5 + n6 + pageCount];
        
        Actor a;
        if (pages.size() > 0)
        {
            scenePage = (ScenePage)pages.elementAt(0);
            sprites[0] = scenePage;
        }
        
        for (int i = 1; i < pageCount; i++)
        {
            a = (ScenePage)pages.elementAt(i);
            sprites[i] = a;
        }
        
        for (int i = 0; i < n1; i++)
        {
            a = (Actor)movingActors.elementAt(i);
            sprites[i + pageCount] = a;
        }
        
        for (int i = 0; i < n2; i++)
        {
            a = (Actor)triggerActors.elementAt(i);
            sprites[i + n1 + pageCount] = a;
        }
        
        for (int i = 0; i < n3; i++)
        {
            a = (Actor)bubbleActors.elementAt(i);
            sprites[i + n1 + n2 + pageCount] = a;
        }
        
        for (int i = 0; i < n4; i++)
        {
            a = (Actor)pageCanvases.elementAt(i);
            sprites[i + n1 + n2 + n3 + pageCount] = a;
        }
        
        for (int i = 0; i < n5; i++)
        {
            a = (Actor)routeActors.elementAt(i);
            sprites[i + n1 + n2 + n3 + n4 + pageCount] = a;
        }
        
        for (int i = 0; i < n6; i++)
        {
            a = (Actor)seekerActors.elementAt(i);
            sprites[i + n1 + n2 + n3 + n4 + n5 + pageCount] = a;
        }
    }
	
	/**
	 * One frame of scene logic by sceneState. State 1 ticks the map, moving and trigger actors,
	 * camera follow, input, arrows and route actors. State 3 does the same plus monsters and
	 * seekers. States 2 and 4 pan toward a target instead of following and skip trigger actors and
	 * arrows, and other values do nothing.
	 */
	public final void updateScene()
    {
        int reachedX, reachedY;
        switch (sceneState)
        {
            case 1:
                tileMap.updateTiles();
                tickNpcs();
                tickFlyNpcs();
                followPlayerCamera();
                handleInput();
                tickScriptTiles();
                updateRouteNpcs();
                break;
            case 2:
                tileMap.updateTiles();
                reachedX = 0;
                reachedY = 0;
                if (tileMap.getCamY() != cameraTargetY)
                {
                    // Each axis moves by at most cameraSpeed per update without overshooting:
                    // camera Y 100 with target 110 and speed 4 moves +4, +4, then +2.
                    if (tileMap.getCamY() < cameraTargetY)
                        tileMap.moveCamera(0, Math.min(cameraSpeedY, cameraTargetY - tileMap.getCamY()));
                    else
                        tileMap.moveCamera(0, Math.max(-cameraSpeedY, cameraTargetY - tileMap.getCamY()));
                }
                else {
                	reachedY = 1;
                }
                if (tileMap.getCamX() != cameraTargetX)
                {
                    if (tileMap.getCamX() < cameraTargetX)
                        tileMap.moveCamera(Math.min(cameraSpeedX, cameraTargetX - tileMap.getCamX()), 0);
                    else
                        tileMap.moveCamera(Math.max(-cameraSpeedX, cameraTargetX - tileMap.getCamX()), 0);
                }
                else
                	reachedX = 1;
                // An axis counts as arrived only on an update where it needed no move, so the
                // runner resumes one update after the camera reaches the target.
                if (reachedX != 0 && reachedY != 0 && pendingRunner != null)
                {
                    pendingRunner.setRunning(true);
                    sceneState = savedState;
                    pendingRunner = null;
                }
                tickNpcs();
                handleInput();
                updateRouteNpcs();
                break;
            case 3:
                tileMap.updateTiles();
                tickNpcs();
                tickFlyNpcs();
                followPlayerCamera();
                handleInput();
                tickScriptTiles();
                updateRouteNpcs();
                // The first active monster on the player's tile, while on foot, switches to state
                // 1, starts its respawn, runs touchScript, snaps the player onto its tile, stops
                // the walk and is deactivated. The loop then stops for this update.
                if (!enemiesHidden)
                {
                    for (int i = 0; i < monsters.size(); i++)
                    {
                    	MonsterActor m = (MonsterActor)monsters.elementAt(i);
                    	m.update();
                        if (scenePage == null) continue;
                        if (!m.isActive())
                        	continue;
                        if (SoundState.isFlying())
                            continue;
                        if (m.gridX != scenePage.getTileX())
                            continue;
                        if (m.gridY != scenePage.getTileY())
                            continue;
                        
                        sceneState = 1;
                        m.beginRespawn();
                        m.stream.call("touchScript");
                        int tileX = scenePage.getTileX();
                        int tileY = scenePage.getTileY();
                        scenePage.setTilePos(tileX, tileY);
                        scenePage.setSitePos(tileX * 16 + 8, tileY * 16 + 16);
                        inputMode = 1;
                        scenePage.finishRoute();
                        m.setActive(false);
                        break;
                    }
                }
                
                int len = seekerActors.size();
                for (int i = 0; i < len; i++)
				{
					SeekerActor n = (SeekerActor)seekerActors.elementAt(i);
					n.update();
				}
                break;
            case 4:
                // The target is recomputed every update, so the camera follows a moving
                // focusTarget.
                setCameraTarget(
                		Math.max(focusTarget.getSiteX() - GameLoopCanvas.getScreenWidth() / 2, 0),  
                		Math.max(focusTarget.getSiteY() - GameLoopCanvas.getScreenHeight() / 2, 0));
                reachedX = 0;
                reachedY = 0;
                if (tileMap.getCamY() != cameraTargetY)
                {
                    if (tileMap.getCamY() < cameraTargetY)
                        tileMap.moveCamera(0, Math.min(cameraSpeedY, cameraTargetY - tileMap.getCamY()));
                    else
                        tileMap.moveCamera(0, Math.max(-cameraSpeedY, cameraTargetY - tileMap.getCamY()));
                }
                else
                	reachedY = 1;
                if (tileMap.getCamX() != cameraTargetX)
                {
                    if (tileMap.getCamX() < cameraTargetX)
                        tileMap.moveCamera(Math.min(cameraSpeedX, cameraTargetX - tileMap.getCamX()), 0);
                    else
                        tileMap.moveCamera(Math.max(-cameraSpeedX, cameraTargetX - tileMap.getCamX()), 0);
                }
                else
                	reachedX = 1;
                if (reachedX != 0 && reachedY != 0 && pendingRunner != null)
                {
                    pendingRunner.setRunning(true);
                    pendingRunner = null;
                }
                tileMap.updateTiles();
                tickNpcs();
                handleInput();
                updateRouteNpcs();
                break;
        }
    }
	
	/**
	 * Empties every list, clears the sprite of each actor in sprites except the player page, and
	 * unloads the map. The player page itself is kept.
	 */
	public final void clearScene() {
		movingActors.removeAllElements();
		triggerActors.removeAllElements();
		bubbleActors.removeAllElements();
		actorList.removeAllElements();
		pageCanvases.removeAllElements();
		routeActors.removeAllElements();
		scriptEntries.removeAllElements();
		npcActors.removeAllElements();
		monsters.removeAllElements();
		seekerActors.removeAllElements();
		if(sprites != null) {
			int spriteLen = sprites.length;
			for(int i = 0; i < spriteLen; i++) {
				if(sprites[i] != scenePage) {
					sprites[i].clearSprite();
				}
			}
			
			sprites = null;
		}
		
		sprites = null;
		tileMap.unload();
	}
	
	/**
	 * Updates the arrows in actorList each frame in states 1 and 3.
	 */
	private void tickScriptTiles() {
		int len = actorList.size();
		for (int i = 0; i < len; i++)
		{
			Actor a = (Actor)actorList.elementAt(i);
			a.update();
		}
	}
	
	/**
	 * Returns the player's tile column, or 0 when there is no player.
	 */
	public final int playerSiteX() { return scenePage != null ? scenePage.getTileX() : 0; }
	public final int playerSiteY() { return scenePage != null ? scenePage.getTileY() : 0; }
	public final boolean isNotFlying() { return !SoundState.isFlying(); }
	public final void reloadRouteNpcs() {
        pageCanvases.removeAllElements();
        Vector pages = HistoryStack.getStack();
        int pageLen = pages.size();
        
        PageCanvas page;
        for(int i = 0; i < pageLen; i++) {
            page = (PageCanvas)pages.elementAt(i);
            if(((String)null).equals( mapName)) {
                pageCanvases.addElement(page);
            }
        }
    }
	/**
	 * False when any sprites entry, active or not, stands on the tile; sprites must already be
	 * built.
	 */
	public final boolean isPassable(int tileX, int tileY) {
        for(int i = 0, length = sprites.length; i < length; i++) {
            if(sprites[i].getTileX() == tileX && sprites[i].getTileY() == tileY) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Each splash paint decodes one more tamperKeys entry, so all 20 are decoded after 20 paints;
	 * until then the checkTamper methods hash undecoded text. Once startedCount is raised, paint
	 * draws nothing.
	 */
	public void paint( Graphics g) {
        if( startedCount < 1) {
            if(decodedCount < 20 ) {
                tamperKeys[decodedCount] = decodeString(tamperKeys[decodedCount]);
                decodedCount++;
            }
            g.setColor( 0x0);
            g.fillRect( 0, 0, getWidth(), getHeight());
            g.setColor( 0x00FFFFFF);
            if( splashImage != null) {
                Image image = splashImage;
                int centerX = getWidth() / 2;
                int centerY = getHeight() / 2;
            }
        }
    }


	/**
	 * Splash loop. elapsedTime only advances while the canvas is shown, by 64 ms per frame, so
	 * 2048/64 = 32 shown frames end it. A slow frame still counts as 64 ms. While the canvas is
	 * not shown, the loop sleeps a frame.
	 */
	@Override
	public void run() {
        int interval = 0;
		while( elapsedTime < maxTime) {
			if( isShown()) {
				long start = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				interval = (int)(System.currentTimeMillis() - start);
				if ( interval < frameInterval) {
					try {
						Thread.sleep(frameInterval - interval);
					} catch (Exception e) {}
					elapsedTime += frameInterval;
				} else {
					elapsedTime += frameInterval;
				}
			} else {
				try {
					Thread.sleep(frameInterval);
				} catch (Exception e) {}
			}
		}
		
		// Raises startedCount, which opens the gated helpers, and then runs destroyApp; any
		// exception from it is ignored.
		markStarted();
		try { 
			destroyApp();
		} catch (Exception e) {

		}
	}

	/**
	 * Unchecked cast to T, so a checked Throwable leaves without a throws clause. The return type
	 * lets callers write throw rethrowUnchecked(t), so the compiler sees that branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
	{
		throw (T)t;
	}
}
