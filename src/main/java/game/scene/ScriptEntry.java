/*
 * Stores a script's name and size; its event handler ignores every event.
 */
package game.scene;

import script.ScriptEventListener;
import script.ScriptRunner;

public final class ScriptEntry implements ScriptEventListener {
    public final String getName() {
        return this.name;
    }

    public final void setName(String scriptName) {
        this.name = scriptName;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final void handleEvent(ScriptRunner runner, String event) {
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public ScriptRunner owner;
    private String name;
    private int width;
    private int height;
}
