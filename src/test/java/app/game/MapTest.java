/*
 * Walks the hero around the town and the field on the emulator. It checks movement and the camera,
 * NPC scripts with dialogue and choices, map changes, scripted tiles, moving NPCs, recoloured
 * sprite sheets and flying on key 9. Tests step or press keys through Play, wait with until, and
 * read private fields of the map view, dialogue box and cue display through Reflect. toField,
 * which walks through the east door to the 山路 map, is also used by BattleTest's boss fight.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import RenroNex.GameLoopCanvas;

class MapTest extends BehindTheCheck {

    @Test
    void theHeroWalksIsBlockedByWallsAndTheCameraFollows() {
        Play play = Play.newGame();
        // Each step moves one tile: x goes from 5 to 6 after RIGHT and y becomes 6 after DOWN.
        // Eight UP steps stop at y 1 under the wall, and twelve RIGHT steps reach x 18.
        play.step(Play.RIGHT);
        assertEquals(6, play.heroX());
        play.step(Play.DOWN);
        assertEquals(6, play.heroY());
        for (int i = 0; i < 8; i++) {
            play.step(Play.UP);
        }
        assertEquals(1, play.heroY(), "the wall on row 0 stops the hero");
        for (int i = 0; i < 12; i++) {
            play.step(Play.RIGHT);
        }
        assertEquals(18, play.heroX());
        assertTrue(play.game.getMapView().getTileMap().getCamX() > 0, "the camera follows");
    }

    /** The first pixel of an NPC's recoloured sheet, as RGB. */
    static int colour(game.actor.Actor npc) {
        // The NPC's SpriteSheet holds its Actor in the private image field, and that Actor's own
        // image field holds the lcdui Image. Pixel (0, 0) is read with alpha dropped.
        Object sheet = Reflect.get(npc.getSprite(), "image");
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) Reflect.get(sheet, "image")).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    void talkingRunsTheNpcScriptWithItsDialogueAndChoice() {
        Play play = Play.newGame();
        play.step(Play.UP);
        play.step(Play.LEFT);
        // The LEFT step is refused, so x stays 5.
        assertEquals(5, play.heroX(), "the villager blocks the way");
        play.press(Play.OK);
        play.until(() -> GameCanvas.scriptWaiting);
        assertEquals("村民:你好，旅行者。", Reflect.get(GameCanvas.dialogueBox, "content"));
        assertEquals(false, Reflect.get(GameCanvas.dialogueBox, "hidden"));
        assertTrue(Reflect.get(GameCanvas.dialogueBox, "overlay") != null, "the emote portrait shows");
        // OK is pressed only once the box reports state 4, and the choices are examined at state
        // 5.
        play.until(() -> (Integer) Reflect.get(GameCanvas.dialogueBox, "state") == 4);
        play.press(Play.OK);
        play.until(() -> GameCanvas.scriptWaiting && "要休息一下吗？".equals(Reflect.get(GameCanvas.dialogueBox, "content")));
        play.until(() -> (Integer) Reflect.get(GameCanvas.dialogueBox, "state") == 5);
        Object choices = Reflect.get(GameCanvas.dialogueBox, "selectBox");
        int boxY = (Integer) Reflect.get(Reflect.get(choices, "scene"), "y");
        // Each choice's y is relative to its scene, so the box y plus the choice y and its height
        // must fit inside the 320-pixel screen.
        for (Object choice : (Object[]) Reflect.get(choices, "items")) {
            int y = boxY + (Integer) Reflect.get(choice, "y");
            assertTrue(y >= 0 && y + (Integer) Reflect.get(choice, "height") <= 320, "a choice below the screen: " + y);
        }
        play.press(Play.OK);
        // cueDisplay is a static of GameCanvas; once it is visible, its chars hold the cue
        // message.
        Object cue = Reflect.get(GameCanvas.class, "cueDisplay");
        play.until(() -> Boolean.TRUE.equals(Reflect.get(cue, "visible")));
        assertEquals("体力已恢复", new String((char[]) Reflect.get(cue, "chars")));
        play.press(Play.OK);
        // sceneState 3 marks control as back. The label then shows the script's last text, and the
        // task list holds the first option's task.
        play.until(() -> play.game.getMapView().sceneState == 3);
        assertEquals("村民向你挥手", Reflect.get(play.field("mapNameLabel"), "text"));
        assertEquals("寻找药材", ((app.profile.ProfileStore) play.field("taskManager")).getCurrent().getName(),
                "the first option ran its branch");
    }

    /** New game, then through the town's east door to the field. */
    static Play toField() {
        Play play = Play.newGame();
        throughTheEastDoor(play);
        return play;
    }

    /** From the start, walks onto the town's east door and waits on the field with control back. */
    static void throughTheEastDoor(Play play) {
        // Five DOWN and thirteen RIGHT steps reach the east door. The wait needs the 山路 map name,
        // state 2 and sceneState 3 all at once.
        for (int i = 0; i < 5; i++) {
            play.step(Play.DOWN);
        }
        for (int i = 0; i < 13; i++) {
            play.step(Play.RIGHT);
        }
        play.until(() -> "山路".equals(GameCanvas.getMapName()) && GameLoopCanvas.getState() == 2
                && play.game.getMapView().sceneState == 3);
    }

    @Test
    void anEventTileLoadsTheOtherMapWhereItsScriptSays() {
        Play play = toField();
        // On the field the hero stands at (2, 6) on a map 12 tiles wide.
        assertEquals(2, play.heroX());
        assertEquals(6, play.heroY());
        assertEquals(12, play.game.getMapView().getTileMap().getWidthInTiles());
        game.actor.Actor boss = (game.actor.Actor) ((java.util.Vector<?>) Reflect.get(play.game.getMapView(), "monsters")).get(0);
        play.until(() -> boss.getSprite() != null);
        int rgb = colour(boss);
        // With alpha masked off, rgb >> 16 is the red byte, so red must exceed blue after
        // recolouring.
        assertTrue((rgb >> 16) > (rgb & 0xff), "the boss's blue sheet is turned red: " + Integer.toHexString(rgb));
    }

    @Test
    void aScriptTileAndASeekerRunTheirScriptsWhenTheHeroComes() {
        Play play = toField();
        battle.BattleHero hero = play.hero();
        // HP is set to 1 before two DOWN steps onto the spring tile, whose script must refill it
        // to the maximum.
        hero.setCurrentHp(1);
        play.step(Play.DOWN);
        play.step(Play.DOWN);
        Object cue = Reflect.get(GameCanvas.class, "cueDisplay");
        play.until(() -> Boolean.TRUE.equals(Reflect.get(cue, "visible")));
        assertEquals("泉水恢复了体力", new String((char[]) Reflect.get(cue, "chars")));
        assertEquals(hero.getMaxHp(), hero.getCurrentHp(), "the spring's script ran");
        play.press(Play.OK);
        play.until(() -> play.game.getMapView().sceneState == 3);
        play.step(Play.DOWN);
        // One more DOWN step is still outside the guard's range, so no script waits; the RIGHT
        // step after it triggers the guard's line.
        assertFalse(GameCanvas.scriptWaiting, "out of the guard's scope");
        play.step(Play.RIGHT);
        play.until(() -> "守卫:站住！前方是山大王的地盘。".equals(Reflect.get(GameCanvas.dialogueBox, "content")));
    }

    @Test
    void theTownsWalkerAndDogMoveTheStorytellersBubbleShowsNearTheHeroAndTheDogIsGrey() {
        Play play = Play.newGame();
        game.actor.BubbleActor storyteller = (game.actor.BubbleActor) ((java.util.Vector<?>) Reflect.get(play.game.getMapView(), "bubbleActors")).get(0);
        game.actor.Actor dog = (game.actor.Actor) ((java.util.Vector<?>) Reflect.get(play.game.getMapView(), "triggerActors")).get(0);
        int grey = colour(dog);
        // Grey means the red, green and blue bytes of the first pixel are all equal.
        assertTrue((grey >> 16) == (grey & 0xff) && (grey >> 8 & 0xff) == (grey & 0xff), "the dog is grey");
        game.actor.Actor walker = (game.actor.Actor) ((java.util.Vector<?>) Reflect.get(play.game.getMapView(), "routeActors")).get(0);
        java.util.Set<String> walked = new java.util.HashSet<>(), wandered = new java.util.HashSet<>();
        assertFalse(storyteller.visible);
        // Takes up to 20 DOWN steps, stopping once the hero reaches row 15. The walker's and the
        // dog's tiles are recorded at each step, and more than one distinct tile for each shows
        // that it moved.
        for (int i = 0; i < 20 && play.heroY() < 15; i++) {
            play.step(Play.DOWN);
            walked.add(walker.getTileX() + "," + walker.getTileY());
            wandered.add(dog.getTileX() + "," + dog.getTileY());
        }
        assertTrue(storyteller.visible, "the bubble shows near the hero");
        RenroNex.SpriteSheet bubble = (RenroNex.SpriteSheet) Reflect.get(storyteller, "bubble");
        int frame = bubble.getFrame();
        // A single frame must change the bubble's frame index.
        play.frame();
        assertNotEquals(frame, bubble.getFrame(), "the bubble animates");
        assertTrue(walked.size() > 1, "the walker walks its route");
        assertTrue(wandered.size() > 1, "the dog wanders");
    }

    @Test
    void aFaceOverTheHeroPlaysItsWholeLoopOneFrameAFrame() {
        Play play = Play.newGame();
        // The map view receives the event as a script host. After one frame, the face must still
        // be active because its single loop has a second frame left.
        BattleTest.event(play.game.getMapView(), "setFocusPlayerLook", 0, 1);
        Object face = Reflect.get(Reflect.get(play.game.getMapView(), "scenePage"), "look");
        play.frame();
        assertEquals(true, Reflect.get(face, "active"), "the second frame of its one loop is still to come");
    }

    @Test
    void nineFliesAndLandingIsRefusedOnACoveredTile() {
        Play play = Play.newGame();
        // NINE toggles flying. Three UP and three RIGHT steps from (5, 5) reach (8, 2), a covered
        // tile where NINE must not land. One DOWN step to (8, 3) lets it land.
        play.press(Play.NINE);
        assertTrue(SoundState.isFlying(), "flying");
        for (int i = 0; i < 3; i++) {
            play.step(Play.UP);
        }
        for (int i = 0; i < 3; i++) {
            play.step(Play.RIGHT);
        }
        assertEquals(8, play.heroX());
        assertEquals(2, play.heroY());
        play.press(Play.NINE);
        assertTrue(SoundState.isFlying(), "no landing under the tree top");
        play.step(Play.DOWN);
        play.press(Play.NINE);
        assertFalse(SoundState.isFlying(), "landed");
    }
}
