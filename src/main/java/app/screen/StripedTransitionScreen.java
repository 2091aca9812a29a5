package app.screen;

import RenroNex.GraphicsWrapper;
import app.game.GameCanvas;

/**
 * Alternating horizontal stripes that slide apart as progress grows.
 */
public final class StripedTransitionScreen extends TransitionScreen {

	public StripedTransitionScreen() {
		// Runs at construction, so the background is off as soon as the transition is created.
		GameCanvas.setBackGroundActive(false);
	}

	public final void draw(GraphicsWrapper g) {
		g.resetClip();

		g.setColor(GraphicsWrapper.colorBlack);

		for (int i = 0; i < count; i++) {
			g.fillRect(0, (i << 1) * height, width - progress, height);
		}
		// Offset rows sit one height below each even row and slide right, so each sweeps the gap
		// after it.
		for (int i = 0; i < count; i++) {
			g.fillRect(0 + progress, ((i << 1) * height) + height, width
					- progress, height);
		}
	}

}
