/*
 * Keeps a set of ints in ascending order without duplicates, reallocating the array on every
 * change. add looks the new value up as a "/magic.db" id: if its speed field is 6, the first
 * stored value with the same loadType is evicted before insertion. getValues returns the internal
 * array itself, not a copy.
 */
package battle;

public final class SortedIntList {
    private int[] values = new int[0];

    /**
     * Copies everything except index into an array one shorter and does nothing when the list is
     * empty.
     */
    private void removeAt(int index) {
        int[] current = values;
        if (current.length > 0) {
            values = new int[current.length - 1];

            int i;
            for (i = 0; i < index; i++) {
                values[i] = current[i];
            }

            while (index < values.length) {
                values[index] = current[index + 1];
                index++;
            }
        }
    }

    public final int size() {
        return values.length;
    }

    public final void add(int newValue) {
        // -1 is never stored.
        if (newValue == -1) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] == newValue) {
                return;
            }
        }

        // Only the first stored value whose loadType matches is removed.
        if (Level.loadSpeed(newValue) == 6) {
            for (int i = 0; i < values.length; i++) {
                if (Level.loadType(values[i]) == Level.loadType(newValue)) {
                    removeAt(i);
                    break;
                }
            }
        }

        int[] current = values;
        values = new int[current.length + 1];

        int i;
        for (i = 0; i < current.length; i++) {
            values[i] = current[i];
        }

        // The new value is appended and then shifted into place, e.g. [2,5,9] plus 4 becomes
        // [2,5,9,4], then [2,4,5,9]. When no stored value is larger, it stays at the end.
        values[values.length - 1] = newValue;
        i = values[values.length - 1];
        int insertPos = -1;

        // find the first larger value to keep the list sorted
        for (int j = 0; j < values.length; j++) {
            if (i < values[j]) {
                insertPos = j;
                break;
            }
        }

        if (insertPos != -1) {
            for (int j = values.length - 1; j > insertPos; j--) {
                values[j] = values[j - 1];
            }
            values[insertPos] = i;
        }
    }

    public final void remove(int targetValue) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == targetValue) {
                removeAt(i);
                break;
            }
        }
    }

    public final int[] getValues() {
        return values;
    }
}
