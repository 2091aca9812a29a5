/*
 * Loads one effect record from the "/magic.db" table by id, then animates and draws it as sprites
 * and randomly scattered particles whose layout and motion depend on a numeric type code. The
 * caller runs loadLevel first, because setupLevel reads the type and param it stores. Nothing
 * happens until the public state field is set to 2 from outside. While state is 2, update, paint
 * and paintSprite each build the sprites through setupLevel if mainSprite is still null, so setup
 * happens lazily on the first pass. When an effect ends, update sets state back to 1 and calls
 * release.
 */
package battle;

import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.SpriteSheet;
import app.battle.BattleScene;
import app.game.TableReader;

public final class Level {
    private String title;
    private SpriteSheet mainSprite;
    private SpriteSheet secondSprite;
    private SpriteSheet thirdSprite;
    /**
     * Two animation indices decoded from param for types 3 and 5: the sprite starts on lanes[0]
     * and later switches to lanes[1].
     */
    private int[] lanes;
    /**
     * Two copies of one animation, used by index parity (i % 2) in the staggered particle loops,
     * so neighbouring particles draw from different copies.
     */
    private SpriteSheet[] sprites;
    /**
     * Second pair of copies, built only for types 7 and 17, indexed by parity like sprites.
     */
    private SpriteSheet[] altSprites;
    /**
     * Type code from field 5; it selects the branch in setupLevel, update, paint and paintSprite.
     */
    private int type;
    /**
     * Animation indices packed two decimal digits each; setupLevel splits it and subtracts 1 from
     * each part.
     */
    private int param;
    private int speed;
    private int side;
    private int targetMode;
    private int effect;
    private int cost;
    private int chance;
    private int power;
    /**
     * Returned by getTurns; no code in this class changes it.
     */
    private int turns = 3;
    /**
     * Particle positions for the main layer; arrays of 8 from initSprites, or of 25 or 15 for
     * types 8 and 14.
     */
    private int[] xPositions;
    private int[] yPositions;
    /**
     * Positions for the second sprite layer; the length depends on type.
     */
    private int[] enemyXs;
    private int[] enemyYs;
    /**
     * Positions for the third layer, used only by types 9 and 10.
     */
    private int[] pickupXs;
    private int[] pickupYs;
    /**
     * Frames left for the timed types; setupLevel sets it to 30 or 35 and update ends the effect
     * at zero.
     */
    private int timer;
    /**
     * startFrame and endFrame form the half-open window [startFrame, endFrame) of particle indices
     * that the staggered loops draw.
     */
    private int startFrame;
    private int endFrame;
    /**
     * Animation cycles left before checkFinished reports completion; it is restored to 1 after
     * each completion.
     */
    private int repeatCount;
    /**
     * Set once the last frame is reached and cleared when the animation is back at frame 0, so a
     * finished cycle is detected across two calls.
     */
    private boolean finished;
    private int levelId;
    /**
     * 2 means playing; any other value makes update and both paint methods do nothing except set
     * the clip.
     */
    public int state = 1;
    /**
     * Read once at construction, so later changes to the screen width do not affect layout.
     */
    private int screenWidth = GameLoopCanvas.getScreenWidth();
    /**
     * Height of the painting clip and base row for particles placed by initSprites.
     */
    private int groundY = 234;

    /**
     * Builds the two staggered sprite copies on animation frameIndex-1 and makes mainSprite the
     * first, so mainSprite's frame drives the window in advanceAnimation. It lays out 8 particles
     * two per row: i/2 picks the row, e.g. i=5 gives y = 234 - 60 - jitter - 20 = 154 - jitter.
     * extraSparse moves x from the 20–120 band to the 130–230 band. The window resets to [0,1)
     * with one repeat.
     */
    private void initSprites(int frameIndex, SpriteSheet source, boolean extraSparse) {
        sprites = new SpriteSheet[2];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new SpriteSheet(source);
            sprites[i].setAnimation(frameIndex - 1);
        }
        mainSprite = sprites[0];

        xPositions = new int[8];
        yPositions = new int[8];
        for (int i = 0; i < xPositions.length; i++) {
            int jitter = GameUtils.randomInt(20);
            if (extraSparse) {
                xPositions[i] = GameUtils.randomRange(130, 230);
            } else {
                xPositions[i] = GameUtils.randomRange(20, 120);
            }
            yPositions[i] = groundY - i / 2 * 30 - jitter - 20;
        }
        startFrame = 0;
        endFrame = 1;
        repeatCount = 1;
    }

    /**
     * Returns field 1, or an empty string when the lookup yields null.
     */
    public static String loadTitle(int levelId) {
        String value = TableReader.lookup("/magic.db", String.valueOf(levelId), 1);
        return value != null ? value : "";
    }

    /**
     * Returns field 13 as looked up, with no null replacement.
     */
    public static String loadHint(int levelId) {
        return TableReader.lookup("/magic.db", String.valueOf(levelId), 13);
    }

    public static int loadSide(int levelId) {
        // Field 8 packs two numbers: the hundreds and up give the side, e.g. 1205 gives 12.
        return Integer.parseInt(TableReader.lookup("/magic.db", String.valueOf(levelId), 8)) / 100;
    }

    public static int loadTargetMode(int levelId) {
        // The last two digits of field 8 give the target mode, e.g. 1205 gives 5.
        return Integer.parseInt(TableReader.lookup("/magic.db", String.valueOf(levelId), 8)) % 100;
    }

    /**
     * Each static loader does its own lookup and parses the field, so it throws
     * NumberFormatException if the field is not a decimal integer. loadLevel reads the same fields
     * into instance state.
     */
    public static int loadEffect(int levelId) {
        return Integer.parseInt(TableReader.lookup("/magic.db", String.valueOf(levelId), 9));
    }

    public static int loadChance(int levelId) {
        return Integer.parseInt(TableReader.lookup("/magic.db", String.valueOf(levelId), 10));
    }

    public static int loadPower(int levelId) {
        return Integer.parseInt(TableReader.lookup("/magic.db", String.valueOf(levelId), 11));
    }

    public static int loadCost(int levelId) {
        return Integer.parseInt(TableReader.lookup("/magic.db", String.valueOf(levelId), 12));
    }

    public static int loadSpeed(int levelId) {
        return Integer.parseInt(TableReader.lookup("/magic.db", String.valueOf(levelId), 7));
    }

    public static int loadType(int levelId) {
        // Drops the last digit of field 14, e.g. 63 gives 6. This value comes from field 14,
        // unlike getType, which returns field 5. SortedIntList compares ids by it.
        return Integer.parseInt(TableReader.lookup("/magic.db", String.valueOf(levelId), 14)) / 10;
    }

    /**
     * Call it after nextFrame. On the last frame (frame + 1 >= count) it latches finished. When
     * the frame next reads 0 it uses up one repeat, and after the last repeat it returns false
     * once and resets repeatCount to 1. Example with 4 frames and repeatCount 1: at frame 3
     * finished is set, and at frame 0 the count drops to 0 and the method returns false. Every
     * other call returns true.
     */
    private boolean checkFinished() {
        if (repeatCount > 0 && mainSprite.getFrame() + 1 >= mainSprite.getFrameCount()) {
            finished = true;
        }
        if (finished && mainSprite.getFrame() == 0) {
            finished = false;
            repeatCount--;
            if (repeatCount <= 0) {
                repeatCount = 1;
                return false;
            }
        }
        return true;
    }

    /**
     * Steps mainSprite and moves the particle window. Reaching frame 2 widens the window by one,
     * so the next particle starts while the current one is still playing. A finished cycle slides
     * the window forward by one, e.g. [0,2) to [1,3). Once endFrame has reached the array length,
     * the next finished cycle resets the window to [0,1).
     */
    private void advanceAnimation() {
        mainSprite.nextFrame();
        if (mainSprite.getFrame() == 2 && endFrame < xPositions.length) {
            endFrame++;
        }
        if (!checkFinished() && startFrame < xPositions.length) {
            startFrame++;
            if (endFrame < xPositions.length) {
                endFrame++;
            } else {
                startFrame = 0;
                endFrame = 1;
            }
        }
    }

    /**
     * Drops the three single sprite references and clears the SpriteSheet cache. The sprites and
     * altSprites arrays and the positions are kept. Because mainSprite becomes null, a later pass
     * in state 2 rebuilds everything through setupLevel.
     */
    public final void release() {
        if (mainSprite != null) {
            SpriteSheet.clearCache();
            mainSprite = null;
        }
        if (secondSprite != null) {
            SpriteSheet.clearCache();
            secondSprite = null;
        }
        if (thirdSprite != null) {
            SpriteSheet.clearCache();
            thirdSprite = null;
        }
        SpriteSheet.clearCache();
    }

    /**
     * Field 8 is split into side (/100) and target mode (%100), the same way the static loaders
     * split it. All lookups go through TableReader before the single close at the end, so this
     * must finish before any other table access relies on a fresh open.
     */
    public final void loadLevel(int levelId) {
        this.levelId = levelId;
        String queryId = String.valueOf(levelId);
        title = TableReader.lookup("/magic.db", queryId, 1);
        Integer.parseInt(TableReader.lookup("/magic.db", queryId, 2));
        Integer.parseInt(TableReader.lookup("/magic.db", queryId, 3));
        Integer.parseInt(TableReader.lookup("/magic.db", queryId, 4));
        type = Integer.parseInt(TableReader.lookup("/magic.db", queryId, 5));
        param = Integer.parseInt(TableReader.lookup("/magic.db", queryId, 6));
        speed = Integer.parseInt(TableReader.lookup("/magic.db", queryId, 7));
        side = Integer.parseInt(TableReader.lookup("/magic.db", queryId, 8)) / 100;
        targetMode = Integer.parseInt(TableReader.lookup("/magic.db", queryId, 8)) % 100;
        effect = Integer.parseInt(TableReader.lookup("/magic.db", queryId, 9));
        chance = Integer.parseInt(TableReader.lookup("/magic.db", queryId, 10));
        power = Integer.parseInt(TableReader.lookup("/magic.db", queryId, 11));
        cost = Integer.parseInt(TableReader.lookup("/magic.db", queryId, 12));
        TableReader.lookup("/magic.db", queryId, 13);
        Integer.parseInt(TableReader.lookup("/magic.db", queryId, 14));
        Integer.parseInt(TableReader.lookup("/magic.db", queryId, 14));
        TableReader.close();
    }

    // param packs one animation index per two decimal digits
    public final void setupLevel(SpriteSheet source) {
        // Type 1 uses one sprite on animation param-1; it is drawn by paintSprite and ends after
        // one cycle.
        if (type == 1) {
            mainSprite = new SpriteSheet(source);
            mainSprite.setAnimation(param - 1);
            repeatCount = 1;
        } else if (type == 2) {
            // Type 2 overlays two sprites, e.g. param 1203 gives animations 11 and 2.
            int firstFrame = param / 100;
            int secondFrame = param % 100;
            mainSprite = new SpriteSheet(source);
            secondSprite = new SpriteSheet(source);
            mainSprite.setAnimation(firstFrame - 1);
            secondSprite.setAnimation(secondFrame - 1);
            repeatCount = 1;
        } else if (type == 3) {
            // Type 3 plays lanes[0] and then lanes[1] on the same sprite; update performs the
            // switch.
            int firstFrame = param / 100;
            int secondFrame = param % 100;
            lanes = new int[] { firstFrame - 1, secondFrame - 1 };
            mainSprite = new SpriteSheet(source);
            mainSprite.setAnimation(lanes[0]);
            repeatCount = 1;
        } else if (type == 5) {
            int firstFrame = param / 100;
            int secondFrame = param % 100;
            lanes = new int[] { firstFrame - 1, secondFrame - 1 };
            mainSprite = new SpriteSheet(source);
            mainSprite.setAnimation(lanes[0]);
            // Type 5 starts near the right edge; update moves it left and paintSprite switches it
            // to lanes[1] once it is close to the target x.
            mainSprite.setX(screenWidth - 50);
            repeatCount = 1;
        } else if (type == 8) {
            // Type 8 scatters 25 particles three per row and 15 two per row, e.g. particle 7
            // starts at y = 40 + 2*20 + jitter = 80 + jitter.
            int firstFrame = param / 100;
            int secondFrame = param % 100;
            mainSprite = new SpriteSheet(source);
            mainSprite.setAnimation(firstFrame - 1);
            secondSprite = new SpriteSheet(source);
            secondSprite.setAnimation(secondFrame - 1);
            xPositions = new int[25];
            yPositions = new int[25];
            enemyXs = new int[15];
            enemyYs = new int[15];
            for (int i = 0; i < xPositions.length; i++) {
                int x = GameUtils.randomRange(5, screenWidth);
                int jitter = GameUtils.randomInt(10);
                xPositions[i] = x;
                yPositions[i] = 40 + i / 3 * 20 + jitter;
            }
            for (int i = 0; i < enemyXs.length; i++) {
                int x = GameUtils.randomRange(10, screenWidth);
                int jitter = GameUtils.randomInt(10);
                enemyXs[i] = x;
                enemyYs[i] = 40 + i / 2 * 30 + jitter;
            }
            timer = 30;
        } else if (type == 14) {
            // Type 14 splits param into three two-digit parts, e.g. 10203 gives 1, 2 and 3.
            // mainSprite takes the third part, secondSprite the first and thirdSprite the second.
            // Rows start near y 180 instead of 40.
            int firstFrame = param / 10000;
            int secondFrame = param % 10000 / 100;
            int thirdFrame = param % 100;
            mainSprite = new SpriteSheet(source);
            mainSprite.setAnimation(thirdFrame - 1);
            secondSprite = new SpriteSheet(source);
            secondSprite.setAnimation(firstFrame - 1);
            thirdSprite = new SpriteSheet(source);
            thirdSprite.setAnimation(secondFrame - 1);
            xPositions = new int[15];
            yPositions = new int[15];
            enemyXs = new int[8];
            enemyYs = new int[8];
            for (int i = 0; i < xPositions.length; i++) {
                int x = GameUtils.randomRange(5, screenWidth);
                int jitter = GameUtils.randomInt(10);
                xPositions[i] = x;
                yPositions[i] = 181 + i / 3 * 20 + jitter;
            }
            for (int i = 0; i < enemyXs.length; i++) {
                int x = GameUtils.randomRange(10, screenWidth);
                int jitter = GameUtils.randomInt(10);
                enemyXs[i] = x;
                enemyYs[i] = 180 + i / 2 * 30 + jitter;
            }
            timer = 35;
        } else if (type == 9 || type == 10) {
            // Types 9 and 10 use the same three-part split. secondSprite and thirdSprite take the
            // first two parts, and initSprites takes the third for the staggered layer, which also
            // sets mainSprite.
            int firstFrame = param / 10000;
            int secondFrame = param % 10000 / 100;
            int thirdFrame = param % 100;
            secondSprite = new SpriteSheet(source);
            secondSprite.setAnimation(firstFrame - 1);
            thirdSprite = new SpriteSheet(source);
            thirdSprite.setAnimation(secondFrame - 1);
            enemyXs = new int[25];
            enemyYs = new int[25];
            pickupXs = new int[15];
            pickupYs = new int[15];
            for (int i = 0; i < enemyXs.length; i++) {
                int x = GameUtils.randomRange(5, screenWidth);
                int jitter = GameUtils.randomInt(10);
                enemyXs[i] = x;
                enemyYs[i] = 40 + i / 3 * 20 + jitter;
            }
            for (int i = 0; i < pickupXs.length; i++) {
                int x = GameUtils.randomRange(10, screenWidth);
                int jitter = GameUtils.randomInt(10);
                pickupXs[i] = x;
                pickupYs[i] = 40 + i / 2 * 30 + jitter;
            }
            initSprites(thirdFrame, source, false);
            timer = 35;
        } else if (type == 12) {
            // Type 12 reads only the middle and last two-digit parts of param.
            int firstFrame = param % 10000 / 100;
            int secondFrame = param % 100;
            secondSprite = new SpriteSheet(source);
            secondSprite.setAnimation(firstFrame - 1);
            enemyXs = new int[6];
            enemyYs = new int[6];
            for (int i = 0; i < enemyXs.length; i++) {
                int x = GameUtils.randomRange(50, 140);
                int jitter = GameUtils.randomInt(10);
                enemyXs[i] = x;
                enemyYs[i] = 40 + i / 3 * 20 + jitter;
            }
            initSprites(secondFrame, source, false);
            timer = 35;
        } else if (type == 11 || type == 21) {
            // Types 11 and 21 differ only in horizontal band: 21 uses the right-hand band both
            // here and in initSprites.
            int firstFrame = param % 10000 / 100;
            int secondFrame = param % 100;
            secondSprite = new SpriteSheet(source);
            secondSprite.setAnimation(firstFrame - 1);
            enemyXs = new int[6];
            enemyYs = new int[6];
            boolean extraSparse = false;
            if (type == 21) {
                extraSparse = true;
            }
            for (int i = 0; i < enemyXs.length; i++) {
                if (extraSparse) {
                    int x = GameUtils.randomRange(130, 180);
                    // (i + 1) % 2 * 50 shifts even-indexed particles 50 pixels right, e.g. i=0
                    // sits at x+50 and i=1 at x, so pairs sit side by side.
                    enemyXs[i] = x + (i + 1) % 2 * 50;
                } else {
                    int x = GameUtils.randomRange(20, 70);
                    enemyXs[i] = x + (i + 1) % 2 * 50;
                }
                int jitter = GameUtils.randomInt(20);
                enemyYs[i] = 20 + i / 2 * 40 + jitter;
            }
            initSprites(secondFrame, source, extraSparse);
            timer = 35;
        } else if (type == 6 || type == 7 || type == 16 || type == 17) {
            // Types 7 and 17 add the altSprites pair on the middle part, and types 16 and 17 use
            // the right-hand band.
            int firstFrame = param % 10000 / 100;
            int secondFrame = param % 100;
            if (type == 7 || type == 17) {
                altSprites = new SpriteSheet[2];
                for (int i = 0; i < altSprites.length; i++) {
                    altSprites[i] = new SpriteSheet(source);
                    altSprites[i].setAnimation(firstFrame - 1);
                }
            }
            initSprites(secondFrame, source, type == 16 || type == 17);
            timer = 35;
        } else if (type == 13) {
            int firstFrame = param / 100;
            int secondFrame = param % 100;
            secondSprite = new SpriteSheet(source);
            secondSprite.setAnimation(firstFrame - 1);
            enemyXs = new int[7];
            enemyYs = new int[7];
            for (int i = 0; i < enemyXs.length; i++) {
                int x = GameUtils.randomRange(20, 70);
                int jitter = GameUtils.randomRange(10, 30);
                // Even indices sit at x 220 and odd ones at 220 plus a random 20–70, while y grows
                // by a random 10–30 step per index.
                enemyXs[i] = 220 + i % 2 * x;
                enemyYs[i] = 50 + i * jitter;
            }
            initSprites(secondFrame, source, false);
            timer = 35;
        }
    }

    /**
     * Draws the particle layers inside a clip of screenWidth by groundY and restores the
     * full-screen clip afterwards. The staggered loops call nextFrame on the shared copies once
     * per particle drawn, so painting itself advances those animations, and a wider window
     * advances them faster. Types 1, 2, 3 and 5 draw nothing here; paintSprite draws them.
     */
    public final void paint(GraphicsWrapper graphics) {
        graphics.setClip(0, 0, screenWidth, groundY);
        switch (state) {
        case 2:
            if (mainSprite == null) {
                setupLevel(BattleScene.sprites);
            }

            // Types 8 and 10 draw mainSprite and secondSprite at every stored position.
            if (type == 8 || type == 10) {
                for (int i = 0; i < xPositions.length; i++) {
                    mainSprite.paint(graphics, xPositions[i], yPositions[i]);
                }
                for (int i = 0; i < enemyXs.length; i++) {
                    secondSprite.paint(graphics, enemyXs[i], enemyYs[i]);
                }
            } else if (type == 14) {
                for (int i = 0; i < xPositions.length; i++) {
                    secondSprite.paint(graphics, xPositions[i], yPositions[i]);
                }
                for (int i = 0; i < enemyXs.length; i++) {
                    thirdSprite.paint(graphics, enemyXs[i], enemyYs[i]);
                }
            } else if (type == 9) {
                // Type 9 draws its two falling layers, then the staggered window on top.
                for (int i = 0; i < enemyXs.length; i++) {
                    secondSprite.paint(graphics, enemyXs[i], enemyYs[i]);
                }
                for (int i = 0; i < pickupXs.length; i++) {
                    thirdSprite.paint(graphics, pickupXs[i], pickupYs[i]);
                }
                for (int i = startFrame; i < endFrame; i++) {
                    sprites[i % 2].nextFrame();
                    sprites[i % 2].paint(graphics, xPositions[i], yPositions[i]);
                }
            } else if (type == 6 || type == 7 || type == 16 || type == 17) {
                for (int i = startFrame; i < endFrame; i++) {
                    sprites[i % 2].nextFrame();
                    sprites[i % 2].paint(graphics, xPositions[i], yPositions[i]);
                    if (type == 7) {
                        altSprites[i % 2].nextFrame();
                        altSprites[i % 2].paint(graphics, xPositions[i], yPositions[i]);
                    }
                }
            } else if (type == 11 || type == 13 || type == 12 || type == 21) {
                // These types draw every secondSprite position, then the staggered window.
                for (int i = 0; i < enemyXs.length; i++) {
                    secondSprite.paint(graphics, enemyXs[i], enemyYs[i]);
                }
                for (int i = startFrame; i < endFrame; i++) {
                    sprites[i % 2].nextFrame();
                    sprites[i % 2].paint(graphics, xPositions[i], yPositions[i]);
                }
            }
            break;
        default:
            break;
        }
        graphics.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
    }

    /**
     * Draws the effect at a point the caller supplies, using the same clip as paint. Types whose
     * layers are drawn entirely by paint are excluded from the final branch, so only types 1, 3,
     * 9, 13, 14 and unknown codes draw mainSprite at (x, y).
     */
    public final void paintSprite(GraphicsWrapper graphics, int x, int y) {
        graphics.setClip(0, 0, screenWidth, groundY);
        switch (state) {
        case 2:
            if (mainSprite == null) {
                setupLevel(BattleScene.sprites);
            }

            if (type == 2) {
                mainSprite.paint(graphics, x, y);
                secondSprite.paint(graphics, x, y);
            } else if (type == 5) {
                // The sprite keeps its own x and only its y follows the caller. The switch to
                // lanes[1] happens once the sprite's x drops below x + 20, e.g. for target x 100
                // it switches when the sprite's x is below 120.
                mainSprite.setY(y - 20);
                mainSprite.paint(graphics);
                if (mainSprite.getX() < x + 20 && mainSprite.getAnimation() != lanes[1]) {
                    mainSprite.setAnimation(lanes[1]);
                }
            } else if (type != 8 && type != 10 && type != 12 && type != 6 && type != 7 && type != 11 && type != 16 && type != 17 && type != 21) {
                mainSprite.paint(graphics, x, y);
            }
            break;
        default:
            break;
        }
        graphics.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
    }

    public final int getLevelId() {
        return levelId;
    }

    public final int getSpeed() {
        return speed;
    }

    public final int getType() {
        return type;
    }

    public final int getPower() {
        return power;
    }

    public final String getTitle() {
        return title;
    }

    public final int getCost() {
        return cost;
    }

    public final int getTargetMode() {
        return targetMode;
    }

    public final int getSide() {
        return side;
    }

    public final int getEffect() {
        return effect;
    }

    public final int getChance() {
        return chance;
    }

    public final int getTurns() {
        return turns;
    }

    /**
     * Advances the effect by one frame while state is 2 and ends it by setting state to 1 and
     * calling release. Untimed types end on a completed animation cycle, and timed types end when
     * timer reaches zero.
     */
    public final void update() {
        switch (this.state) {
        case 2:
            if (mainSprite == null) {
                setupLevel(BattleScene.sprites);
            }

            if (type == 1) {
                mainSprite.nextFrame();
                if (!checkFinished()) {
                    state = 1;
                    SpriteSheet.clearCache();
                    release();
                }
            } else if (type == 2) {
                // Both overlaid sprites advance, but only mainSprite's cycle decides when type 2
                // ends.
                mainSprite.nextFrame();
                secondSprite.nextFrame();
                if (!checkFinished()) {
                    state = 1;
                    SpriteSheet.clearCache();
                    release();
                }
            } else if (type == 3) {
                // After the first cycle the sprite switches to lanes[1]. checkFinished has already
                // reset repeatCount to 1, so the second cycle is detected the same way and then
                // ends the effect.
                mainSprite.nextFrame();
                if (!checkFinished()) {
                    if (mainSprite.getAnimation() != lanes[1]) {
                        mainSprite.setAnimation(lanes[1]);
                    } else {
                        state = 1;
                        release();
                    }
                }
            } else if (type == 8) {
                // Particles rise 6 or 4 pixels per frame and wrap by 230 once above y 10, e.g. 12
                // becomes 6 and then 236.
                mainSprite.nextFrame();
                for (int i = 0; i < xPositions.length; i++) {
                    yPositions[i] -= 6;
                    if (yPositions[i] < 10) {
                        yPositions[i] += 230;
                    }
                }
                secondSprite.nextFrame();
                for (int i = 0; i < enemyXs.length; i++) {
                    enemyYs[i] -= 4;
                    if (enemyYs[i] < 10) {
                        enemyYs[i] += 230;
                    }
                }
                timer--;
                if (timer <= 0) {
                    state = 1;
                    SpriteSheet.clearCache();
                    release();
                }
            } else if (type == 14) {
                // Both layers rise faster here, 10 and 8 pixels, and only mainSprite's animation
                // is stepped.
                for (int i = 0; i < xPositions.length; i++) {
                    yPositions[i] -= 10;
                    if (yPositions[i] < 10) {
                        yPositions[i] += 230;
                    }
                }
                for (int i = 0; i < enemyXs.length; i++) {
                    enemyYs[i] -= 8;
                    if (enemyYs[i] < 10) {
                        enemyYs[i] += 230;
                    }
                }
                timer--;
                mainSprite.nextFrame();
                if (timer <= 0) {
                    state = 1;
                    release();
                }
            } else if (type == 9 || type == 10) {
                // Both layers fall 5 per frame and drift left for type 9 or right for type 10.
                // They wrap by 240 horizontally and 230 vertically, e.g. x 0 becomes -3 and then
                // 237. The window logic after it repeats advanceAnimation inline.
                secondSprite.nextFrame();
                for (int i = 0; i < enemyXs.length; i++) {
                    if (type == 9) {
                        enemyXs[i] -= 3;
                        enemyYs[i] += 5;
                        if (enemyYs[i] > 230) {
                            enemyYs[i] -= 230;
                        }
                        if (enemyXs[i] < -2) {
                            enemyXs[i] += 240;
                        }
                    } else {
                        enemyXs[i] += 3;
                        enemyYs[i] += 5;
                        if (enemyYs[i] > 230) {
                            enemyYs[i] -= 230;
                        }
                        if (enemyXs[i] > 240) {
                            enemyXs[i] -= 240;
                        }
                    }
                }
                thirdSprite.nextFrame();
                for (int i = 0; i < pickupXs.length; i++) {
                    if (type == 9) {
                        pickupXs[i] -= 3;
                        pickupYs[i] += 5;
                        if (pickupYs[i] > 230) {
                            pickupYs[i] -= 230;
                        }
                        if (pickupXs[i] < -2) {
                            pickupXs[i] += 240;
                        }
                    } else {
                        pickupXs[i] += 3;
                        pickupYs[i] += 5;
                        if (pickupYs[i] > 230) {
                            pickupYs[i] -= 230;
                        }
                        if (pickupXs[i] > 240) {
                            pickupXs[i] -= 240;
                        }
                    }
                }
                timer--;
                mainSprite.nextFrame();
                if (mainSprite.getFrame() == 2 && endFrame < xPositions.length) {
                    endFrame++;
                }
                if (!checkFinished() && startFrame < xPositions.length) {
                    startFrame++;
                    if (endFrame < xPositions.length) {
                        endFrame++;
                    } else {
                        startFrame = 0;
                        endFrame = 1;
                    }
                }
                if (timer <= 0) {
                    state = 1;
                    release();
                }
            } else if (type == 5) {
                // Type 5 keeps moving left by 10 until paintSprite has switched the animation to
                // lanes[1], so it relies on paintSprite being called. Only after that switch does
                // a finished cycle end it.
                mainSprite.nextFrame();
                if (mainSprite.getAnimation() != lanes[1]) {
                    mainSprite.moveBy(-10, 0);
                } else if (!checkFinished()) {
                    state = 1;
                    release();
                }
            } else if (type == 11 || type == 21) {
                // Particles fall 10 per frame. The reset depth is 200, plus 40 for odd indices,
                // minus a random 20–40, so even indices reset somewhere between y 160 and 180.
                // They then jump up 230 and take a new x in their band.
                secondSprite.nextFrame();
                for (int i = 0; i < enemyXs.length; i++) {
                    enemyYs[i] += 10;
                    if (enemyYs[i] > 200 + i % 2 * 40 - GameUtils.randomRange(20, 40)) {
                        enemyYs[i] -= 230;
                        if (type == 11) {
                            enemyXs[i] = GameUtils.randomRange(20, 70) + (i + 1) % 2 * 50;
                        } else {
                            enemyXs[i] = GameUtils.randomRange(130, 180) + (i + 1) % 2 * 50;
                        }
                    }
                }
                advanceAnimation();
                timer--;
                if (timer <= 0) {
                    state = 1;
                    release();
                }
            } else if (type == 12) {
                // Particles move diagonally (-4, +17) and respawn at their starting rows once
                // below y 220.
                for (int i = 0; i < enemyXs.length; i++) {
                    enemyXs[i] -= 4;
                    enemyYs[i] += 17;
                    if (enemyYs[i] > 220) {
                        int x = GameUtils.randomRange(50, 140);
                        int jitter = GameUtils.randomInt(10);
                        enemyXs[i] = x;
                        enemyYs[i] = 40 + i / 3 * 20 + jitter;
                    }
                }
                advanceAnimation();
                timer--;
                if (timer <= 0) {
                    state = 1;
                    SpriteSheet.clearCache();
                    release();
                }
            } else if (type == 6 || type == 7 || type == 16 || type == 17) {
                // These types only move the staggered window until the timer runs out.
                advanceAnimation();
                timer--;
                if (timer <= 0) {
                    state = 1;
                    release();
                }
            } else if (type == 13) {
                // Particles move left 25 per frame. Past x -2 they wrap by screenWidth and get a
                // new random y step.
                secondSprite.nextFrame();
                for (int i = 0; i < enemyXs.length; i++) {
                    enemyXs[i] -= 25;
                    if (enemyXs[i] < -2) {
                        int jitter = GameUtils.randomRange(10, 30);
                        enemyXs[i] += screenWidth;
                        enemyYs[i] = 50 + i * jitter;
                    }
                }
                advanceAnimation();
                timer--;
                if (timer <= 0) {
                    state = 1;
                    release();
                }
            } else {
                // unknown types end immediately
                state = 1;
                release();
            }
            break;
        default:
            break;
        }
    }
}
