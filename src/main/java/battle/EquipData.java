/*
 * Reads equipment rows from the "/equip.db" table through TableReader, keyed by the decimal text
 * of an item id, with each column picked by its index. The static methods each fetch one or a few
 * columns for an id and turn a missing value into a fallback. load copies a full row's numeric
 * columns into the fields the getters return. load parses without null checks, so it needs a
 * complete row, and it is the only method here that calls TableReader.close.
 */
package battle;

import app.game.TableReader;

public final class EquipData
{
    private static String tableName = "/equip.db";
    private int strength;
    private int agility;
    private int vitality;
    private int intellect;
    private int spirit;
    private int accuracy;
    private int evasion;
    private int magicDefense;
    private int weight;
    private int price;

    public static int rarityOf(final int n) {
        // Column 4 is parsed as an int. A missing row or column gives -1, while a present but
        // non-numeric value throws NumberFormatException.
        final String lookup = TableReader.lookup(EquipData.tableName, String.valueOf(n), 4);
        return (lookup != null) ? Integer.parseInt(lookup) : -1;
    }

    public static int typeOf(final int n) {
        // Same pattern as rarityOf but on column 2; WeightedIntMap filters its entries by this
        // value.
        final String lookup = TableReader.lookup(EquipData.tableName, String.valueOf(n), 2);
        return (lookup != null) ? Integer.parseInt(lookup) : -1;
    }

    public static String descriptionOf(final int n) {
        return TableReader.lookup(EquipData.tableName, String.valueOf(n), 17);
    }

    public static String[] statsOf(final int n) {
        // Seven stat strings come from columns 6, 7, 8, 9, 12, 13 and 14 in that order. The array
        // is replaced by null only when column 6 is missing, so any later entry may still be null
        // on its own.
        final String[] array = new String[7];
        array[0] = TableReader.lookup(EquipData.tableName, String.valueOf(n), 6);
        array[1] = TableReader.lookup(EquipData.tableName, String.valueOf(n), 7);
        array[2] = TableReader.lookup(EquipData.tableName, String.valueOf(n), 8);
        array[3] = TableReader.lookup(EquipData.tableName, String.valueOf(n), 9);
        array[4] = TableReader.lookup(EquipData.tableName, String.valueOf(n), 12);
        array[5] = TableReader.lookup(EquipData.tableName, String.valueOf(n), 13);
        array[6] = TableReader.lookup(EquipData.tableName, String.valueOf(n), 14);
        return (array[0] != null) ? array : null;
    }

    public static String nameOf(final int n) {
        final String lookup = TableReader.lookup(EquipData.tableName, String.valueOf(n), 1);
        return (lookup != null) ? lookup : "";
    }

    public static int levelOf(final int n) {
        final String lookup = TableReader.lookup(EquipData.tableName, String.valueOf(n), 5);
        // Integer division by 100 drops the last two digits, so a stored 2350 gives 23 and 99
        // gives 0; a missing value gives -1.
        return (lookup != null) ? (Integer.parseInt(lookup) / 100) : -1;
    }

    public final int getStrength() {
        return this.strength;
    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric text. A missing id or
     * any gap in columns 2 to 16 therefore stops the load partway, leaves the fields set so far,
     * and skips the close call. Columns 1 to 5, 16 and 17 are read but not kept, though the
     * numeric ones must still parse.
     */
    public final void load(final int n) {
        final String value = String.valueOf(n);
        TableReader.lookup(EquipData.tableName, value, 1);
        Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 2));
        Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 3));
        Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 4));
        Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 5));
        Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 5));
        // Columns 6 to 15 go to fields in this order: strength, agility, spirit, accuracy,
        // evasion, magicDefense, intellect, vitality, weight, price.
        this.strength = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 6));
        this.agility = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 7));
        this.spirit = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 8));
        this.accuracy = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 9));
        this.evasion = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 10));
        this.magicDefense = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 11));
        this.intellect = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 12));
        this.vitality = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 13));
        this.weight = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 14));
        this.price = Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 15));
        Integer.parseInt(TableReader.lookup(EquipData.tableName, value, 16));
        TableReader.lookup(EquipData.tableName, value, 17);
        TableReader.close();
    }

    public final int getAgility() {
        return this.agility;
    }

    public final int getVitality() {
        return this.vitality;
    }

    public final int getIntellect() {
        return this.intellect;
    }

    public final int getSpirit() {
        return this.spirit;
    }

    public final int getAccuracy() {
        return this.accuracy;
    }

    public final int getEvasion() {
        return this.evasion;
    }

    public final int getMagicDefense() {
        return this.magicDefense;
    }

    public final int getWeight() {
        return this.weight;
    }

    public final int getPrice() {
        return this.price;
    }
}
