/*
 * Callback that receives the named events a running script raises.
 */
package script;

public interface ScriptEventListener {
    void handleEvent(ScriptRunner runner, String event);
}
