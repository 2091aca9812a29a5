/*
 * Drives the in-game menu through Play key presses and checks what each of its pages changes on
 * the hero, the inventory and the game statics. Every test starts a fresh new game and opens the
 * menu with the left soft key. It then moves the cursor, confirms, and reads the menu's private
 * fields through Reflect. The menu's getState value tells which page was reached: 1 for status, 2
 * for equipment, 3 for the page where a heal is cast, 4 for items and 5 for quests. LEFT from
 * status wraps to the system page.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import RenroNex.GameLoopCanvas;

class MenuTest extends BehindTheCheck {

    /** Opens the in-game menu and confirms the button reached with these key presses. */
    private static MenuScreen open(Play play, int... keys) {
        play.press(Play.LEFT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 3);
        for (int key : keys) {
            play.press(key);
        }
        play.press(Play.OK);
        return play.field("fileMenu");
    }

    @Test
    void statusShowsTheHerosStatsAndGold() {
        Play play = Play.newGame();
        MenuScreen menu = open(play);
        assertEquals(1, menu.getState());
        // The first label of the info panel shows a current/maximum pair, which is 120/120 on a
        // new game.
        app.menu.MenuPanel info = (app.menu.MenuPanel) Reflect.get(menu, "infoPanel");
        assertEquals("120/120", Reflect.get(info.itemAt(0), "label"));
    }

    @Test
    void equipmentChangesASlotWithItsStatsAndRemovesIt() {
        Play play = Play.newGame();
        // The stamina value is kept so the test can check both the +8 when the item is equipped
        // and the return to this value when it is removed.
        int attack = play.hero().getStamina();
        MenuScreen menu = open(play, Play.RIGHT);
        assertEquals(2, menu.getState());
        // Three OKs from the equipment page put item 1 into slot 0 and add 8 to stamina. The next
        // OK, DOWN, OK take it off again, leaving -1 to mark the empty slot.
        play.press(Play.OK);
        play.press(Play.OK);
        play.press(Play.OK);
        assertEquals(1, play.hero().getEquipSlots()[0]);
        assertEquals(attack + 8, play.hero().getStamina());
        play.press(Play.OK);
        play.press(Play.DOWN);
        play.press(Play.OK);
        assertEquals(-1, play.hero().getEquipSlots()[0]);
        assertEquals(attack, play.hero().getStamina());
    }

    @Test
    void equipmentAboveTheHerosLevelIsRefused() {
        Play play = Play.newGame();
        MenuScreen menu = open(play, Play.RIGHT);
        play.press(Play.OK);
        play.press(Play.OK);
        // DOWN moves to an item that a new hero's level is too low for, so slot 0 stays -1 and the
        // refusal text appears in the menu's popup.
        play.press(Play.DOWN);
        play.press(Play.OK);
        assertEquals(-1, play.hero().getEquipSlots()[0]);
        app.menu.MenuScreen message = (app.menu.MenuScreen) Reflect.get(menu, "popup");
        assertEquals("你的等级不够", message.getChild(0).getTrimmedText());
    }

    @Test
    void aFieldHealOnAHeroIsPaidInMp() {
        Play play = Play.newGame();
        play.hero().setCurrentHp(50);
        MenuScreen menu = open(play, Play.RIGHT, Play.RIGHT);
        assertEquals(3, menu.getState());
        // Starting from HP 50, the heal brings HP to 86 and leaves 35 MP, so one cast restores 36
        // HP on this new hero.
        play.press(Play.OK);
        play.press(Play.OK);
        assertEquals(86, play.hero().getCurrentHp());
        assertEquals(35, play.hero().getCurrentMp());
    }

    @Test
    void anItemIsUsedOnAHero() {
        Play play = Play.newGame();
        play.hero().setCurrentHp(50);
        MenuScreen menu = open(play, Play.DOWN);
        assertEquals(4, menu.getState());
        // The item takes HP from 50 to 100, and the bag's primary count of item 1 falls to 2, one
        // fewer than the three a new game holds.
        play.press(Play.OK);
        play.press(Play.OK);
        assertEquals(100, play.hero().getCurrentHp());
        assertEquals(2, GameCanvas.inventory.getPrimaryCount(1));
    }

    @Test
    void theQuestLogShowsTheTasksWithTheirText() {
        Play play = Play.newGame();
        app.profile.ProfileStore tasks = play.field("taskManager");
        app.profile.Profile task = new app.profile.Profile();
        task.setId(2);
        task.setName("击败山大王");
        task.setInfo("山大王占据了山路");
        // The quest is added to taskManager before the menu opens, so the quest page lists it when
        // first drawn.
        tasks.addOrUpdate(task);
        MenuScreen menu = open(play, Play.DOWN, Play.RIGHT);
        assertEquals(5, menu.getState());
        // DOWN then OK opens the added quest, and its popup shows the setInfo text rather than the
        // name.
        play.press(Play.DOWN);
        play.press(Play.OK);
        app.menu.MenuScreen text = (app.menu.MenuScreen) Reflect.get(menu, "popup");
        assertEquals("山大王占据了山路", text.getChild(0).getTrimmedText());
    }

    @Test
    void theSystemOptionsSetTheVolumeAndTheBattleUnits() {
        Play play = Play.newGame();
        // Volume starts at 50 so that the slider's effect shows as a lower value.
        GameCanvas.musicVolume = 50;
        open(play, Play.LEFT);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        play.press(Play.OK);
        // LEFT is held down across ten frames and only then released, giving the slider several
        // frames of a held key instead of one tap.
        play.game.keyPressed(Play.LEFT);
        for (int i = 0; i < 10; i++) {
            play.frame();
        }
        play.game.keyReleased(Play.LEFT);
        assertTrue(GameCanvas.musicVolume < 50, "the slider lowers the volume");
        // After leaving the slider, DOWN and OK twice reach the battle-units option, which sets
        // BattleScene.unitSlots to 2.
        play.press(Play.OK);
        play.press(Play.DOWN);
        play.press(Play.OK);
        play.press(Play.DOWN);
        play.press(Play.OK);
        assertEquals(2, app.battle.BattleScene.unitSlots);
    }
}
