package game.scene;

import RenroNex.ConfigReader;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import script.ScriptEventListener;
import script.ScriptRunner;

public final class GameConfig implements ScriptEventListener {
    static {
        loadConfig();
        mainEventNum = 0;
    }

    public static void loadConfig() {
        // If the config entry is missing, an empty buffer is read, so every size falls back to its
        // default.
        byte[][] configData = PackedResources.loadEntries(new String[]{"/config.ini"});
        if (configData == null) {
            configData = new byte[1][0];
        }

        ConfigReader reader = new ConfigReader("/config.ini", configData[0]);
        // Sizes come from config.ini. Indices outside them throw ArrayIndexOutOfBoundsException,
        // both in the getters and in script calls.
        strings = new String[reader.getInt("STRING_SIZE", 10)];
        ints = new int[reader.getInt("INT_SIZE", 100)];
        roles = new String[reader.getInt("ROLE_SIZE", 20)];
        roles[0] = "卫道";
        mainLabels = new int[reader.getInt("MAIN_LABEL_SIZE", 200)];
        boxLabels = new boolean[reader.getInt("BOX_LABEL_SIZE", 1000)];
        // Index 0 to 7 picks one of the eight colours in this fixed order.
        keys = new int[8];
        keys[0] = GraphicsWrapper.colorBlack;
        keys[1] = GraphicsWrapper.colorYellow;
        keys[2] = GraphicsWrapper.colorRed;
        keys[3] = GraphicsWrapper.colorGreen;
        keys[4] = GraphicsWrapper.colorPink;
        keys[5] = GraphicsWrapper.colorGray;
        keys[6] = GraphicsWrapper.colorBlue;
        keys[7] = GraphicsWrapper.colorWhite;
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

    public static int getKey(int index) {
        return keys[index];
    }

    @Override
    public final void handleEvent(ScriptRunner runner, String arg) {
        if (arg.equals("getMainEventNum")) {
            runner.setIntConstant(mainEventNum);
        } else if (arg.equals("setMainEventNum")) {
            // Values come off the script stack in reverse order, so setters pop the value first
            // and the index second; scripts must push the index before the value.
            mainEventNum = runner.popInt();
        } else if (arg.equals("getMainLabel")) {
            int index = runner.popInt();
            runner.setIntConstant(mainLabels[index]);
        } else if (arg.equals("setMainLabel")) {
            int value = runner.popInt();
            int index = runner.popInt();
            mainLabels[index] = value;
        } else if (arg.equals("getMainLabel")) {
            int index = runner.popInt();
            runner.setIntConstant(mainLabels[index]);
        } else if (arg.equals("getBoxLabel")) {
            int index = runner.popInt();
            runner.setBoolConstant(boxLabels[index]);
        } else if (arg.equals("setBoxLabel")) {
            boolean value = runner.popBoolean();
            int index = runner.popInt();
            boxLabels[index] = value;
        } else if (arg.equals("getIntInformation")) {
            int index = runner.popInt();
            runner.setIntConstant(ints[index]);
        } else if (arg.equals("setIntInformation")) {
            int value = runner.popInt();
            int index = runner.popInt();
            // Unknown event names are ignored without any effect.
            ints[index] = value;
        }

    }

    private static String[] strings;
    private static int[] ints;
    private static String[] roles;
    public static int[] mainLabels;
    public static boolean[] boxLabels;
    private static int[] keys;
    private static int mainEventNum;
}
