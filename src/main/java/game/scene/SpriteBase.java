/*
 * Wraps a looping sprite sheet; load must run before setFrame, because player is null until then.
 */
package game.scene;

import RenroNex.SpriteSheet;

public abstract class SpriteBase {
    public SpriteBase() {
    }

    public final void load(String spritePath, String imagePath, byte[] spriteData, byte[] imageData) {
        this.player = new SpriteSheet(spritePath, imagePath, spriteData, imageData);
        this.player.setLoop(true);
    }

    public void setFrame(int f) {
        this.player.setAnimation(f);
    }

    protected SpriteSheet player;
}
