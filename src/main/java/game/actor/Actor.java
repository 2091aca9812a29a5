/*
 * Holds the shared state of a map actor: a tile coordinate, a pixel site position, a looping
 * sprite sheet that is drawn only while active, and an optional looping overlay drawn at an
 * offset. Subclasses move it through setTilePos, setSitePos and setAction. getAction reports 0
 * when no sprite is loaded.
 */
package game.actor;

import RenroNex.GraphicsWrapper;
import RenroNex.SpriteSheet;
import game.scene.LoopingSprite;

public class Actor
{
  /**
   * Pixel size of one tile. Subclasses turn a tile into a site as tile times size, plus half a
   * tile across and a full tile down, so tile (3,5) becomes site (56,96).
   */
  public static int tileWidth = 16;
  public static int tileHeight = 16;
  private int tileX;
  private int tileY;
  protected SpriteSheet sprite;
  protected boolean active;
  protected int siteX;
  protected int siteY;
  /**
   * Subclasses read this as a state code. RouteActor overrides setSpeed, so this field is not
   * written through that call there.
   */
  protected int speed;
  public String label;
  protected LoopingSprite look;
  protected boolean hasLook;
  protected int offsetX;
  protected int offsetY;
  
  public void setSpeed(int value)
  {
    speed = value;
  }
  
  public void draw(GraphicsWrapper g, int x, int y)
  {
    if ((active) && (sprite != null)) {
      sprite.paint(g, x, y);
    }
  }
  
  public final void setLook(LoopingSprite lookSprite)
  {
    hasLook = true;
    look = lookSprite;
  }
  
  public final void initSprite(String spriteName, String imageName, byte[] spriteData, byte[] imageData)
  {
    sprite = new SpriteSheet(spriteName, imageName, spriteData, imageData);
    sprite.setLoop(true);
  }
  
  public void setActive(boolean value)
  {
    active = value;
  }
  
  public int getTileY()
  {
    return tileY;
  }
  
  public final void setAction(int value)
  {
    // Calls setAnimation only when the value differs, so setting the current action again leaves
    // the sprite untouched.
    if ((sprite != null) && (sprite.getAnimation() != value)) {
      sprite.setAnimation(value);
    }
  }
  
  public final void drawLook(GraphicsWrapper g, int x, int y)
  {
    if (hasLook)
    {
      // The overlay advances one frame per draw call, not per update.
      look.update();
      look.drawAt(g, x + offsetX, y + offsetY);
    }
  }
  
  public SpriteSheet getSprite()
  {
    return sprite;
  }
  
  public void update()
  {
    sprite.nextFrame();
  }
  
  public int getHomeY()
  {
    return siteY;
  }
  
  public final void setTilePos(int x, int y)
  {
    tileX = x;
    tileY = y;
  }
  
  public int getTileX()
  {
    return tileX;
  }
  
  public final void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
  }
  
  public final void setSitePos(int x, int y)
  {
    siteX = x;
    siteY = y;
  }
  
  public final int getSiteX()
  {
    return siteX;
  }
  
  public final int getSiteY()
  {
    return siteY;
  }
  
  public final int getAction()
  {
    return sprite == null ? 0 : sprite.getAnimation();
  }
  
  public final boolean isActive()
  {
    return active;
  }
  
  public final SpriteSheet getSpriteRef()
  {
    return sprite;
  }
  
  public final void clearLook()
  {
    look = null;
    hasLook = false;
  }
  
  public final void clearSprite()
  {
    sprite = null;
  }
}
