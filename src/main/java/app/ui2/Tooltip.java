package app.ui2;

import RenroNex.GraphicsWrapper;

import app.ui.WindowSkin;

import javax.microedition.lcdui.Graphics;

/**
 * 提示类
 */
public final class Tooltip {

    private String text; //text to draw
    private WindowSkin animation; //animation to draw
    private int fillColor; //fill color
    private int textColor; //text color
    private int delay; //delay to show
    private int offsetX; //x
    private int offsetY; //y
    private int width; //width
    private int height; //height

    public Tooltip(int x, int y, int width, int height) {
        fillColor = GraphicsWrapper.colorBlue;
        textColor = 0xffcbffff;
        delay = 0;
        // The x and y arguments are ignored; the position is always fixed at offset 40, 10.
        offsetX = 40;
        offsetY = 10;
        this.width = width;
        this.height = height;
    }

    /**
     * 更新逻辑
     */
    public final void update() {
        // The tooltip is visible only while delay is above zero; each update counts it down by
        // one, and once it reaches zero the skin cache is cleared on every later update.
        if (delay > 0) {
            delay--;
        } else if (animation != null) {
            animation.clearCache();
        }
    }

    /**
     * 设置延时
     *
     * @param delay
     */
    public final void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * 绘制
     *
     * @param gfx
     */
    public final void draw(GraphicsWrapper gfx) {
        // Nothing is drawn once delay reaches zero, so setDelay must be called with a positive
        // count to show the tooltip.
        if (delay > 0) {
            if (animation == null) {
                //draw filled rect
                gfx.setColor(fillColor);
                gfx.fillRect(offsetX, offsetY, width, height);
            } else {
                //paint animation with mode
                animation.paintWithMode(gfx, offsetX, offsetY, width, height, 2);
            }

            //reset clip
            gfx.resetClip();

            //set color
            gfx.setColor(textColor);

            //draw string
            gfx.drawString(text, offsetX + width / 2, offsetY + (height - gfx.getFont().getHeight()) / 2 + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 设置文字
     *
     * @param text
     */
    public final void setText(String text) {
        this.text = text;
    }

    /**
     * 设置皮肤
     *
     * @param animation
     */
    public final void setAnimation(WindowSkin animation) {
        this.animation = animation;
    }
}
