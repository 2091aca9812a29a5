/*
 * Keeps two independent key-to-count tables, primary and secondary, each stored as parallel key
 * and count arrays kept in ascending key order, plus a small set of distinct values kept in
 * insertion order. An add either merges into an existing row or inserts a new row at its sorted
 * position. A subtract drops the row once its count reaches zero or below. The primary table feeds
 * the set: creating a new primary row for key 16 records 16 there, and dropping that row removes
 * it.
 */
package battle;

import app.game.DrawUtil;

public final class SortedCounter {
    /**
     * Net of primary deltas: raised by every add and lowered by each subtract that finds its key.
     */
    private int totalCount;
    /**
     * Same net sum for the secondary table, except that adds for keys 77, 78 and 79 are skipped
     * entirely.
     */
    private int secondaryTotal;
    /**
     * Ascending and without duplicates; index i here pairs with index i in secondaryCounts.
     */
    private int[] secondaryKeys = new int[0];
    /**
     * Ascending and without duplicates; index i here pairs with index i in primaryCounts.
     */
    private int[] primaryKeys = new int[0];
    private int[] primaryCounts = new int[0];
    private int[] secondaryCounts = new int[0];
    private int[] uniqueValues = new int[0];

    public SortedCounter() {
        // Intentionally empty.
    }

    /**
     * Installs fresh empty arrays, so arrays handed out earlier by the getters keep their old
     * contents.
     */
    public final void clear() {
        this.secondaryKeys = new int[0];
        this.primaryKeys = new int[0];
        this.primaryCounts = new int[0];
        this.secondaryCounts = new int[0];
        this.uniqueValues = new int[0];
        this.totalCount = 0;
        this.secondaryTotal = 0;
    }

    /**
     * Linear scan, so adding a value already present does nothing; otherwise the value goes at the
     * end, keeping first-insertion order.
     */
    public final void addUniqueValue(final int value) {
        int i = 0;
        while (i < this.uniqueValues.length) {
            if (this.uniqueValues[i] == value) {
                return;
            }

            i++;
        }

        this.uniqueValues = DrawUtil.extend(this.uniqueValues, 1);
        this.uniqueValues[this.uniqueValues.length - 1] = value;
    }

    public final void addPrimaryCount(final int key, final int delta) {
        // The total is raised before the lookup, so it counts the delta whether the key already
        // exists or is new.
        this.totalCount += delta;

        for (int i = 0; i < this.primaryKeys.length; i++) {
            if (this.primaryKeys[i] == key) {
                this.primaryCounts[i] += delta;
                return;
            }
        }

        // New key: both arrays are rebuilt one slot longer with the new row in the last slot, and
        // the row is then moved to its sorted place.
        final int[] oldKeys = this.primaryKeys;
        this.primaryKeys = new int[oldKeys.length + 1];

        for (int i = 0; i < oldKeys.length; i++) {
            this.primaryKeys[i] = oldKeys[i];
        }

        this.primaryKeys[this.primaryKeys.length - 1] = key;

        final int[] oldCounts = this.primaryCounts;
        this.primaryCounts = new int[this.primaryKeys.length];

        for (int i = 0; i < oldCounts.length; i++) {
            this.primaryCounts[i] = oldCounts[i];
        }

        // The fresh slot starts at zero, so this sets the new row's count to delta.
        this.primaryCounts[this.primaryCounts.length - 1] += delta;

        final int newKey = this.primaryKeys[this.primaryKeys.length - 1];
        int insertIndex = -1;
        int k = 0;

        // Finds the first existing key greater than the new one; with keys [3, 9] and a new 5 the
        // scan stops at 9, giving index 1.
        while (k < this.primaryKeys.length - 1) {
            if (newKey < this.primaryKeys[k]) {
                insertIndex = k;
                break;
            }

            k++;
        }

        // Shifts rows right from insertIndex to make room; -1 means the new key is the largest and
        // stays at the end. Continuing the example gives [3, 5, 9].
        if (insertIndex != -1) {
            final int newCount = this.primaryCounts[this.primaryCounts.length - 1];

            for (int j = this.primaryKeys.length - 1; j > insertIndex; j--) {
                this.primaryKeys[j] = this.primaryKeys[j - 1];
                this.primaryCounts[j] = this.primaryCounts[j - 1];
            }

            this.primaryKeys[insertIndex] = newKey;
            this.primaryCounts[insertIndex] = newCount;
        }

        // Only reached when key 16 creates a new row, because adding to an existing row returns
        // early.
        if (key == 16) {
            this.addUniqueValue(16);
        }
    }

    /**
     * Removes the matching value and shifts later values one place left.
     */
    public final void removeUniqueValue(final int value) {
        int index = 0;
        int i = 0;

        do {
            if (i >= this.uniqueValues.length) {
                break;
            }

            if (this.uniqueValues[i] == value) {
                index = i;
                break;
            }

            i++;
        } while (true);

        final int[] oldValues = this.uniqueValues;

        // An empty set is left as it is.
        if (oldValues.length > 0) {
            this.uniqueValues = null;
            final int[] resizedValues = new int[oldValues.length - 1];

            for (int j = 0; j < index; j++) {
                resizedValues[j] = oldValues[j];
            }

            for (int j = index; j < resizedValues.length; j++) {
                resizedValues[j] = oldValues[j + 1];
            }

            this.uniqueValues = resizedValues;
        }
    }

    /**
     * An absent key changes nothing, including the total.
     */
    public final void subtractPrimaryCount(final int key, final int delta) {
        int index = 0;

        for (int i = 0; i < this.primaryKeys.length; i++) {
            if (this.primaryKeys[i] == key) {
                index = i;
                this.primaryCounts[i] -= delta;
                this.totalCount -= delta;

                // The row goes once its count is zero or below; count 3 minus 5 leaves -2, so the
                // row is dropped, yet the total still falls by the full 5.
                if (this.primaryCounts[i] <= 0) {
                    if (key == 16) {
                        this.removeUniqueValue(16);
                    }

                    final int[] oldKeys = this.primaryKeys;

                    if (oldKeys.length > 0) {
                        this.primaryKeys = null;
                        final int[] resizedKeys = new int[oldKeys.length - 1];

                        for (int j = 0; j < index; j++) {
                            resizedKeys[j] = oldKeys[j];
                        }

                        for (int j = index; j < resizedKeys.length; j++) {
                            resizedKeys[j] = oldKeys[j + 1];
                        }

                        this.primaryKeys = resizedKeys;
                    }

                    final int[] oldCounts = this.primaryCounts;
                    // Counts are rebuilt to the new key length, skipping the removed index so the
                    // two arrays stay paired.
                    this.primaryCounts = new int[this.primaryKeys.length];

                    for (int j = 0; j < index; j++) {
                        this.primaryCounts[j] = oldCounts[j];
                    }

                    for (int j = index; j < this.primaryCounts.length; j++) {
                        this.primaryCounts[j] = oldCounts[j + 1];
                    }
                }

                // Keys are unique, so the first match is the only one.
                break;
            }
        }
    }

    /**
     * Returns the live array, so a caller's writes change this set.
     */
    public final int[] getUniqueValues() {
        return this.uniqueValues;
    }

    public final int uniqueValueCount() {
        return this.uniqueValues.length;
    }

    /**
     * Returns 0 for an absent key, the same as for a row dropped at zero.
     */
    public final int getPrimaryCount(final int key) {
        for (int i = 0; i < this.primaryKeys.length; i++) {
            if (this.primaryKeys[i] == key) {
                return this.primaryCounts[i];
            }
        }

        return 0;
    }

    public final void addSecondaryCount(final int key, final int delta) {
        if (key == 77 || key == 78 || key == 79) {
            return;
        }

        this.secondaryTotal += delta;

        for (int i = 0; i < this.secondaryKeys.length; i++) {
            if (this.secondaryKeys[i] == key) {
                this.secondaryCounts[i] += delta;
                return;
            }
        }

        this.secondaryKeys = DrawUtil.extend(this.secondaryKeys, 1);
        this.secondaryKeys[this.secondaryKeys.length - 1] = key;

        this.secondaryCounts = DrawUtil.extend(this.secondaryCounts, 1);
        this.secondaryCounts[this.secondaryCounts.length - 1] += delta;

        final int newKey = this.secondaryKeys[this.secondaryKeys.length - 1];
        int insertIndex = -1;
        int j = 0;

        // The scan also reaches the new last slot, but the new key is never less than itself, so
        // the result matches the primary insert.
        while (true) {
            if (j >= this.secondaryKeys.length) {
                break;
            }

            if (newKey < this.secondaryKeys[j]) {
                insertIndex = j;
                break;
            }

            j++;
        }

        if (insertIndex != -1) {
            final int newCount = this.secondaryCounts[this.secondaryCounts.length - 1];

            for (int i = this.secondaryKeys.length - 1; i > insertIndex; i--) {
                this.secondaryKeys[i] = this.secondaryKeys[i - 1];
                this.secondaryCounts[i] = this.secondaryCounts[i - 1];
            }

            this.secondaryKeys[insertIndex] = newKey;
            this.secondaryCounts[insertIndex] = newCount;
        }
    }

    public final int primaryKeyCount() {
        return this.primaryKeys.length;
    }

    public final int getSecondaryCount(final int key) {
        for (int i = 0; i < this.secondaryKeys.length; i++) {
            if (this.secondaryKeys[i] == key) {
                return this.secondaryCounts[i];
            }
        }

        return 0;
    }

    /**
     * Mirrors subtractPrimaryCount without touching the unique-value set.
     */
    public final void subtractSecondaryCount(final int key, final int delta) {
        int index = 0;

        for (int i = 0; i < this.secondaryKeys.length; i++) {
            if (this.secondaryKeys[i] == key) {
                index = i;
                this.secondaryCounts[i] -= delta;
                this.secondaryTotal -= delta;

                if (this.secondaryCounts[i] <= 0) {
                    final int[] oldKeys = this.secondaryKeys;

                    if (oldKeys.length > 0) {
                        this.secondaryKeys = null;
                        final int[] resizedKeys = new int[oldKeys.length - 1];

                        for (int j = 0; j < index; j++) {
                            resizedKeys[j] = oldKeys[j];
                        }

                        for (int j = index; j < resizedKeys.length; j++) {
                            resizedKeys[j] = oldKeys[j + 1];
                        }

                        this.secondaryKeys = resizedKeys;
                    }

                    final int[] oldCounts = this.secondaryCounts;
                    this.secondaryCounts = new int[this.secondaryKeys.length];

                    for (int j = 0; j < index; j++) {
                        this.secondaryCounts[j] = oldCounts[j];
                    }

                    for (int j = index; j < this.secondaryCounts.length; j++) {
                        this.secondaryCounts[j] = oldCounts[j + 1];
                    }
                }

                break;
            }
        }
    }

    /**
     * Names come out in ascending key order, so index i lines up with getPrimaryCounts; each name
     * comes from a freshly loaded PhysicData.
     */
    public final String[] keysAsStrings() {
        final String[] names = new String[this.primaryKeys.length];

        for (int i = 0; i < this.primaryKeys.length; i++) {
            final PhysicData data = new PhysicData();
            data.load(this.primaryKeys[i]);
            names[i] = data.getName();
        }

        return names;
    }

    /**
     * This getter and the three below return the live arrays, not copies.
     */
    public final int[] getPrimaryKeys() {
        return this.primaryKeys;
    }

    public final int[] getPrimaryCounts() {
        return this.primaryCounts;
    }

    public final int[] getSecondaryKeys() {
        return this.secondaryKeys;
    }

    public final int[] getSecondaryCounts() {
        return this.secondaryCounts;
    }

    public final int secondaryKeyCount() {
        return this.secondaryKeys.length;
    }
}
