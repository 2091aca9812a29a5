/*
 * Wipe transition base. Each update adds speed to elapsed and sets progress to elapsed/1000
 * pixels. Once progress passes width in mode 0, or height otherwise, it stops the manager and
 * resumes the waiting script. Speed stays 0 until setOrigin is called.
 */
package app.screen;

import RenroNex.GraphicsWrapper;
import app.game.GameCanvas;

public class TransitionScreen extends Screen {

	protected int elapsed;

	protected int progress;

	protected int width;

	protected int height;

	protected int count;

	protected int mode;

	protected int speed;

	public void update() {
		elapsed += speed;
		progress = elapsed / 1000;

		switch (mode) {
		case 0:
			if (progress > width + 1) {
				manager.setActive(false);
				GameCanvas.currentScript.setRunning(true);
				GameCanvas.scriptWaiting = false;
			}
			break;
		default:
			if (progress > height + 1) {
				manager.setActive(false);
				GameCanvas.currentScript.setRunning(true);
				GameCanvas.scriptWaiting = false;
			}
			break;
		}
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final void configure(int width, int height, int mode) {
		this.width = width;
		this.height = height;
		this.mode = mode;
	}

	public void draw(GraphicsWrapper g) {
		g.resetClip();

		g.setColor(GraphicsWrapper.colorBlack);
		
		for (int i = 0; i < count; i++) {
			// Each of count columns starts at i*width and shrinks from its right edge as progress
			// grows.
			g.fillRect(i * width, 0, width - progress, height);
		}
	}

	public final void setOrigin(int origin) {
		// Origin 0 gives 7000, which is 7 pixels per update.
		this.speed = origin + 7000;
	}

}
