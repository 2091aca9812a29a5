/*
 * Holds the game's shared tables of strings, ints, roles, labels and colors as static state, sized
 * from /config.ini when the class first loads. Scripts read and write the int, main label and box
 * label tables by event name through handleEvent, while Java code reads them through the static
 * getters. Calling loadConfig again reallocates every table, discarding stored values.
 */
package game.scene;

import RenroNex.ConfigReader;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import script.ScriptEventListener;
import script.ScriptRunner;

public final class GameConfig implements ScriptEventListener {
    static {
        // Runs once when the class is initialized, before any getter or handler can be used.
        loadConfig();
        mainEventNum = 0;
    }

    public static void loadConfig() {
        byte[][] configData = PackedResources.loadEntries(new String[]{"/config.ini"});
        if (configData == null) {
            // With no config entry, the reader gets empty data, so each getInt call is expected to
            // fall back to the default shown, such as 100 ints or 1000 box labels.
            configData = new byte[1][0];
        }

        ConfigReader reader = new ConfigReader("/config.ini", configData[0]);
        strings = new String[reader.getInt("STRING_SIZE", 10)];
        ints = new int[reader.getInt("INT_SIZE", 100)];
        roles = new String[reader.getInt("ROLE_SIZE", 20)];
        roles[0] = "卫道";
        mainLabels = new int[reader.getInt("MAIN_LABEL_SIZE", 200)];
        boxLabels = new boolean[reader.getInt("BOX_LABEL_SIZE", 1000)];
        // Always eight colors, so getColor accepts indexes 0 to 7 only.
        colors = new int[8];
        colors[0] = GraphicsWrapper.colorBlack;
        colors[1] = GraphicsWrapper.colorYellow;
        colors[2] = GraphicsWrapper.colorRed;
        colors[3] = GraphicsWrapper.colorGreen;
        colors[4] = GraphicsWrapper.colorPink;
        colors[5] = GraphicsWrapper.colorGray;
        colors[6] = GraphicsWrapper.colorBlue;
        colors[7] = GraphicsWrapper.colorWhite;
    }

    public static void setMainEventNum(int i) {
        mainEventNum = i;
    }

    public static int getMainEventNum() {
        return mainEventNum;
    }

    public static String getString(int index) {
        return strings[index];
    }

    public static int getInt(int index) {
        return ints[index];
    }

    public static String getRole(int index) {
        return roles[index];
    }

    public static int getColor(int index) {
        return colors[index];
    }

    @Override
    public final void handleEvent(ScriptRunner runner, String event) {
        if (event.equals("getMainEventNum")) {
            // Getters return results through setIntConstant or setBoolConstant; unknown event
            // names do nothing.
            runner.setIntConstant(mainEventNum);
        } else if (event.equals("setMainEventNum")) {
            mainEventNum = runner.popInt();
        } else if (event.equals("getMainLabel")) {
            int index = runner.popInt();
            runner.setIntConstant(mainLabels[index]);
        } else if (event.equals("setMainLabel")) {
            // Setters take the value first and the index second, and an index outside the table
            // throws ArrayIndexOutOfBoundsException.
            int value = runner.popInt();
            int index = runner.popInt();
            mainLabels[index] = value;
        } else if (event.equals("getMainLabel")) {
            int index = runner.popInt();
            runner.setIntConstant(mainLabels[index]);
        } else if (event.equals("getBoxLabel")) {
            int index = runner.popInt();
            runner.setBoolConstant(boxLabels[index]);
        } else if (event.equals("setBoxLabel")) {
            boolean value = runner.popBoolean();
            int index = runner.popInt();
            boxLabels[index] = value;
        } else if (event.equals("getIntInformation")) {
            int index = runner.popInt();
            runner.setIntConstant(ints[index]);
        } else if (event.equals("setIntInformation")) {
            int value = runner.popInt();
            int index = runner.popInt();
            ints[index] = value;
        }

    }

    private static String[] strings;
    private static int[] ints;
    private static String[] roles;
    public static int[] mainLabels;
    public static boolean[] boxLabels;
    private static int[] colors;
    private static int mainEventNum;
}
