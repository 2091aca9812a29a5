package ui.widget;

/**
 * Callback that receives a menu's key event: the direction or key (1 is confirm), then the
 * focused item's event code and id.
 */
public abstract interface Painter
{
  public abstract void onMenuEvent(int direction, int eventCode, int itemId);
}
