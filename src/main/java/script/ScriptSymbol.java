/*
 * Pairs a field name with its offset as read by ScriptFile.
 */
package script;

public final class ScriptSymbol {
    public String name;
    public int offset;

    public ScriptSymbol(ScriptFile file) {
    }
}
