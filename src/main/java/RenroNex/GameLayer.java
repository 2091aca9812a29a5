/*
 * Base for map layers, holding a position and a pixel size that subclasses set and callers read
 * through the final getters.
 */
package RenroNex;

//地图层基类：位置与像素大小
public abstract class GameLayer {

	protected int x, y;
	protected int pixelWidth, pixelHeight;

	public final int getPixelWidth() {
		return pixelWidth;
	}

	public final int getPixelHeight() {
		return pixelHeight;
	}
}
