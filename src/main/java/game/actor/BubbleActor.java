package game.actor;

import RenroNex.GraphicsWrapper;
import RenroNex.SpriteSheet;

public final class BubbleActor
  extends NpcActor
{
  /**
   * The bubble is drawn 32 pixels above the actor and only while visible is set.
   */
  private SpriteSheet bubble = new SpriteSheet("/d.sprite", "/d.png", null, null);
  public boolean visible;
  
  public BubbleActor()
  {
    bubble.setLoop(true);
  }
  
  @Override
  public final void draw(GraphicsWrapper g, int x, int y)
  {
    super.draw(g, x, y);
    if (visible) {
      // Nothing ticks bubble actors, so the looping bubble advances a frame each time it is drawn.
      bubble.nextFrame();
      bubble.paint(g, x, y - 32);
    }
  }
  
  @Override
  public final void update()
  {
    super.update();
  }
}
