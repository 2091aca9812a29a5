/*
 * Wraps one lcdui Image so that other code creates, loads and draws images through this type.
 * Instances come only from the three static factories. getGraphics hands out a GraphicsWrapper
 * sized to the image and bound to that image's own Graphics.
 */
package RenroNex;

import java.io.IOException;

import javax.microedition.lcdui.Image;

//图片类：包装一张 lcdui Image
public final class Actor {

	Image image;

	private Actor(Image image) {
		this.image = image;
	}

	// 创建可绘制的空白图片
	public static Actor createImage(int width, int height) {
		return new Actor(Image.createImage(width, height));
	}

	/**
	 * Decodes data when it is given, otherwise loads the resource at path.
	 */
	public static Actor load(String path, byte[] data) throws IOException {
		if (data == null) {
			// The resource is read only when no bytes were given. A result that is still null
			// means the resource is missing, and it becomes an IOException.
			data = GameUtils.readResource(path);
		}
		if (data == null) {
			throw new IOException("no image " + path);
		}
		return new Actor(Image.createImage(data, 0, data.length));
	}

	public static Actor fromImage(Image image) {
		return new Actor(image);
	}

	public GraphicsWrapper getGraphics() {
		// Each call builds a new wrapper. lcdui gives a Graphics only for mutable images, such as
		// those from createImage(width, height); calling this on a decoded image throws
		// IllegalStateException.
		GraphicsWrapper g = new GraphicsWrapper(image.getWidth(), image.getHeight());
		g.setGraphics(image.getGraphics());
		return g;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
