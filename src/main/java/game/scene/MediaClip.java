/*
 * Holds one entry of a clip sequence, either a timed image (kind 1) or a looping sprite (kind 2),
 * along with its optional background color.
 */
package game.scene;

import RenroNex.Actor;
import app.game.ScriptGameCanvas;

final class MediaClip {
    /**
     * Builds a sprite clip (kind 2) whose sprite plays the given number of loops; a count of -1
     * loops forever.
     */
    public MediaClip(ClipSequence cs, String spritePath, String imagePath, byte[] spriteData, byte[] imageData, int posX, int posY, int loops) {
        this.sprite = new LoopingSprite();
        this.sprite.loadAt(spritePath, imagePath, spriteData, imageData, posX, posY);
        this.sprite.start(loops);
        this.kind = 2;
    }

    public MediaClip(ClipSequence cs, String imagePath, byte[] imageData, int duration, int posX, int posY) {
        try {
            // If loading throws, kind stays 0, so the clip draws nothing and counts as complete.
            this.resource = Actor.load(imagePath, imageData);
            this.startTime = ScriptGameCanvas.currentTimeMillis();
            this.duration = duration;
            this.kind = 1;
            this.drawX = posX;
            this.drawY = posY;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    final boolean isComplete() {
        // A sprite clip completes when its sprite deactivates after its last loop.
        return this.kind == 1 ? this.finished : (this.kind == 2 ? !this.sprite.active : true);
    }

    boolean finished;
    int blue;
    int red;
    int green;
    boolean started;
    LoopingSprite sprite;
    Actor resource;
    long startTime;
    int duration;
    int drawX;
    int drawY;
    int kind;
}
