/*
 * MIDlet entry point that keeps a static reference to itself for exit(). The first startApp starts
 * a ScriptGameCanvas thread. Once _a_a has created and shown the GameCanvas, later startApp calls
 * restart its loop, and pause or destroy stop it.
 */
package RenroNex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.game.GameCanvas;
import app.game.ScriptGameCanvas;

//MIDlet 入口：先显示启动画面，结束后交给 GameCanvas
public final class KApp extends MIDlet {

	private static KApp instance;
	private GameCanvas game;

	public KApp() {
		instance = this;
	}

	public static KApp getInstance() {
		return instance;
	}

	protected void startApp() {
		if (game == null) {
			new ScriptGameCanvas(this).startThread();
		} else {
			game.start();
		}
	}

	protected void pauseApp() {
		if (game != null) {
			game.stop();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			game.stop();
		}
	}

	// 启动画面结束：创建游戏画布
	public void _a_a() {
		game = new GameCanvas();
		Display.getDisplay(this).setCurrent(game);
	}

	// 启动游戏循环
	public void _b_b() {
		// Requires _a_a to have run first; before that, game is null.
		game.start();
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
