/*
 * Keeps the process-wide tables of loaded scripts and running script instances, plus event
 * listeners keyed by string. The tables are static but are allocated by the private constructor,
 * so getInstance must run before loadScript or findScript. loadScript reuses a slot whose path
 * matches, or else takes the first slot not yet marked loaded. createInstance loads a script and
 * binds a runner to the first free instance slot, and updateInstances then runs each live runner
 * once per call unless paused.
 */
package script;

import java.util.Hashtable;

public final class ScriptManager {
    public static ScriptFile[] scripts;
    /**
     * True for slots already claimed by loadScript; a free slot may still hold a placeholder
     * ScriptFile with no path.
     */
    public static boolean[] loaded;
    public static ScriptRunner[] instances;
    public static boolean[] instanceInUse;
    private static ScriptManager instance;
    private Hashtable listeners;
    private static int maxScripts;
    private static int maxInstances;
    private boolean paused = false;

    private ScriptManager() {
        scripts = new ScriptFile[maxScripts];
        loaded = new boolean[maxScripts];
        for (int i = 0; i < maxScripts; ++i) {
            scripts[i] = new ScriptFile();
        }
        instances = new ScriptRunner[maxInstances];
        instanceInUse = new boolean[maxInstances];
        for (int i = 0; i < maxInstances; ++i) {
            ScriptManager.instanceInUse[i] = false;
            ScriptManager.instances[i] = null;
        }
        this.listeners = new Hashtable();
    }

    public static int loadScript(String path) {
        boolean known = false;
        for (int i = 0; i < maxScripts; ++i) {
            if (ScriptManager.scripts[i] != null && ScriptManager.scripts[i].path != null && ScriptManager.scripts[i].path.equals(path)) {
                known = true;
                break;
            }
        }
        if (known) {
            for (int i = 0; i < maxScripts; ++i) {
                if (ScriptManager.scripts[i].path.equals(path)) {
                    return i;
                }
            }
        }
        int slot = 0;
        // First slot not yet claimed. When all maxScripts slots are taken the result is -1 and
        // nothing is loaded.
        while (slot < maxScripts && ScriptManager.loaded[slot]) {
            ++slot;
        }
        if (slot >= maxScripts) {
            return -1;
        }
        // index is set before load so that runners made from this file carry the right slot.
        // loaded is also set before load, so dependencies loaded from inside it take later slots.
        ScriptManager.scripts[slot] = new ScriptFile();
        ScriptManager.scripts[slot].index = slot;
        ScriptManager.loaded[slot] = true;
        ScriptManager.scripts[slot].load(path);
        return slot;
    }
    public static ScriptManager getInstance() {
        if (null == ScriptManager.instance) {
            ScriptManager.instance = new ScriptManager();
        }
        return ScriptManager.instance;
    }

    /**
     * Takes a bare name and builds the same "/name.s" form used for dependencies, so "intro"
     * matches "/intro.s". Only claimed slots are compared.
     */
    public static int findScript(String string) {
        string = "/" + string + ".s";
        for (int i = 0; i < maxScripts; ++i) {
            if (ScriptManager.loaded[i] && scripts[i].path.equals(string)) {
                return i;
            }
        }
        return -1;
    }

    public final ScriptRunner createInstance(String filename, ScriptEventListener listener) {
        int n = ScriptManager.loadScript(filename);
        int i = 0;
        while (i < maxInstances && ScriptManager.instanceInUse[i]) {
            ++i;
        }
        ScriptManager.instanceInUse[i] = true;
        // The runner's tag records its instance slot, and its classIndex records its script slot.
        ScriptManager.instances[i] = ScriptManager.scripts[n].instantiate(listener);
        ScriptManager.instances[i].setTag(i);
        ScriptManager.instances[i].classIndex = n;
        return ScriptManager.instances[i];
    }

    /**
     * Listeners are keyed by string. The runner and event are passed to the one registered for
     * that key.
     */
    public final void dispatchEvent(ScriptRunner runner, String key, String event) {
        ScriptEventListener scriptEventListener = (ScriptEventListener)this.listeners.get(key);
        if (null != scriptEventListener) {
            scriptEventListener.handleEvent(runner, event);
        }
    }
    public final void registerListener(ScriptEventListener eventListener, String key) {
        this.listeners.put(key, eventListener);
    }

    public final void resume() {
        this.paused = false;
    }

    public final void pause() {
        this.paused = true;
    }

    public final void updateInstances() {
        if (!this.paused) {
            for (int i = 0; i < maxInstances; ++i) {
                if (ScriptManager.instanceInUse[i] && ScriptManager.instances[i] != null) {
                    ScriptManager.instances[i].execute();
                    // A runner flagged wakeOnReturn wakes the threads waiting on its lock once its
                    // current class, method and pc equal the saved wait point. notifyAll needs the
                    // lock's monitor, hence the synchronized block.
                    if (ScriptManager.instances[i].wakeOnReturn) {
                        if (ScriptManager.instances[i].waitClass == ScriptManager.instances[i].currentClass && ScriptManager.instances[i].waitMethod == ScriptManager.instances[i].methodIndex && ScriptManager.instances[i].waitPc == ScriptManager.instances[i].pc) {
                            ScriptManager.instances[i].wakeOnReturn = false;
                            Object associatedValue = ScriptManager.instances[i].lock;
                            synchronized (associatedValue) {
                                ScriptManager.instances[i].lock.notifyAll();
                            }
                        }
                    }
                }
            }
        }
    }

    static {
        // Capacities are fixed here, before the constructor sizes the tables from them.
        maxScripts = 50;
        maxInstances = 200;
    }
}
