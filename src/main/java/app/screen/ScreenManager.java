/*
 * Holds one current screen and forwards update and draw to it only while active. setScreen must
 * come before setActive(true), or update dereferences null.
 */
package app.screen;

import RenroNex.GraphicsWrapper;

public final class ScreenManager {

	private Screen current;

	private boolean active;

	public final void update() {
		if (active) {
			current.update();
		}
	}

	/**
	 * The scene index is ignored.
	 */
	public final void deactivate(int sceneIndex) {
		active = false;
	}

	public final void draw(GraphicsWrapper g) {
		if (active) {
			current.draw(g);
		}
	}

	public final void setScreen(Screen screen) {
		screen.attach(this);
		current = screen;
	}

	public final void setActive(boolean on) {
		active = on;
	}

}
