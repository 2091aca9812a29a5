/*
 * Keeps a multiset of int ids as two parallel arrays, ids in ascending order and counts at the
 * same indices, plus a running total of the amounts added and removed. add raises an id's count or
 * inserts the id in sorted position, remove lowers a count and drops the entry at zero or below,
 * and the type filters use EquipData.typeOf on each id. Arrays are resized by copying on every
 * insert or removal, and getIds and getCounts hand out the live arrays.
 */
package battle;

public final class WeightedIntMap
{
    private int[] ids;
    private int[] counts;
    private int total;

    public WeightedIntMap() {
        this.ids = new int[0];
        this.counts = new int[0];
        this.total = 0;
    }

    /**
     * Linear scan; an id that is not present gives 0.
     */
    public final int countOf(final int n) {
        int n2 = 0;
        for (int i = 0; i < this.ids.length; ++i) {
            if (this.ids[i] == n) {
                n2 = this.counts[i];
                break;
            }
        }
        return n2;
    }

    public final void clear() {
        this.ids = new int[0];
        this.counts = new int[0];
        this.total = 0;
    }

    /**
     * total grows by n2 even for a new id. An existing id just gets n2 added to its count, and a
     * new one is appended and then moved into its sorted place.
     */
    public final void add(final int n, final int n2) {
        this.total += n2;
        int i = 0;
        while (i < this.ids.length) {
            if (this.ids[i] == n) {
                final int[] counts = this.counts;
                final int n3 = i;
                counts[n3] += n2;
                return;
            }
            else {
                ++i;
            }
        }
        final int[] sourceArray = this.ids;
        System.arraycopy(sourceArray, 0, this.ids = new int[sourceArray.length + 1], 0, sourceArray.length);
        this.ids[this.ids.length - 1] = n;
        final int[] sourceArray2 = this.counts;
        System.arraycopy(sourceArray2, 0, this.counts = new int[this.ids.length], 0, sourceArray2.length);
        final int[] counts2 = this.counts;
        final int n4 = counts2.length - 1;
        counts2[n4] += n2;
        // move the new entry so that ids stay in ascending order
        final int n5 = this.ids[this.ids.length - 1];
        // Example: with ids [2, 5, 9], add(7, 3) first appends to get [2, 5, 9, 7]. The first id
        // greater than 7 is at index 2, so entries from there shift right and 7 with count 3 lands
        // there, giving [2, 5, 7, 9]. If no id is greater, the appended entry is already in place.
        int n6 = -1;
        for (int j = 0; j < this.ids.length; ++j) {
            if (n5 < this.ids[j]) {
                n6 = j;
                break;
            }
        }
        if (n6 == -1) {
            return;
        }
        final int n7 = this.counts[this.counts.length - 1];
        for (int k = this.ids.length - 1; k > n6; --k) {
            this.ids[k] = this.ids[k - 1];
            this.counts[k] = this.counts[k - 1];
        }
        this.ids[n6] = n5;
        this.counts[n6] = n7;
    }

    public final int size() {
        return this.ids.length;
    }

    /**
     * An id of -1 and an id not in the map are both ignored without touching total. Removing more
     * than the count drops the entry: count 3 minus 5 gives -2, so the id and its count are cut
     * out of both arrays.
     */
    public final void remove(final int n, final int n2) {
        if (n == -1) {
            return;
        }
        for (int i = 0; i < this.ids.length; ++i) {
            if (this.ids[i] == n) {
                final int[] counts = this.counts;
                counts[i] -= n2;
                this.total -= n2;
                if (this.counts[i] <= 0) {
                    final int[] ids = this.ids;
                    final int length = this.ids.length;
                    if (length > 0) {
                        this.ids = null;
                        System.arraycopy(ids, 0, this.ids = new int[length - 1], 0, i);
                        System.arraycopy(ids, i + 1, this.ids, i, this.ids.length - i);
                    }
                    final int[] counts2 = this.counts;
                    System.arraycopy(counts2, 0, this.counts = new int[this.ids.length], 0, i);
                    System.arraycopy(counts2, i + 1, this.counts, i, this.counts.length - i);
                }
                return;
            }
        }
    }

    /**
     * Keeps map order, so the result lines up index by index with countsOfType for the same type;
     * each id costs one EquipData table lookup.
     */
    public final int[] idsOfType(final int typeOf) {
        int[] array = new int[0];
        for (int i = 0; i < this.ids.length; ++i) {
            if (EquipData.typeOf(this.ids[i]) == typeOf) {
                final int[] sourceArray = array;
                System.arraycopy(sourceArray, 0, array = new int[sourceArray.length + 1], 0, sourceArray.length);
                array[sourceArray.length] = this.ids[i];
            }
        }
        return array;
    }

    public final int[] getIds() {
        return this.ids;
    }

    public final int[] countsOfType(final int typeOf) {
        int[] array = new int[0];
        for (int i = 0; i < this.ids.length; ++i) {
            if (EquipData.typeOf(this.ids[i]) == typeOf) {
                final int[] sourceArray = array;
                System.arraycopy(sourceArray, 0, array = new int[sourceArray.length + 1], 0, sourceArray.length);
                array[sourceArray.length] = this.counts[i];
            }
        }
        return array;
    }

    public final int[] getCounts() {
        return this.counts;
    }
}
