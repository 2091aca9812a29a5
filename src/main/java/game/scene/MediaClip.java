package game.scene;

import RenroNex.Actor;
import app.game.ScriptGameCanvas;

final class MediaClip {
    /**
     * Builds a sprite clip (kind 2) whose sprite plays the given number of loops; a delay of -1
     * loops forever.
     */
    public MediaClip(ClipSequence cs, String linkName, String atlasPath, byte[] atlasData, byte[] pngData, int yOffset, int zOffset, int delay) {
        this.sprite = new LoopingSprite();
        this.sprite.loadAt(linkName, atlasPath, atlasData, pngData, yOffset, zOffset);
        this.sprite.start(delay);
        this.kind = 2;
    }

    /**
     * Builds a timed image clip (kind 1). If loading throws, kind stays 0 and isComplete reports
     * it done at once.
     */
    public MediaClip(ClipSequence cs, String linkName, byte[] gifData, int duration, int posX, int posY) {
        try {
            this.resource = Actor.load(linkName, gifData);
            this.startTime = ScriptGameCanvas.currentTimeMillis();
            this.duration = duration;
            this.kind = 1;
            this.drawX = posX;
            this.drawY = posY;
            this.kind = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Kind 1 ends when its timer has run out, kind 2 when its sprite stops, and any other kind
     * counts as complete.
     */
    final boolean isComplete() {
        return this.kind == 1 ? this.finished : (this.kind == 2 ? !this.sprite.active : true);
    }

    boolean finished;
    int offsetZ;
    int offsetX;
    int offsetY;
    boolean started;
    LoopingSprite sprite;
    Actor resource;
    long startTime;
    int duration;
    int drawX;
    int drawY;
    int kind;
}
