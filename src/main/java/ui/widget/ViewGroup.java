/*
 * Collects view elements and paints them as one menu. paintAll draws the frame through
 * GameCanvas.optionMenuConfig once setBounds has run. It then draws every enabled child except the
 * focused one, in insertion order, and draws the focused child last. The Painter callback is
 * stored in a protected field for subclasses.
 */
package ui.widget;

import RenroNex.GameLoopCanvas;
import RenroNex.GraphicsWrapper;

import app.game.GameCanvas;

import java.util.Vector;

public class ViewGroup
{
  protected Vector children;

  private boolean shown;

  private int originX;

  private int originY;

  private int width;

  private int height;

  private int mode;

  protected ViewElement focusChild;

  protected Painter painter;

  public ViewGroup()
  {
    this.children = new Vector();
  }


  public final void setBounds(int x, int y, int width, int height, int mode)
  {
    this.shown = true;
    this.originX = x;
    this.originY = y;
    this.width = width;
    this.height = height;
    this.mode = mode;
  }


  public final void paintAll(GraphicsWrapper canvas)
  {
    if (this.shown)
    {
      GameCanvas.optionMenuConfig.paintWithMode(canvas, this.originX, this.originY, this.width, this.height, this.mode);
      // Restores a full-screen clip before the children are drawn.
      canvas.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
    }

    // the focused child is drawn last, on top of the others
    int count = this.children.size();
    for (int i = 0; i < count; i++)
    {
      ViewElement element = (ViewElement)this.children.elementAt(i);

      if ((element.enabled) && (element != this.focusChild))
      {
        element.updateAndDraw(canvas);
      }
    }
    // drawWithOwner does not check enabled, so the focused child is drawn even when disabled.
    if (this.focusChild != null)
    {
      this.focusChild.drawWithOwner(canvas);
    }
  }


  /**
   * null is ignored, so focus cannot be cleared once set.
   */
  public final void setFocus(ViewElement element)
  {
    if (element != null)
    {
      this.focusChild = element;
    }
  }


  public final void setPainter(Painter painter)
  {
    this.painter = painter;
  }


  public final void setFocusIndex(int index)
  {
    setFocus(getChild(index));
  }


  public final void addChild(ViewElement element)
  {
    this.children.addElement(element);
  }


  /**
   * Casts to Panel, so getChild and setFocusIndex throw if that child is another ViewElement
   * subtype.
   */
  public final Panel getChild(int index)
  {
    return (Panel)this.children.elementAt(index);
  }


  public final ViewElement getFocus()
  {
    return this.focusChild;
  }


  public final int childCount()
  {
    return this.children.size();
  }
}
