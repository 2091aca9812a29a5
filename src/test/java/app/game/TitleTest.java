package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import RenroNex.GameLoopCanvas;
import battle.BattleHero;

class TitleTest {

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
    void newGamePutsTheHeroOnTheFirstMap() {
        Play play = Play.toTitle();
        play.press(Play.OK);
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);
        BattleHero[] party = play.field("roles");
        assertEquals(56, party[0].getHpLimit());
        assertEquals("小镇", GameCanvas.getMapName());
        assertEquals(5, play.game.getMapView().playerSiteX());
        assertEquals(5, play.game.getMapView().playerSiteY());
        assertNotNull(play.game.getMapView().getTileMap());
    }
}
