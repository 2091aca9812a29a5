/*
 * Draws the battle screen's top bar image and a bottom panel built once from a frame skin over a
 * background image, and can shake the bar for a frame. reload loads the bar from the static path,
 * drawn each frame by draw, while startShake marks the next draw as shaking.
 */
package app.battle;

import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import app.ui.WindowSkin;

public final class RageBar {
	public static String rageBarPath = "/fightUI/shandong.png";

	public static String rageBarFillPath = "/fightUI/shandongtiao.png";

	private RenroNex.Actor barImage;

	private RenroNex.Actor background;

	private int barX;

	private int barY;

	private int targetX;

	private int targetY;

	private int shakeCounter;

	private boolean shaking;

	private String loadedPath;

	public RageBar() {
		WindowSkin skin = new WindowSkin();
		skin.loadSkin("/fightUI/kuang.ini");
		RenroNex.Actor dihuaImage = GameUtils.loadImage("/fightUI/dihua.png");
		// The panel is built once as a screen-wide 86 px image, with the skin frame painted over
		// the background, so the skin images can be released right after.
		if (this.background == null) {
			this.background = RenroNex.Actor.createImage(GameLoopCanvas.getScreenWidth(), 86);
			GraphicsWrapper backgroundG = this.background.getGraphics();
			backgroundG.drawImage(dihuaImage, 4, 4, 0);
			skin.paint(backgroundG, 0, 0, GameLoopCanvas.getScreenWidth(), 86);
		}

		skin.releaseImages();
	}

	public final void reload() {
		// The image reloads only when the static path has changed since the last load; the
		// position is reset every call.
		if (!RageBar.rageBarPath.equals(this.loadedPath)) {
			this.barImage = null;
			this.barImage = GameUtils.loadImage(RageBar.rageBarPath);
			this.loadedPath = RageBar.rageBarPath;
		}

		this.barX = 0;
		this.barY = -2;
		this.targetX = 0;
		this.targetY = -2;
	}

	public final void startShake(boolean flag) {
		this.shaking = true;
	}

	public final void draw(GraphicsWrapper g) {
		g.drawImage(this.barImage, this.barX, this.barY, 0);
		int startY = GameLoopCanvas.getScreenHeight() - this.background.getHeight();
		g.drawImage(this.background, 0, startY, 20);
		// The offset alternates with the counter's parity, 2 px below then 2 above targetY. Since
		// the flag clears at the end of every draw, startShake must be called before each shaking
		// frame.
		if (this.shaking) {
			this.shakeCounter++;
			if (this.shakeCounter % 2 == 0) {
				this.barY = this.targetY + 2;
			} else {
				this.barY = this.targetY - 2;
			}
		} else if (this.barY != this.targetY) {
			this.barX = this.targetX;
			this.barY = this.targetY;
		}

		this.shaking = false;
	}
}
