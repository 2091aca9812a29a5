package game.scene;

import RenroNex.SpriteSheet;

public abstract class SpriteBase {
    public SpriteBase() {
    }

    public final void load(String linkName, String atlasFile, byte[] atlasBytes, byte[] imageBytes) {
        // Each load replaces the sheet, which is always set to loop.
        this.player = new SpriteSheet(linkName, atlasFile, atlasBytes, imageBytes);
        this.player.setLoop(true);
    }

    public void setFrame(int f) {
        this.player.setAnimation(f);
    }

    protected SpriteSheet player;
}
