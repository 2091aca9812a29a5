/*
 * Base control with a position and a size; the constructor sets only the position, so width and
 * height start at zero.
 */
package RenroNex;

//控件基类：位置与大小
public class Component {

	protected int x, y, width, height;

	public Component(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
