package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import RenroNex.GameLoopCanvas;
import battle.BattleHero;

class SaveTest {

    private MockedStatic<ScriptGameCanvas> checks;

    @BeforeEach
    void behindTheCheck() throws Exception {
        Emulator.init();
        Emulator.clearRecords();
        checks = Emulator.behindCheck();
    }

    @AfterEach
    void close() throws Exception {
        checks.close();
        Emulator.setStarted(0);
    }

    /** In-game menu, System (left from Status wraps to it), on its save or load tab. */
    static void systemMenu(Play play, boolean load) {
        play.press(Play.LEFT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 3);
        play.press(Play.LEFT);
        play.press(Play.OK);
        assertEquals(6, ((MenuScreen) play.field("fileMenu")).getState());
        if (load) {
            play.press(Play.RIGHT);
        }
    }

    /** Confirms slot 0, then the second button of the popup (save, or load). */
    static void useSlot0(Play play) {
        play.press(Play.OK);
        play.press(Play.DOWN);
        play.press(Play.OK);
    }

    @Test
    void aSaveThenALoadGivesBackTheGame() {
        Play play = Play.newGame();
        play.step(Play.RIGHT);
        BattleHero.instanceCount = 77;
        systemMenu(play, false);
        useSlot0(play);
        play.press(Play.RIGHT_SOFT);
        play.press(Play.RIGHT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 2);

        play.step(Play.DOWN);
        play.step(Play.DOWN);
        BattleHero.instanceCount = 5;
        GameCanvas.inventory.clear();
        systemMenu(play, true);
        useSlot0(play);
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);
        assertEquals(6, play.heroX());
        assertEquals(5, play.heroY());
        assertEquals(77, BattleHero.instanceCount);
        assertEquals(3, GameCanvas.inventory.getPrimaryCount(1));
        assertEquals(56, ((BattleHero[]) play.field("roles"))[0].getHpLimit());
        assertEquals("小镇", GameCanvas.getMapName());
        assertEquals("/music/town.mid", GameCanvas.getBgSound());
    }

    @Test
    void backToTheTitleAndContinueGivesBackTheSavedGame() {
        Play play = Play.newGame();
        play.step(Play.RIGHT);
        systemMenu(play, false);
        useSlot0(play);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.OK);
        play.press(Play.DOWN);
        play.press(Play.OK);
        play.until(() -> GameLoopCanvas.getState() == 14);

        play.press(Play.DOWN);
        play.press(Play.OK);
        MenuScreen2 title = play.field("mainMenu");
        assertEquals("1级", ((app.menu.MenuScreen) Reflect.get(title, "saveMenu")).getChild(0).getTrimmedText().substring(0, 2));
        useSlot0(play);
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);
        assertEquals(6, play.heroX());
        assertEquals(5, play.heroY());
        assertEquals("小镇", GameCanvas.getMapName());
    }
}
