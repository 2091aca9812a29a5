package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import RenroNex.GameLoopCanvas;

class BootTest {

    private MockedStatic<ScriptGameCanvas> checks;

    @BeforeEach
    void behindTheCheck() throws Exception {
        Emulator.init();
        checks = Emulator.behindCheck();
    }

    @AfterEach
    void close() throws Exception {
        checks.close();
        Emulator.setStarted(0);
    }

    @Test
    void theBootShowsTheLogoAsksForMusicAndReachesTheTitleMenu() {
        Play play = new Play();
        play.until(() -> GameLoopCanvas.getState() == 9);
        play.until(() -> GameLoopCanvas.getState() == 16);
        play.press(Play.LEFT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 14);
        assertEquals(6, ((MenuScreen2) play.field("mainMenu")).menuView.childCount());
        assertEquals("/sm/newgame.s", ((MenuScreen2) play.field("mainMenu")).mainScript);
    }
}
