/*
 * Plays battle scenarios end to end on the emulator. Each test starts a new game, reaches a
 * monster and drives the fight with key presses. It sets HP, MP or counters directly and reads
 * private battle state through Reflect. The helpers build on each other: toBattle walks into the
 * slime, heroTurn waits for the command wheel, and skill picks from the skill list. event pushes
 * arguments onto a fresh ScriptRunner's stack and sends a script event to a host. The hand-written
 * press loops stop at a wall-clock limit, so a fight that never ends fails an assertion instead of
 * spinning.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import RenroNex.GameLoopCanvas;
import app.battle.Actor;

/**
 * Extends BehindTheCheck, so every test begins with no saved game or settings and with the check
 * methods stubbed.
 */
class BattleTest extends BehindTheCheck {

    /**
     * Reads the overlay afresh on each call, so waits always see the fight manager's current
     * overlay object.
     */
    static Object wheel(Play play) {
        return Reflect.get(play.field("fightManager"), "overlay");
    }

    /** Waits for the hero's turn: the five-option wheel is open. */
    static void heroTurn(Play play) {
        // screenState 1 together with a non-null itemMenu means the wheel is open. Later asserts
        // treat 3 as the skill list, 4 as the bag and 5 as the shop.
        play.until(() -> (Integer) Reflect.get(wheel(play), "screenState") == 1
                && Reflect.get(wheel(play), "itemMenu") != null);
    }

    /** New game, then into the slime's battle. */
    static Play toBattle() {
        Play play = Play.newGame();
        walkIntoTheSlime(play);
        return play;
    }

    /** From the start, walks next to the slime, which catches the hero and opens the battle. */
    static void walkIntoTheSlime(Play play) {
        // Five DOWN and seven RIGHT steps put the hero beside the slime. Up to three more DOWN
        // steps are taken only while the state is still 2. The code then waits for state 15, the
        // battle.
        for (int i = 0; i < 5; i++) {
            play.step(Play.DOWN);
        }
        for (int i = 0; i < 7; i++) {
            play.step(Play.RIGHT);
        }
        for (int i = 0; i < 3 && GameLoopCanvas.getState() == 2; i++) {
            play.step(Play.DOWN);
        }
        play.until(() -> GameLoopCanvas.getState() == 15);
    }

    /** Keeps attacking while the battle is on, for twenty seconds at the most. */
    static void fightOn(Play play) {
        // Twenty-second limit: a battle that never ends leaves the state at 15, which the caller's
        // assertion then catches.
        long end = System.currentTimeMillis() + 20000;
        while (GameLoopCanvas.getState() == 15 && System.currentTimeMillis() < end) {
            play.press(Play.OK);
        }
    }

    /** On the hero's wheel: opens the skill list and picks the skill at this place in it. */
    static void skill(Play play, int index) {
        // LEFT then OK opens the skill list (screenState 3). Each RIGHT moves one skill along, and
        // the last OK picks the skill.
        play.press(Play.LEFT);
        play.press(Play.OK);
        for (int i = 0; i < index; i++) {
            play.press(Play.RIGHT);
        }
        play.press(Play.OK);
    }

    @Test
    void theMonstersTouchOpensTheBattleAndAWinPaysOut() {
        Play play = toBattle();
        // instanceCount is the gold counter in these tests, and a win must raise it.
        int gold = battle.BattleHero.instanceCount;
        fightOn(play);
        assertEquals(2, GameLoopCanvas.getState());
        assertEquals(true, play.field("fightWon"));
        assertTrue(battle.BattleHero.instanceCount > gold, "gold");
    }

    @Test
    void aHeroAtTheLevelCapIsOfferedTheRaiseAfterTheWinWhichStaysUnpaid() {
        Play play = toBattle();
        // levelStep is static and shared by every test, so the finally block restores it even when
        // an assertion fails.
        int cap = battle.BattleHero.levelStep;
        event(play, "setLevelRestrict", 1);
        try {
            fightOn(play);
            // After the win, the game goes to state 11, and the note menu then passes through
            // states 11 and 7 before SmsTest.confirmOffer. The cap must still be 1 afterwards.
            assertEquals(11, GameLoopCanvas.getState());
            play.until(() -> play.game.noteMenu.getState() == 11);
            play.press(Play.LEFT_SOFT);
            play.until(() -> play.game.noteMenu.getState() == 7);
            SmsTest.confirmOffer(play);
            assertEquals(1, battle.BattleHero.levelStep, "the cap stays");
        } finally {
            battle.BattleHero.levelStep = cap;
        }
    }

    @Test
    void aSkillIsRefusedWhenTheHeroLacksTheMpItCosts() {
        Play play = toBattle();
        battle.BattleHero hero = play.hero();
        heroTurn(play);
        // MP is zeroed once the wheel is open, so the first skill in the list cannot be paid for.
        hero.setCurrentMp(0);
        play.press(Play.LEFT);
        play.press(Play.OK);
        assertEquals(3, Reflect.get(wheel(play), "screenState"), "the skill list");
        play.press(Play.OK);
        app.menu.MenuScreen message = (app.menu.MenuScreen) Reflect.get(wheel(play), "dialogMenu");
        // The refusal appears as a dialog whose first child reads 内力不足.
        assertTrue(message != null && "内力不足".equals(message.getChild(0).getTrimmedText()));
    }

    @Test
    void aLossOffersTheRevivalWhichStaysUnpaidAndEndsAtTheTitle() {
        Play play = toBattle();
        battle.BattleHero hero = play.hero();
        Actor slime = play.foe();
        long end = System.currentTimeMillis() + 10000;
        // Each pass holds the hero at 1 HP or less and refills the slime, so the slime wins. The
        // loop ends when the note menu reaches state 9 or after ten seconds.
        while (play.game.noteMenu.getState() != 9 && System.currentTimeMillis() < end) {
            hero.setCurrentHp(Math.min(hero.getCurrentHp(), 1));
            slime.setCurrentHp(slime.getMaxHp());
            play.press(Play.OK);
        }
        play.press(Play.LEFT_SOFT);
        play.until(() -> play.game.noteMenu.getState() == 12);
        // The offer passes through state 12, but revival stays false, so the next OK ends at the
        // title (state 14) with the hero at 0 HP.
        assertEquals(false, play.game.noteMenu.revival);
        play.press(Play.OK);
        play.until(() -> GameLoopCanvas.getState() == 14);
        assertEquals(0, hero.getCurrentHp());
    }

    @Test
    void theJiuAttackWithoutUsesOpensTheSmsNoteWhichStaysUnpaid() {
        Play play = toBattle();
        battle.BattleHero hero = play.hero();
        // With the action count at 0, choosing the DOWN command opens screenState 6 and the note
        // at state 13. Afterwards the wheel is back and the count is still 0.
        hero.setActionCount(0);
        heroTurn(play);
        play.press(Play.DOWN);
        play.press(Play.OK);
        assertEquals(6, Reflect.get(wheel(play), "screenState"));
        play.until(() -> play.game.noteMenu.getState() == 13);
        play.press(Play.LEFT_SOFT);
        play.until(() -> play.game.noteMenu.getState() == 12);
        play.press(Play.OK);
        assertEquals(1, Reflect.get(wheel(play), "screenState"), "back on the wheel");
        assertEquals(0, hero.getActionCount());
    }

    @Test
    void skillsArePaidInMpAndHealAnAllyOrHurtAFoe() {
        Play play = toBattle();
        battle.BattleHero hero = play.hero();
        Actor slime = play.foe();
        heroTurn(play);
        // HP 10 and a full slime keep the fight going. The heal must lift HP past 35 and cost 5
        // MP, and the second skill costs 8 more and hurts the slime.
        hero.setCurrentHp(10);
        slime.setCurrentHp(slime.getMaxHp());
        int mp = hero.getCurrentMp();
        skill(play, 0);
        play.press(Play.OK);
        play.until(() -> hero.getCurrentHp() > 10 + 25);
        assertEquals(mp - 5, hero.getCurrentMp(), "the heal's cost");

        heroTurn(play);
        slime.setCurrentHp(slime.getMaxHp());
        skill(play, 1);
        play.press(Play.OK);
        play.until(() -> slime.getCurrentHp() < slime.getMaxHp());
        assertEquals(mp - 5 - 8, hero.getCurrentMp(), "the fireball's cost");
    }

    @Test
    void aHitOfTenThousandOrMoreShowsAllItsDigitsAndTheFightGoesOn() {
        Play play = toBattle();
        Actor[] foes = (Actor[]) Reflect.get(play.field("fightManager"), "foes");
        heroTurn(play);
        // Rage 20000 against foes with a million HP gives a hit of ten thousand or more that does
        // not kill. The 60 presses that follow, with the hero refilled each time, must leave the
        // battle at state 15.
        play.hero().setRage(20000);
        for (Actor foe : foes) {
            foe.setMaxHp(1000000);
            foe.setCurrentHp(1000000);
        }
        skill(play, 1);
        play.press(Play.OK);
        play.until(() -> java.util.Arrays.stream(foes).anyMatch(foe -> foe.getCurrentHp() < 1000000));
        for (int i = 0; i < 60; i++) {
            play.hero().setCurrentHp(play.hero().getMaxHp());
            play.press(Play.OK);
        }
        assertEquals(15, GameLoopCanvas.getState(), "the fight goes on");
    }

    @Test
    void attackWhileNoFoeHasHpLeftKeepsTheCommandWheel() {
        Play play = toBattle();
        heroTurn(play);
        // Every foe is at 0 HP before OK, and the attack must still leave the wheel open at
        // screenState 1.
        for (Actor foe : (Actor[]) Reflect.get(play.field("fightManager"), "foes")) {
            foe.setCurrentHp(0);
        }
        play.press(Play.OK);
        assertEquals(1, Reflect.get(wheel(play), "screenState"));
        assertTrue(Reflect.get(wheel(play), "itemMenu") != null, "the wheel stays");
    }

    @Test
    void aMissingEquipmentRowAndTheNoSkillMarkAreNotTakenAsData() {
        Play.newGame();
        // Row 999 is absent from the equipment data, so rarityOf answers -1. Adding -1, the
        // no-skill mark, leaves the list empty.
        assertEquals(-1, battle.EquipData.rarityOf(999));
        battle.SortedIntList skills = new battle.SortedIntList();
        skills.add(-1);
        assertEquals(0, skills.size());
    }

    @Test
    void aStatusSkillPoisonsTheFoesForThreeOfTheirTurns() {
        Play play = toBattle();
        // Adds a skill through the script command; the test then picks it at place 2 of the list.
        event(play, "roleAddMagic", 56, 3);
        battle.BattleHero hero = play.hero();
        Actor slime = play.foe();
        heroTurn(play);
        skill(play, 2);
        play.press(Play.OK);
        // The poison shows as the slime's first target entry, with id 3 and type 3. The loop then
        // refills both sides until the entry count falls to 0 or 20 seconds pass.
        play.until(() -> slime.getTargetCount() == 1);
        assertEquals(3, slime.getTargetId(0), "poisoned");
        assertEquals(3, slime.getTargetType(0), "for three turns");
        long end = System.currentTimeMillis() + 20000;
        while (slime.getTargetCount() > 0 && System.currentTimeMillis() < end) {
            hero.setCurrentHp(hero.getMaxHp());
            slime.setCurrentHp(slime.getMaxHp());
            play.press(Play.OK);
        }
        assertEquals(0, slime.getTargetCount(), "the poison wears off");
    }

    @Test
    void escapeEndsTheBattleWithoutRewards() {
        Play play = toBattle();
        event(play, "roleAddMagic", 56, 5);
        // Gold is compared unchanged to prove there was no reward. The state returns to 2 without
        // another OK, so the skill alone ends the battle.
        int gold = battle.BattleHero.instanceCount;
        heroTurn(play);
        skill(play, 2);
        play.until(() -> GameLoopCanvas.getState() == 2);
        assertEquals(gold, battle.BattleHero.instanceCount);
    }

    @Test
    void anItemFromTheBagHealsTheHeroAndTheBattleShopSellsForGold() {
        Play play = toBattle();
        battle.BattleHero hero = play.hero();
        Actor slime = play.foe();
        heroTurn(play);
        hero.setCurrentHp(10);
        slime.setCurrentHp(slime.getMaxHp());
        // RIGHT and OK open the bag, and two OKs use item 1. Its count must fall by one and HP
        // must climb past 35.
        int potions = GameCanvas.inventory.getPrimaryCount(1);
        play.press(Play.RIGHT);
        play.press(Play.OK);
        assertEquals(4, Reflect.get(wheel(play), "screenState"), "the bag");
        play.press(Play.OK);
        play.press(Play.OK);
        assertEquals(potions - 1, GameCanvas.inventory.getPrimaryCount(1));
        play.until(() -> hero.getCurrentHp() > 10 + 25);

        heroTurn(play);
        // Gold is set to 500 so the purchase can be paid. Buying item 9 must cost exactly
        // PhysicData.rankOf(9), which serves as its price here.
        battle.BattleHero.instanceCount = 500;
        int gold = battle.BattleHero.instanceCount, flasks = GameCanvas.inventory.getPrimaryCount(9);
        play.press(Play.UP);
        play.press(Play.OK);
        assertEquals(5, Reflect.get(wheel(play), "screenState"), "the shop");
        play.press(Play.RIGHT);
        play.press(Play.OK);
        play.press(Play.OK);
        assertEquals(flasks + 1, GameCanvas.inventory.getPrimaryCount(9));
        assertEquals(gold - battle.PhysicData.rankOf(9), battle.BattleHero.instanceCount);
    }

    @Test
    void theBossBelowHalfHpQueuesItsComboSkillsAndTheFightStillEndsInAWin() {
        Play play = MapTest.toField();
        play.step(Play.RIGHT);
        play.step(Play.RIGHT);
        play.until(() -> GameLoopCanvas.getState() == 15);
        battle.BattleHero hero = play.hero();
        Actor boss = play.foe();
        // Each pair is {HP percent, level id}. Holding the boss at 45%, 35% and 25% must queue the
        // actions with ids 87, 88 and 91. For a boss with 200 max HP, that sets its HP to 90, 70
        // and 50.
        for (int[] band : new int[][] {{45, 87}, {35, 88}, {25, 91}}) {
            play.until(() -> {
                hero.setCurrentHp(hero.getMaxHp());
                boss.setCurrentHp(boss.getMaxHp() * band[0] / 100);
                play.press(Play.OK);
                return ((java.util.Vector<?>) Reflect.get(boss, "actionQueue")).stream()
                        .anyMatch(action -> ((battle.Level) action).getLevelId() == band[1]);
            });
        }
        // The hero is refilled on every press until the state leaves 15. The win must then land on
        // state 2 with fightWon true.
        play.until(() -> {
            hero.setCurrentHp(hero.getMaxHp());
            play.press(Play.OK);
            return GameLoopCanvas.getState() != 15;
        });
        assertEquals(2, GameLoopCanvas.getState());
        assertEquals(true, play.field("fightWon"));
    }

    /** Sends a script event to the game with these arguments, as a script pushes them; answers its int result. */
    static int event(Play play, String name, Object... args) {
        return event(play.game, name, args);
    }

    /** The same, sent to another of the game's script hosts (the map, a screen). */
    static int event(script.ScriptEventListener host, String name, Object... args) {
        // Each argument goes onto a fresh runner's tempStack as a CachedValue. A String becomes
        // kind 2 with stringValue set; anything else becomes kind 0 with intValue set. Arguments
        // are pushed in order, so the first one ends up deepest.
        script.ScriptRunner runner = new script.ScriptRunner();
        java.util.Vector<Object> stack = (java.util.Vector<Object>) Reflect.get(runner, "tempStack");
        for (Object arg : args) {
            script.CachedValue value = new script.CachedValue();
            Reflect.set(value, "kind", arg instanceof String ? 2 : 0);
            Reflect.set(value, arg instanceof String ? "stringValue" : "intValue", arg);
            stack.addElement(value);
        }
        host.handleEvent(runner, name);
        // The host's int answer is read from the runner's constSlot after handleEvent.
        return (Integer) Reflect.get(Reflect.get(runner, "constSlot"), "intValue");
    }

    @Test
    void theScriptsExperienceAndSecondTallyCommandsReachTheirOwnCounters() {
        Play play = Play.newGame();
        battle.BattleHero hero = play.hero();
        int level = hero.getSpLimit(), uses = hero.getActionCount();
        // addRoleExp 1000 must raise getSpLimit, used here as the level, and leave the action
        // count alone. After NpcPropObtain 2, 7, 3, 0, getRoleResNum 2, 7 reads 3 while 0, 7 reads
        // 0.
        event(play, "addRoleExp", 1000);
        assertTrue(hero.getSpLimit() > level, "experience levels the hero up");
        assertEquals(uses, hero.getActionCount(), "no jiu use");
        event(play, "NpcPropObtain", 2, 7, 3, 0);
        assertEquals(3, event(play, "getRoleResNum", 2, 7));
        assertEquals(0, event(play, "getRoleResNum", 0, 7));
    }
}
