/*
 * Walks the title menu's entries, each reached by a count of DOWN presses from new game: 1
 * continue, 2 SMS, 3 about, 4 more games, 5 quit. The menu helper reads private fields of the
 * game's mainMenu, whose state 1 is the list, 3 the continue slots, 4 the about page and 6 the
 * quit prompt. Several tests end by opening the about page again after leaving a sub-screen, to
 * show that the list still answers keys. Tests that look at the MIDlet build a KApp before Play
 * and read its state afterwards.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;

import RenroNex.GameLoopCanvas;
import RenroNex.KApp;
import app.menu.MenuScreen;
import battle.BattleHero;

class TitleTest extends BehindTheCheck {

    private static Object menu(Play play, String field) {
        return Reflect.get(play.field("mainMenu"), field);
    }

    @Test
    void newGamePutsTheHeroOnTheFirstMap() {
        Play play = Play.toTitle();
        play.press(Play.OK);
        // A new game places hero role 56 at (5,5) on the town map, with a tile map loaded.
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);
        BattleHero[] party = play.field("roles");
        assertEquals(56, party[0].getRoleId());
        assertEquals("小镇", GameCanvas.getMapName());
        assertEquals(5, play.game.getMapView().playerSiteX());
        assertEquals(5, play.game.getMapView().playerSiteY());
        assertNotNull(play.game.getMapView().getTileMap());
    }

    @Test
    void continueOnAnEmptySlotSaysThereIsNoSave() {
        Play play = Play.toTitle();
        play.press(Play.DOWN);
        play.press(Play.OK);
        // Continue shows the slots at state 3. OK on the empty slot opens a dialog with the
        // no-save text, and the next OK sets the dialog field back to null.
        assertEquals(3, menu(play, "state"));
        play.press(Play.OK);
        MenuScreen dialog = (MenuScreen) menu(play, "dialog");
        assertEquals("没有存档", dialog.getChild(0).getTrimmedText());
        play.press(Play.OK);
        assertEquals(null, menu(play, "dialog"));
    }

    @Test
    void aboutShowsItsPageScrollsAndReturns() {
        Play play = Play.toTitle();
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.OK);
        play.until(() -> (Integer) menu(play, "state") == 4);
        assertTrue(((String) menu(play, "aboutText")).startsWith("小镇的故事/n"));
        // DOWN moves the long page up, making scrollOffset negative, and UP brings it back to 0 at
        // the top.
        play.press(Play.DOWN);
        int scrolled = (Integer) menu(play, "scrollOffset");
        assertTrue(scrolled < 0, "down scrolls a long page");
        play.press(Play.UP);
        assertEquals(0, menu(play, "scrollOffset"));
        // The about text is swapped for a short one and a frame is painted before the right soft
        // key returns to the list at state 1.
        Reflect.set(play.field("mainMenu"), "aboutText", "谢谢/n再见");
        play.frame();
        play.press(Play.RIGHT_SOFT);
        assertEquals(1, menu(play, "state"));
    }

    @Test
    void theSmsButtonsRefusedOfferReturnsToAWorkingTitleMenu() {
        Play play = Play.toTitle();
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.OK);
        // The SMS entry opens the note menu at state 3. The left soft key confirms, and after the
        // state 5 cue, OK returns to loop state 14 with the list at state 1.
        play.until(() -> GameLoopCanvas.getState() == 11 && play.game.noteMenu.getState() == 3);
        play.press(Play.LEFT_SOFT);
        play.until(() -> play.game.noteMenu.getState() == 5);
        play.press(Play.OK);
        play.until(() -> GameLoopCanvas.getState() == 14);
        assertEquals(1, menu(play, "state"));
        // The cursor is still on SMS, so one DOWN reaches about, and opening it proves the list
        // works.
        play.press(Play.DOWN);
        play.press(Play.OK);
        play.until(() -> (Integer) menu(play, "state") == 4);
    }

    @Test
    void moreGamesHandsTheAddressToThePlatform() {
        new KApp();
        // The request list is cleared after building KApp, so the first entry recorded is the one
        // the more-games entry makes.
        Emulator.platformRequests.clear();
        Play play = Play.toTitle();
        for (int i = 0; i < 4; i++) {
            play.press(Play.DOWN);
        }
        play.press(Play.OK);
        play.until(() -> !Emulator.platformRequests.isEmpty());
        assertEquals("http://localhost/games", Emulator.platformRequests.get(0));
    }

    private static void openQuitPrompt(Play play) {
        for (int i = 0; i < 5; i++) {
            play.press(Play.DOWN);
        }
        play.press(Play.OK);
        play.until(() -> (Integer) menu(play, "state") == 6);
    }

    @Test
    void quitAsksAndEndsTheMidletOnConfirm() throws Exception {
        KApp app = new KApp();
        Play play = Play.toTitle();
        openQuitPrompt(play);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(app));
        // The left soft key confirms the quit prompt and sets the MIDlet's destroyed flag.
        play.press(Play.LEFT_SOFT);
        assertTrue(destroyed.getBoolean(app));
    }

    @Test
    void refusingTheQuitPromptBringsBackAWorkingTitleMenu() {
        Play play = Play.toTitle();
        openQuitPrompt(play);
        // The right soft key refuses. The title stays at loop state 14 with the list at state 1,
        // and two UP presses from quit reach about, which still opens.
        play.press(Play.RIGHT_SOFT);
        assertEquals(14, GameLoopCanvas.getState());
        assertEquals(1, menu(play, "state"));
        play.press(Play.UP);
        play.press(Play.UP);
        play.press(Play.OK);
        play.until(() -> (Integer) menu(play, "state") == 4);
    }
}
