/*
 * Keeps scene pages in one static list. pushPage links each new page to the page before it in both
 * directions, so a page's follower is the next page and its parent is the previous one. followTo
 * passes movement down that chain: it steers each follower toward a point and aligns its tile with
 * the page above. setDialogText stores the title that loadResources uses as its lookup key, so it
 * must be called first.
 */
package ui.scene;

import RenroNex.DataTable;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;

import game.actor.MovingActor;

import java.util.Vector;

public final class ScenePage extends MovingActor
{
  /**
   * Shared by every page. pushPage only appends, so the last element is the most recent page.
   */
  private static Vector pages = new Vector();

  private ScenePage parent;

  private String title;
  private String imageName;
  private String spriteName;

  public static Vector getPages()
  {
    return pages;
  }


  /**
   * The first page pushed gets no parent; each later page becomes the follower of the page before
   * it.
   */
  public static void pushPage(ScenePage page)
  {
    int count = pages.size();
    if (count > 0)
    {
      ScenePage previous = (ScenePage)pages.elementAt(count - 1);
      previous.follower = page;
      page.parent = previous;
    }

    pages.addElement(page);
  }


  @Override
  public final void followTo(int targetX, int targetY)
  {
    if (this.follower != null)
    {
      // The follower first sends its own follower to the follower's current position, before the
      // follower itself moves, so each page trails where the page ahead of it stood.
      this.follower.followTo(this.follower.getSiteX(), this.follower.getSiteY());

      // The x comparison is checked before y. A target with smaller x sets action 5 and larger x
      // sets 7; otherwise smaller y sets 6 and larger y sets 4, and an equal point sets none.
      // Example: a follower at (10, 10) and target (10, 4) give action 6.
      if (targetX < this.follower.getSiteX())
      {
        this.follower.setAction(5);
      } else if (targetX > this.follower.getSiteX())
      {
        this.follower.setAction(7);
      } else if (targetY < this.follower.getSiteY())
      {
        this.follower.setAction(6);
      } else if (targetY > this.follower.getSiteY())
      {
        this.follower.setAction(4);
      }
      this.follower.resetTicks();
      this.follower.setTargetPos(targetX, targetY);

      // The follower takes the tile of this page's parent, which is the page two steps ahead of it
      // in the chain.
      if (this.parent != null)
      {
        this.follower.setTilePos(this.parent.getTileX(), this.parent.getTileY());
      }
    }
  }


  @Override
  public final void draw(GraphicsWrapper canvas, int x, int y)
  {
    super.draw(canvas, x, y);
  }


  @Override
  public final void setDialogText(String text)
  {
    this.title = text;
  }


  /**
   * Reads the config row keyed by title. A non-numeric first field makes parseInt throw, which
   * skips the path assignments. If DataTable.open returns null, fixed fallback paths are used.
   * An opened table is closed either way.
   */
  public final void loadResources(String sitePath, byte[] siteData)
  {
    DataTable config = null;
    try
    {
      config = DataTable.open(sitePath);
      if (config != null)
      {
        String[] param = config.findRow(this.title);

        Integer.parseInt(param[0]);
        this.spriteName = param[2];
        this.imageName = param[3];
      } else
      {
        this.spriteName = "/1632A.sprite";
        this.imageName = "/oldWoman.png";
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    } finally
    {
      if (config != null)
      {
        config.close();
      }
    }
    // The image path comes first and the sprite path second, so packedEntries[0] holds image data
    // and [1] holds sprite data, as initSprite expects. If loadEntries returns null, both entries
    // passed on are null.
    String[] paths = { this.imageName, this.spriteName };

    byte[][] packedEntries = new byte[2][];
    byte[][] entries;
    if ((entries = PackedResources.loadEntries(paths)) != null)
    {
      packedEntries = entries;
    }
    initSprite(this.spriteName, this.imageName, packedEntries[1], packedEntries[0]);

    setActive(true);
  }


  @Override
  public final String getDialogText()
  {
    return this.title;
  }
}
