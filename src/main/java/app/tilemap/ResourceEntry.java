/*
 * Reads an index of resource entries from a bundled resource or a byte array, each entry keeping a
 * category, an index and a path under the map directory. Both readers expect a four-byte magic
 * value, a version byte of 1, a 16-bit count, then per entry three unsigned 16-bit values and a
 * string. A header mismatch or read error returns null rather than a partial array, and
 * handleEvent ignores every script event.
 */
package app.tilemap;

import RenroNex.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.util.ContextHolder;

import script.ScriptEventListener;
import script.ScriptRunner;

public final class ResourceEntry implements ScriptEventListener {
    //<editor-fold defaultstate="collapsed" desc="Member Variable">
    int category;
    public ScriptRunner payload;
    int index;
    private String path;

    //</editor-fold>
    private ResourceEntry(final int id, int category, int index, String path) {
        this.category = category;
        this.index = index;
        this.path = path;
    }

    /**
     * Null comes back for a null name, a resource that cannot be opened, a wrong magic value or
     * version, or an IOException; once opened, the stream is closed on every path.
     */
    public static ResourceEntry[] loadIndex(String name) {
        if (name == null) return null;
        InputStream istr = null;
        istr = ContextHolder.getResourceAsStream("".getClass(), name);
        if (istr == null) {
            return null;
        }
        try {
            int count, i;
            int payloadId, category, index;
            String path;
            ResourceEntry[] entries;
            if (GameUtils.readInt(istr, 0) != 0x42455645) {
                return null;
            }
            if (GameUtils.readUnsignedByte(istr) != 0x01) {
                return null;
            }
            count = GameUtils.readUnsignedShort(istr, 1);
            entries = new ResourceEntry[count];
            for (i = 0; i < count; i++) {
                payloadId = GameUtils.readUnsignedShort(istr, 1);
                category = GameUtils.readUnsignedShort(istr, 1);
                index = GameUtils.readUnsignedShort(istr, 1);
                path = GameUtils.readString(istr, 0);
                // Paths are stored with TileMap.getMapDir() in front, so getPath() gives the full
                // path, e.g. "maps/" and "a.bin" give "maps/a.bin".
                path = new StringBuffer().append(TileMap.getMapDir()).append(path).toString();
                entries[i] = new ResourceEntry(payloadId, category, index, path);
            }
            return entries;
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
     * Reads the same layout as loadIndex() from memory; a null array throws from the
     * ByteArrayInputStream constructor, outside the try, instead of returning null.
     */
    public static ResourceEntry[] parseIndex(byte[] data) {
        InputStream istr = new ByteArrayInputStream(data);
        try {
            int payloadId, category, index;
            String path;
            ResourceEntry[] entries;
            int count, i;
            if (GameUtils.readInt(istr, 0) != 0x42455645) {
                return null;
            }
            if (GameUtils.readUnsignedByte(istr) != 0x01) {
                return null;
            }
            count = GameUtils.readUnsignedShort(istr, 1);
            // The array is sized from the header count alone, before any entry is read.
            entries = new ResourceEntry[count];
            for (i = 0; i < count; i++) {
                payloadId = GameUtils.readUnsignedShort(istr, 1);
                category = GameUtils.readUnsignedShort(istr, 1);
                index = GameUtils.readUnsignedShort(istr, 1);
                path = GameUtils.readString(istr, 0);
                path = new StringBuffer().append(TileMap.getMapDir()).append(path).toString();
                entries[i] = new ResourceEntry(payloadId, category, index, path);
            }
            return entries;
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

    public final String getPath() {
        return path;
    }

    @Override
    public final void handleEvent(ScriptRunner runner, String event) {
    }
}
