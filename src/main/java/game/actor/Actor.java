package game.actor;

import RenroNex.GraphicsWrapper;
import RenroNex.SpriteSheet;
import game.scene.LoopingSprite;

public class Actor
{
  /**
   * Tile size is shared by every actor, so changing it affects all of them.
   */
  public static int tileWidth = 16;
  public static int tileHeight = 16;
  private int tileX;
  private int tileY;
  protected SpriteSheet sprite;
  protected boolean active;
  protected int siteX;
  protected int siteY;
  protected int speed;
  public String label;
  protected LoopingSprite route;
  protected boolean hasRoute;
  protected int offsetX;
  protected int offsetY;
  
  public void setSpeed(int paramInt)
  {
    speed = paramInt;
  }
  
  public void draw(GraphicsWrapper g, int paramInt1, int paramInt2)
  {
    if ((active) && (sprite != null)) {
      sprite.paint(g, paramInt1, paramInt2);
    }
  }
  
  public final void setRoute(LoopingSprite paramLoopingSprite)
  {
    hasRoute = true;
    route = paramLoopingSprite;
  }
  
  public final void initSprite(String paramString1, String paramString2, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    sprite = new SpriteSheet(paramString1, paramString2, paramArrayOfByte1, paramArrayOfByte2);
    sprite.setLoop(true);
  }
  
  public void setActive(boolean paramBoolean)
  {
    active = paramBoolean;
  }
  
  public int getTileY()
  {
    return tileY;
  }
  
  public final void setAction(int paramInt)
  {
    // Setting only when the frame differs keeps a running animation from restarting each tick.
    if ((sprite != null) && (sprite.getAnimation() != paramInt)) {
      sprite.setAnimation(paramInt);
    }
  }
  
  public final void drawRoute(GraphicsWrapper g, int paramInt1, int paramInt2)
  {
    if (hasRoute)
    {
      // The looping sprite is updated as part of drawing, so it advances only while it is drawn.
      route.update();
      route.drawAt(g, paramInt1 + offsetX, paramInt2 + offsetY);
    }
  }
  
  public SpriteSheet getSprite()
  {
    return sprite;
  }
  
  public void update()
  {
    // Throws when no sprite has been set; subclasses guard this with their own checks.
    sprite.nextFrame();
  }
  
  public int getHomeY()
  {
    return siteY;
  }
  
  public final void setTilePos(int paramInt1, int paramInt2)
  {
    tileX = paramInt1;
    tileY = paramInt2;
  }
  
  public int getTileX()
  {
    return tileX;
  }
  
  public final void setOffset(int paramInt1, int paramInt2)
  {
    offsetX = paramInt1;
    offsetY = paramInt2;
  }
  
  public final void setSitePos(int paramInt1, int paramInt2)
  {
    siteX = paramInt1;
    siteY = paramInt2;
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
    // With no sprite this returns 0, the same as the first standing frame.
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
  
  public final void clearRoute()
  {
    route = null;
    hasRoute = false;
  }
  
  public final void clearSprite()
  {
    sprite = null;
  }
}
