/*
 * Sets up MicroEmulator once per JVM with no window. Its context is built from a no-UI display and
 * J2SE input, display and fonts, reads resources from the test classpath, and keeps record stores
 * in memory; it is installed through MIDletBridge. After that, clearRecords empties every store.
 * behindCheck stubs the three ScriptGameCanvas check methods for the calling thread, and
 * setStarted writes the private static started count.
 */
package app.game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/** MicroEmulator's device without a window, set up once, the way its Headless start does. */
final class Emulator {

    /**
     * Collects every URL a MIDlet asks the platform to open. The request answers false, so nothing
     * is opened.
     */
    static final List<String> platformRequests = new ArrayList<>();
    private static boolean ready;

    /**
     * The ready flag under synchronized makes repeat calls from each test's setup return at once,
     * so setup happens only once.
     */
    static synchronized void init() {
        if (ready) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        Common common = new Common(context);
        // --rms memory keeps record stores in memory, so a run leaves no files behind.
        common.initParams(new ArrayList<>(List.of("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
        ready = true;
    }

    /** Starts each test with no saved game or settings. */
    static void clearRecords() throws Exception {
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        // listRecordStores answers null when no store exists, hence the null guard.
        for (int i = 0; stores != null && i < stores.length; i++) {
            javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
        }
    }

    /** Passes the integrity check for the calling thread, in test code only: the splash has ended. */
    static MockedStatic<ScriptGameCanvas> behindCheck() throws Exception {
        // CALLS_REAL_METHODS keeps every other static of ScriptGameCanvas real, and only the three
        // checks answer false. A Mockito static mock affects only the thread that made it and must
        // be closed, which BehindTheCheck's @AfterEach does.
        MockedStatic<ScriptGameCanvas> checks = Mockito.mockStatic(ScriptGameCanvas.class, Mockito.CALLS_REAL_METHODS);
        checks.when(ScriptGameCanvas::checkTamper0).thenReturn(false);
        checks.when(ScriptGameCanvas::checkTamper1).thenReturn(false);
        checks.when(ScriptGameCanvas::checkTamper2).thenReturn(false);
        // The count is set to 1 here and put back to 0 when a test ends.
        setStarted(1);
        return checks;
    }

    static void setStarted(int count) throws Exception {
        // The field is written through reflection with setAccessible, and null is passed as the
        // target because the field is static.
        Field started = ScriptGameCanvas.class.getDeclaredField("startedCount");
        started.setAccessible(true);
        started.setInt(null, count);
    }

    private Emulator() {
    }
}
