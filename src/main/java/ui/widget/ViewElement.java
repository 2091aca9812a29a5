/*
 * Holds the state shared by menu items: position, enabled flag, text fields, image offsets, an
 * optional decoration, and the event code and item id that identify the item. updateAndDraw is the
 * normal path. It draws only while enabled, drawing the decoration first and then drawBody.
 * drawWithOwner is the focused path. It draws the decoration's overlay mode and then drawOverlay,
 * without checking enabled. Subclasses supply the two abstract drawing methods.
 */
package ui.widget;

import RenroNex.Actor;
import RenroNex.GameLoopCanvas;
import RenroNex.GraphicsWrapper;

public abstract class ViewElement
{
  protected int x;

  protected int y;

  protected boolean enabled = true;

  private boolean decorEnabled;

  protected String text;

  protected String subtitle;

  protected String caption;

  protected Actor image;

  protected AnimatedSprite decor;

  protected int defaultWidth;

  protected int textColor;

  protected int focusedTextColor;

  protected boolean showImage;

  protected int stripOffsetX;

  protected int stripOffsetY;

  protected int imageOffsetX;

  protected int imageOffsetY;

  protected int posX;

  protected int posY;

  protected int textAnchor;

  protected int backgroundHeight;

  protected int backgroundWidth;

  private int eventCode;

  private int itemId;

  /**
   * The wrap width starts 50 below the screen width, for example 190 on a 240-wide screen.
   */
  public ViewElement()
  {
    this.defaultWidth = (GameLoopCanvas.getScreenWidth() - 50);
    this.focusedTextColor = -65536;
  }


  public final int getX()
  {
    return this.x;
  }


  public final void setEventCode(int value)
  {
    this.eventCode = value;
  }


  public final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }


  public final void drawWithOwner(GraphicsWrapper canvas)
  {
    if (this.decorEnabled)
    {
      this.decor.drawOverlayMode(canvas, this.x, this.y);
    }
    drawOverlay(canvas);
  }


  /**
   * The only place that turns decoration drawing on; both draw paths touch decor only after this
   * has run.
   */
  public final void attachOwner(AnimatedSprite owner)
  {
    this.decorEnabled = true;
    this.decor = owner;
  }


  public final int getY()
  {
    return this.y;
  }


  public final void setItemId(int value)
  {
    this.itemId = value;
  }


  public final void updateAndDraw(GraphicsWrapper canvas)
  {
    if (this.enabled)
    {
      if (this.decorEnabled)
      {
        this.decor.drawMode(canvas, this.x, this.y);
      }
      drawBody(canvas);
    }
  }


  public final int getEventCode()
  {
    return this.eventCode;
  }


  public abstract void drawBody(GraphicsWrapper canvas);


  public final int getItemId()
  {
    return this.itemId;
  }


  public abstract void drawOverlay(GraphicsWrapper canvas);


  /**
   * Throws if text is null, since trim is called on it directly.
   */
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
