/*
 * Saves and loads games through the in-game system page and the title's continue entry, and checks
 * what a loaded game restores. After saving, each test changes position, gold
 * (BattleHero.instanceCount), items or quests, then loads and compares. A pass therefore shows
 * that the values came from the slot and not from live state. Slot 0 lives in the record store
 * Rms0, which two tests open directly: one to see that it exists, the other to overwrite its hero
 * record. Script events reach the same save screen, and the east door writes an autosave store
 * named save2.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import RenroNex.GameLoopCanvas;
import battle.BattleHero;

class SaveTest extends BehindTheCheck {

    /** In-game menu, System (left from Status wraps to it), on its save or load tab. */
    static void systemMenu(Play play, boolean load) {
        play.press(Play.LEFT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 3);
        // LEFT from status wraps to the system page, state 6, which opens on its save tab. RIGHT
        // moves to the load tab.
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
        // Gold is set to 77 before the save and to 5 after it, so reading 77 after the load proves
        // it came from the slot.
        BattleHero.instanceCount = 77;
        systemMenu(play, false);
        useSlot0(play);
        // Two right soft presses close the popup and the menu, returning to loop state 2.
        play.press(Play.RIGHT_SOFT);
        play.press(Play.RIGHT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 2);

        // Two steps down and an emptied bag make the live game differ from the save in position
        // and items.
        play.step(Play.DOWN);
        play.step(Play.DOWN);
        BattleHero.instanceCount = 5;
        GameCanvas.inventory.clear();
        systemMenu(play, true);
        useSlot0(play);
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);
        // The hero is back at (6,5), where the save was made, one tile right of the new-game start
        // at (5,5).
        assertEquals(6, play.heroX());
        assertEquals(5, play.heroY());
        assertEquals(77, BattleHero.instanceCount);
        assertEquals(3, GameCanvas.inventory.getPrimaryCount(1));
        assertEquals(56, play.hero().getRoleId());
        assertEquals("小镇", GameCanvas.getMapName());
        assertEquals("/music/town.mid", GameCanvas.getBgSound());
    }

    @Test
    void backToTheTitleAndContinueGivesBackTheSavedGame() {
        Play play = Play.newGame();
        play.step(Play.RIGHT);
        systemMenu(play, false);
        useSlot0(play);
        // These presses on the system page reach and confirm the return-to-title option, and loop
        // state 14 is the title menu.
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
        // The first row of the continue list begins with a level-1 hero's level text, taken from
        // the slot's summary.
        assertEquals("1级", ((app.menu.MenuScreen) Reflect.get(title, "saveMenu")).getChild(0).getTrimmedText().substring(0, 2));
        useSlot0(play);
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);
        assertEquals(6, play.heroX());
        assertEquals(5, play.heroY());
        assertEquals("小镇", GameCanvas.getMapName());
    }

    @Test
    void aPartyWithoutItsFirstHeroIsSaved() throws Exception {
        Play play = Play.newGame();
        // Role 56 is the hero a new game starts with. Removing it and adding role 57 leaves a
        // party without that hero, and the save must still create Rms0.
        BattleTest.event(play, "deleteRole", 56);
        BattleTest.event(play, "addRole", 57, 1);
        systemMenu(play, false);
        useSlot0(play);
        assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("Rms0"));
    }

    @Test
    void aSlotCutShortInItsHeroesStopsLoadingBeforeTheQuestLog() throws Exception {
        Play play = Play.newGame();
        app.profile.Profile task = new app.profile.Profile();
        task.setId(2);
        task.setName("击败山大王");
        task.setInfo("山大王占据了山路");
        ((app.profile.ProfileStore) play.field("taskManager")).addOrUpdate(task);
        systemMenu(play, false);
        useSlot0(play);
        javax.microedition.rms.RecordStore slot = javax.microedition.rms.RecordStore.openRecordStore("Rms0", false);
        // Record 1 is replaced with a short eight-byte record, cutting the slot's hero data short.
        // After this load, taskManager is expected to hold a single entry.
        slot.setRecord(1, new byte[] {0, 0, 0, 56, 0, 0, 0, 1}, 0, 8);
        slot.closeRecordStore();
        // RIGHT moves from the save tab, which is still open after the save, to the load tab.
        play.press(Play.RIGHT);
        useSlot0(play);
        assertEquals(1, ((app.profile.ProfileStore) play.field("taskManager")).size());
    }

    /** Talks to the villager and picks his option number {@code option} (the options stack upward). */
    static void villager(Play play, int option) {
        play.press(Play.OK);
        // The dialogue reaches state 4 after the first OK and state 5, the choice list, after the
        // second. Each UP moves one option higher, and the chosen option's event opens the menu at
        // loop state 3.
        play.until(() -> (Integer) Reflect.get(GameCanvas.dialogueBox, "state") == 4);
        play.press(Play.OK);
        play.until(() -> (Integer) Reflect.get(GameCanvas.dialogueBox, "state") == 5);
        for (int i = 0; i < option; i++) {
            play.press(Play.UP);
        }
        play.press(Play.OK);
        play.until(() -> GameLoopCanvas.getState() == 3);
    }

    @Test
    void theScriptsSaveAndLoadEventsOpenTheSameScreensAndTheDoorAutosavesInSlotTwo() throws Exception {
        Play play = Play.newGame();
        play.step(Play.UP);
        play.step(Play.LEFT);
        villager(play, 1);
        MenuScreen menu = play.field("fileMenu");
        assertEquals(6, menu.getState(), "the save and load screen");
        // The save event opens page 6 on tab 0, and the load event opens the same page on tab 1.
        assertEquals(0, Reflect.get(menu, "selectedIndex"), "on its save tab");
        play.press(Play.RIGHT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);
        villager(play, 2);
        assertEquals(1, Reflect.get(menu, "selectedIndex"), "on its load tab");
        play.press(Play.RIGHT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);

        // Stepping down and passing the east door triggers the autosave, which creates the save2
        // record store.
        play.step(Play.DOWN);
        MapTest.throughTheEastDoor(play);
        assertTrue(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("save2"));
    }
}
