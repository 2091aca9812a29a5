package app.tilemap;

/**
 * Represents a single tile image.
 */
public final class TileFrame {
    long lastTick;

    private byte flipFlags;

    private byte rotation;
    /**
     * Packed entries, each holding an x value in the high 16 bits
     * and a y value in the low 16 bits. May be {@code null}.
     */
    private int[] pixels;
    /**
     * Index of the current entry in {@link #pixels}.
     */
    int frameIndex;
    /**
     * Creates a new frame.
     * @param bitmapId
     * @param angle
     * @param scale
     * @param x
     * @param y
     * @param pixels
     */
    public TileFrame(int bitmapId, int angle, int scale, int x, int y, int[] pixels) {
        // The first constructor argument is kept as the enabled flag and the second as the
        // opacity; the remaining scalar arguments are discarded.
        flipFlags = (byte) bitmapId;
        rotation = (byte) angle;
        this.pixels = pixels;
    }

    private int packedAt(int index) {
        // An index outside the entries (a null array has none) is a bounds error.
        if (index < 0 || index >= getLength()) {
            throw new IndexOutOfBoundsException();
        }

        return pixels[index];
    }

    /**
     * Check if this is an enabled tile.
     *
     * @return {@code true} if enabled, {@code false} otherwise
     */
    public final boolean isEnabled() {
        // A tile counts as enabled when the first constructor byte is non-zero.
        return flipFlags != 0;
    }

    public final int getOpacity() {
        // The mask turns the stored signed byte back into the range 0 to 255.
        return (int) rotation & 0xFF;
    }

    public final int getLength() {
        return pixels == null ? 0 : pixels.length;
    }

    public final int getX() {
        // The high 16 bits of the current entry; it throws when there are no entries.
        return packedAt(frameIndex) >> 16 & 0xFFFF;
    }

    public final int getY() {
        return packedAt(frameIndex) & 0xFFFF;
    }
}
