/*
 * Holds one static Vector that every caller of getStack reads and changes directly.
 */
package ui.scene;

import java.util.Vector;

public final class HistoryStack
{
  private static Vector stack = new Vector();


  public static Vector getStack()
  {
    return stack;
  }
}
