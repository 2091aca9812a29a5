/*
 * Closes black curtains over the screen and opens them again. Each update moves elapsed by speed,
 * and progress is elapsed/1000 in pixels. Phase 0 grows the curtains from zero until they meet
 * past the middle. Phase 1, set by setPhase, starts them at half size and shrinks them below zero.
 * Both phases then stop the manager and resume the waiting script.
 */
package app.screen;

import RenroNex.GraphicsWrapper;
import app.game.GameCanvas;

public final class CurtainTransitionScreen extends TransitionScreen {

	private int phase;

	public final void update() {
		if (phase == 0) {
			elapsed += speed;
			progress = elapsed / 1000;

			if (mode == 0) {
				// With width 240 and speed 7000, this ends when progress reaches 123, after 18
				// updates.
				if (progress > (width / 2 + 2)) {
					manager.deactivate(1);
					GameCanvas.currentScript.setRunning(true);
					GameCanvas.setBackGroundActive(true);
					GameCanvas.scriptWaiting = false;
				}
			} else if (mode == 1) {
				if (progress > (height / 2 + 2)) {
					manager.deactivate(1);
					GameCanvas.currentScript.setRunning(true);
					GameCanvas.setBackGroundActive(true);
					GameCanvas.scriptWaiting = false;
				}
			} else if (mode == 2) {
				if (progress > (height / 2 + 2)) {
					manager.deactivate(1);
					GameCanvas.currentScript.setRunning(true);
					GameCanvas.setBackGroundActive(true);
					GameCanvas.scriptWaiting = false;
				}
			}
		} else if (phase == 1) {
			elapsed -= speed;
			progress = elapsed / 1000;

			// Ending at -2 rather than 0 lets the two thin bars leading each edge slide off the
			// screen first.
			if (progress < -2) {
				manager.deactivate(1);
				GameCanvas.currentScript.setRunning(true);
				GameCanvas.scriptWaiting = false;
			}
		}
	}

	public final void draw(GraphicsWrapper g) {
		g.resetClip();

		g.setColor(GraphicsWrapper.colorBlack);

		int x;
		int y;

		if (mode == 0) {
			x = progress;
			g.fillRect(0, 0, x, height);

			// The thin bars run 5 and 15 pixels ahead of the solid band on the left. Their mirror
			// images sit at width-x-12 and width-x-18.
			g.fillRect(x + 5, 0, 7, height);
			g.fillRect(x + 15, 0, 3, height);

			g.fillRect(width - x - 12, 0, 7, height);
			g.fillRect(width - x - 18, 0, 3, height);

			g.fillRect(width - x, 0, x, height);
		} else if (mode == 1) {
			y = progress;
			g.fillRect(0, 0, width, y);

			g.fillRect(0, y + 5, width, 7);
			g.fillRect(0, y + 15, width, 3);

			g.fillRect(0, height - y - 12, width, 7);
			g.fillRect(0, height - y - 18, width, 3);

			g.fillRect(0, height - y, width, y);
		} else if (mode == 2) {
			// Dividing by 800 moves the side curtains 1.25 times as fast as the top and bottom.
			// The end test in update only uses height.
			x = elapsed / 800;
			y = elapsed / 1000;

			g.fillRect(0, 0, x, height);
			g.fillRect(x + 5, 0, 7, height);
			g.fillRect(x + 15, 0, 3, height);

			g.fillRect(width - x - 12, 0, 7, height);
			g.fillRect(width - x - 18, 0, 3, height);

			g.fillRect(width - x, 0, x, height);

			g.fillRect(0, 0, width, y);
			g.fillRect(0, y + 5, width, 7);
			g.fillRect(0, y + 15, width, 3);

			g.fillRect(0, height - y - 12, width, 7);
			g.fillRect(0, height - y - 18, width, 3);

			g.fillRect(0, height - y, width, y);
		}

	}

	public final void setPhase(int p) {
		phase = p;

		if (phase == 0) {
			elapsed = 0;
		} else if (phase == 1) {
			// The background stays off while the curtains open; only the closing end in phase 0
			// turns it back on.
			GameCanvas.setBackGroundActive(false);

			if (mode == 0) {
				elapsed = width * 1000 / 2;
			} else if (mode == 1) {
				elapsed = height * 1000 / 2;
			} else if (mode == 2) {
				elapsed = height * 1000 / 2;
			}
		}
	}

}
