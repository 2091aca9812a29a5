/*
 * Draws strings of digits and a few signs from a horizontal glyph strip image, and converts
 * between int and String arrays. drawText and drawTextRight turn each character into a glyph index
 * by subtracting '0'. They pass that index to drawSymbol, which clips to one 6x7 cell and shifts
 * the strip so that glyph falls inside the cell.
 */
package app.game;

import java.util.Random;

import RenroNex.Actor;
import RenroNex.GameLoopCanvas;
import RenroNex.GraphicsWrapper;

public final class DrawUtil {

	static {
		new Random();
	}

	// Draws one glyph of a horizontal glyph strip, clipped to its cell.
	public static void drawSymbol(Actor actor, GraphicsWrapper g, int symbol, int x, int y, int width, int height) {
		// Character arithmetic gives '/' as -1, '+' as -5 and '-' as -3; these map onto strip
		// cells 10 and 11, after the ten digits. The strip is drawn shifted left by symbol*width,
		// so for symbol 3 and width 6 it starts at x-18 and only cell 3 shows through the clip.
		if (symbol == -1) {
			symbol = 10;
		} else if (symbol == -5) {
			symbol = 10;
		} else if (symbol == -3) {
			symbol = 11;
		}

		g.setClip(x, y, width, height);
		g.drawImage(actor, x - (symbol * width), y, 20);
		// The clip is reset to the full screen so that later drawing is not confined to this cell.
		g.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
	}

	public static void drawText(Actor actor, GraphicsWrapper g, String str, int x, int y, int width, int height) {
		final char[] chars = str.toCharArray();
		final int len = chars.length;

		for (int i = 0; i < len; i++) {
			// The width and height arguments are ignored; every glyph takes a fixed 6x7 cell.
			int symbol = (chars[i] - '0');
			drawSymbol(actor, g, symbol, x + (i * 6), y, 6, 7);
		}
	}

	public static final int[] extend(int[] array, int value) {
		final int[] newArray = new int[array.length + 1];

		System.arraycopy(array, 0, newArray, 0, array.length);

		return newArray;
	}

	public static final int[] toIntArray(String[] array) {
		int[] newArray = null;

		if (array != null) {

			newArray = new int[array.length];

			for (int i = 0; i < newArray.length; i++) {
				// A null array gives null, and a non-numeric entry throws NumberFormatException.
				newArray[i] = Integer.parseInt(array[i]);
			}
		}

		return newArray;
	}

	public static final String[] toStringArray(int[] array) {
		String[] newArray = null;

		if (array != null) {

			newArray = new String[array.length];

			for (int i = 0; i < newArray.length; i++) {
				newArray[i] = String.valueOf(array[i]);
			}
		}

		return newArray;
	}

	public static void drawTextRight(Actor actor, GraphicsWrapper g, String str, int x, int y, int width, int height) {
		int count = 0;

		final char[] chars = str.toCharArray();
		final int len = chars.length;

		// Walks from the last character, so the string ends at x and each earlier glyph sits 6
		// pixels further left.
		for (int i = len - 1; i >= 0; i--) {
			int symbol = (chars[i] - '0');
			drawSymbol(actor, g, symbol, x - (count++ * 6), y, 6, 7);
		}
	}

}
