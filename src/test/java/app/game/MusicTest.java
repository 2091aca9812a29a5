/*
 * Checks which MIDI resource and volume the MidiPlayer singleton holds as the game answers the
 * music prompt, enters and leaves battles, changes maps and loses focus. Each test zeroes
 * GameCanvas.musicVolume first, because that static outlives a test. The player's private volume
 * and resource fields are read through Reflect. Play clears MidiPlayer's instance for each new
 * game, so getInstance here returns the player of the current test's game.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import RenroNex.GameLoopCanvas;

class MusicTest extends BehindTheCheck {

    @BeforeEach
    void volumeStartsAtZero() {
        GameCanvas.musicVolume = 0;
    }

    private static Object player(String field) {
        return Reflect.get(MidiPlayer.getInstance(), field);
    }

    @Test
    void musicOnAtThePromptPlaysTheMapMusicAndTheBattleMusicThenTheMapMusicAgain() {
        Play play = Play.newGame(true);
        assertEquals(50, player("volume"));
        assertEquals("/music/town.mid", player("resource"));
        BattleTest.walkIntoTheSlime(play);
        assertEquals("/music/zhandou.mid", player("resource"));
        // OK is pressed until either the win tune starts or the map returns, so this loop ends
        // whether or not a victory screen plays. The second loop then presses on to the map.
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
    void theVolumeTurnedToNothingAndBackPlaysTheMapMusicAgain() {
        Play.newGame(true);
        // Turning the volume to 0 and back to 50 must start the map tune again, so resource names
        // the town music once more.
        GameCanvas.setMusicVolume(0);
        assertEquals(0, player("volume"));
        GameCanvas.setMusicVolume(50);
        assertEquals("/music/town.mid", player("resource"));
    }

    @Test
    void musicOffAtThePromptPlaysNothing() {
        // With music refused, the player holds no resource, yet the game still records the map's
        // background music.
        Play.newGame(false);
        assertEquals(0, player("volume"));
        assertNull(player("resource"));
        assertEquals("/music/town.mid", GameCanvas.getBgSound());
    }

    @Test
    void aMapChangePlaysTheNewMapsMusicHidingPausesUntilAKeyAndTheBossFightHasItsOwn() {
        Play play = Play.newGame(true);
        MapTest.throughTheEastDoor(play);
        assertEquals("/music/field.mid", player("resource"));
        // hideNotify drops the player's volume to 0. The next key press restores it to 50 with the
        // same field tune.
        play.game.hideNotify();
        assertEquals(0, player("volume"));
        play.press(Play.OK);
        assertEquals(50, player("volume"));
        assertEquals("/music/field.mid", player("resource"));
        // Two steps right reach the boss, which brings loop state 15, the boss music and a foe
        // with role id 60.
        play.step(Play.RIGHT);
        play.step(Play.RIGHT);
        play.until(() -> GameLoopCanvas.getState() == 15);
        assertEquals("/music/boss.mid", player("resource"));
        app.battle.Actor boss = play.foe();
        assertEquals(60, boss.getRoleId(), "the boss's fixed battle");
    }
}
