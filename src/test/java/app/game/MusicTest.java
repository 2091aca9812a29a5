package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import RenroNex.GameLoopCanvas;

class MusicTest {

    private MockedStatic<ScriptGameCanvas> checks;

    @BeforeEach
    void behindTheCheck() throws Exception {
        Emulator.init();
        Emulator.clearRecords();
        checks = Emulator.behindCheck();
        GameCanvas.musicVolume = 0;
    }

    @AfterEach
    void close() throws Exception {
        checks.close();
        Emulator.setStarted(0);
    }

    private static Object player(String field) {
        return Reflect.get(MidiPlayer.getInstance(), field);
    }

    @Test
    void musicOnAtThePromptPlaysTheMapMusicAndTheBattleMusicThenTheMapMusicAgain() {
        Play play = Play.newGame(true);
        assertEquals(50, player("volume"));
        assertEquals("/music/town.mid", player("resource"));
        Play battle = play;
        for (int i = 0; i < 5; i++) {
            battle.step(Play.DOWN);
        }
        for (int i = 0; i < 7; i++) {
            battle.step(Play.RIGHT);
        }
        for (int i = 0; i < 3 && GameLoopCanvas.getState() == 2; i++) {
            battle.step(Play.DOWN);
        }
        play.until(() -> GameLoopCanvas.getState() == 15);
        assertEquals("/music/zhandou.mid", player("resource"));
        play.until(() -> {
            play.press(Play.OK);
            return "/music/win.mid".equals(player("resource")) || GameLoopCanvas.getState() == 2;
        });
        play.until(() -> {
            play.press(Play.OK);
            return GameLoopCanvas.getState() == 2;
        });
        assertEquals("/music/town.mid", player("resource"));
    }

    @Test
    void musicOffAtThePromptPlaysNothing() {
        Play.newGame(false);
        assertEquals(0, player("volume"));
        assertNull(player("resource"));
        assertEquals("/music/town.mid", GameCanvas.getBgSound());
    }

    @Test
    void aMapChangePlaysTheNewMapsMusicHidingPausesUntilAKeyAndTheBossFightHasItsOwn() {
        Play play = Play.newGame(true);
        for (int i = 0; i < 5; i++) {
            play.step(Play.DOWN);
        }
        for (int i = 0; i < 13; i++) {
            play.step(Play.RIGHT);
        }
        play.until(() -> "/music/field.mid".equals(player("resource")));
        play.game.hideNotify();
        assertEquals(0, player("volume"));
        play.press(Play.OK);
        assertEquals(50, player("volume"));
        assertEquals("/music/field.mid", player("resource"));
        play.step(Play.RIGHT);
        play.step(Play.RIGHT);
        play.until(() -> GameLoopCanvas.getState() == 15);
        assertEquals("/music/boss.mid", player("resource"));
        app.battle.Actor boss = ((app.battle.Actor[]) Reflect.get(play.field("fightManager"), "foes"))[0];
        assertEquals(60, boss.getHpLimit(), "the boss's fixed battle");
    }
}
