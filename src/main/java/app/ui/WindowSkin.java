/*
 * Draws a resizable window frame from one sprite sheet. An INI-style config describes the sheet's
 * regions: four corner pieces, four tiled border strips and an optional solid interior fill.
 * loadSkin must succeed before painting, because paint reads the sheet's size and copies regions
 * out of it. paint rebuilds the four strips as off-screen images only when the size changes, then
 * draws strips and corners at the requested position. paintFocused and paintUnfocused lay a fixed
 * colour under the frame, and paintWithMode overrides the fill mode for a single call.
 */
package app.ui;

import RenroNex.Actor;
import RenroNex.ConfigReader;
import RenroNex.GameLoopCanvas;
import RenroNex.GraphicsWrapper;
import RenroNex.DebugLog;
import RenroNex.PackedResources;

public final class WindowSkin {
    /**
     * Fill colour for groundMode 1; the fields ending in 2 serve groundMode 2.
     */
    private int colorR;
    private int colorG;
    private int colorB;
    /**
     * Read from ISGROUND: 0 means no interior fill, and 1 or 2 picks one of the two colours. Any
     * other value still fills, using whatever colour is current.
     */
    private int groundMode;
    private int colorR2;
    private int colorG2;
    private int colorB2;
    /**
     * Number of whole border tiles that fit along each side, recomputed on every paint.
     */
    private int leftTileCount;
    private int topTileCount;
    private int downTileCount;
    private int rightTileCount;
    /**
     * For each border, X and Y locate its tile in the sheet and W and H give the tile size. The
     * left and right X and the top and bottom Y also set each strip's offset from the frame edge.
     */
    private int leftBorderX;
    private int leftBorderY;
    private int leftBorderW;
    private int leftBorderH;
    private int topBorderX;
    private int topBorderY;
    private int topBorderW;
    private int topBorderH;
    private int downBorderX;
    private int downBorderY;
    private int downBorderW;
    private int downBorderH;
    private int rightBorderX;
    private int rightBorderY;
    private int rightBorderW;
    private int rightBorderH;
    /**
     * The size the cached strips were built for; both start at 0.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * The sprite sheet; the four border image fields hold off-screen strips built from it.
     */
    private Actor image;
    private Actor leftBorderImage;
    private Actor rightBorderImage;
    private Actor topBorderImage;
    private Actor downBorderImage;
    /**
     * Written on each paint: the frame origin and the on-screen top-left corner of the other three
     * corner pieces.
     */
    private int originX;
    private int originY;
    /**
     * For each corner, X and Y locate it in the sheet and W and H give its size.
     */
    private int leftTopAngleX;
    private int leftTopAngleY;
    private int leftTopAngleW;
    private int leftTopAngleH;
    private int leftDownX;
    private int leftDownY;
    private int leftDownAngleX;
    private int leftDownAngleY;
    private int leftDownAngleW;
    private int leftDownAngleH;
    private int rightTopX;
    private int rightTopY;
    private int rightTopAngleX;
    private int rightTopAngleY;
    private int rightTopAngleW;
    private int rightTopAngleH;
    private int rightDownX;
    private int rightDownY;
    private int rightDownAngleX;
    private int rightDownAngleY;
    private int rightDownAngleW;
    private int rightDownAngleH;

    /**
     * Drops the sheet as well as the strips, so loadSkin must run again before the next paint,
     * which reads the sheet's size.
     */
    public final void releaseImages() {
        this.image = null;
        this.leftBorderImage = null;
        this.rightBorderImage = null;
        this.topBorderImage = null;
        this.downBorderImage = null;
    }

    /**
     * Corner positions follow from the frame rectangle: for x 0, width 200 and a 16-wide right-top
     * corner, that corner starts at x 184.
     */
    public final void paint(GraphicsWrapper g, int x, int y, int width, int height) {
        this.originX = x;
        this.originY = y;
        this.leftDownX = x;
        this.leftDownY = y + height - this.leftDownAngleH;
        this.rightTopX = x + width - this.rightTopAngleW;
        this.rightTopY = y;
        this.rightDownX = x + width - this.rightDownAngleW;
        this.rightDownY = y + height - this.rightDownAngleH;
        // For height 100 with 10-pixel top and bottom corners and 24-pixel left tiles, (100 - 10 -
        // 10) / 24 gives 3 whole tiles. A tile size of zero makes this division throw
        // ArithmeticException.
        this.leftTileCount = (height - this.leftTopAngleH - this.leftDownAngleH) / this.leftBorderH;
        this.topTileCount = (width - this.leftTopAngleW - this.rightTopAngleW) / this.topBorderW;
        this.downTileCount = (width - this.leftDownAngleW - this.rightDownAngleW) / this.downBorderW;
        this.rightTileCount = (height - this.rightTopAngleH - this.rightDownAngleH) / this.rightBorderH;
        int savedColor = g.getColor();
        // Ground mode 0 leaves the inside unfilled; modes 1 and 2 pick the fill colour.
        if (this.groundMode != 0) {
            if (this.groundMode == 1) {
                g.setColorRgb(this.colorR, this.colorG, this.colorB);
            } else if (this.groundMode == 2) {
                g.setColorRgb(this.colorR2, this.colorG2, this.colorB2);
            }
            // The fill starts just inside the left and top strips, and its right edge works out to
            // x + width - sheet width + rightBorderX, the same X the right strip is drawn at. For
            // a 64-wide sheet, rightBorderX 56 and width 200, it ends at x + 192.
            g.fillRect(x + this.leftBorderX + this.leftBorderW, y + this.topBorderY + this.topBorderH, width - this.leftBorderW - this.leftBorderX - this.image.getWidth() + this.rightBorderX, height - this.topBorderH - this.topBorderY - this.image.getHeight() + this.downBorderY);
        }
        // The tiled border strips are cached and rebuilt when the size changes.
        if (this.lastWidth != width || this.lastHeight != height) {
            // Only the size is compared, not the position, because strips are built in their own
            // coordinates and placed from the origin on each call.
            this.leftBorderImage = null;
            this.rightBorderImage = null;
            this.topBorderImage = null;
            this.downBorderImage = null;
            this.lastWidth = width;
            this.lastHeight = height;
        }
        // The distance from the frame's top or left edge to where each side's far corner begins;
        // the clip of the last partial tile runs up to it.
        int leftLimit = height - this.leftDownAngleH;
        int topLimit = width - this.rightTopAngleW;
        int downLimit = width - this.rightDownAngleW;
        int rightLimit = height - this.rightDownAngleH;
        int tile = 0;
        // Each strip is built by repeating the sheet's tile. The clip is set to one tile slot, and
        // the whole sheet is drawn shifted back by the tile's sheet position, so only that region
        // lands in the slot.
        if (this.leftBorderImage == null) {
            this.leftBorderImage = Actor.createImage(this.leftBorderW, height - this.leftTopAngleH - this.leftDownAngleH);
            GraphicsWrapper tileGraphics = this.leftBorderImage.getGraphics();
            int offset = 0;
            while (tile < this.leftTileCount) {
                tileGraphics.setClip(0, offset, this.leftBorderW, this.leftBorderH);
                tileGraphics.drawImage(this.image, 0 - this.leftBorderX, offset - this.leftBorderY, 20);
                offset += this.leftBorderH;
                ++tile;
            }
            // This copy covers what the whole tiles leave over. In the example above the loop
            // stops at row 72, and this copy puts the top of the tile into the strip's last 8
            // rows, cut off by the strip's 80-row height.
            tileGraphics.setClip(0, offset, this.leftBorderW, leftLimit - offset);
            tileGraphics.drawImage(this.image, 0 - this.leftBorderX, offset - this.leftBorderY, 20);
        }
        // Each strip is placed from the stored origin, so a cached strip stays usable when only
        // the position changes.
        g.drawImage(this.leftBorderImage, this.originX + this.leftBorderX, this.originY + this.leftTopAngleH, 0);
        tile = 0;
        if (this.topBorderImage == null) {
            this.topBorderImage = Actor.createImage(width - this.leftTopAngleW - this.rightTopAngleW, this.topBorderH);
            GraphicsWrapper tileGraphics = this.topBorderImage.getGraphics();
            int offset = 0;
            while (tile < this.topTileCount) {
                tileGraphics.setClip(offset, 0, this.topBorderW, this.topBorderH);
                tileGraphics.drawImage(this.image, offset - this.topBorderX, 0 - this.topBorderY, 20);
                offset += this.topBorderW;
                ++tile;
            }
            tileGraphics.setClip(offset, 0, topLimit - offset, this.topBorderH);
            tileGraphics.drawImage(this.image, offset - this.topBorderX, 0 - this.topBorderY, 20);
        }
        g.drawImage(this.topBorderImage, this.originX + this.leftTopAngleW, this.originY + this.topBorderY, 0);
        tile = 0;
        if (this.downBorderImage == null) {
            this.downBorderImage = Actor.createImage(width - this.leftDownAngleW - this.rightDownAngleW, this.downBorderH);
            GraphicsWrapper tileGraphics = this.downBorderImage.getGraphics();
            int offset = 0;
            while (tile < this.downTileCount) {
                tileGraphics.setClip(offset, 0, this.downBorderW, this.downBorderH);
                tileGraphics.drawImage(this.image, offset - this.downBorderX, 0 - this.downBorderY, 20);
                offset += this.downBorderW;
                ++tile;
            }
            tileGraphics.setClip(offset, 0, downLimit - offset, this.downBorderH);
            tileGraphics.drawImage(this.image, offset - this.downBorderX, 0 - this.downBorderY, 20);
        }
        // The bottom strip is placed from the sheet's height, at y + height - sheet height +
        // downBorderY, which is where the fill's bottom edge ends.
        g.drawImage(this.downBorderImage, this.leftDownX + this.leftDownAngleW, y + height - this.image.getHeight() + this.downBorderY, 0);
        tile = 0;
        if (this.rightBorderImage == null) {
            this.rightBorderImage = Actor.createImage(this.rightBorderW, height - this.rightTopAngleH - this.rightDownAngleH);
            GraphicsWrapper tileGraphics = this.rightBorderImage.getGraphics();
            int offset = 0;
            while (tile < this.rightTileCount) {
                tileGraphics.setClip(0, offset, this.rightBorderW, this.rightBorderH);
                tileGraphics.drawImage(this.image, 0 - this.rightBorderX, offset - this.rightBorderY, 20);
                offset += this.rightBorderH;
                ++tile;
            }
            tileGraphics.setClip(0, offset, this.rightBorderW, rightLimit - offset);
            tileGraphics.drawImage(this.image, 0 - this.rightBorderX, offset - this.rightBorderY, 20);
        }
        g.drawImage(this.rightBorderImage, x + width - this.image.getWidth() + this.rightBorderX, this.rightTopY + this.rightTopAngleH, 0);
        // The corners are drawn last, on top of the strips. Each is clipped to its own rectangle
        // with the sheet shifted so that only its corner region shows.
        g.setClip(this.originX, this.originY, this.leftTopAngleW, this.leftTopAngleH);
        g.drawImage(this.image, this.originX - this.leftTopAngleX, this.originY - this.leftTopAngleY, 20);
        g.setClip(this.leftDownX, this.leftDownY, this.leftDownAngleW, this.leftDownAngleH);
        g.drawImage(this.image, this.leftDownX - this.leftDownAngleX, this.leftDownY - this.leftDownAngleY, 20);
        g.setClip(this.rightTopX, this.rightTopY, this.rightTopAngleW, this.rightTopAngleH);
        g.drawImage(this.image, this.rightTopX - this.rightTopAngleX, this.rightTopY - this.rightTopAngleY, 20);
        g.setClip(this.rightDownX, this.rightDownY, this.rightDownAngleW, this.rightDownAngleH);
        g.drawImage(this.image, this.rightDownX - this.rightDownAngleX, this.rightDownY - this.rightDownAngleY, 20);
        // The colour is put back, but the clip is left at the whole screen rather than at the
        // caller's earlier clip.
        g.setColor(savedColor);
        g.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
    }

    public final void paintWithMode(GraphicsWrapper g, int x, int y, int width, int height, int mode) {
        // The fill mode is swapped in only for this call and then put back, so the loaded ISGROUND
        // value stays the default.
        int savedMode = this.groundMode;
        this.groundMode = mode;
        this.paint(g, x, y, width, height);
        this.groundMode = savedMode;
    }

    public final boolean loadSkin(String iniPath) {
        String[] paths = new String[]{iniPath};
        byte[][] entries = PackedResources.loadEntries(paths);
        if (entries == null) {
            // A missing entry becomes an empty byte array, so each lookup below returns its given
            // default.
            entries = new byte[1][0];
        }
        ConfigReader config = new ConfigReader(paths[0], entries[0]);
        String imageName = config.getString("Image", "");
        DebugLog.log("imageName" + imageName);
        // Any exception in this block is logged and turns into false. The sheet is loaded first,
        // so if that load fails, none of the geometry fields change.
        try {
            this.image = Actor.load(imageName, null);
            this.leftTopAngleX = config.getInt("LEFT_TOP_ANGLE_X", 0);
            this.leftTopAngleY = config.getInt("LEFT_TOP_ANGLE_Y", 0);
            this.leftTopAngleW = config.getInt("LEFT_TOP_ANGLE_WIDTH", 0);
            this.leftTopAngleH = config.getInt("LEFT_TOP_ANGLE_HEIGHT", 0);
            this.leftDownAngleX = config.getInt("LEFT_DOWN_ANGLE_X", 0);
            this.leftDownAngleY = config.getInt("LEFT_DOWN_ANGLE_Y", 0);
            this.leftDownAngleW = config.getInt("LEFT_DOWN_ANGLE_WIDTH", 0);
            this.leftDownAngleH = config.getInt("LEFT_DOWN_ANGLE_HEIGHT", 0);
            this.rightTopAngleX = config.getInt("RIGHT_TOP_ANGLE_X", 0);
            this.rightTopAngleY = config.getInt("RIGHT_TOP_ANGLE_Y", 0);
            this.rightTopAngleW = config.getInt("RIGHT_TOP_ANGLE_WIDTH", 0);
            this.rightTopAngleH = config.getInt("RIGHT_TOP_ANGLE_HEIGHT", 0);
            this.rightDownAngleX = config.getInt("RIGHT_DOWN_ANGLE_X", 0);
            this.rightDownAngleY = config.getInt("RIGHT_DOWN_ANGLE_Y", 0);
            this.rightDownAngleW = config.getInt("RIGHT_DOWN_ANGLE_WIDTH", 0);
            this.rightDownAngleH = config.getInt("RIGHT_DOWN_ANGLE_HEIGHT", 0);
            this.leftBorderX = config.getInt("LEFT_BORDER_X", 0);
            this.leftBorderY = config.getInt("LEFT_BORDER_Y", 0);
            this.leftBorderW = config.getInt("LEFT_BORDER_WIDTH", 0);
            this.leftBorderH = config.getInt("LEFT_BORDER_HEIGHT", 0);
            this.topBorderX = config.getInt("TOP_BORDER_X", 0);
            this.topBorderY = config.getInt("TOP_BORDER_Y", 0);
            this.topBorderW = config.getInt("TOP_BORDER_WIDTH", 0);
            this.topBorderH = config.getInt("TOP_BORDER_HEIGHT", 0);
            this.downBorderX = config.getInt("DOWN_BORDER_X", 0);
            this.downBorderY = config.getInt("DOWN_BORDER_Y", 0);
            this.downBorderW = config.getInt("DOWN_BORDER_WIDTH", 0);
            this.downBorderH = config.getInt("DOWN_BORDER_HEIGHT", 0);
            this.rightBorderX = config.getInt("RIGHT_BORDER_X", 0);
            this.rightBorderY = config.getInt("RIGHT_BORDER_Y", 0);
            this.rightBorderW = config.getInt("RIGHT_BORDER_WIDTH", 0);
            this.rightBorderH = config.getInt("RIGHT_BORDER_HEIGHT", 0);
            this.groundMode = config.getInt("ISGROUND", 0);
            this.colorR = config.getInt("COLOR_R", 0);
            this.colorG = config.getInt("COLOR_G", 0);
            this.colorB = config.getInt("COLOR_B", 0);
            this.colorR2 = config.getInt("COLOR_R2", 0);
            this.colorG2 = config.getInt("COLOR_G2", 0);
            this.colorB2 = config.getInt("COLOR_B2", 0);
            return true;
        }
        catch (Exception e) {
            DebugLog.log("KWSkin ini load wrong");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops only the strip cache and keeps the sheet; the next paint rebuilds all four strips.
     */
    public final void clearCache() {
        this.leftBorderImage = null;
        this.rightBorderImage = null;
        this.topBorderImage = null;
        this.downBorderImage = null;
    }

    /**
     * Fills the interior, inset by the border widths, with the colour (31, 116, 169), then draws
     * the frame over it; paint's own fill also applies when groundMode is not 0.
     */
    public final void paintFocused(GraphicsWrapper g, int x, int y, int width, int height) {
        g.setColorRgb(31, 116, 169);
        g.fillRect(x + this.leftBorderW, y + this.topBorderH, width - this.leftBorderW - this.rightBorderW, height - this.topBorderH - this.downBorderH);
        this.paint(g, x, y, width, height);
    }

    /**
     * The same fill and frame as paintFocused; Widget chooses between the two by focus.
     */
    public final void paintUnfocused(GraphicsWrapper g, int x, int y, int width, int height) {
        g.setColorRgb(31, 116, 169);
        g.fillRect(x + this.leftBorderW, y + this.topBorderH, width - this.leftBorderW - this.rightBorderW, height - this.topBorderH - this.downBorderH);
        this.paint(g, x, y, width, height);
    }
}
