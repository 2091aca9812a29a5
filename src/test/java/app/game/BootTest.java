/*
 * Boots the game from a fresh Play through states 9 and 16 and answers the prompt with the left
 * soft key. It then checks that the title menu at state 14 has six entries and points at the
 * new-game script.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import RenroNex.GameLoopCanvas;

class BootTest extends BehindTheCheck {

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
