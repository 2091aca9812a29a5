package app.tilemap;

import RenroNex.GameUtils;
import RenroNex.Layer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.util.ContextHolder;

/**
 * map layer chứa tất cả tile của một lớp map
 */
public final class TileLayer extends Layer {
    //<editor-fold defaultstate="collapsed" desc="member variables">
    int tileWidth,  tileHeight,  columns,  rows;
    /**
     * Row-major grid with columns times rows entries of packed 16-bit cell values.
     */
    private short[] cells;

    //</editor-fold>
    private TileLayer(int tileWidth, int tileHeight, int columns, int rows, short[] cells) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columns = columns;
        this.rows = rows;
        this.cells = cells;
    }

    /**
     * Returns null when the resource is missing, the magic or version does not match, or reading
     * fails.
     */
    public static TileLayer load(String name) {
        InputStream istr = null;
        istr = ContextHolder.getResourceAsStream("".getClass(), name);
        if (istr == null) {
            return null;
        }
        TileLayer arr = null;
        try {
            int tileWidth;
            int tileHeight;
            int columns;
            int rows;
            int count;
            int i;
            short[] cells;
            if (GameUtils.readInt(istr, 0)
                    != 0x424c4159) {
                return null;
            }
            // Only version 3 of the layer format is accepted.
            if (GameUtils.readUnsignedByte(istr) != 0x03) {
                return null;
            }
            tileWidth =
                    GameUtils.readUnsignedShort(istr, 1);
            tileHeight =
                    GameUtils.readUnsignedShort(istr, 1);
            columns =
                    GameUtils.readUnsignedShort(istr, 1);
            rows =
                    GameUtils.readUnsignedShort(istr, 1);
            // The cell count comes from the header dimensions. Example: 40 columns by 30 rows
            // reads 1200 shorts.
            count =
                    columns * rows;
            // A product past the int range (it wraps negative) cannot be a layer.
            if (count < 0) {
                return null;
            }
            cells =
                    new short[count];
            for (i = 0; i < count; i++) {
                // The cast to short makes values of 0x8000 and above negative; getCell returns
                // that sign-extended value.
                cells[i] = (short) GameUtils.readUnsignedShort(istr, 1);
            }
            arr =
                    new TileLayer(tileWidth, tileHeight, columns, rows, cells);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }

    /**
     * The byte-array form of load, with the same format and null results.
     */
    public static TileLayer parse(byte[] data) {
        InputStream istr = new ByteArrayInputStream(data);
        try {
            int tileWidth;
            int tileHeight;
            int columns;
            int rows;
            int count;
            int i;
            short[] cells;
            if (GameUtils.readInt(istr, 0)
                    != 0x424c4159) {
                return null;
            }
            if (GameUtils.readUnsignedByte(istr) != 0x03) {
                return null;
            }
            tileWidth =
                    GameUtils.readUnsignedShort(istr, 1);
            tileHeight =
                    GameUtils.readUnsignedShort(istr, 1);
            columns =
                    GameUtils.readUnsignedShort(istr, 1);
            rows =
                    GameUtils.readUnsignedShort(istr, 1);
            count =
                    columns * rows;
            // The header's 13 bytes are followed by two bytes a cell, so a count the data cannot
            // hold (or one that wraps negative) is no layer.
            if (count < 0 || count > (data.length - 13) / 2) {
                return null;
            }
            cells =
                    new short[count];
            for (i = 0; i < count; i++) {
                cells[i] = (short) GameUtils.readUnsignedShort(istr, 1);
            }
            return new TileLayer(tileWidth, tileHeight, columns, rows, cells);
        } catch (IOException readError) {
            readError.printStackTrace();
        } finally {
            try {
                istr.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Retrieves the packed cell value at the specified column and row.
     * Bits 15 to 12 contain the one-based tile sheet index, 0 for an empty cell.
     * Bits 11 to 9 contain transformation bit-flags.
     * Bits 8 to 0 contain the said cell's one-based tile image index.
     * @param col  the column index
     * @param row  the row index
     * @return   the packed data
     */
    public final int getCell(int col, int row) {
        // Out-of-range coordinates throw rather than returning an empty cell, so callers must
        // clamp first.
        if (col < 0 || col >= columns
                || row < 0 || row >= rows) {
            throw new IndexOutOfBoundsException();
        }
        return cells[row * columns + col];
    }
}
