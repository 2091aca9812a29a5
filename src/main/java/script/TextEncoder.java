/*
 * Event listener that holds two ScriptRunner references and discards every event it receives.
 */
package script;

public final class TextEncoder implements ScriptEventListener {
    public ScriptRunner firstTarget;
    public ScriptRunner secondTarget;

    public TextEncoder() {
        // Intentionally empty.
    }

    @Override
    public final void handleEvent(final ScriptRunner source, final String event) {
        // Events are ignored.
    }
}
