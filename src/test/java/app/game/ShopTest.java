/*
 * Buys and sells at the town shop and checks gold, held in BattleHero.instanceCount, along with
 * the count of item 1, which a new game starts at 3. The shop helper steps three tiles right and
 * one up, talks to the keeper and waits for loop state 4. It then picks a row by pressing DOWN
 * that many times: row 0 buys, with shop state 1, and row 1 sells, with shop state 2.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import RenroNex.GameLoopCanvas;
import battle.BattleHero;

class ShopTest extends BehindTheCheck {

    /** Talks to the shopkeeper (up from two tiles to the right of the start) and picks a row of the shop menu. */
    private static ShopScreen shop(Play play, int row) {
        for (int i = 0; i < 3; i++) {
            play.step(Play.RIGHT);
        }
        play.step(Play.UP);
        play.press(Play.OK);
        play.until(() -> GameLoopCanvas.getState() == 4);
        ShopScreen shop = play.field("shopMenu");
        for (int i = 0; i < row; i++) {
            play.press(Play.DOWN);
        }
        play.press(Play.OK);
        return shop;
    }

    @Test
    void aPurchasePaysGoldAndPutsTheGoodsInTheBag() {
        Play play = Play.newGame();
        // Gold is set to 100 so that the cost shows as an exact difference.
        BattleHero.instanceCount = 100;
        ShopScreen shop = shop(play, 0);
        assertEquals(1, shop.state);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        play.press(Play.OK);
        play.press(Play.OK);
        // Two of item 1 cost 40 gold, taking gold from 100 to 60, so each costs 20. The bag goes
        // from 3 to 5.
        assertEquals(60, BattleHero.instanceCount);
        assertEquals(5, GameCanvas.inventory.getPrimaryCount(1));
        play.press(Play.OK);
        // Two right soft presses close the shop back to the map in scene state 3.
        play.press(Play.RIGHT_SOFT);
        play.press(Play.RIGHT_SOFT);
        play.until(() -> GameLoopCanvas.getState() == 2 && play.game.getMapView().sceneState == 3);
    }

    @Test
    void aSaleAtHalfPriceTakesTheGoodsAndPays() {
        Play play = Play.newGame();
        BattleHero.instanceCount = 0;
        ShopScreen shop = shop(play, 1);
        assertEquals(2, shop.state);
        play.press(Play.RIGHT);
        play.press(Play.OK);
        play.press(Play.OK);
        // Selling one item 1 pays 10, half of its 20 buying price, so gold goes from 0 to 10 and
        // the bag from 3 to 2.
        assertEquals(10, BattleHero.instanceCount);
        assertEquals(2, GameCanvas.inventory.getPrimaryCount(1));
    }

    @Test
    void aPurchaseIsRefusedForWantOfGold() {
        Play play = Play.newGame();
        BattleHero.instanceCount = 10;
        ShopScreen shop = shop(play, 0);
        play.press(Play.RIGHT);
        play.press(Play.OK);
        // With 10 gold, less than one item's 20, OK opens no confirmation popup, and neither gold
        // nor the bag changes.
        assertNull(shop.popup, "nothing to confirm");
        assertEquals(10, BattleHero.instanceCount);
        assertEquals(3, GameCanvas.inventory.getPrimaryCount(1));
    }
}
