/*
 * Reads rows of the "/physic.db" table through TableReader, keyed by the decimal text of an id.
 * The static methods each return a single column, and load copies name, power, speed and level
 * into fields for the getters. Numeric columns go straight to Integer.parseInt, so an unknown id
 * throws NumberFormatException instead of returning a fallback.
 */
package battle;

import app.game.TableReader;

public final class PhysicData
{
    private static String tableName = "/physic.db";
    private int power;
    private int speed;
    private int level;
    private String name;

    public static String nameOf(final int n) {
        return TableReader.lookup(PhysicData.tableName, String.valueOf(n), 1);
    }

    public static int levelOf(final int n) {
        return Integer.parseInt(TableReader.lookup(PhysicData.tableName, String.valueOf(n), 2));
    }

    public static int rankOf(final int n) {
        return Integer.parseInt(TableReader.lookup(PhysicData.tableName, String.valueOf(n), 6));
    }

    public static String typeOf(final int n) {
        return TableReader.lookup(PhysicData.tableName, String.valueOf(n), 3);
    }

    public final int getPower() {
        return this.power;
    }

    /**
     * Columns 3, 6 and 7 are read but not stored, and 6 and 7 must still parse as ints.
     * TableReader.close runs only when every lookup before it succeeds.
     */
    public final void load(final int n) {
        final String value = String.valueOf(n);
        this.name = TableReader.lookup(PhysicData.tableName, value, 1);
        this.power = Integer.parseInt(TableReader.lookup(PhysicData.tableName, value, 4));
        this.speed = Integer.parseInt(TableReader.lookup(PhysicData.tableName, value, 5));
        Integer.parseInt(TableReader.lookup(PhysicData.tableName, value, 6));
        this.level = Integer.parseInt(TableReader.lookup(PhysicData.tableName, value, 2));
        TableReader.lookup(PhysicData.tableName, value, 3);
        Integer.parseInt(TableReader.lookup(PhysicData.tableName, value, 7));
        TableReader.close();
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final int getLevel() {
        return this.level;
    }

    public final String getName() {
        return this.name;
    }
}
