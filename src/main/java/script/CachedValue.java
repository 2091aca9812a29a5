/*
 * Holds one value in one of three slots chosen by kind and renders it as text, caching the result
 * as the string kind.
 */
package script;

public final class CachedValue {
    int kind;
    volatile int intValue;
    volatile int altIntValue;
    volatile String stringValue;

    public CachedValue() {
        // Intentionally empty.
    }

    public final String render() {
        String value = "";

        // A null string renders as "null"; an unknown kind renders as "", and afterwards either
        // result becomes the cached string.
        if (this.kind == 0) {
            value = String.valueOf(this.intValue);
        } else if (this.kind == 1) {
            value = String.valueOf(this.altIntValue);
        } else if (this.kind == 2) {
            value = String.valueOf(this.stringValue);
        }

        this.kind = 2;
        this.stringValue = value;
        return value;
    }
}
