/*
 * Holds one script method: its name, stored index and byte-code blocks.
 */
package script;

public final class ScriptFunction {
    String name;
    int index;
    byte[][] code;
}
