package ui.widget;

import RenroNex.Actor;
import RenroNex.GameLoopCanvas;
import RenroNex.GraphicsWrapper;

/**
 * Positioned UI element with an optional decor sprite. updateAndDraw respects enabled, but
 * drawWithOwner draws regardless of it.
 */
public abstract class ViewElement
{
  protected int x;

  protected int y;

  protected boolean enabled = true;

  private boolean borderEnabled;

  protected String text;

  protected String round;

  protected String sgText;

  protected Actor border;

  protected AnimatedSprite decor;

  protected int defaultWidth;

  protected int style;

  protected int defaultColor;

  protected boolean showBorder;

  protected int imagePixelsBoFfsetX;

  protected int imagePixelsOffsetY;

  protected int borderOffsetX;

  protected int borderOffsetY;

  protected int posX;

  protected int posY;

  protected int textAnchor;

  protected int backgroundHeight;

  protected int backgroundWidth;

  private int screenX;

  private int screenY;

  public ViewElement()
  {
    // Default wrap width leaves 50 pixels of the screen width unused.
    this.defaultWidth = (GameLoopCanvas.getScreenWidth() - 50);
    this.defaultColor = -65536;
  }


  public final int getX()
  {
    return this.x;
  }


  /**
   * Stored in screenX, the field getZIndex returns.
   */
  public final void setZIndex(int value)
  {
    this.screenX = value;
  }


  public final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }


  /**
   * Used for the focused element. It draws even when disabled and uses the decor's overlay mode.
   */
  public final void drawWithOwner(GraphicsWrapper canvas)
  {
    if (this.borderEnabled)
    {
      this.decor.drawOverlayMode(canvas, this.x, this.y);
    }
    drawOverlay(canvas);
  }


  /**
   * Attaching turns decor drawing on. There is no call that turns it off again.
   */
  public final void attachOwner(AnimatedSprite owner)
  {
    this.borderEnabled = true;
    this.decor = owner;
  }


  public final int getY()
  {
    return this.y;
  }


  public final void setDepth(int value)
  {
    this.screenY = value;
  }


  public final void updateAndDraw(GraphicsWrapper canvas)
  {
    if (this.enabled)
    {
      if (this.borderEnabled)
      {
        this.decor.drawMode(canvas, this.x, this.y);
      }
      drawBody(canvas);
    }
  }


  public final int getZIndex()
  {
    return this.screenX;
  }


  public abstract void drawBody(GraphicsWrapper canvas);


  public final int getDepth()
  {
    return this.screenY;
  }


  public abstract void drawOverlay(GraphicsWrapper canvas);


  public final String getTrimmedText()
  {
    return this.text.trim();
  }


  public final void enable()
  {
    this.enabled = true;
  }


  public final void disable()
  {
    this.enabled = false;
  }


  public final boolean isEnabled()
  {
    return this.enabled;
  }
}
