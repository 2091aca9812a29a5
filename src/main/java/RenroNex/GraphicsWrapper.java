/*
 * Wraps the MIDP Graphics handed to each paint. It forwards drawing, clip and font calls and adds
 * a whole-screen clear, outlined text, and one saved slot of clip, colour, stroke and translation.
 * setGraphics must be called before the other instance methods, since they all use that Graphics.
 * It also tracks the alpha byte of the last colour set, and fillRect uses that byte to decide
 * whether to draw.
 */
package RenroNex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//图形包装类
public final class GraphicsWrapper {

	public static int cellSize = 64;
	public static final int colorWhite = rgb(255, 255, 255);
	public static final int colorGray = rgb(128, 128, 128);
	public static final int colorBlack = rgb(0, 0, 0);
	public static final int colorRed = rgb(255, 0, 0);
	public static final int colorPink = rgb(255, 175, 175);
	public static final int colorOrange = rgb(255, 200, 0);
	public static final int colorYellow = rgb(255, 255, 0);
	public static final int colorGreen = rgb(0, 255, 0);
	public static final int colorBlue = rgb(0, 0, 255);

	/**
	 * Packs the components as opaque ARGB, masking each to 8 bits, so rgb(256, 0, 0) gives
	 * 0xFF000000.
	 */
	public static int rgb(int red, int green, int blue) {
		return 0xFF << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
	}

	private Graphics g;
	/**
	 * Set by setColor's signed shift, so a top byte of 0x80 or more gives a negative value (0xFF
	 * gives -1); setColorRgb sets 0xFF.
	 */
	private int alpha;
	private int x, y, w, h;
	private int colour, strokeStyle;
	private int xTrans, yTrans;
	private int height;
	private int width;

	public GraphicsWrapper(int width, int height) {
		String configPath = "/config.ini";
		byte[][] entries = PackedResources.loadEntries(new String[] { configPath });
		if (entries == null) {
			entries = new byte[][] { new byte[0] };
		}
		ConfigReader config = new ConfigReader(configPath, entries[0]);
		config.getInt("EMU_ARC_BUG", 0);
		this.width = width;
		this.height = height;
	}

	public final void drawChar(char c, int x, int y, int anchor) {
		g.drawChar(c, x, y, anchor);
	}

	public final void clear(int color) {
		// Rebuilds the previous colour with its alpha so the final setColor restores both; the
		// clip is reset to the whole logical screen and left that way.
		int oldColour = alpha << 24 | g.getColor();
		setColor(color);
		resetClip();
		fillRect(0, 0, width, height);
		setColor(oldColour);
	}

	private boolean stateSaved;

	public final void translate(int x, int y) {
		g.translate(x, y);
	}

	public final void clipRect(int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public final void drawImage(Actor img, int x, int y, int anchor) {
		g.drawImage(img.image, x, y, anchor);
	}

	public final void drawRegion(Actor img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		g.drawRegion(img.image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
	}

	public final void drawString(String str, int x, int y, int anchor) {
		g.drawString(str, x, y, anchor);
	}

	public final void drawOutlinedString(String str, int x, int y, int anchor, int color, int outlineColor) {
		// Draws black copies one pixel above, below, left and right, then a white copy at (x, y),
		// all anchored TOP|LEFT, and finally restores the previous colour and alpha.
		int oldColour = alpha << 24 | g.getColor();
		setColor(0);
		drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
		drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
		drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
		drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
		setColor(0xFFFFFFFF);
		drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
		setColor(oldColour);
	}

	public final void setFont(Font font) {
		g.setFont(font);
	}

	public final void setGraphics(Graphics g) {
		this.g = g;
	}

	public final void restoreState() {
		// Only one state is kept: a second saveState overwrites the first, and a restore without a
		// save does nothing.
		if (stateSaved) {
			stateSaved = false;
			// Undoes any translation made since saveState: saved at (10, 0) and now at (15, 3)
			// gives a shift of (-5, -3). This runs before setClip so the saved clip coordinates
			// apply at the saved origin.
			int xT = g.getTranslateX() - xTrans;
			int yT = g.getTranslateY() - yTrans;
			g.translate(-xT, -yT);
			g.setClip(x, y, w, h);
			g.setColor(colour);
			g.setStrokeStyle(strokeStyle);
		}
	}

	public final void setColor(int rgb) {
		g.setColor(rgb);
		// Signed shift: 0xFF000000 gives -1, 0x80000000 gives -128 and 0x00FFFFFF gives 0.
		alpha = rgb >> 24;
	}

	public final void setColorRgb(int r, int g, int b) {
		alpha = 0xFF;
		this.g.setColor(r, g, b);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public final void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
		g.drawSubstring(str, offset, len, x, y, anchor);
	}

	public final void resetClip() {
		g.setClip(0, 0, width, height);
	}

	public final void setStrokeStyle(int style) {
		g.setStrokeStyle(style);
	}

	public final void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public final int getClipHeight() {
		return g.getClipHeight();
	}

	public final void fillRect(int x, int y, int width, int height) {
		// An alpha of 0 skips drawing, as after setColor(0) or any colour with a zero top byte;
		// negative alpha and 0xFF reach g.fillRect.
		if (alpha == 0) {
			return;
		}
		if (alpha > 0 && alpha < 0xFF) {
			// 半透明时只算出四个角点，不做绘制
			int[] xPoints = new int[4];
			int[] yPoints = new int[4];
			xPoints[0] = x;
			yPoints[0] = y;
			xPoints[1] = x + width;
			yPoints[1] = y;
			xPoints[2] = x + width;
			yPoints[2] = y + height;
			xPoints[3] = x;
			yPoints[3] = y + height;
		} else {
			g.fillRect(x, y, width, height);
		}
	}

	public final int getClipWidth() {
		return g.getClipWidth();
	}

	public final void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public final int getClipX() {
		return g.getClipX();
	}

	public final int getClipY() {
		return g.getClipY();
	}

	public final int getColor() {
		return g.getColor();
	}

	public final Font getFont() {
		return g.getFont();
	}

	public final int getStrokeStyle() {
		return g.getStrokeStyle();
	}

	public final void saveState() {
		// Captures clip, colour, stroke and translation for restoreState; the colour is stored
		// without its alpha.
		stateSaved = true;
		x = g.getClipX();
		y = g.getClipY();
		w = g.getClipWidth();
		h = g.getClipHeight();
		colour = g.getColor();
		strokeStyle = g.getStrokeStyle();
		xTrans = g.getTranslateX();
		yTrans = g.getTranslateY();
	}
}
