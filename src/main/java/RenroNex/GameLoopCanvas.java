/*
 * Runs a fixed-pace game loop on its own thread and turns raw key events into per-frame bit masks
 * for subclasses. The constructor reads key codes, logical screen size, frame delay and a debug
 * flag from /config.ini, and builds the shared GraphicsWrapper. Key callbacks on the event thread
 * record edges into pending masks. Each paint copies them into pressed, held and released masks,
 * clears the pending ones and then calls update, so game code reads stable input through the
 * static queries. start launches the loop and stop ends it after the current frame.
 */
package RenroNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.game.ScriptGameCanvas;

public abstract class GameLoopCanvas extends Canvas implements Runnable {

	// 键盘事件相关
	private static int heldKeys, keyState, pressedKeys, pendingPressed;
	private static int releasedKeys, pendingReleased, pendingRepeated;
	protected static int state;
	private static GraphicsWrapper painter;
	private static boolean debug;
	private Thread thread;
	private boolean running;
	private long frameElapsed;
	private long lastFpsTime;
	private long fps;
	private long frameCount;
	private long accumulatedDelay;
	private static int width;
	private static int height;
	/**
	 * Milliseconds per frame, taken from STD_FMS; the default 34 caps the loop at about 29 frames
	 * a second.
	 */
	private int frameDelay;
	private int frameIndex;
	private static int frameRate = 1;
	private static int keyCount = 19;
	/**
	 * Static, like the screen size and painter, so every instance shares one mapping and the last
	 * constructor run sets it.
	 */
	private static int[] keyCodes = new int[keyCount];
	public static int touchScriptType;// 触屏脚本类型

	public GameLoopCanvas() {
		String configPath = "/config.ini";
		byte[][] entries = PackedResources.loadEntries(new String[] { configPath });
		// When the packed lookup returns null, a one-element array is substituted so entries[0]
		// can still be read; its only entry is then null.
		if (entries == null) {
			entries = new byte[1][];
		}
		ConfigReader config = new ConfigReader(configPath, entries[0]);
		// Defaults are the character codes of the digit, star and pound keys; the negative
		// defaults further down are used for the direction, OK, select and back keys.
		keyCodes[0] = config.getInt("KEY_0", '0');
		keyCodes[1] = config.getInt("KEY_1", '1');
		keyCodes[2] = config.getInt("KEY_2", '2');
		keyCodes[3] = config.getInt("KEY_3", '3');
		keyCodes[4] = config.getInt("KEY_4", '4');
		keyCodes[5] = config.getInt("KEY_5", '5');
		keyCodes[6] = config.getInt("KEY_6", '6');
		keyCodes[7] = config.getInt("KEY_7", '7');
		keyCodes[8] = config.getInt("KEY_8", '8');
		keyCodes[9] = config.getInt("KEY_9", '9');
		keyCodes[10] = config.getInt("KEY_STAR", '*');
		keyCodes[11] = config.getInt("KEY_POUND", '#');
		keyCodes[12] = config.getInt("KEY_UP", -1);
		keyCodes[13] = config.getInt("KEY_DOWN", -2);
		keyCodes[14] = config.getInt("KEY_LEFT", -3);
		keyCodes[15] = config.getInt("KEY_RIGHT", -4);
		keyCodes[16] = config.getInt("KEY_OK", -5);
		keyCodes[17] = config.getInt("KEY_SELECT", -6);
		keyCodes[18] = config.getInt("KEY_BACK", -7);
		// Logical screen size, returned by getWidth and getHeight and used by the painter for
		// clearing and clip resets.
		width = config.getInt("WIDTH", 176);
		height = config.getInt("HEIGHT", 220);
		frameRate = config.getInt("STD_FMS", 34);
		int bugValue = config.getInt("DEBUG", 0);// 设置debug
		touchScriptType = config.getInt("TOUCH_SCRIPT_TYPE", 0);// 设置触屏脚本类型
		if (bugValue == 1) {
			debug = true;
		} else {
			debug = false;
		}
		this.setFullScreenMode(true);
		frameDelay = frameRate;
		frameIndex = 0;
		painter = new GraphicsWrapper(width, height);
	}

	public static void setState(int state) {
		GameLoopCanvas.state = state;
	}

	public static int getMappedKeyCode(int kindex) {
		// kindex must be 0 to 18; any other value throws ArrayIndexOutOfBoundsException.
		return keyCodes[kindex];
	}

	// 判断按键，传入单独按键值
	public static boolean isPressed(int checkKey) {
		return (checkKey & pressedKeys) != 0;// 按键位相与>0表示按过了
	}

	// 判断按键，传入单独按键值
	public static boolean isHeld(int checkKey) {
		return (checkKey & heldKeys) != 0;
	}

	// 判断按键，传入单独按键值
	public static boolean isTapped(int checkKey) {
		// Also true when a key went down and up within one frame: its bit is then in pressedKeys
		// though no longer in heldKeys.
		return (checkKey & (pressedKeys | heldKeys)) != 0;// 与1 为真 0与0为假
	}

	public static int getState() {
		return state;
	}

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	public abstract void update();

	public void stop() {
		// run checks running once per frame, so the loop ends after the frame in progress; start
		// can then launch a new thread.
		if (running) {
			running = false;
			thread = null;
		}
	}

	public static GraphicsWrapper getGraphics() {
		return painter;
	}

	@Override
	public int getHeight() {
		// Returns the configured height, not the physical display size, so layout code works on
		// the logical screen.
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public static int getScreenWidth() {
		return width;
	}

	public static int getScreenHeight() {
		return height;
	}

	public void quit() {
		this.stop();
		KApp.exit();
	}

	// 转换 手机虚拟键盘码 为 内部键盘码
	public void keyPressed(int key) {
		// A code that matches no entry changes no bit, yet is still passed to onKeyPressed below.
		int oldKeyState = keyState;
		if (key == keyCodes[0]) {
			keyState |= 1 << 1;
		} else if (key == keyCodes[1]) {
			keyState |= 1 << 2;
		} else if (key == keyCodes[2]) {

			keyState |= 1 << 3;
		} else if (key == keyCodes[3]) {
			keyState |= 1 << 4;
		} else if (key == keyCodes[4]) {
			keyState |= 1 << 5;
		} else if (key == keyCodes[5]) {
			keyState |= 1 << 6;
		} else if (key == keyCodes[6]) {
			keyState |= 1 << 7;
		} else if (key == keyCodes[7]) {
			keyState |= 1 << 8;
		} else if (key == keyCodes[8]) {
			keyState |= 1 << 9;
		} else if (key == keyCodes[9]) {
			keyState |= 1 << 10;
		} else if (key == keyCodes[10]) {
			keyState |= 1 << 11;
		} else if (key == keyCodes[11]) {
			keyState |= 1 << 12;
		} else if (key == keyCodes[12]) {
			keyState |= 1 << 13;
		} else if (key == keyCodes[13]) {
			keyState |= 1 << 14;
		} else if (key == keyCodes[14]) {
			keyState |= 1 << 15;
		} else if (key == keyCodes[15]) {
			keyState |= 1 << 16;
		} else if (key == keyCodes[16]) {
			keyState |= 1 << 17;
		} else if (key == keyCodes[17]) {
			keyState |= 1 << 18;
		} else if (key == keyCodes[18]) {
			keyState |= 1 << 19;
		}

		// 计算keyState字段变化的位：先取 keyState^oldKeyState 的按位异或结果
		// 用于确定哪些位发生了变化。然后位运算 & ~oldKeyState 的结果
		// 最后按位或上pendingPressed 将这些新按下的键值标记到pendingPressed中
		pendingPressed |= (keyState ^ oldKeyState) & (~oldKeyState);
		// For example, with bit 17 already set, a second press event gives keyState ^ oldKeyState
		// = 0 and records nothing, so each press is reported once.
		this.onKeyPressed(key);
	}

	public void keyReleased(int key) {
		int oldKeyState = keyState;
		if (key == keyCodes[0]) {
			keyState &= ~(1 << 1);
		} else if (key == keyCodes[1]) {
			keyState &= ~(1 << 2);
		} else if (key == keyCodes[2]) {
			keyState &= ~(1 << 3);
		} else if (key == keyCodes[3]) {
			keyState &= ~(1 << 4);
		} else if (key == keyCodes[4]) {
			keyState &= ~(1 << 5);
		} else if (key == keyCodes[5]) {
			keyState &= ~(1 << 6);
		} else if (key == keyCodes[6]) {
			keyState &= ~(1 << 7);
		} else if (key == keyCodes[7]) {
			keyState &= ~(1 << 8);
		} else if (key == keyCodes[8]) {
			keyState &= ~(1 << 9);
		} else if (key == keyCodes[9]) {
			keyState &= ~(1 << 10);
		} else if (key == keyCodes[10]) {
			keyState &= ~(1 << 11);
		} else if (key == keyCodes[11]) {
			keyState &= ~(1 << 12);
		} else if (key == keyCodes[12]) {
			keyState &= ~(1 << 13);
		} else if (key == keyCodes[13]) {
			keyState &= ~(1 << 14);
		} else if (key == keyCodes[14]) {
			keyState &= ~(1 << 15);
		} else if (key == keyCodes[15]) {
			keyState &= ~(1 << 16);
		} else if (key == keyCodes[16]) {
			keyState &= ~(1 << 17);
		} else if (key == keyCodes[17]) {
			keyState &= ~(1 << 18);
		} else if (key == keyCodes[18]) {
			keyState &= ~(1 << 19);
		}
		// 计算keyState字段变化的位 & oldKeyState 的结果 按位与
		// 最后按位或上pendingReleased 将这些新松开的键值标记到pendingReleased中
		pendingReleased |= (keyState ^ oldKeyState) & oldKeyState;
		// Only bits that were set and are now cleared survive, so releasing a key that was not
		// held records nothing.
		this.onKeyReleased(key);
	}

	public void keyRepeated(int key) {
		// Repeats go to their own mask and leave keyState and pendingPressed untouched; paint
		// clears this mask every frame.
		if (key == keyCodes[0]) {
			pendingRepeated |= 1 << 1;
		} else if (key == keyCodes[1]) {
			pendingRepeated |= 1 << 2;
		} else if (key == keyCodes[2]) {
			pendingRepeated |= 1 << 3;
		} else if (key == keyCodes[3]) {
			pendingRepeated |= 1 << 4;
		} else if (key == keyCodes[4]) {
			pendingRepeated |= 1 << 5;
		} else if (key == keyCodes[5]) {
			pendingRepeated |= 1 << 6;
		} else if (key == keyCodes[6]) {
			pendingRepeated |= 1 << 7;
		} else if (key == keyCodes[7]) {
			pendingRepeated |= 1 << 8;
		} else if (key == keyCodes[8]) {
			pendingRepeated |= 1 << 9;
		} else if (key == keyCodes[9]) {
			pendingRepeated |= 1 << 10;
		} else if (key == keyCodes[10]) {
			pendingRepeated |= 1 << 11;
		} else if (key == keyCodes[11]) {
			pendingRepeated |= 1 << 12;
		} else if (key == keyCodes[12]) {
			pendingRepeated |= 1 << 13;
		} else if (key == keyCodes[13]) {
			pendingRepeated |= 1 << 14;
		} else if (key == keyCodes[14]) {
			pendingRepeated |= 1 << 15;
		} else if (key == keyCodes[15]) {
			pendingRepeated |= 1 << 16;
		} else if (key == keyCodes[16]) {
			pendingRepeated |= 1 << 17;
		} else if (key == keyCodes[17]) {
			pendingRepeated |= 1 << 18;
		} else if (key == keyCodes[18]) {
			pendingRepeated |= 1 << 19;
		}
	}

	public static boolean isAnyPressed() {
		return pressedKeys != 0;
	}

	public static boolean hasReleased() {
		return releasedKeys != 0;
	}

	public static boolean hasAnyInput() {
		return (pressedKeys | heldKeys) != 0;
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public void paint(Graphics g) {
		// Must come first, because every painter call forwards to this Graphics.
		painter.setGraphics(g);
		// setColor stores this opaque black with alpha -1 through its signed shift, and fillRect
		// treats that as a full draw.
		painter.clear(0xFF000000);
		painter.setFont(GameUtils.getDefaultFont());
		// 锁存本帧的按键状态，并清空待处理的按键事件
		pressedKeys = pendingPressed;
		heldKeys = keyState;
		releasedKeys = pendingReleased;

		pendingPressed = pendingReleased = pendingRepeated = 0;
		// update runs after latching, so a press edge is visible for exactly one frame; events
		// arriving during update land in the pending masks for the next frame.
		this.update();

		if (debug) {
			// The overlay is drawn after update so it sits on top, with the clip reset so a clip
			// left by update cannot hide it; memory figures are shown in kilobytes with two
			// decimals.
			painter.resetClip();
			long totalmem = Runtime.getRuntime().totalMemory();
			long freemem = Runtime.getRuntime().freeMemory();
			 g.drawString(fps + "", 0 + 2, 0, Graphics.LEFT | Graphics.TOP);
			painter.drawOutlinedString("Total:", 2, 14, Graphics.TOP | Graphics.LEFT, 0xFFFFFFFF, 0);
			painter.drawOutlinedString(GameUtils.formatDecimal(totalmem, 1024) + "k", 0 + 35 + 2, 14, Graphics.TOP | Graphics.LEFT,0xFFFFFFFF, 0);
			painter.drawOutlinedString("Free:", 2, 28, Graphics.TOP | Graphics.LEFT, 0xFFFFFFFF, 0);
			painter.drawOutlinedString(GameUtils.formatDecimal(freemem, 1024) + "k", 0 + 35 + 2, 28,Graphics.TOP | Graphics.LEFT, 0xFFFFFFFF, 0);
			painter.drawOutlinedString("Use:", 2, 42, Graphics.TOP | Graphics.LEFT, 0xFFFFFFFF, 0);
			painter.drawOutlinedString(GameUtils.formatDecimal(totalmem - freemem, 1024) + "k", 0 + 35 + 2, 42,Graphics.TOP | Graphics.LEFT, 0xFFFFFFFF, 0);
		}
		// Counts frames until a second has passed, then publishes the count as fps; the frame that
		// closes the window resets the counter to zero and is not itself counted.
		if ((System.currentTimeMillis() - lastFpsTime) >= 1000) {
			lastFpsTime = System.currentTimeMillis();
			fps = frameCount;
			frameCount = 0;
		} else {
			frameCount++;
		}
	}

	public final void start() {
		// The running guard keeps a second call from starting another thread.
		if (!running) {
			running = true;
			thread = new Thread(this);
			lastFpsTime = ScriptGameCanvas.currentTimeMillis();
			thread.start();
		}
	}

	@Override
	public void run() {
		while (running) {
			long tmpFrameStart = ScriptGameCanvas.currentTimeMillis();
			repaint();
			// serviceRepaints blocks until paint has run, so the elapsed time below includes
			// update and drawing.
			serviceRepaints();
			frameIndex++;
			// 帧耗时不足frameDelay时睡眠补足，否则让出时间片
			frameElapsed = ScriptGameCanvas.currentTimeMillis() - tmpFrameStart;
			// With frameDelay 34, a 20 ms frame sleeps 14 ms; a 40 ms frame only yields, so time
			// lost on slow frames is never made up.
			if (frameElapsed < frameDelay) {
				// comparison avoids negative argument exception
				try {
					Thread.sleep(frameDelay - frameElapsed);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				Thread.yield();
			}
			accumulatedDelay += frameDelay;
		}
	}
}
