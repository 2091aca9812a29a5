/*
 * Base of screens a ScreenManager steps; attach links each to it.
 */
package app.screen;

import RenroNex.GraphicsWrapper;

public abstract class Screen {

	protected ScreenManager manager;

	public abstract void update();

	public abstract void draw(GraphicsWrapper g);

	public final void attach(ScreenManager manager) {
		this.manager = manager;
	}

}
