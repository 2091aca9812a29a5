/*
 * Runs one battle with charging action gauges. It loads in numbered steps, spawns foes, lets
 * heroes and foes queue actions, resolves each action through a numeric phase, and then pays
 * rewards or handles defeat before handing control back to a script. load is called repeatedly
 * while GameCanvas.loadStep climbs; after that, update and render run each frame. Acting units
 * wait in pendingUnits and their targets wait in the parallel queues array; the head of both is
 * the current action, and finishTurn pops the two heads together. endBattle releases assets and
 * nulls the shared references, so the scene cannot be updated or rendered afterwards.
 */
package app.battle;

import RenroNex.ElementComparator;
import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import RenroNex.SpriteSheet;
import app.game.GameCanvas;
import app.game.ScriptGameCanvas;
import battle.BattleHero;
import battle.EquipData;
import battle.Level;
import battle.PhysicData;
import script.ScriptEventListener;
import script.ScriptRunner;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Implements ElementComparator so that render can sort units into drawing order with this scene as
 * the comparator, and ScriptEventListener with an empty handler.
 */
public final class BattleScene implements ElementComparator, ScriptEventListener {


    /**
     * Built once by loadResources and kept in a static field across battles until something clears
     * it.
     */
    public static SpriteSheet sprites;

    /**
     * Loaded together with loseImage, and only while bigImage is still null.
     */
    public static RenroNex.Actor bigImage;

    public static RenroNex.Actor loseImage;

    /**
     * Selects the turn mode in update. Mode 1 starts at most one hero menu or foe action per frame
     * while no menu is open. Mode 2 keeps hero gauges running and queues ready heroes in
     * waitingQueue. Mode 3 freezes every gauge while a hero menu is open. Any other value starts
     * no turns.
     */
    public static int unitSlots = 3;


    /**
     * Width of the result panel. It grows to the widest result line, the steal branch raises it to
     * at least 120, and it is never shrunk during a battle.
     */
    private int panelWidth;

    /**
     * Index in resultLines of the first of the up to three lines on the page being shown; it
     * advances by 3 per page.
     */
    private int pageStart;

    /**
     * Result pages not yet dismissed. It starts at (lines + 2) / 3, so 7 lines give 3 pages and 3
     * lines give 1.
     */
    private int pagesLeft;

    private String[] resultLines;

    /**
     * Time from ScriptGameCanvas.currentTimeMillis when the current timed phase or page began; the
     * 500 ms, 1 s, 3 s and 5 s delays are measured from it.
     */
    private long stateTime;

    /**
     * Value of GameCanvas.getBgSound saved at load step 2 and passed to GameCanvas.showMessage
     * when the battle ends, the same call that load and finishTurn use with the music paths.
     */
    private String returnMap;
    /**
     * 0 spawns a random group from groupSize and the level range, and 1 spawns the fixed list.
     * setupRandom or setupFixed sets it, and must run before load reaches step 10.
     */
    private int setupMode;
    /**
     * Count given to setupRandom; spawnFoes then overwrites it with the upper bound of the foe
     * count.
     */
    private int groupSize;

    private int minLevel;
    private int maxLevel;
    /**
     * Fixed-list setup: enemyLevels[i] is passed to loadRole for foe i, and enemyIds[i] picks its
     * animation, with -1 meaning the slot-based default.
     */
    private int enemyCount;
    private int[] enemyLevels;
    private int[] enemyIds;

    /**
     * Drives update and render. 1 idles while gauges charge; 2 dispatches the head of
     * pendingUnits; 5 and 10 finish a hero or foe melee; 6 and 11 finish a hero or foe skill; 7
     * finishes an item; 8 shows a one-second panel; 13 closes the turn; 12 ends the battle.
     */
    private int phase;

    /**
     * Head of pendingUnits while its action is resolving; it is null between turns.
     */
    private Actor activeUnit;

    /**
     * Single target of the current action. Group actions use targetList instead.
     */
    private Actor target;
    /**
     * Hero position before a melee attack, restored when its attack animation finishes.
     */
    private int startX;
    private int startY;
    /**
     * Melee destination. For a hero this is the spot beside its target; for a large foe it is the
     * foe's own return position.
     */
    private int moveX;
    private int moveY;
    /**
     * Target groups, one Vector per pending action. queues[k] belongs to pendingUnits element k,
     * which is why both heads are removed together in finishTurn and in phase 2.
     */
    private Vector[] queues;
    /**
     * FIFO of units whose actions wait to resolve; only the head acts, and a new action enters
     * phase 2 directly only when it is the sole entry.
     */
    Vector pendingUnits;
    /**
     * Targets of the current group action. An entry is null where its target was dead and no
     * replacement was found.
     */
    private Actor[] targetList;
    /**
     * Foes first, then party members. It is rebuilt after foes shrinks and sorted in render each
     * frame for drawing order.
     */
    private Actor[] allUnits;

    /**
     * True while the selection overlay is open for a hero. It gates gauge ticking in modes 1 and
     * 3, and gates overlay update and paint.
     */
    private boolean busy;

    /**
     * When set, modes 2 and 3 stop charging gauges, and phase 7 reopens the overlay for the same
     * hero after an item.
     */
    private boolean locked;

    private BattleEngine animator;
    private ItemSelectScreen overlay;

    /**
     * Set from outside. 1 makes a party wipe restore HP and MP and resume the script instead of
     * ending the game. 2 is turned into 1 when the player confirms on the defeat menu.
     */
    private int outcome;
    private boolean victory;
    /**
     * True when a fixed foe gets a loadRole value above 58. It blocks escape and sets both reward
     * multipliers to 1.
     */
    private boolean bossBattle;
    /**
     * Set when the defeat menu leads to game over; updateOutcome then leaves for the menu
     * background.
     */
    private boolean defeated;

    /**
     * When true, render draws each hero's action bar and HUD.
     */
    private boolean refreshNeeded;

    /**
     * Script resumed when the battle ends. It must be set through setReturnHandler before any path
     * that reaches endBattle.
     */
    private ScriptRunner returnHandler;

    /**
     * Foes still in play; finishTurn replaces the array without those at zero HP.
     */
    Fighter[] foes;
    /**
     * Every foe spawned. It is kept for experience and money after foes shrinks.
     */
    private Fighter[] foeRoster;
    /**
     * Hero objects shared with GameCanvas, so HP, MP, levels and experience changed here persist
     * after the battle.
     */
    BattleHero[] party = GameCanvas.getInstance().getRoles();
    /**
     * Item and equipment ids dropped per roster slot, where 0 means none. Filled by computeRewards
     * and read again by the steal branch of resolveAction.
     */
    int[] lootItems;
    int[] lootEquip;
    int gold;
    /**
     * Experience each hero gained this battle, indexed like party; it stays 0 for dead heroes.
     */
    private int[] expGained;

    /**
     * Mode 2 only charges gauges while this is true; setAutoBattle changes it.
     */
    private boolean autoBattle = true;

    /**
     * FIFO of party indices whose gauge filled in mode 2; the head gets its menu once no overlay
     * is open.
     */
    private int[] waitingQueue;

    /**
     * Image loaded at load step 4 and drawn clipped behind the foe skill-name banner.
     */
    public RenroNex.Actor background;
    /**
     * Height of the small default font, used to place the banner and status lines in render.
     */
    int lineHeight = Font.getFont(0, 0, 8).getHeight();


    /**
     * Resets the shared load counter so the load calls that follow start from step 0.
     */
    public BattleScene() {
        GameCanvas.getInstance().loadStep = 0;
    }

    /**
     * Loads the static battle assets the first time only, guarded by null checks. If
     * PackedResources.loadEntries returns null, the SpriteSheet gets the paths with null data
     * arrays.
     */
    public static void loadResources() {
        if (sprites == null) {
            String[] sheets = new String[]{"/jineng.sprite", "/jineng.png"};
            byte[][] images = new byte[2][];
            byte[][] packed = PackedResources.loadEntries(sheets);
            if (packed != null) {
                images = packed;
            }
            sprites = new SpriteSheet(sheets[0], sheets[1], images[0], images[1]);
        }
        if (bigImage == null) {
            bigImage = GameUtils.loadImage("/dashu.png");
            loseImage = GameUtils.loadImage("/diushi.png");
        }
        // Runs on every call, outside the null checks above.
        ItemSelectScreen.loadAssets();
    }


    /**
     * Paints the phase 8 panel for the active hero. Speed 7 gives the one-line escape-failure box,
     * and effect 8 gives the current page of steal results; these are the same checks
     * resolveAction uses to choose the branch.
     */
    private void drawResultPanel(GraphicsWrapper g) {
        g.setColor(-3407873);
        Level effect = this.activeUnit.getAnimator();

        if (effect.getSpeed() == 7) {
            GameCanvas.optionMenuConfig.paintWithMode(g, 50, 60, 140, 40, 2);
            g.drawString("逃跑失败", GameLoopCanvas.getScreenWidth() / 2, 70, 17);
        } else if (effect.getEffect() == 8) {
            GameCanvas.optionMenuConfig.paintWithMode(g, 20, 50, this.panelWidth + 20, 80, 2);
            int end = this.pageStart + 3;
            if (end > this.resultLines.length) end = this.resultLines.length;
            for (int i = this.pageStart; i < end; i++) {
                g.drawString(this.resultLines[i], 30, 60 + 20 * (i - this.pageStart), 0);
            }
        }
    }

    /**
     * Phase 7 overlay for the active hero's item.
     */
    private void drawTargetMarkers(GraphicsWrapper g) {
        Level etf = ((BattleHero) this.activeUnit).currentItemEffectField();
        int itemLevel = ((BattleHero) this.activeUnit).currentItem().getLevel();

        // The effect is drawn only while its state is 2. Item level 9 is the group kind and draws
        // on every non-null target; other kinds draw on the single target. Each is drawn 20 px
        // above the target's getFrameIndex.
        if (etf != null && etf.state == 2) {
            if (itemLevel == 9) {
                for (int i = 0; i < this.targetList.length; i++) {
                    if (this.targetList[i] != null) {
                        etf.paintSprite(g, this.targetList[i].getFrameCount(),
                                this.targetList[i].getFrameIndex() - 20);
                    }
                }
            } else {
                etf.paintSprite(g, this.target.getFrameCount(),
                        this.target.getFrameIndex() - 20);
            }
        }
    }


    /**
     * Chooses the foe count from groupSize and party size, then creates and loads each foe. The
     * four cases give bounds (1,2), (2,3), (3,3) or (4,5). Example: setupRandom(5, ...) with two
     * heroes calls randomRange(4, 5).
     */
    private void spawnFoes() {
        int result = 1;

        if (this.groupSize <= 3) {
            if (this.party.length == 1) {
                this.groupSize = 2;
            } else {
                result = 2;
                this.groupSize = 3;
            }
        } else if (this.party.length == 1) {
            result = 3;
            this.groupSize = 3;
        } else {
            result = 4;
            this.groupSize = 5;
        }

        // Each foe gets a role drawn from minLevel..maxLevel by GameUtils.randomRange.
        this.foes = new Fighter[GameUtils.randomRange(result, this.groupSize)];
        for (int i = 0; i < this.foes.length; i++) {
            this.foes[i] = new Fighter(this);
            this.foes[i].loadRole(GameUtils.randomRange(this.minLevel, this.maxLevel));
            // Animation ids are offset by 3; spawnFoesFromList uses the same offset.
            this.foes[i].setAnimation(i + 3);
        }
    }

    /**
     * Phase 12 drawing. A victory shows the reward page. outcome 1 or defeated shows the same
     * fixed loss box. Otherwise the noteMenu opened by finishTurn paints its choices.
     */
    private void drawBattleResult(GraphicsWrapper g) {
        g.setColor(-3407873);

        if (this.victory) {
            GameCanvas.optionMenuConfig.paintWithMode(g, 20, 50, this.panelWidth + 20, 80, 2);
            int end = this.pageStart + 3;
            if (end > this.resultLines.length) end = this.resultLines.length;
            for (int i = this.pageStart; i < end; i++) {
                g.drawString(this.resultLines[i], 30, 60 + 20 * (i - this.pageStart), 0);
            }
        } else if (this.outcome == 1) {
            GameCanvas.optionMenuConfig.paintWithMode(g, 50, 60, 140, 40, 2);
            g.drawString("战斗失败", GameLoopCanvas.getScreenWidth() / 2, 70, 17);
        } else if (this.defeated) {
            GameCanvas.optionMenuConfig.paintWithMode(g, 50, 60, 140, 40, 2);
            g.drawString("战斗失败", GameLoopCanvas.getScreenWidth() / 2, 70, 17);
        } else {
            GameCanvas.getInstance().noteMenu.paint(g);
        }
    }

    /**
     * Builds exactly enemyCount foes from the fixed arrays, which must hold at least that many
     * entries.
     */
    private void spawnFoesFromList() {
        this.foes = new Fighter[this.enemyCount];
        this.bossBattle = false;
        for (int i = 0; i < this.enemyCount; i++) {
            this.foes[i] = new Fighter(this);
            this.foes[i].loadRole(this.enemyLevels[i]);

            // An id of -1 falls back to the slot index, the same way spawnFoes numbers foes.
            if (this.enemyIds[i] != -1) {
                this.foes[i].setAnimation(this.enemyIds[i] + 3);
            } else {
                this.foes[i].setAnimation(i + 3);
            }

            // A single foe above 58 is enough to make this a boss battle.
            if (this.enemyLevels[i] > 58) {
                this.bossBattle = true;
            }
        }
    }

    /**
     * After outcome 1, the scene waits 3 s or accepts the key after 500 ms. It then restores HP
     * and MP from getMaxHp and getMaxMp and resumes the return script.
     */
    private void updateOutcome() {
        if (this.outcome == 1) {
            if (ScriptGameCanvas.currentTimeMillis() - this.stateTime > 3000L) {
                GameCanvas.getInstance().restart();
                this.returnHandler.setRunning(true);
                // fightWon is written before endBattle nulls returnHandler, so the resumed script
                // can read the loss.
                GameCanvas.getInstance().fightWon = this.victory;

                for (int i = 0; i < this.party.length; i++) {
                    this.party[i].setCurrentHp(this.party[i].getMaxHp());
                    this.party[i].setCurrentMp(this.party[i].getMaxMp());
                }

                endBattle();
            } else if (ScriptGameCanvas.currentTimeMillis() - this.stateTime > 500L) {
                if (GameLoopCanvas.isPressed(131136)) {
                    GameCanvas.getInstance().restart();
                    this.returnHandler.setRunning(true);
                    GameCanvas.getInstance().fightWon = this.victory;

                    for (int i = 0; i < this.party.length; i++) {
                        this.party[i].setCurrentHp(this.party[i].getMaxHp());
                        this.party[i].setCurrentMp(this.party[i].getMaxMp());
                    }

                    endBattle();
                }
            }
        } else if (this.defeated) {
            if (ScriptGameCanvas.currentTimeMillis() - this.stateTime > 3000L) {
                GameCanvas.clearScriptCache(null);
                GameCanvas.getInstance().toMenuBackground();
                GameCanvas.getInstance().fightWon = this.victory;
                endBattle();
            } else if (GameLoopCanvas.isPressed(131136)) {
                GameCanvas.clearScriptCache(null);
                GameCanvas.getInstance().toMenuBackground();
                GameCanvas.getInstance().fightWon = this.victory;
                endBattle();
            }
        } else {
            // Neither path is decided yet, so noteMenu drives the choice; this code reacts only to
            // its states 9 and 12.
            if (GameCanvas.getInstance().noteMenu.getState() == 9) {
                if (!GameCanvas.getInstance().noteMenu.revival
                        && GameLoopCanvas.isPressed(524288)) {
                    // outcome 2 is converted into the outcome 1 path with a fresh timer; anything
                    // else goes to game over.
                    if (this.outcome == 2) {
                        this.outcome = 1;
                        this.stateTime = ScriptGameCanvas.currentTimeMillis();
                    } else {
                        this.defeated = true;
                        this.stateTime = ScriptGameCanvas.currentTimeMillis();
                    }
                }
            } else if (GameCanvas.getInstance().noteMenu.getState() == 12) {
                if (GameLoopCanvas.isAnyPressed()) {
                    // Revival resumes the battle instead of leaving it.
                    if (GameCanvas.getInstance().noteMenu.revival) {
                        for (int i = 0; i < this.party.length; i++) {
                            // The level cap is BattleHero.maxLevel when levelStep is 0, otherwise
                            // levelStep itself. Example: with levelStep 30, a level-12 hero
                            // becomes 13, but one already at 30 stays.
                            if (BattleHero.levelStep == 0) {
                                if (this.party[i].getSpLimit() < BattleHero.maxLevel) {
                                    this.party[i].growOneLevel();
                                }
                            } else if (this.party[i].getSpLimit() < BattleHero.levelStep) {
                                this.party[i].growOneLevel();
                            }

                            this.party[i].setCurrentHp(this.party[i].getMaxHp());
                            this.party[i].setCurrentMp(this.party[i].getMaxMp());
                            // onEvent(0) is also used on dead heroes by item kind 3, so it brings
                            // a type-7 hero back to an idle type.
                            this.party[i].onEvent(0);
                            this.party[i].clearBattle();
                        }

                        for (int i = 0; i < this.foes.length; i++) {
                            this.foes[i].resetBattleState();
                        }

                        // Drops every pending turn, target group and waiting hero so that all
                        // units start charging again. Phase 1 dispatches nothing until update
                        // queues a new action.
                        this.waitingQueue = new int[0];
                        this.refreshNeeded = true;
                        this.queues = new Vector[0];
                        for (int i = 0; i < this.queues.length; i++) {
                            this.queues[i] = new Vector();
                        }
                        this.pendingUnits = new Vector();
                        this.overlay.player = null;
                        this.phase = 1;
                        GameCanvas.getInstance().noteMenu.clear();
                    } else if (this.outcome == 2) {
                        this.outcome = 1;
                        this.stateTime = ScriptGameCanvas.currentTimeMillis();
                    } else {
                        this.defeated = true;
                        this.stateTime = ScriptGameCanvas.currentTimeMillis();
                    }
                }
            }
            // Runs every frame in this branch, including the frame a choice was made.
            GameCanvas.getInstance().noteMenu.update();
        }
    }

    /**
     * Victory phase. It pages through resultLines three lines at a time, each page for 5 s or
     * until a key, and after the last page resumes the script and ends the battle.
     */
    private void updateLootPages() {
        if (ScriptGameCanvas.currentTimeMillis() - this.stateTime > 5000L) {
            this.pageStart += 3;
            this.pagesLeft--;

            if (this.pagesLeft <= 0) {
                GameCanvas.getInstance().restart();
                this.returnHandler.setRunning(true);
                GameCanvas.getInstance().fightWon = this.victory;

                // A non-zero levelStep is a level cap. If any hero has reached it, the script is
                // parked in noteMenu instead of resuming, and the canvas goes to state 11 to show
                // the level-limit notice. endBattle still runs right after.
                if (BattleHero.levelStep != 0) {
                    for (int i = 0; i < this.party.length; i++) {
                        if (this.party[i].getSpLimit() >= BattleHero.levelStep) {
                            this.returnHandler.setRunning(false);
                            GameCanvas.getInstance().noteMenu.clear();
                            GameCanvas.getInstance().noteMenu.setPendingCall(this.returnHandler);
                            GameCanvas.getInstance().noteMenu.showLevelLimit();
                            GameLoopCanvas.setState(11);
                            break;
                        }
                    }
                }

                endBattle();
            } else {
                // More pages remain, so restart the 5 s timer for the next page.
                this.stateTime = ScriptGameCanvas.currentTimeMillis();
            }
        } else if (GameLoopCanvas.isPressed(131136)) {
            this.pagesLeft--;
            // A key press always lowers the counter, but the page turns only if pages remain or
            // the current page has been shown for more than 500 ms.
            if (this.pagesLeft > 0 || ScriptGameCanvas.currentTimeMillis() - this.stateTime > 500L) {
                this.pageStart += 3;
                if (this.pagesLeft <= 0) {
                    GameCanvas.getInstance().restart();
                    this.returnHandler.setRunning(true);
                    GameCanvas.getInstance().fightWon = this.victory;

                    if (BattleHero.levelStep != 0) {
                        for (int i = 0; i < this.party.length; i++) {
                            if (this.party[i].getSpLimit() >= BattleHero.levelStep) {
                                this.returnHandler.setRunning(false);
                                GameCanvas.getInstance().noteMenu.clear();
                                GameCanvas.getInstance().noteMenu.setPendingCall(this.returnHandler);
                                GameCanvas.getInstance().noteMenu.showLevelLimit();
                                GameLoopCanvas.setState(11);
                                break;
                            }
                        }
                    }

                    endBattle();
                } else {
                    this.stateTime = ScriptGameCanvas.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Phase 13, run each frame until the turn can close. It waits for hit units to settle, removes
     * the acting unit, clears out dead foes, then decides between the next turn, victory and
     * defeat.
     */
    private void finishTurn() {
        // Any target still in an animation type other than 0 or 7 keeps phase 13, so this check
        // repeats next frame.
        if (this.targetList != null) {
            for (int i = 0; i < this.targetList.length; i++) {
                if (this.targetList[i] != null && this.targetList[i].getType() != 0
                        && this.targetList[i].getType() != 7) {
                    return;
                }
            }
            this.targetList = null;
        }
        if (this.target != null && this.target.getType() != 0 && this.target.getType() != 7) {
            return;
        }
        this.target = null;

        // Removes the head unit and its target group together so that pendingUnits and queues stay
        // aligned.
        removeFrontUnit();
        popQueue();
        this.activeUnit = null;

        // Foes at zero HP get onEvent(7) and release; the rest are copied into a new, shorter foes
        // array, while foeRoster keeps the original.
        Vector remaining = new Vector();
        for (int i = 0; i < this.foes.length; i++) {
            if (this.foes[i].getCurrentHp() <= 0) {
                this.foes[i].onEvent(7);
                this.foes[i].release();
            } else {
                remaining.addElement(this.foes[i]);
            }
        }
        this.foes = new Fighter[remaining.size()];
        remaining.copyInto(this.foes);

        // allUnits must be rebuilt after foes shrinks, because update and render walk it.
        markDeadAllies();
        rebuildUnitList();
        // Phase 2 picks up any unit already queued behind the one just removed.
        this.phase = 2;
        // The HUD is refreshed only while no overlay is open.
        if (!this.busy) {
            this.refreshNeeded = true;
        }

        // No foes left means victory: rewards are computed first so that phase 12 has pages to
        // show.
        if (this.foes.length == 0) {
            computeRewards();
            this.victory = true;
            this.phase = 12;

            GameCanvas.showMessage("/music/win.mid");
            this.busy = false;
            this.stateTime = ScriptGameCanvas.currentTimeMillis();
        } else {
            // Defeat only when every hero has type 7; a single living hero returns here with phase
            // 2 already set.
            for (int i = 0; i < this.party.length; i++) {
                if (this.party[i].getType() != 7) {
                    return;
                }
            }

            this.victory = false;
            this.phase = 12;
            this.busy = false;
            this.stateTime = ScriptGameCanvas.currentTimeMillis();

            // With outcome 1 the timed restore path in updateOutcome runs instead of the defeat
            // menu.
            if (this.outcome != 1) {
                this.defeated = false;
                GameCanvas.getInstance().noteMenu.selectOption9();
            }
        }
    }

    /**
     * Victory rewards. Experience goes to each living hero from every roster foe, money comes from
     * every foe against the highest party level, and each foe may drop one item or equipment. Each
     * result becomes a text line, and the panel width and page count are computed from them.
     */
    private void computeRewards() {
        Vector msgs = new Vector();
        this.expGained = new int[this.party.length];
        int[] origLevels = new int[this.party.length];

        // Global multipliers, both forced to 1 in boss battles.
        int expScale = GameCanvas.expMultiple;
        int moneyScale = GameCanvas.moneyMultiple;

        if (this.bossBattle) {
            expScale = 1;
            moneyScale = 1;
        }

        for (int i = 0; i < this.party.length; i++) {
            origLevels[i] = this.party[i].getSpLimit();

            // Only heroes above 0 HP play the win animation, gain experience and get an experience
            // line.
            if (this.party[i].getCurrentHp() > 0) {
                this.party[i].onEvent(4);
                this.party[i].startAnim(3);

                // Once a hero reaches a non-zero levelStep, it gains no more experience.
                int canGetExp = 1;
                if (BattleHero.levelStep != 0
                        && this.party[i].getSpLimit() >= BattleHero.levelStep) {
                    canGetExp = 0;
                }

                if (canGetExp != 0) {
                    // The base is getGroup. Each level the hero is above the foe cuts 10 %, down
                    // to nothing at 10 levels; each level below adds 10 %, up to 50 %. Example:
                    // base 20, hero 12 vs foe 8 gives 20*10*6/100 = 12, and hero 8 vs foe 12 gives
                    // 28.
                    for (int j = 0; j < this.foeRoster.length; j++) {
                        if (this.party[i].getSpLimit() > this.foeRoster[j].getSpLimit()) {
                            int diff = this.party[i].getSpLimit() - this.foeRoster[j].getSpLimit();
                            if (diff > 10) diff = 10;
                            int expAmt = this.foeRoster[j].getGroup() * 10 * (10 - diff) / 100;
                            this.party[i].addExp(expAmt * expScale);
                            // levelUp runs after every addExp, so one battle can raise several
                            // levels, and later foes use the raised level in the gap.
                            this.party[i].levelUp();
                            this.expGained[i] += expAmt * expScale;
                        } else if (this.party[i].getSpLimit() < this.foeRoster[j].getSpLimit()) {
                            int diff = this.foeRoster[j].getSpLimit() - this.party[i].getSpLimit();
                            if (diff > 5) diff = 5;
                            int expAmt = this.foeRoster[j].getGroup() * 10 * (diff + 10) / 100;
                            this.party[i].addExp(expAmt * expScale);
                            this.party[i].levelUp();
                            this.expGained[i] += expAmt * expScale;
                        } else {
                            int expAmt = this.foeRoster[j].getGroup();
                            this.party[i].addExp(expAmt * expScale);
                            this.party[i].levelUp();
                            this.expGained[i] += expAmt * expScale;
                        }
                    }
                }

                msgs.addElement(this.party[i].getName() + "获得经验 : " + this.expGained[i]);
            }
        }

        // Level-up lines come after all experience lines, and only for heroes whose level differs
        // from the start of this method.
        for (int i = 0; i < this.party.length; i++) {
            if (this.party[i].getSpLimit() != origLevels[i]) {
                msgs.addElement(this.party[i].getName()
                        + "升到了" + this.party[i].getSpLimit() + "级");
            }
        }

        // Money compares against the highest starting level of any hero, dead or alive; the party
        // must not be empty.
        int maxParty = origLevels[0];
        for (int i = 1; i < origLevels.length; i++) {
            if (origLevels[i] > maxParty) maxParty = origLevels[i];
        }

        this.lootItems = new int[this.foeRoster.length];
        this.lootEquip = new int[this.foeRoster.length];
        this.gold = 0;

        // The same gap rule applies as for experience, but with getMaxLevel as the base. Example:
        // base 30, party 15 vs foe 12 gives 30*10*7/100 = 21 before scaling. The amount goes to
        // BattleHero.instanceCount and to the shown gold total.
        for (int i = 0; i < this.foeRoster.length; i++) {
            if (maxParty > this.foeRoster[i].getSpLimit()) {
                int diff = maxParty - this.foeRoster[i].getSpLimit();
                if (diff > 10) diff = 10;
                int money = this.foeRoster[i].getMaxLevel() * 10 * (10 - diff) / 100;
                BattleHero.instanceCount += money * moneyScale;
                this.gold += money * moneyScale;
            } else if (maxParty < this.foeRoster[i].getSpLimit()) {
                int diff = this.foeRoster[i].getSpLimit() - maxParty;
                if (diff > 5) diff = 5;
                int money = this.foeRoster[i].getMaxLevel() * 10 * (diff + 10) / 100;
                BattleHero.instanceCount += money * moneyScale;
                this.gold += money * moneyScale;
            } else {
                int money = this.foeRoster[i].getMaxLevel();
                BattleHero.instanceCount += money * moneyScale;
                this.gold += money * moneyScale;
            }

            // At most one drop per foe. A roll below getAttackBonus() - 5 gives item
            // getAttackBase; otherwise a second, independent roll below getDefenseBonus() - 9
            // gives equipment getDefenseBase. Example: an attack bonus of 25 gives a 20 % item
            // chance.
            if (GameUtils.randomInt(100) < this.foeRoster[i].getAttackBonus() - 5) {
                GameCanvas.inventory.addPrimaryCount(this.foeRoster[i].getAttackBase(), 1);
                this.lootItems[i] = this.foeRoster[i].getAttackBase();
                msgs.addElement("获得 : " + PhysicData.nameOf(this.lootItems[i]));
            } else if (GameUtils.randomInt(100) < this.foeRoster[i].getDefenseBonus() - 9) {
                GameCanvas.equipment.add(this.foeRoster[i].getDefenseBase(), 1);
                this.lootEquip[i] = this.foeRoster[i].getDefenseBase();
                msgs.addElement("获得 : " + EquipData.nameOf(this.lootEquip[i]));
            }
        }

        msgs.addElement("获得金钱 : " + this.gold);

        this.resultLines = new String[msgs.size()];
        msgs.copyInto(this.resultLines);

        Font f = Font.getFont(0, 0, 8);
        for (int i = 0; i < this.resultLines.length; i++) {
            // The panel width only grows, so a wider panel from an earlier page is kept.
            if (f.stringWidth(this.resultLines[i]) > this.panelWidth) {
                this.panelWidth = f.stringWidth(this.resultLines[i]);
            }
        }

        this.pagesLeft = (this.resultLines.length + 2) / 3;
        this.pageStart = 0;
    }

    /**
     * Heroes at 0 HP or below get their battle state cleared, onEvent(7) and animation 6, the same
     * type 7 that the turn logic treats as dead.
     */
    private void markDeadAllies() {
        for (int i = 0; i < this.party.length; i++) {
            if (this.party[i].getCurrentHp() <= 0) {
                this.party[i].clearBattle();
                this.party[i].onEvent(7);
                this.party[i].startAnim(6);
            }
        }
    }

    /**
     * Caller must ensure waitingQueue is non-empty.
     */
    private int peekWaiting() {
        return this.waitingQueue[0];
    }

    /**
     * Removes the head party index. Callers check the length first, because an empty array would
     * make the new size negative.
     */
    private void dequeueWaiting() {
        int[] old = this.waitingQueue;
        this.waitingQueue = new int[old.length - 1];
        if (old.length > 1) {
            System.arraycopy(old, 1, this.waitingQueue, 0, this.waitingQueue.length);
        }
    }

    /**
     * Phase 11, run each frame until the acting foe's animation returns to type 0. It then applies
     * any strike-back from hit heroes and closes the turn with phase 13.
     */
    private void resolveAiAction() {
        if (this.activeUnit.getType() != 0) return;

        Level etf = this.activeUnit.getAnimator();
        // Only a hero target (layer 1) can strike back at an AI caster. Its status effect is
        // cleared first.
        if (etf.getSpeed() == 2) {
            if (this.target != null) {
                if (this.target.layer == 1) {
                    ((BattleHero) this.target).setStatusEffect(0);
                    if (this.target.getCurrentHp() > 0) {
                        int atkRoll = GameUtils.randomInt(100);
                        if (this.target.getHitWidth() > atkRoll) {
                            // Strike-back damage is getMpLevelValue times getHitHeight percent,
                            // forced to at most -1 so that it always costs HP. Example: -40 at 50
                            // gives -20, while 10 at 50 gives 5, which becomes -1.
                            int dmg = this.target.getMpLevelValue() * this.target.getHitHeight() / 100;
                            if (dmg >= 0) dmg = -1;
                            this.activeUnit.setHpLevel(dmg);
                            this.activeUnit.addHp(dmg);
                            this.activeUnit.onEvent(3);
                        }
                    }
                }
            } else if (this.targetList != null) {
                for (int i = 0; i < this.targetList.length; i++) {
                    if (this.targetList[i] != null && this.targetList[i].getCurrentHp() > 0
                            && this.targetList[i].layer == 1) {
                        ((BattleHero) this.targetList[i]).setStatusEffect(0);
                        int atkRoll = GameUtils.randomInt(100);
                        if (this.targetList[i].getHitWidth() > atkRoll) {
                            int dmg = this.targetList[i].getMpLevelValue() * this.targetList[i].getHitHeight() / 100;
                            if (dmg >= 0) dmg = -1;
                            this.activeUnit.setHpLevel(dmg);
                            this.activeUnit.addHp(dmg);
                            this.activeUnit.onEvent(3);
                            // Only the first hero whose roll succeeds strikes back; later heroes
                            // in the list are not checked.
                            break;
                        }
                    }
                }
            }
        }
        // The caster is reset and its timed statuses updated after the phase changes, so
        // finishTurn takes over next frame.
        this.phase = 13;
        this.activeUnit.onReset();
        this.animator.updateStatuses(this.activeUnit);
    }

    /**
     * Phase 6, run each frame until the acting hero's animation returns to type 0. It applies
     * escape, steal or strike-back results, flags foes that are now at zero HP, and moves to phase
     * 8 or 13.
     */
    private void resolveAction() {
        if (this.activeUnit.getType() != 0) return;
        Level etf = this.activeUnit.getAnimator();

        if (etf.getSpeed() == 7) {
            // Escape works only outside boss battles and while the hero isEnabled. It clears that
            // flag, resumes the script and ends the battle immediately, skipping the rest of this
            // method.
            if (!this.bossBattle && ((BattleHero) this.activeUnit).isEnabled()) {
                ((BattleHero) this.activeUnit).setEnabled(false);
                GameCanvas.getInstance().restart();
                this.returnHandler.setRunning(true);
                endBattle();
                return;
            } else {
                // A failed escape shows its panel for one second through phase 8.
                this.phase = 8;
                this.stateTime = ScriptGameCanvas.currentTimeMillis();
            }
        } else if (etf.getEffect() == 8) {
            if (((BattleHero) this.activeUnit).hasStolen()) {
                Vector msgs = new Vector();
                // A successful steal adds the gold and the recorded item and equipment drops; a
                // slot holding 0 contributes nothing.
                BattleHero.instanceCount += this.gold;

                for (int i = 0; i < this.lootItems.length; i++) {
                    if (this.lootItems[i] != 0) {
                        GameCanvas.inventory.addPrimaryCount(this.lootItems[i], 1);
                        msgs.addElement("偷取药品 " + PhysicData.nameOf(this.lootItems[i]));
                    }
                    if (this.lootEquip[i] != 0) {
                        GameCanvas.equipment.add(this.lootEquip[i], 1);
                        msgs.addElement("偷取装备 " + EquipData.nameOf(this.lootEquip[i]));
                    }
                }

                if (this.gold != 0) {
                    msgs.addElement("偷取金钱 " + this.gold);
                }

                this.resultLines = new String[msgs.size()];
                msgs.copyInto(this.resultLines);
                this.pagesLeft = (this.resultLines.length + 2) / 3;
                this.pageStart = 0;
            } else {
                this.resultLines = new String[1];
                this.resultLines[0] = "偷取失败";
                this.pagesLeft = 1;
                this.pageStart = 0;
            }

            Font f = Font.getFont(0, 0, 8);
            for (int i = 0; i < this.resultLines.length; i++) {
                if (f.stringWidth(this.resultLines[i]) > this.panelWidth) {
                    this.panelWidth = f.stringWidth(this.resultLines[i]);
                }
            }
            // The panel is at least 120 wide even for short lines.
            if (this.panelWidth < 120) this.panelWidth = 120;

            this.stateTime = ScriptGameCanvas.currentTimeMillis();
            this.phase = 8;
        } else if (etf.getSpeed() == 2) {
            if (this.target != null) {
                if (this.target.getCurrentHp() > 0) {
                    int atkRoll = GameUtils.randomInt(100);
                    if (this.target.getHitWidth() > atkRoll) {
                        int dmg = this.target.getMpLevelValue()
                                * this.target.getHitHeight() / 100;
                        if (dmg >= 0) dmg = -1;
                        this.activeUnit.setHpLevel(dmg);
                        this.activeUnit.addHp(dmg);
                        this.activeUnit.onEvent(3);
                    }
                }
            } else if (this.targetList != null && etf.getLevelId() != 77 && etf.getLevelId() != 78
                    && etf.getLevelId() != 79) {
                for (int i = 0; i < this.targetList.length; i++) {
                    if (this.targetList[i] != null && this.targetList[i].getCurrentHp() > 0) {
                        int atkRoll = GameUtils.randomInt(100);
                        if (this.targetList[i].getHitWidth() > atkRoll) {
                            System.out.println("  oldhurt  " + i + "   "
                                    + this.targetList[i].getMpLevelValue());
                            int dmg = this.targetList[i].getMpLevelValue()
                                    * this.targetList[i].getHitHeight() / 100;
                            System.out.println("  hurt  " + i + "   " + dmg);
                            if (dmg >= 0) dmg = -1;
                            this.activeUnit.setHpLevel(dmg);
                            this.activeUnit.addHp(dmg);
                            this.activeUnit.onEvent(3);
                            break;
                        }
                    }
                }
            }
            this.phase = 13;
            this.activeUnit.onReset();
        } else {
            this.phase = 13;
            this.activeUnit.onReset();
        }

        // Foes at zero HP are flagged as defeated here, before finishTurn removes them.
        if (this.targetList != null) {
            for (int i = 0; i < this.targetList.length; i++) {
                if (this.targetList[i] != null && this.targetList[i].layer == 2
                        && this.targetList[i].getCurrentHp() <= 0) {
                    ((Fighter) this.targetList[i]).defeated = true;
                }
            }
        }
        if (this.target != null && this.target.layer == 2
                && this.target.getCurrentHp() <= 0) {
            ((Fighter) this.target).defeated = true;
        }

        this.animator.updateStatuses(this.activeUnit);
    }

    /**
     * Foes are placed first, then heroes in party order.
     */
    private void rebuildUnitList() {
        this.allUnits = new Actor[this.foes.length + this.party.length];
        for (int i = 0; i < this.foes.length; i++) {
            this.allUnits[i] = this.foes[i];
        }
        for (int i = this.foes.length; i < this.allUnits.length; i++) {
            this.allUnits[i] = this.party[i - this.foes.length];
        }
    }

    /**
     * Returns null when nothing is pending, which the gauge loops compare against.
     */
    private Actor currentUnit() {
        return this.pendingUnits.size() > 0
                ? (Actor) this.pendingUnits.elementAt(0) : null;
    }

    /**
     * Resets and removes the head only when ScriptGameCanvas.checkTamper1() returns false;
     * otherwise the head stays in place.
     */
    private void removeFrontUnit() {
        if (!ScriptGameCanvas.checkTamper1()) {
            ((Actor) this.pendingUnits.elementAt(0)).reset();
            this.pendingUnits.removeElementAt(0);
        }
    }

    /**
     * Each call builds a new array from the head group, so loops that call it per index read the
     * same contents each time.
     */
    private Object[] copyQueueFront() {
        Object[] result = new Object[this.queues[0].size()];
        this.queues[0].copyInto(result);
        return result;
    }

    private Object peekQueueFront() {
        return this.queues[0].elementAt(0);
    }

    /**
     * Drops the head group; does nothing when no group is queued.
     */
    private void popQueue() {
        Vector[] old = this.queues;
        if (old.length > 0) {
            this.queues = null;
            this.queues = new Vector[old.length - 1];
            for (int i = 1; i < old.length; i++) {
                this.queues[i - 1] = old[i];
            }
        }
    }

    /**
     * Releases foes, overlay fields, hero battle state and scene references. The scene must not be
     * updated or rendered after this, because party, allUnits, queues and overlay are null.
     */
    private void endBattle() {
        SpriteSheet.clearCache();
        this.busy = false;

        for (int i = 0; i < this.foes.length; i++) {
            this.foes[i].release();
        }
        this.foes = null;
        this.foeRoster = null;

        this.overlay.itemMenu = null;
        this.overlay.previousMenu = null;
        this.overlay.dialogMenu = null;
        this.overlay.titleLabel = null;
        this.overlay.detailLabel = null;
        this.overlay.cursorImage = null;
        this.overlay.player = null;
        this.overlay.owner = null;
        this.overlay.targets = null;
        this.overlay.leftArrow = null;
        this.overlay.rightArrow = null;
        this.overlay.arrowLeftIdle = null;
        this.overlay.arrowLeftActive = null;
        this.overlay.arrowRightIdle = null;
        this.overlay.arrowRightActive = null;
        this.overlay.panelBackground = null;
        this.overlay = null;

        for (int i = 0; i < this.party.length; i++) {
            this.party[i].releaseBattle();
        }
        this.party = null;

        this.queues = null;
        this.animator = null;
        this.pendingUnits = null;
        this.allUnits = null;
        this.background = null;
        this.returnHandler = null;

        // Called last, after every field is cleared.
        GameCanvas.showMessage(this.returnMap);
    }


    @Override
    public final int compare(Object a, Object b, int key, boolean asc) {
        if (key == 100) {
            Actor ua = (Actor) a;
            Actor ub = (Actor) b;
            if (ua.getFrameIndex() < ub.getFrameIndex()) {
                return asc ? 1 : -1;
            }
            if (ua.getFrameIndex() > ub.getFrameIndex()) {
                return asc ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Performs one load step per call and advances GameCanvas.loadStep once. Steps 2, 4, 10 and 12
     * do work; every other step only advances the counter. Step 12 puts the scene into phase 1,
     * after which update and render may run.
     */
    public final void load() {
        SpriteSheet.clearCache();
        // Step 2 saves the value for the return, creates the engine and prepares each hero.
        if (GameCanvas.getInstance().loadStep == 2) {
            this.returnMap = GameCanvas.getBgSound();
            this.waitingQueue = new int[0];
            this.animator = new BattleEngine(this);
            for (int i = 0; i < this.party.length; i++) {
                this.party[i].prepareBattle();
            }
            GameCanvas.getInstance().loadStep++;
        } else {
            if (GameCanvas.getInstance().loadStep == 4) {
                // The background view on GameCanvas is reloaded, and the image for the skill
                // banner is loaded.
                GameCanvas.getInstance().battleScene.reload();
                this.background = GameUtils.loadImage(RageBar.rageBarFillPath);
                this.refreshNeeded = true;
            } else if (GameCanvas.getInstance().loadStep == 10) {
                // Step 10 needs setupRandom or setupFixed to have run already.
                this.queues = new Vector[0];
                for (int i = 0; i < this.queues.length; i++) {
                    this.queues[i] = new Vector();
                }
                this.pendingUnits = new Vector();
                if (this.setupMode == 0) {
                    spawnFoes();
                    this.bossBattle = false;
                } else {
                    spawnFoesFromList();
                }
                // The roster aliases this first array; finishTurn later points foes at new arrays,
                // so the roster keeps every spawned foe.
                this.foeRoster = this.foes;
                rebuildUnitList();
            } else if (GameCanvas.getInstance().loadStep == 12) {
                // Step 12 creates the overlay, which needs this scene, and starts the battle with
                // the boss or normal music path.
                this.overlay = new ItemSelectScreen(this);
                GameCanvas.getInstance().loadStep++;
                if (this.bossBattle) {
                    GameCanvas.showMessage("/music/boss.mid");
                } else {
                    GameCanvas.showMessage("/music/zhandou.mid");
                }
                this.phase = 1;
                return;
            }
            // Shared increment for steps 4, 10 and the steps that only count.
            GameCanvas.getInstance().loadStep++;
        }
    }

    /**
     * Script resumed when the battle ends; endBattle nulls this field again.
     */
    public final void setReturnHandler(ScriptRunner r) {
        this.returnHandler = r;
    }

    @Override
    public final void handleEvent(ScriptRunner caller, String event) {
    }


    /**
     * Adds a unit to the back of the turn queue; its target group must be pushed with pushQueue or
     * pushQueueArray in the same order.
     */
    public final void addUnit(Actor unit) {
        this.pendingUnits.addElement(unit);
    }

    /**
     * Adds a one-target group at the back, matching the unit most recently added.
     */
    public final void pushQueue(Object item) {
        Vector[] old = this.queues;
        this.queues = new Vector[old.length + 1];
        for (int i = 0; i < old.length; i++) {
            this.queues[i] = old[i];
        }
        this.queues[old.length] = new Vector();
        this.queues[old.length].addElement(item);
    }

    /**
     * The overlay uses this to report when it closes.
     */
    public final void setBusy(boolean val) {
        this.busy = val;
    }

    /**
     * Copies the items into a new Vector, so later changes to the caller's array do not change the
     * queued targets.
     */
    public final void pushQueueArray(Object[] items) {
        Vector[] old = this.queues;
        this.queues = null;
        this.queues = new Vector[old.length + 1];
        for (int i = 0; i < old.length; i++) {
            this.queues[i] = old[i];
        }
        this.queues[old.length] = new Vector();
        for (int i = 0; i < items.length; i++) {
            this.queues[old.length].addElement(items[i]);
        }
    }

    /**
     * Read by finishTurn and updateOutcome, so it must be set before the party falls.
     */
    public final void setOutcome(int val) {
        this.outcome = val;
    }

    public final void setAutoBattle(boolean val) {
        this.autoBattle = val;
    }

    /**
     * Per-frame logic. Unless the battle is over, it updates every unit and charges gauges
     * according to unitSlots, queuing foes or opening hero menus. It then runs the handler for the
     * current phase.
     */
    public final void update() {
        if (this.phase != 12) {
            for (int i = 0; i < this.allUnits.length; i++) {
                this.allUnits[i].update();
            }
            // Labelled so that opening a hero menu can leave the whole mode block, skipping foes
            // for that frame.
            turnCheck: switch (unitSlots) {
                case 1:
                    // Mode 1 charges nothing while a menu is open. The first hero with a full
                    // gauge is queued and gets the overlay; otherwise at most one foe is queued
                    // this frame.
                    if (!this.busy) {
                        for (int i = 0; i < this.party.length; i++) {
                            if (this.party[i].getType() == 7) {
                                this.party[i].onTick();
                            } else {
                                this.party[i].update();
                                if (this.party[i].tickGauge()) {
                                    this.party[i].actionKind = -1;
                                    // A hero for which isActive is true does not get a menu this
                                    // time; its gauge cycle only decays effects.
                                    if (!this.party[i].isActive()) {
                                        addUnit(this.party[i]);
                                        this.overlay.open(this.party[i]);
                                        this.busy = true;
                                        break turnCheck;
                                    }
                                    this.animator.decayEffects(this.party[i]);
                                }
                            }
                        }
                        for (int i = 0; i < this.foes.length; i++) {
                            this.foes[i].update();
                            if (this.foes[i].advanceCharge()) {
                                if (!this.foes[i].isActive()) {
                                    addUnit(this.foes[i]);
                                    this.foes[i].chooseTargets();
                                    // Only the first pending unit moves straight to phase 2; later
                                    // ones wait until finishTurn sets phase 2 again.
                                    if (this.pendingUnits.size() == 1) {
                                        this.phase = 2;
                                    }
                                    break;
                                }
                                this.animator.decayEffects(this.foes[i]);
                            }
                        }
                    }
                    break;
                case 2:
                    // Mode 2 keeps hero gauges running even while a menu is open. Ready heroes
                    // queue by index in waitingQueue, and markReady keeps each from being queued
                    // twice.
                    if (this.autoBattle && !this.locked) {
                        for (int i = 0; i < this.party.length; i++) {
                            // If the hero whose menu is open has died, the overlay is released.
                            if (this.overlay != null && this.party[i] == this.overlay.player) {
                                if (this.party[i].getType() == 7) {
                                    this.busy = false;
                                }
                            } else if (this.party[i].getType() == 7) {
                                this.party[i].onTick();
                            } else if (this.party[i] != currentUnit() && this.party[i].tickGauge()
                                    && !this.party[i].isActionReady()) {
                                int[] old = this.waitingQueue;
                                this.waitingQueue = new int[old.length + 1];
                                System.arraycopy(old, 0, this.waitingQueue, 0, old.length);
                                this.waitingQueue[old.length] = i;
                                this.party[i].markReady(true);
                            }
                        }
                        // Handles only the head of waitingQueue each frame: an active hero just
                        // ticks, while another opens the menu when none is open.
                        if (this.waitingQueue.length > 0) {
                            if (this.party[peekWaiting()].isActive()) {
                                this.party[peekWaiting()].onTick();
                                this.animator.decayEffects(this.party[peekWaiting()]);
                                dequeueWaiting();
                            } else if (!this.busy) {
                                this.overlay.open(this.party[peekWaiting()]);
                                this.busy = true;
                                dequeueWaiting();
                                // This break leaves the mode-2 block, so foes do not charge on the
                                // frame a menu opens.
                                break;
                            }
                        }
                        for (int i = 0; i < this.foes.length; i++) {
                            if (this.foes[i] != currentUnit() && this.foes[i].advanceCharge()) {
                                if (!this.foes[i].isActive()) {
                                    addUnit(this.foes[i]);
                                    this.foes[i].chooseTargets();
                                    if (this.pendingUnits.size() == 1) {
                                        this.phase = 2;
                                    }
                                    break;
                                }
                                this.foes[i].onTick();
                                this.animator.decayEffects(this.foes[i]);
                            }
                        }
                    }
                    break;
                case 3:
                    // Mode 3 ignores autoBattle. The busy check comes before tickGauge, so no
                    // gauge advances while a menu is open, and heroes are not added to
                    // pendingUnits here.
                    if (!this.locked) {
                        for (int i = 0; i < this.party.length; i++) {
                            if (this.overlay != null && this.party[i] == this.overlay.player) {
                                if (this.party[i].getType() == 7) {
                                    this.busy = false;
                                }
                            } else if (this.party[i].getType() == 7) {
                                this.party[i].onTick();
                            } else if (!this.busy && this.party[i] != currentUnit() && this.party[i].tickGauge()) {
                                this.party[i].actionKind = -1;
                                if (!this.party[i].isActive()) {
                                    this.overlay.open(this.party[i]);
                                    this.busy = true;
                                    break turnCheck;
                                }
                                this.animator.decayEffects(this.party[i]);
                                this.party[i].onTick();
                            }
                        }
                        for (int i = 0; i < this.foes.length; i++) {
                            // Foes also wait while a menu is open, and those at 0 HP are skipped.
                            if (!this.busy && this.foes[i] != currentUnit() && this.foes[i].getCurrentHp() > 0
                                    && this.foes[i].advanceCharge()) {
                                if (!this.foes[i].isActive()) {
                                    addUnit(this.foes[i]);
                                    this.foes[i].chooseTargets();
                                    if (this.pendingUnits.size() == 1) {
                                        this.phase = 2;
                                    }
                                    break;
                                }
                                this.foes[i].onTick();
                                this.animator.decayEffects(this.foes[i]);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Open overlay is updated after the gauges, in every phase except 12.
            if (this.busy) {
                this.overlay.update();
            }
        }
        switch (this.phase) {
            case 2:
                if (this.pendingUnits.size() > 0) {
                    this.activeUnit = currentUnit();
                    this.activeUnit.onTick();
                    // A head unit that died while waiting is dropped together with its target
                    // group.
                    if (this.activeUnit.getType() == 7) {
                        removeFrontUnit();
                        popQueue();
                        this.activeUnit = null;
                        break;
                    }
                    // Status 1 is a basic attack.
                    if (this.activeUnit.getStatus() == 1) {
                        if (this.activeUnit.getType() != 1) {
                            this.activeUnit.onEvent(1);
                        }
                        if (this.activeUnit.layer == 1) {
                            // A hero remembers where it stood and aims 45 px to the right of its
                            // target; a dead queued foe is swapped for a random one from foes.
                            this.startX = this.activeUnit.getFrameCount();
                            this.startY = this.activeUnit.getFrameIndex();
                            Fighter foe = (Fighter) peekQueueFront();
                            if (foe.getType() == 7) {
                                foe = this.foes[GameUtils.randomInt(this.foes.length)];
                            }
                            this.target = foe;
                            this.moveX = this.target.getFrameCount() + 45;
                            this.moveY = this.target.getFrameIndex() + 1;
                            BattleEngine.resolveAttack(this.activeUnit, this.target);
                            // Role 93 stuns the foe for 13 ticks instead of 25.
                            if (this.activeUnit.getRoleId() != 93) {
                                foe.setDelay(25);
                            } else {
                                foe.setDelay(13);
                            }
                            ((BattleHero) this.activeUnit).addSpecialPoints(5);
                            this.phase = 5;
                            break;
                        }
                        // A foe attacking a dead hero switches to the first living hero in party
                        // order, or keeps the dead one if none is left.
                        BattleHero hero = (BattleHero) peekQueueFront();
                        if (hero.getType() == 7) {
                            for (int i = 0; i < this.party.length; i++) {
                                if (this.party[i].getType() != 7) {
                                    hero = this.party[i];
                                    break;
                                }
                            }
                        }
                        this.target = hero;
                        // Foes with role above 58 and several frames jump next to the hero and
                        // keep their own position in moveX/moveY for phase 10. Sequences of 80 or
                        // more use the -18 and +8 offsets.
                        if (this.activeUnit.getRoleId() > 58 && this.activeUnit.hasMultipleFrames()) {
                            this.moveX = this.activeUnit.getFrameCount() - ((Fighter) this.activeUnit).width / 2;
                            this.moveY = this.activeUnit.getFrameIndex();
                            if (this.activeUnit.getSequenceLength() < 80) {
                                this.activeUnit.setX(this.target.getFrameCount() - this.activeUnit.getGroupId() - 22);
                                this.activeUnit.setY(this.target.getFrameIndex() + 1);
                            } else {
                                this.activeUnit.setX(this.target.getFrameCount() - this.activeUnit.getGroupId() - 18);
                                this.activeUnit.setY(this.target.getFrameIndex() + 8);
                            }
                            hero.setStunTimer(13);
                        }
                        BattleEngine.resolveAttack(this.activeUnit, this.target);
                        hero.addSpecialPoints(3);
                        this.phase = 10;
                        break;
                    }
                    // Status 2 is a skill. getSide picks the allied side (1) or the opposing side
                    // (2), and getTargetMode picks single or group targeting.
                    if (this.activeUnit.getStatus() == 2) {
                        if (this.activeUnit.getType() != 2) {
                            this.activeUnit.onEvent(2);
                        }
                        Level etf = this.activeUnit.getAnimator();
                        int area = etf.getTargetMode();
                        int side = etf.getSide();
                        if (this.activeUnit.layer == 1) {
                            switch (side) {
                                // Hero skill on the party: modes 0 and 1 hit one queued hero, and
                                // other modes hit the group with dead members left as null.
                                case 1: {
                                    if (area == 0) {
                                        BattleHero ally = (BattleHero) peekQueueFront();
                                        this.target = ally;
                                        this.animator.applyBasicAttack(this.activeUnit, ally);
                                        break;
                                    }
                                    if (area == 1) {
                                        BattleHero ally = (BattleHero) peekQueueFront();
                                        this.target = ally;
                                        this.animator.applyBasicAttack(this.activeUnit, ally);
                                        break;
                                    }
                                    BattleHero[] allies = new BattleHero[copyQueueFront().length];
                                    for (int i = 0; i < allies.length; i++) {
                                        allies[i] = (BattleHero) copyQueueFront()[i];
                                    }
                                    for (int i = 0; i < allies.length; i++) {
                                        if (allies[i].getType() == 7) {
                                            allies[i] = null;
                                        }
                                    }
                                    this.targetList = allies;
                                    this.animator.applySkill(this.activeUnit, allies);
                                    break;
                                }
                                // Hero skill on foes earns 5 special points. Mode 1 retargets a
                                // dead foe at random, mode 2 replaces dead targets where possible,
                                // and other modes leave them null.
                                case 2: {
                                    ((BattleHero) this.activeUnit).addSpecialPoints(5);
                                    if (area == 1) {
                                        Fighter foe = (Fighter) peekQueueFront();
                                        if (foe.getType() == 7) {
                                            foe = this.foes[GameUtils.randomInt(this.foes.length)];
                                        }
                                        this.target = foe;
                                        this.animator.applyBasicAttack(this.activeUnit, this.target);
                                        foe.setDelay(13);
                                        break;
                                    }
                                    if (area == 2) {
                                        Fighter[] targets = new Fighter[copyQueueFront().length];
                                        for (int i = 0; i < targets.length; i++) {
                                            targets[i] = (Fighter) copyQueueFront()[i];
                                            if (targets[i].getType() == 7) {
                                                // A dead target in a group spell is replaced by a
                                                // live foe that the spell does not hit yet (foes
                                                // holds only live ones), or left empty.
                                                targets[i] = null;
                                                for (int j = 0; j < this.foes.length && targets[i] == null; j++) {
                                                    if (!this.queues[0].contains(this.foes[j]) && (i == 0 || this.foes[j] != targets[0])) {
                                                        targets[i] = this.foes[j];
                                                    }
                                                }
                                            }
                                            if (targets[i] != null) {
                                                targets[i].setDelay(16);
                                            }
                                        }
                                        this.targetList = targets;
                                        this.animator.applySkill(this.activeUnit, targets);
                                        break;
                                    }
                                    Fighter[] targets = new Fighter[copyQueueFront().length];
                                    for (int i = 0; i < targets.length; i++) {
                                        targets[i] = (Fighter) copyQueueFront()[i];
                                        if (targets[i].getType() == 7) {
                                            targets[i] = null;
                                        } else {
                                            targets[i].setDelay(24);
                                        }
                                    }
                                    this.targetList = targets;
                                    this.animator.applySkill(this.activeUnit, targets);
                                    // Level ids 77, 78 and 79 also use up one extra action count.
                                    int levelId = etf.getLevelId();
                                    if (levelId != 77 && levelId != 78 && levelId != 79) {
                                        break;
                                    }
                                    ((BattleHero) this.activeUnit).decrementActionCount();
                                    break;
                                }
                                default:
                                    break;
                            }
                            // MP cost is paid once per cast, whatever the side or mode, including
                            // sides that matched no case.
                            this.activeUnit.addMp(-this.activeUnit.getAnimator().getCost());
                            this.phase = 6;
                            // actionKind records the speed value of the skill; the gauge loops
                            // reset it to -1 when a hero's turn comes up.
                            this.activeUnit.actionKind = etf.getSpeed();
                            break;
                        }
                        // Foe skill: side 1 targets fellow foes, and side 2 targets heroes, who
                        // are stunned for 13 and gain 3 special points each.
                        switch (side) {
                            case 1: {
                                if (area == 1) {
                                    Fighter ally = (Fighter) peekQueueFront();
                                    if (ally.getType() == 7) {
                                        ally = this.foes[GameUtils.randomInt(this.foes.length)];
                                    }
                                    this.target = ally;
                                    this.animator.applyBasicAttack(this.activeUnit, ally);
                                    break;
                                }
                                Fighter[] allies = new Fighter[copyQueueFront().length];
                                for (int i = 0; i < allies.length; i++) {
                                    allies[i] = (Fighter) copyQueueFront()[i];
                                    if (allies[i].getType() == 7) {
                                        allies[i] = null;
                                    }
                                }
                                this.targetList = allies;
                                this.animator.applySkill(this.activeUnit, allies);
                                break;
                            }
                            case 2: {
                                if (area == 1) {
                                    BattleHero hero = (BattleHero) peekQueueFront();
                                    if (hero.getType() == 7) {
                                        for (int i = 0; i < this.party.length; i++) {
                                            if (this.party[i].getType() != 7) {
                                                hero = this.party[i];
                                                break;
                                            }
                                        }
                                    }
                                    this.target = hero;
                                    hero.setStunTimer(13);
                                    hero.addSpecialPoints(3);
                                    this.animator.applyBasicAttack(this.activeUnit, this.target);
                                    break;
                                }
                                // Dead heroes in the group are replaced by living ones where
                                // possible, with the pairing rule below.
                                BattleHero[] heroes = new BattleHero[copyQueueFront().length];
                                for (int i = 0; i < heroes.length; i++) {
                                    heroes[i] = (BattleHero) copyQueueFront()[i];
                                }
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].getType() == 7) {
                                        heroes[i] = null;
                                        // pick a living hero that the paired slot does not already hold
                                        for (int j = 0; j < this.party.length; j++) {
                                            // i ^ 1 pairs slots 0/1, 2/3 and so on, so a
                                            // replacement hero does not duplicate its partner
                                            // slot; a last odd slot has no partner.
                                            if (this.party[j].getType() != 7 && ((i ^ 1) >= heroes.length || this.party[j] != heroes[i ^ 1])) {
                                                heroes[i] = this.party[j];
                                                break;
                                            }
                                        }
                                    }
                                    if (heroes[i] != null) {
                                        heroes[i].addSpecialPoints(3);
                                        heroes[i].setStunTimer(13);
                                    }
                                }
                                this.targetList = heroes;
                                this.animator.applySkill(this.activeUnit, heroes);
                                break;
                            }
                            default:
                                break;
                        }
                        // Foe skills resolve in phase 11, hero skills in phase 6.
                        this.phase = 11;
                        break;
                    }
                    // Status 6 is an item, used only by heroes.
                    if (this.activeUnit.getStatus() == 6) {
                        if (this.activeUnit.getType() != 6) {
                            this.activeUnit.onEvent(6);
                        }
                        // Item level 9 heals every living hero in the queued group.
                        if (((BattleHero) this.activeUnit).currentItem().getLevel() == 9) {
                            BattleHero[] heroes = new BattleHero[copyQueueFront().length];
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i] = (BattleHero) copyQueueFront()[i];
                            }
                            this.targetList = heroes;
                            PhysicData item = ((BattleHero) this.activeUnit).currentItem();
                            int kind = item.getLevel();
                            for (int i = 0; i < heroes.length; i++) {
                                if (heroes[i] != null) {
                                    switch (kind) {
                                        case 9:
                                            if (heroes[i].getType() != 7) {
                                                // Group heal amount is percent of getMaxHp plus a
                                                // flat bonus. Example: 200 at 10% plus 5 gives 25.
                                                int amount = heroes[i].getMaxHp() * item.getPower() / 100
                                                        + item.getSpeed();
                                                heroes[i].setFacing(amount);
                                                heroes[i].addHp(amount);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            this.target = (Actor) peekQueueFront();
                            BattleHero user = (BattleHero) this.activeUnit;
                            BattleHero hero = (BattleHero) this.target;
                            PhysicData item = user.currentItem();
                            // Item kinds: 0 heals HP, 2 restores MP, 3 revives and restores both,
                            // 4 restores both, 5 to 7 remove one status code each, and 8 removes
                            // all. Heal amounts are percent of the maximum plus getSpeed as a flat
                            // bonus.
                            switch (item.getLevel()) {
                                case 0:
                                    if (hero.getType() != 7) {
                                        int amount = hero.getMaxHp() * item.getPower() / 100 + item.getSpeed();
                                        hero.setFacing(amount);
                                        hero.addHp(amount);
                                    }
                                    break;
                                case 2:
                                    if (hero.getType() != 7) {
                                        int amount = hero.getMaxMp() * item.getPower() / 100 + item.getSpeed();
                                        hero.setFacing(amount);
                                        hero.addMp(amount);
                                    }
                                    break;
                                case 3: {
                                    if (hero.getType() == 7) {
                                        hero.onEvent(0);
                                    }
                                    // Kind 3 uses getSpeed as an MP percent, not a flat bonus.
                                    // Example: max HP 300 at power 50 gives 150, and max MP 100 at
                                    // 20 gives 20.
                                    int hp = hero.getMaxHp() * item.getPower() / 100;
                                    int mp = hero.getMaxMp() * item.getSpeed() / 100;
                                    hero.addHp(hp);
                                    hero.addMp(mp);
                                    break;
                                }
                                case 4:
                                    if (hero.getType() != 7) {
                                        int hp = hero.getMaxHp() * item.getPower() / 100 + item.getSpeed();
                                        int mp = hero.getMaxMp() * item.getPower() / 100 + item.getSpeed();
                                        hero.setFacing(hp);
                                        hero.addHp(hp);
                                        hero.addMp(mp);
                                    }
                                    break;
                                case 5:
                                    // Codes 2, 3 and 9 are the same status effect codes that
                                    // render names when a hero is hit.
                                    hero.removeTarget(2);
                                    break;
                                case 6:
                                    hero.removeTarget(3);
                                    break;
                                case 7:
                                    hero.removeTarget(9);
                                    break;
                                case 8:
                                    hero.clearTargets();
                                    break;
                                default:
                                    break;
                            }
                        }
                        this.phase = 7;
                    }
                }
                break;
            // Hero melee: movement follows attackStep each frame, and when the animation returns
            // to type 0 the hero is put back, the target may counter, and the turn closes.
            case 5: {
                BattleHero hero = (BattleHero) this.activeUnit;
                // Role 93 stays at the target spot on every frame until the animation ends.
                if (hero.getRoleId() == 93) {
                    this.activeUnit.setX(this.moveX);
                    this.activeUnit.setY(this.moveY);
                }
                if (hero.attackStep == 1) {
                    this.activeUnit.setX(this.moveX);
                    this.activeUnit.setY(this.moveY);
                } else if (hero.attackStep == 4) {
                    this.activeUnit.setX(this.startX);
                    this.activeUnit.setY(this.startY);
                }
                if (this.activeUnit.getType() == 0) {
                    this.activeUnit.setX(this.startX);
                    this.activeUnit.setY(this.startY);
                    int roll = GameUtils.randomInt(100);
                    int power = this.target.getMpLevelValue();
                    // counterattack
                    if (power < 0 && this.target.getCurrentHp() > 0 && this.target.getFrameWidth() > roll) {
                        int dmg = power * this.target.getFrameHeight() / 100;
                        if (dmg >= 0) dmg = -1;
                        System.out.println("反击   " + dmg);
                        this.activeUnit.addHp(dmg);
                        this.activeUnit.setHpLevel(dmg);
                        this.activeUnit.onEvent(3);
                    }
                    // A foe killed by this hit is flagged as defeated for finishTurn.
                    if (this.target != null && this.target.layer == 2 && this.target.getCurrentHp() <= 0) {
                        ((Fighter) this.target).defeated = true;
                    }
                    this.phase = 13;
                    this.animator.updateStatuses(this.activeUnit);
                }
                break;
            }
            case 6:
                resolveAction();
                break;
            case 7:
                // The item resolves when the animation ends. With locked set, the same hero's menu
                // reopens at once and status updates are skipped.
                if (this.activeUnit.getType() == 0) {
                    this.phase = 13;
                    ((BattleHero) this.activeUnit).finishItem();
                    if (this.locked) {
                        this.overlay.open((BattleHero) this.activeUnit);
                        this.busy = true;
                        break;
                    }
                    this.animator.updateStatuses(this.activeUnit);
                }
                break;
            case 8:
                // Phase 8 panels stay up for one second, then the turn closes.
                if (ScriptGameCanvas.currentTimeMillis() - this.stateTime > 1000L) {
                    this.phase = 13;
                    this.activeUnit.onReset();
                }
                break;
            case 10:
                // Foe melee finishes by moving a large foe back to its saved position, then
                // applying any hero counter by the same rule as phase 5.
                if (this.activeUnit.getType() == 0) {
                    if (this.activeUnit.getRoleId() > 58 && this.activeUnit.hasMultipleFrames()) {
                        this.activeUnit.moveTo(this.moveX, this.moveY);
                    }
                    int roll = GameUtils.randomInt(100);
                    int power = this.target.getMpLevelValue();
                    // counterattack
                    if (power < 0 && this.target.getCurrentHp() > 0 && this.target.getFrameWidth() > roll) {
                        System.out.println("select.getFrameWidth()   " + this.target.getFrameWidth());
                        int dmg = power * this.target.getFrameHeight() / 100;
                        if (dmg >= 0) dmg = -1;
                        this.activeUnit.addHp(dmg);
                        this.activeUnit.setHpLevel(dmg);
                        this.activeUnit.onEvent(3);
                    }
                    this.phase = 13;
                    this.animator.updateStatuses(this.activeUnit);
                }
                break;
            case 11:
                resolveAiAction();
                break;
            case 12:
                // Battle over: rewards on victory, otherwise the defeat flow.
                if (this.victory) {
                    updateLootPages();
                    break;
                }
                updateOutcome();
                break;
            case 13:
                finishTurn();
                break;
            default:
                break;
        }
    }


    /**
     * Random encounter setup; count and levels are read at load step 10.
     */
    public final void setupRandom(int count, int lvlLow, int lvlHigh) {
        this.groupSize = count;
        this.minLevel = lvlLow;
        this.maxLevel = lvlHigh;
        this.setupMode = 0;
    }


    /**
     * Fixed encounter setup. The arrays are kept by reference and must hold at least count
     * entries.
     */
    public final void setupFixed(int count, int[] levels, int[] ids) {
        this.enemyCount = count;
        this.enemyLevels = levels;
        this.enemyIds = ids;
        this.setupMode = 1;
    }


    /**
     * Draws the background view, then the units in getFrameIndex order, then the HUD,
     * phase-specific effects or panels, and finally the open overlay on top.
     */
    public final void render(GraphicsWrapper g) {
        GameCanvas.getInstance().battleScene.draw(g);

        // Sorting in place each frame keeps lower units painted over higher ones.
        GameUtils.sort(this.allUnits, 0, this.allUnits.length - 1, false, 100, this);
        for (int i = 0; i < this.allUnits.length; i++) {
            // Dead foes are hidden, but dead heroes are still drawn.
            if (this.allUnits[i].getType() != 7 || this.allUnits[i].layer != 2) {
                this.allUnits[i].paint(g);
            }
        }

        if (this.refreshNeeded) {
            for (int i = 0; i < this.party.length; i++) {
                this.party[i].drawActionBar(g);
                this.party[i].drawHud(g);
            }
        }

        // Only phases 7, 8, 6, 11 and 12 add drawing of their own.
        switch (this.phase) {
            case 7:
                drawTargetMarkers(g);
                break;
            case 8:
                drawResultPanel(g);
                break;
            case 11:
            case 6: {
                // Skill effects are drawn only while the caster is in skill animation type 2 and
                // the effect state is 2.
                if (this.pendingUnits.size() > 0
                        && this.activeUnit.getType() == 2) {
                    Level etf = this.activeUnit.getAnimator();
                    if (etf != null && etf.state == 2) {
                        int effType = etf.getTargetMode();
                        if (effType != 0) {
                            // Single-target mode draws at the target. When a foe hits a hero that
                            // has a status effect, codes 9, 2 and 3 get their names in the
                            // message.
                            if (effType == 1) {
                                etf.paintSprite(g, this.target.getFrameCount(),
                                        this.target.getFrameIndex());
                                if (this.activeUnit.layer == 2
                                        && this.target.layer == 1) {
                                    int rage = ((BattleHero) this.target).getStatusEffect();
                                    if (rage != 0) {
                                        String rageName = null;
                                        if (rage == 9) rageName = "定身";
                                        else if (rage == 2) rageName = "撕裂";
                                        else if (rage == 3) rageName = "毒";
                                        g.setColor(-1);
                                        g.drawString(this.target.getName()
                                                + "中了" + rageName,
                                                GameLoopCanvas.getScreenWidth() / 2,
                                                this.lineHeight * 2 + 3, 17);
                                    }
                                }
                            } else if (effType == 2 || effType == 3) {
                                String nameList = "";
                                int poisonState = 0;
                                for (int i = 0; i < this.targetList.length; i++) {
                                    if (this.targetList[i] != null) {
                                        if (this.activeUnit.layer == 2
                                                && this.targetList[i].layer == 1) {
                                            int rage = ((BattleHero) this.targetList[i]).getStatusEffect();
                                            if (rage != 0) {
                                                poisonState = rage;
                                                if (rage == 3) {
                                                    nameList = nameList
                                                            + this.targetList[i].getName()
                                                            + " ";
                                                } else {
                                                    poisonState = 0;
                                                }
                                            }
                                        }
                                        etf.paintSprite(g,
                                                this.targetList[i].getFrameCount(),
                                                this.targetList[i].getFrameIndex());
                                    }
                                }
                                if (poisonState != 0) {
                                    g.setColor(-1);
                                    g.drawString(nameList + "中了毒",
                                            GameLoopCanvas.getScreenWidth() / 2,
                                            this.lineHeight * 2 + 4, 17);
                                }
                                // Skills with speed 2 shake the screen unless their type is 1, 2,
                                // 3 or 5.
                                if (etf.getSpeed() == 2
                                        && etf.getType() != 1 && etf.getType() != 2
                                        && etf.getType() != 3 && etf.getType() != 5) {
                                    GameCanvas.getInstance().battleScene.startShake(true);
                                }
                                etf.paint(g);
                            }
                        }
                    }

                    // A foe caster gets a one-line banner with its name and the skill title,
                    // clipped to a strip one line high; the clip is then reset to the full screen.
                    if (this.activeUnit.layer == 2) {
                        g.setClip(0, this.lineHeight + 2, 240, this.lineHeight + 2);
                        g.drawImage(this.background, 0, 2, 0);
                        g.setColor(-1);
                        g.drawString(this.activeUnit.getName() + "使用"
                                + this.activeUnit.getAnimator().getTitle(),
                                2, this.lineHeight + 3, 0);
                        g.setClip(0, 0,
                                GameLoopCanvas.getScreenWidth(),
                                GameLoopCanvas.getScreenHeight());
                    }
                }
                break;
            }
            case 12:
                drawBattleResult(g);
                break;
        }

        // The overlay is painted last so that it stays on top, except while the result screen is
        // shown.
        if (this.busy && this.phase != 12) {
            this.overlay.paint(g);
        }
    }


    /**
     * Lets the overlay and engine move the turn to another phase; the values are those listed on
     * the phase field.
     */
    public final void setPhase(int val) {
        this.phase = val;
    }

    /**
     * Turns the party HUD drawing in render on or off.
     */
    public final void setRefreshNeeded(boolean val) {
        this.refreshNeeded = val;
    }

    /**
     * See locked: it pauses gauges in modes 2 and 3 and reopens the menu after items.
     */
    public final void setLocked(boolean val) {
        this.locked = val;
    }

}
