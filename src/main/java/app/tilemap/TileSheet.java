/*
 * Loads a tile sheet, an image cut into equal cells plus a table of TileFrame records, from
 * bundled resources or from two byte arrays, and draws one tile by index into a clipped rectangle.
 * Both loaders read the same layout: a four-byte magic value, version byte 1, tile width and
 * height, columns and rows as unsigned 16-bit values, a frame count, then each frame's bytes and
 * optional int list. draw() passes the index through order[], finds the cell's row-major position
 * in the image and restores the caller's clip afterwards.
 */
package app.tilemap;

import RenroNex.Actor;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.util.ContextHolder;

/**
 * A tileset containing indexed tile images.
 */
public final class TileSheet {

    private int tileWidth,  tileHeight,  columns;
    TileFrame[] frames;
    Actor image;
    /**
     * order maps a requested tile index to the cell actually drawn and has one slot per frame, so
     * draw() accepts only indices below the frame count.
     */
    int order[];

    private TileSheet(
            Actor image, int tileWidth, int tileHeight,
            int columns, int rows, TileFrame[] frames) {
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columns = columns;
        this.frames = frames;
        this.order = new int[frames.length];

        // Starts as the identity mapping, so indices are used unchanged.
        resetOrder();
    }

    public static TileSheet loadFromResource(String name) {
        InputStream istr =
                ContextHolder.getResourceAsStream("".getClass(), name);
        if (istr == null) {
            return null;
        }

        try {
            TileFrame[] frames;
            Actor img;
            int columns, rows, i, j;
            int tileWidth,  tileHeight,  numFrames;

            // The image is looked up by appending ".png" to the data resource's own name and is
            // loaded before the header check; either failing returns null.
            img = Actor.load(name + ".png", null);
            if (img == null) {
                return null;
            }

            if (GameUtils.readInt(istr, 0) != 0x42534554) {
                return null;
            }

            if (GameUtils.readUnsignedByte(istr) != 0x01) {
                return null;
            }

            tileWidth = GameUtils.readUnsignedShort(istr, 1);
            tileHeight = GameUtils.readUnsignedShort(istr, 1);
            columns = GameUtils.readUnsignedShort(istr, 1);
            rows = GameUtils.readUnsignedShort(istr, 1);
            numFrames = GameUtils.readInt(istr, 1);

            frames = new TileFrame[numFrames];
            for (i = 0; i < numFrames; i++) {
                int flag;
                int opacity;
                int x, y, w, frameCount2;
                int[] indicies;

                // Each frame has six unsigned bytes, the sixth counting the ints that follow; a
                // count of 0 stores null, which TileFrame treats as zero entries.
                flag = GameUtils.readUnsignedByte(istr);
                opacity = GameUtils.readUnsignedByte(istr);
                x = GameUtils.readUnsignedByte(istr);
                y = GameUtils.readUnsignedByte(istr);
                w = GameUtils.readUnsignedByte(istr);

                frameCount2 = GameUtils.readUnsignedByte(istr);
                if (frameCount2 != 0) {
                    indicies = new int[frameCount2];
                    for (j = 0; j < frameCount2; j++) {
                        indicies[j] = GameUtils.readInt(istr, 1);
                    }
                } else {
                    indicies = null;
                }
                frames[i] = new TileFrame(flag, opacity, x, y, w, indicies);
            }
            // Only a fully read sheet is returned; an IOException midway gives null, and finally
            // closes the stream in both cases.
            return new TileSheet(img, tileWidth, tileHeight, columns, rows, frames);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                istr.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same layout as loadFromResource(), with the image decoded from img; a null data array throws
     * from the ByteArrayInputStream constructor, outside the try.
     */
    public static TileSheet loadFromBytes(byte[] data, byte[] img) {
        InputStream istr = new ByteArrayInputStream(data);
        try {
            TileFrame[] frames;
            int frameCount;
            Actor image;
            int columns, rows;
            int tileWidth,  tileHeight;
            int i, j;

            // Decoded first, so a bad image returns null even when the data is valid.
            image = Actor.load("", img);
            if (image == null) {
                return null;
            }

            if (GameUtils.readInt(istr, 0) != 0x42534554) {
                return null;
            }

            if (GameUtils.readUnsignedByte(istr) != 0x01) {
                return null;
            }

            tileWidth = GameUtils.readUnsignedShort(istr, 1);
            tileHeight = GameUtils.readUnsignedShort(istr, 1);
            columns = GameUtils.readUnsignedShort(istr, 1);
            rows = GameUtils.readUnsignedShort(istr, 1);
            frameCount = GameUtils.readInt(istr, 1);

            frames = new TileFrame[frameCount];
            for (i = 0; i < frameCount; i++) {
                int flag;
                int opacity;
                int x, y, w, frameCount2;
                int[] indicies;

                flag = GameUtils.readUnsignedByte(istr);
                opacity = GameUtils.readUnsignedByte(istr);
                x = GameUtils.readUnsignedByte(istr);
                y = GameUtils.readUnsignedByte(istr);
                w = GameUtils.readUnsignedByte(istr);

                frameCount2 = GameUtils.readUnsignedByte(istr);
                if (frameCount2 != 0) {
                    indicies = new int[frameCount2];
                    for (j = 0; j < frameCount2; j++) {
                        indicies[j] = GameUtils.readInt(istr, 1);
                    }
                } else {
                    indicies = null;
                }
                frames[i] = new TileFrame(flag, opacity, x, y, w, indicies);
            }
            return new TileSheet(
                    image, tileWidth, tileHeight,
                    columns, rows, frames);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                istr.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void resetOrder() {
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Get the TileFrame at a specific index in the tile sheet.
     *
     * @param index the frame index
     * @return       the {@code TileFrame}, or {@code null} if out of range
     */
    public final TileFrame getFrame(int index) {
        if (frames == null) {
            return null;
        }
        return (index >= 0 && index < frames.length ? frames[index] : null);
    }

    /**
     * Draw the tile image at a specific index and tile cell.
     *
     *
     * @param g       the graphics target
     * @param x       target x-coord - top left corner
     * @param y       target y-coord - top left corner
     * @param index   the tile image index to draw
     * @param xform   transform bit-flags
     */
    public final void draw(GraphicsWrapper g, int x, int y, int index, int xform) {
        // Indices above order.length - 1 draw nothing, while a negative index throws from the
        // order lookup.
        if (index <= order.length - 1) {
            index = order[index];
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            // Row-major lookup in the image: columns 8, 16 by 16 tiles and index 10 give source
            // 32, 16, which is column 2, row 1.
            int sourceX = index % columns * tileWidth;
            int sourceY = index / columns * tileHeight;
            // clipRect intersects the current clip with the tile rectangle, so the tile neither
            // spills onto neighbours nor widens a smaller caller clip; the saved clip is restored
            // after drawing.
            g.clipRect(x, y, tileWidth, tileHeight);
            // Anchor 0x14 puts the transformed region's top-left corner at x, y.
            g.drawRegion(image, sourceX, sourceY, tileWidth, tileHeight, xform, x, y, 0x14);
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }
}
