/*
 * Starts KApp with Emulator.setStarted(0) and checks that startApp ends the MIDlet at its splash.
 * It also checks that openRes then returns null for /config.ini. startApp is protected in MIDlet,
 * so it is called through reflection.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;

import RenroNex.KApp;

class StartTest {

    @Test
    void theStartEndsAtTheIntegrityCheckWithoutItsResource() throws Exception {
        Emulator.init();
        Emulator.setStarted(0);
        KApp app = new KApp();
        try {
            java.lang.reflect.Method start = KApp.class.getDeclaredMethod("startApp");
            start.setAccessible(true);
            start.invoke(app);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // After notifyDestroyed the splash constructor goes on and finds no display.
        }
        // The private destroyed field of MIDlet is read to see whether the MIDlet ended.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(app), "the MIDlet ends at its splash");
        assertTrue(ScriptGameCanvas.openRes(null, "/config.ini") == null, "resources stay closed");
    }
}
