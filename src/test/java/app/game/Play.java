package app.game;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import RenroNex.GameLoopCanvas;

/** Drives the game on the test's thread: key events and frames, as the loop thread would. */
final class Play {

    /**
     * Key codes as MIDP devices send them: the soft keys and directions are negative, and NINE is
     * the character code of '9'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, OK = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, NINE = '9';

    final GameCanvas game;
    /**
     * Frames are painted into this 240×320 offscreen image. Nothing is displayed.
     */
    private final Image screen = Image.createImage(240, 320);

    Play() {
        // One game a JVM in the product: a test's game starts from the statics of a fresh one.
        GameLoopCanvas.setState(0);
        GameCanvas.scriptWaiting = false;
        Reflect.set(GameCanvas.class, "paused", false);
        // Dropping the static player keeps a previous test's volume and track out of this game.
        Reflect.set(MidiPlayer.class, "instance", null);
        // The script cache is cleared only once a call stack exists. The first game in a JVM has
        // none yet.
        if (script.CallStackListener.callStack != null) {
            GameCanvas.clearScriptCache(null);
        }
        game = new GameCanvas();
    }

    void frame() {
        // Each paint runs one frame of the game on the test's thread.
        game.paint(screen.getGraphics());
    }

    void press(int keyCode) {
        // A frame after the press and another after the release let the game see the key down and
        // then up.
        game.keyPressed(keyCode);
        frame();
        game.keyReleased(keyCode);
        frame();
    }

    /** Runs frames until the condition holds; fails after ten seconds. */
    void until(BooleanSupplier condition) {
        // The limit is ten seconds of wall-clock time. The 2 ms sleeps let time-based logic
        // advance between frames.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameLoopCanvas.getState());
            }
            frame();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps a key and lets the hero finish the step it starts. */
    void step(int keyCode) {
        press(keyCode);
        // inputMode 1 means the hero accepts input again. The extra frame lets the finished step
        // settle.
        until(() -> (Integer) Reflect.get(game.getMapView(), "inputMode") == 1);
        frame();
    }

    int heroX() {
        return game.getMapView().playerSiteX();
    }

    int heroY() {
        return game.getMapView().playerSiteY();
    }

    /** The first hero of the party. */
    battle.BattleHero hero() {
        return this.<battle.BattleHero[]>field("roles")[0];
    }

    /** The first foe of the open battle. */
    app.battle.Actor foe() {
        return ((app.battle.Actor[]) Reflect.get(field("fightManager"), "foes"))[0];
    }

    /** A field of the game, private ones included. */
    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        return (T) Reflect.get(game, name);
    }

    /** From the splash's end to the title menu: logo, music prompt (answered no), loading. */
    static Play toTitle() {
        return toTitle(false);
    }

    static Play toTitle(boolean music) {
        Play play = new Play();
        play.until(() -> GameLoopCanvas.getState() == 16);
        play.press(music ? LEFT_SOFT : RIGHT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 14);
        return play;
    }

    /** New game from the title: the hero stands on the first map and the player has control. */
    static Play newGame() {
        return newGame(false);
    }

    static Play newGame(boolean music) {
        Play play = toTitle(music);
        play.press(OK);
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);
        return play;
    }
}
