/*
 * Actor subclass that returns its own sprite and reports a tile position of 0 on both axes.
 */
package ui.scene;

import RenroNex.SpriteSheet;

import game.actor.Actor;

public final class PageCanvas extends Actor
{
  @Override
  public final int getTileY()
  {
    return 0;
  }

  @Override
  public final SpriteSheet getSprite()
  {
    return this.sprite;
  }

  @Override
  public final int getTileX()
  {
    return 0;
  }
}
