/*
 * Runs a sprite animation for a counted number of passes, or forever when the count is -1, and
 * stops drawing once the count is used up.
 */
package game.scene;

import RenroNex.GraphicsWrapper;

public class LoopingSprite extends SpriteBase {
    public LoopingSprite() {
    }

    public final void update() {
        if (this.active) {
            if (this.loopsLeft == -1) {
                this.player.nextFrame();
            } else {
                if (this.loopsLeft > 0) {
                    this.player.nextFrame();
                    // A pass is flagged when the frame reaches the last one; with 4 frames that
                    // happens at frame 3.
                    if (this.player.getFrame() + 1 >= this.lastFrame) {
                        this.looping = true;
                    }
                }

                // The pass is counted only when the looping player wraps back to frame 0, so loops
                // 2 ends after the second wrap. A count of 0 leaves the sprite active but never
                // advancing.
                if (this.looping && this.player.getFrame() == 0) {
                    this.looping = false;
                    --this.loopsLeft;
                    if (this.loopsLeft < 1) {
                        this.active = false;
                    }
                }
            }
        }

    }

    public final void start(int loops) {
        this.loopsLeft = loops;
        this.active = true;
    }

    public final void draw(GraphicsWrapper g) {
        if (this.active) {
            g.resetClip();
            this.player.paint(g, this.x, this.y);
        }

    }

    public final void drawAt(GraphicsWrapper g, int drawX, int drawY) {
        if (this.active) {
            g.resetClip();
            this.player.paint(g, drawX, drawY);
        }

    }

    public final void loadAt(String spritePath, String imagePath, byte[] spriteData, byte[] imageData, int posX, int posY) {
        this.load(spritePath, imagePath, spriteData, imageData);
        this.lastFrame = this.player.getFrameCount();
        this.x = posX;
        this.y = posY;
    }

    public final void stop() {
        this.active = false;
    }

    @Override
    public final void setFrame(int f) {
        super.setFrame(f);
        // The new animation may have a different length, so the pass end is recomputed.
        this.lastFrame = this.player.getFrameCount();
    }

    protected boolean active;
    private int x;
    private int y;
    private int lastFrame;
    private boolean looping;
    private int loopsLeft;
}
