package app.game;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;

/** Base of the tests that play the game: each starts past the integrity check, with no saved game or settings. */
abstract class BehindTheCheck {

    private MockedStatic<ScriptGameCanvas> checks;

    @BeforeEach
    void behindTheCheck() throws Exception {
        Emulator.init();
        Emulator.clearRecords();
        // The static mock applies only to the thread that creates it, so every frame of a test
        // must run on this thread.
        checks = Emulator.behindCheck();
    }

    @AfterEach
    void close() throws Exception {
        // Closing the mock and zeroing the started count keeps one test's pass through the check
        // out of the next test.
        checks.close();
        Emulator.setStarted(0);
    }
}
