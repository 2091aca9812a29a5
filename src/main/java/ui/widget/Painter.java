package ui.widget;

/**
 * Callback that draws one indexed item at a screen position.
 */
public abstract interface Painter
{
  public abstract void paintAt(int x, int y, int index);
}
