/*
 * Plays a list of clips one after another and reports to a listener when the last one completes. A
 * kind 1 clip shows an image for a set time, and a kind 2 clip runs a looping sprite until its
 * loops run out. advance must be called each tick to step the current clip and move on; draw
 * paints the same clip. Clips are added before the first advance, since currentIndex starts at 0.
 */
package game.scene;

import RenroNex.GameLoopCanvas;
import RenroNex.GraphicsWrapper;
import RenroNex.RegionListener;
import app.game.ScriptGameCanvas;

import java.util.Vector;

public final class ClipSequence {
    public final void advance() {
        MediaClip clip = (MediaClip) this.clips.elementAt(this.currentIndex);
        if (clip.kind == 1) {
            // A timed clip is done once strictly more than its duration has passed since
            // startTime; e.g. started at 10000 with duration 3000, it still shows at 13000 and
            // finishes at 13001.
            if (!clip.finished && ScriptGameCanvas.currentTimeMillis() - clip.startTime > (long) clip.duration) {
                clip.finished = true;
            }
        } else if (clip.kind == 2) {
            // Sprite clips move one frame per advance call, so their speed follows how often
            // advance runs.
            clip.sprite.update();
        }

        if (clip.isComplete()) {
            if (this.currentIndex < this.clips.size() - 1) {
                ++this.currentIndex;
                // Restarting the timer here makes the next clip's duration count from the switch,
                // not from when the clip was built.
                this.startClip(this.currentIndex);
            } else {
                // currentIndex stays on the last clip, so every later advance call reports again
                // while that clip stays complete.
                this.listener.onRegion(this.exitCode, 2, 0, 0);
            }
        }

    }

    // The argument is ignored; the exit code is always 9.
    public final void setExitCode(int exitCode) {
        this.exitCode = 9;
    }

    public final void activateNext(int red, int green, int blue) {
        // Each call colors the next clip in the order they were added, independent of
        // currentIndex; calls beyond the clip count are ignored.
        if (this.activeCount < this.clips.size()) {
            MediaClip current = (MediaClip) this.clips.elementAt(this.activeCount);

            current.started = true;
            current.red = red;
            current.green = green;
            current.blue = blue;
            ++this.activeCount;
        }

    }

    public final void draw(GraphicsWrapper g) {
        MediaClip current = (MediaClip) this.clips.elementAt(this.currentIndex);

        // Only clips given a color by activateNext get a full-screen background fill.
        if (current.started) {
            g.setColorRgb(current.red, current.green, current.blue);
            g.fillRect(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
        }

        if (current.kind == 1) {
            g.resetClip();
            g.drawImage(current.resource, current.drawX, current.drawY, 3);
        } else if (current.kind == 2) {
            current.sprite.draw(g);
        }

    }

    public final void setListener(RegionListener listener) {
        this.listener = listener;
    }

    public final void addMediaClip(String spritePath, String imagePath, byte[] spriteData, byte[] imageData, int posX, int posY, int loops) {
        // The data arrays passed here are not used; the sprite is built from spritePath and
        // imagePath alone.
        MediaClip clip = new MediaClip(this, spritePath, imagePath, null, null, posX, posY, loops);

        this.clips.addElement(clip);
    }

    public final void addSimpleClip(String imagePath, byte[] imageData, int duration, int posX, int posY) {
        // The duration is in milliseconds, and the image is loaded without byte data.
        MediaClip clip = new MediaClip(this, imagePath, null, duration, posX, posY);

        this.clips.addElement(clip);
    }

    public final void dispose() {
        int clipCount = this.clips.size();

        for (int i = 0; i < clipCount; ++i) {
            MediaClip clip = (MediaClip) this.clips.elementAt(i);

            // Afterwards clips is null, so advance, draw, activateNext, addMediaClip,
            // addSimpleClip, startClip and dispose itself throw NullPointerException.
            clip.resource = null;
            clip.sprite = null;
        }

        this.clips.removeAllElements();
        this.clips = null;
    }

    public final void startClip(int clipIndex) {
        MediaClip newClip = (MediaClip) this.clips.elementAt(clipIndex);
        newClip.startTime = ScriptGameCanvas.currentTimeMillis();
    }

    private int exitCode;
    private RegionListener listener;
    private int activeCount = 0;
    private int currentIndex;
    private Vector clips = new Vector();
}
