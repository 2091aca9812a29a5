/*
 * Exercises the note menu that offers extras by text message and checks what is granted after a
 * send. buyGold opens the menu from the map with the right soft key and takes its first offer, the
 * gold page at note state 3. confirmOffer accepts with the left soft key, waits for state 5 and
 * returns to the map with OK. Without mocks the test expects gold to stay as it was. With
 * Connector.open mocked to hand back a connection whose newMessage yields a text message, the same
 * path adds 500.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import RenroNex.GameLoopCanvas;
import battle.BattleHero;

class SmsTest extends BehindTheCheck {

    /** On the map: the note menu, its first button (gold), the offer page confirmed. */
    private static void buyGold(Play play) {
        play.press(Play.RIGHT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 11 && play.game.noteMenu.getState() == 0);
        play.press(Play.OK);
        play.until(() -> play.game.noteMenu.getState() == 3);
        confirmOffer(play);
    }

    @Test
    void anUnpaidPurchaseLeavesTheGameAsItWas() {
        Play play = Play.newGame();
        int gold = BattleHero.instanceCount;
        buyGold(play);
        assertEquals(gold, BattleHero.instanceCount);
    }

    /** The offer page open: confirmed, the cue after the send closed, back on the map. */
    static void confirmOffer(Play play) {
        play.press(Play.LEFT_SOFT);
        play.until(() -> play.game.noteMenu.getState() == 5);
        play.press(Play.OK);
        play.until(() -> GameLoopCanvas.getState() == 2);
    }

    @Test
    void theFlyingAndLevelCapOffersStayUnpaid() {
        Play play = Play.newGame();
        BattleTest.event(play, "setCanFly", 0);
        // The 9 key opens the flying offer at note state 4. Its noteText is swapped for a short
        // two-line text and a frame is painted before confirming.
        play.press(Play.NINE);
        play.until(() -> play.game.noteMenu.getState() == 4);
        Reflect.set(play.game.noteMenu, "noteText", "谢谢/n再见");
        play.frame();
        confirmOffer(play);
        assertEquals(false, SoundState.isFlyEnabled(), "still no flying");

        int cap = BattleHero.levelStep;
        // The toKeyNote event opens the level-cap offer at state 7. Confirming it without payment
        // must leave BattleHero.levelStep unchanged.
        BattleTest.event(play, "toKeyNote");
        play.until(() -> play.game.noteMenu.getState() == 7);
        confirmOffer(play);
        assertEquals(cap, BattleHero.levelStep, "the level cap as it was");
    }

    @Test
    void aSendThatSucceedsGrantsItsExtra() {
        Play play = Play.newGame();
        int gold = BattleHero.instanceCount;
        MessageConnection connection = Mockito.mock(MessageConnection.class);
        Mockito.when(connection.newMessage(MessageConnection.TEXT_MESSAGE)).thenReturn(Mockito.mock(TextMessage.class));
        // The static mock lasts only inside this try block, so Connector is real again once it
        // closes.
        try (MockedStatic<Connector> sms = Mockito.mockStatic(Connector.class)) {
            sms.when(() -> Connector.open("sms://10660000")).thenReturn(connection);
            buyGold(play);
        }
        assertEquals(gold + 500, BattleHero.instanceCount);
    }
}
