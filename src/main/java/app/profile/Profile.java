/*
 * Holds a profile's id, name and info, and as a script event listener lets a running script
 * replace the name.
 */
package app.profile;

import script.ScriptEventListener;
import script.ScriptRunner;

/**
 * mỗi instance mỗi profile
 */
public final class Profile implements ScriptEventListener {
    //<editor-fold defaultstate="collapsed" desc="properties">
    private int id;
    private String name;
    private String info;
    //</editor-fold>

    public final String getName() {
        return name;
    }

    public final void setId(int id) {
        this.id = id;
    }

    @Override
    public final void handleEvent(ScriptRunner runner, String string) {
        // Only the "setInformation" event is acted on, storing the string runner.popString()
        // returns as name; id and info stay unchanged, other events are ignored, and a null event
        // string throws.
        if (string.equals("setInformation")) {
            name = runner.popString();
        }
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getInfo() {
        return info;
    }

    public final void setInfo(String info) {
        this.info = info;
    }

    public final int getId() {
        return id;
    }
}// end class Profile
