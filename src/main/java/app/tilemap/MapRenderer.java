/*
 * Paints map cells into a tileWidth by tileHeight area whose positions wrap, and draws tileImage
 * onto the screen in four clipped pieces shifted by the offset. refresh() reads the map and cell
 * size from layer 0 and forgets the last view; after setOffset(), updateView() sends drawTiles()
 * only the cells that scrolled in, or the whole view after a first call or a long jump. tileImage,
 * graphics, tileWidth, tileHeight, viewCols and viewRows are not assigned in this class and must
 * be set before drawing.
 */
package app.tilemap;

import RenroNex.Actor;
import RenroNex.GraphicsWrapper;

/**
 * can chinh de ve trong map gioi han, khong ve thua
 */
public final class MapRenderer {
    int offsetX,  offsetY;
    Actor tileImage;
    int tileWidth;
    int tileHeight;
    int viewCols,  viewRows;
    GraphicsWrapper graphics;
    /**
     * Pixel offset and top-left cell of the previous updateView(); lastTileX and lastTileY of -1
     * mean nothing has been drawn yet.
     */
    private int lastCellX,  lastCellY;
    private int lastTileX,  lastTileY;
    private int clipX,  clipY,  clipWidth,  clipHeight;
    private int maxX,  maxY;
    private TileMap world;

    /**
     * Construct a new renderer for the given {@link TileMap}.
     *
     * @param mapData  the {@code TileMap} instance to wrap
     */
    public MapRenderer(TileMap mapData) {
        world = mapData;
        refresh();
    }

    // Used by drawWrapped()
    private void drawClipped(
            GraphicsWrapper g, int clipX, int clipY,
            int clipWidth, int clipHeight,
            int imgOffX, int imgOffY) {
        // Intersects the piece with the renderer's clip; moving the left edge in shrinks the width
        // to match, e.g. clip x 10 and a piece at x 4, width 20 give x 10, width 14.
        if (clipX < this.clipX) {
            clipWidth = clipWidth - this.clipX + clipX;
            clipX = this.clipX;
        }

        if (clipY < this.clipY) {
            clipHeight = clipHeight - this.clipY + clipY;
            clipY = this.clipY;
        }

        if (clipX + clipWidth > this.clipX + this.clipWidth) {
            clipWidth = this.clipX + this.clipWidth - clipX;
        }

        if (clipY + clipHeight > this.clipY + this.clipHeight) {
            clipHeight = this.clipY + this.clipHeight - clipY;
        }

        // No overlap leaves a width or height of zero or less and draws nothing; otherwise the
        // image, anchored top-left at imgOffX, imgOffY, shows only through this piece.
        if (clipWidth > 0 && clipHeight > 0) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.drawImage(tileImage, imgOffX, imgOffY, 0x14/*LEFT | TOP*/);
        }
    }

    /**
     * Call again whenever layer 0 changes; setting every last-position field to -1 makes the next
     * updateView() repaint the full view.
     */
    public final void refresh() {
        maxX = world.getLayer(0).columns;
        maxY = world.getLayer(0).rows;
        layerTileWidth = world.getLayer(0).tileWidth;
        layerTileHeight = world.getLayer(0).tileHeight;
        lastTileX =
                lastTileY = lastCellX = lastCellY = -1;
    }
    int layerTileWidth,  layerTileHeight;

    /**
     * Area of the game world to draw on the screen.
     */
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Sets the clip size; the clip origin is always 0, 0.
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public final void setClip(int x, int y, int width, int height) {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Draws the cached tile image, wrapped around the current offset.
     * @param g
     */
    public final void drawWrapped(GraphicsWrapper g) {
        // E.g. tileWidth 64 and offsetX 200 give rightStart 8, rightWidth 56 and leftWidth 8:
        // image columns 8 to 63 fill screen x 0 to 55, and columns 0 to 7 fill x 56 to 63.
        int rightStart = offsetX % tileWidth;
        int bottomStart = offsetY % tileHeight;
        int rightWidth = tileWidth - rightStart;
        int leftWidth = tileWidth - rightWidth;
        int topHeight = tileHeight - bottomStart;
        int bottomHeight = tileHeight - topHeight;

        // The pieces are top-left, top-right, bottom-left and bottom-right; on a tile boundary the
        // right and bottom pieces have zero size and drawClipped() skips them.
        drawClipped(
                g, 0, 0,
                rightWidth, topHeight,
                -rightStart, -bottomStart);
        drawClipped(
                g, rightWidth, 0,
                leftWidth, topHeight,
                rightWidth, -bottomStart);
        drawClipped(
                g, 0, topHeight,
                rightWidth, bottomHeight,
                -rightStart, topHeight);
        drawClipped(
                g, rightWidth, topHeight,
                leftWidth, bottomHeight,
                rightWidth, topHeight);
    }

    /**
     * If part of the map is about to scroll into view, redraw the tile cells
     * into the cache.
     */
    public final void updateView() {
        int currentColumn = offsetX / layerTileWidth;
        int currentRow = offsetY / layerTileHeight;

        int lastColumn = lastCellX / layerTileWidth;
        int lastRow = lastCellY / layerTileHeight;

        if (currentColumn == lastTileX && currentRow == lastTileY) {
            // No updates required.
            lastCellX = offsetX;
            lastCellY = offsetY;
            return;
        }

        // Strips are used only after an earlier draw and when the move is smaller than the view in
        // both directions; otherwise the else branch repaints every visible cell.
        if (!
                (lastTileX == -1 && lastTileY == -1)
                && Math.abs(currentColumn - lastColumn) < viewCols
                && Math.abs(currentRow - lastRow) < viewRows) {
            // splitX and splitY take the smaller of the old and new column and row; stripCols and
            // stripRows come out as the larger, since a + b - min(a, b) = max(a, b).
            int splitX = offsetX >= lastCellX ? lastColumn : currentColumn;
            int splitY = offsetY >= lastCellY ? lastRow : currentRow;
            int stripCols = currentColumn + lastColumn - splitX;
            int stripRows = currentRow + lastRow - splitY;

            // Newly exposed columns: moving from column 10 to 12 with viewCols 8 gives startX 18
            // and endX 20, and moving back from 12 to 10 gives 10 to 12.
            int startX = lastCellX < offsetX
                    ? splitX + viewCols : splitX;
            int endX = startX - splitX + stripCols;

            // The same column with a changed offset leaves an empty range, so the edge column on
            // the side of the move is redrawn instead.
            if (startX == endX) {
                if (offsetX > lastCellX) {
                    startX--;
                } else if (offsetX < lastCellX) {
                    endX++;
                }
            }

            // Left or right strip
            int h = viewRows;
            // Both branches give currentRow, so this strip covers the rows visible now.
            int startY = lastCellY <= offsetY ? stripRows : splitY;
            drawTiles(
                    startX, startY, endX, startY + h);

            // Top or bottom strip
            startY = lastCellY < offsetY
                    ? splitY + viewRows : splitY;

            // Rows are found like columns: moving down from row 4 to 6 with viewRows 6 gives 10 to
            // 12.
            int endY = lastCellY < offsetY
                    ? stripRows + viewRows : stripRows;
            if (startY == endY) {
                if (offsetY > lastCellY) {
                    startY--;
                } else if (offsetY < lastCellY) {
                    endY++;
                }
            }
            // Columns stripCols up to splitX + viewCols are the visible ones the side strip
            // skipped, 12 to 17 in both column examples above.
            drawTiles(
                    stripCols,
                    startY,
                    splitX + viewCols,
                    endY);
        } else {
            drawTiles(
                    currentColumn,
                    currentRow,
                    currentColumn + viewCols,
                    currentRow + viewRows);
        }

        lastTileX = currentColumn;
        lastTileY = currentRow;
        lastCellX = offsetX;
        lastCellY = offsetY;
    }
    boolean showSecondLayer;

    public final void drawTiles(int x1, int y1, int x2, int y2) {
        if (x1 < 0) {
            x1 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (x2 > maxX) {
            x2 = maxX;
        }
        if (y2 > maxY) {
            y2 = maxY;
        }
        if (x1 == x2 || y1 == y2) {
            return;
        }
        graphics.setClip(0, 0, tileWidth, tileHeight);
        for (int r = x1; r < x2; r++) {
            for (int c = y1; c < y2; c++) {
                // r walks columns and c rows, both ranges clamped above and end-exclusive;
                // positions wrap, e.g. column 20 with 16-pixel cells in a 128-wide area lands at x
                // 320 % 128 = 64.
                int dx = r * layerTileWidth % tileWidth;
                int dy = c * layerTileHeight % tileHeight;
                TileLayer layer = world.getLayer(0);
                int layerTileWidth2 = layer.tileWidth;
                int layerTileHeight2 = layer.tileHeight;
                int cell = layer.getCell(r, c);
                // E.g. cell 0x2A05 gives sheet 2, read as getTileset(1), transform 5 and image
                // index 4; sheet 0 is an empty cell and gets a filled rectangle instead.
                int sheetNumber = cell >> 12 & 0xf;
                TileSheet tileset;
                int imgIndex;
                int transform;
                if (sheetNumber == 0) {
                    graphics.setColor(0xff0000ff);
                    graphics.fillRect(dx, dy, layerTileWidth2, layerTileHeight2);
                } else {
                    tileset = world.getTileset(sheetNumber - 1);
                    imgIndex = (cell & 0x1ff) - 1;
                    transform = cell >> 9 & 0x7;
                    if (tileset != null) {
                        tileset.draw(graphics, dx, dy, imgIndex, transform);
                    }
                }
                // Layer 1 is drawn over the same spot, and its empty cells are skipped rather than
                // filled, so layer 0 shows through them.
                if (showSecondLayer) {
                    cell = world.getLayer(1).getCell(r, c);
                    sheetNumber = cell >> 12 & 0xf;
                    if (sheetNumber != 0) {
                        tileset = world.getTileset(sheetNumber - 1);
                        imgIndex = (cell & 0x1ff) - 1;
                        transform = cell >> 9 & 0x7;
                        if (tileset != null) {
                            tileset.draw(graphics, dx, dy, imgIndex, transform);
                        }
                    }
                }
            }
        }
    }
}
