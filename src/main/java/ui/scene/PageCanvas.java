package ui.scene;

import RenroNex.SpriteSheet;

import game.actor.BaseActor;

/**
 * Tile coordinates are always 0,0.
 */
public final class PageCanvas extends BaseActor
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
