package RenroNex;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite: a .sprite file cut from a PNG, with its own animation, frame and position.
 * The .sprite file is UTF-8 text, one animation a line; its frames are separated by ';', each
 * "x,y,w,h,ox,oy": the rectangle in the PNG and where its top-left corner is drawn relative to
 * the sprite's position.
 */
public final class SpriteSheet {

	/**
	 * Both caches are keyed by path and shared by all sprites until clearCache. Data passed in
	 * directly is never cached.
	 */
	private static Hashtable sheets = new Hashtable();
	private static Hashtable images = new Hashtable();

	private int[][][] animations;
	private Actor image;
	private int animation;
	private int frame;
	private boolean loop = true;
	private int x, y;

	/** Null data loads the resources by path; what is loaded by path is cached by path. */
	public SpriteSheet(String spritePath, String imagePath, byte[] spriteData, byte[] imageData) {
		if (spriteData != null) {
			animations = parse(spriteData);
		} else {
			animations = (int[][][]) sheets.get(spritePath);
			if (animations == null) {
				byte[] data = GameUtils.readResource(spritePath);
				// A missing file becomes a sheet with no animations. That empty sheet is cached
				// too, so later sprites skip the read.
				animations = parse(data == null ? new byte[0] : data);
				sheets.put(spritePath, animations);
			}
		}
		try {
			if (imageData != null) {
				image = Actor.load(imagePath, imageData);
			} else {
				image = (Actor) images.get(imagePath);
				if (image == null) {
					image = Actor.load(imagePath, null);
					// Reached only after a successful load. A failed image is not cached, and this
					// sprite keeps a null image and draws nothing.
					images.put(imagePath, image);
				}
			}
		} catch (Exception e) {
			DebugLog.log("can't load sprite image " + imagePath);
		}
	}

	/** Shares the frames and the image of source, with a playback state of its own. */
	public SpriteSheet(SpriteSheet source) {
		animations = source.animations;
		image = source.image;
		// Animation, frame and position start at 0 instead of copying source.
		loop = source.loop;
	}

	private static int[][][] parse(byte[] data) {
		Vector lines = GameUtils.readLines(data);
		int[][][] result = new int[lines.size()][][];
		for (int a = 0; a < result.length; a++) {
			String[] frames = GameUtils.split((String) lines.elementAt(a), ';');
			// Every frame needs six numbers. Fewer numbers, or text that is not a number, make
			// parse throw out of the constructor.
			result[a] = new int[frames.length][6];
			for (int f = 0; f < frames.length; f++) {
				String[] values = GameUtils.split(frames[f], ',');
				for (int i = 0; i < 6; i++) {
					result[a][f][i] = Integer.parseInt(values[i].trim());
				}
			}
		}
		return result;
	}

	public static void clearCache() {
		sheets.clear();
		// Sprites already built keep their frames and image.
		images.clear();
	}

	private int[] current() {
		if (animation < 0 || animation >= animations.length || animations[animation].length == 0) {
			return null;
		}
		// frame is not range-checked here. setAnimation and nextFrame keep it inside the current
		// animation.
		return animations[animation][frame];
	}

	/** Selects an animation from its first frame; an index that has none draws nothing. */
	public void setAnimation(int animation) {
		this.animation = animation;
		this.frame = 0;
	}

	public int getAnimation() {
		return animation;
	}

	/** Steps one frame on, back to frame 0 after the last (unless looping is off). */
	public void nextFrame() {
		int count = getFrameCount();
		if (++frame >= count) {
			// With looping off the frame stays on the last one, so 3 frames play 0, 1, 2, 2
			// instead of 0, 1, 2, 0. A count of 0 keeps frame 0.
			frame = loop || count == 0 ? 0 : count - 1;
		}
	}

	public int getFrame() {
		return frame;
	}

	public int getFrameCount() {
		return animation < 0 || animation >= animations.length ? 0 : animations[animation].length;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public void paint(GraphicsWrapper g, int x, int y) {
		int[] f = current();
		if (f == null || image == null) {
			return;
		}
		// Transform 0 draws the region unrotated, offset by f[4] and f[5] from the given point.
		g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	public void paint(GraphicsWrapper g) {
		paint(g, x, y);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void moveBy(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		int[] f = current();
		return f == null ? 0 : f[2];
	}

	public int getHeight() {
		int[] f = current();
		return f == null ? 0 : f[3];
	}

	/** Draws this sprite from another image (a recoloured copy) from now on. */
	public void setImage(Actor image) {
		this.image = image;
	}
}
