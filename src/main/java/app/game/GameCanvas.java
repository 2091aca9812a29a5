/*
 * Runs the game's main canvas: each update call first advances the logic of the current screen and
 * then draws it, choosing both from the shared GameLoopCanvas state number (2 map, 3 file menu, 4
 * shop, 9 logo, 10 fight loading, 11 note screen, 14 main menu, 15 fight, 16 music prompt, 21 boot
 * loading). Scripts drive the game by raising named events, which handleEvent reads off the
 * script's argument stack. Many events pause the script with setRunning(false) until a dialogue,
 * cue, shop, fight or transition lets it go on. Static fields hold state that other screens share:
 * the current script, the scriptWaiting flag that blocks map input, window skins, inventory, music
 * and the saved settings. The constructor starts the logo script; when the logo ends, the music
 * prompt appears, and its answer starts the boot loading that loadStep drives step by step and
 * that ends by starting the main menu script.
 */
package app.game;

import RenroNex.PackedResources;
import RenroNex.RegionListener;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Receives region callbacks (the dialogue choice and the logo end) and script events; getInstance
 * returns the one instance, which the constructor stores.
 */
public final class GameCanvas extends RenroNex.GameLoopCanvas implements RegionListener, script.ScriptEventListener {
    /**
     * Menu images shared statically, loaded at boot steps 8 and 10 of state 21.
     */
    public static RenroNex.Actor hmFrameImage;
    public static RenroNex.Actor stateUnvisitedImage;
    public static RenroNex.Actor stateFadedImage;
    public static RenroNex.Actor stateOriginImage;
    public static RenroNex.Actor charSprite1;
    public static RenroNex.Actor charSprite2;
    public static RenroNex.Actor charSprite3;
    public static RenroNex.Actor charSprite6;
    public static RenroNex.Actor charSprite7;
    public static RenroNex.Actor charSprite9;

    public static script.ScriptRunner currentScript; // 当前脚本
    private static script.ScriptManager scriptManager; // 脚本管理器
    private static app.screen.ScreenManager effectManager; // 效果管理器
    /**
     * Colour that fills the whole frame after the state's own drawing while backGroundActive is
     * set; toBackGround sets both, closeBackGround clears only the flag.
     */
    private static int backGroundColor;
    private static boolean backGroundActive;
    /**
     * Music player from MidiPlayer.getInstance; showMessage, setMusicVolume, stopSound and toExit
     * check it for null before use.
     */
    private static MidiPlayer messageBox;
    private static app.game.TextBubble cueDisplay; // 提示内容
    private static GameCanvas instance;
    /**
     * While true, update skips all screen logic and only watches for a key to unpause; drawing
     * still runs every frame.
     */
    private static boolean paused;
    public static app.ui2.DialogPanel dialogueBox;
    /**
     * Set while a dialogue, cue or transition holds a script; map keys in state 2 are ignored
     * while it is true, and restart or a closing cue clear it.
     */
    public static boolean scriptWaiting;
    public static boolean musicOn;
    public static battle.SortedCounter inventory;
    public static battle.WeightedIntMap equipment;
    public static long lastTick;
    /**
     * Window skins: optionMenuConfig and outerFrameConfig load in the constructor, the other three
     * at boot step 2; resetManagers clears the caches of all five.
     */
    public static app.ui.WindowSkin shopConfig;
    public static app.ui.WindowSkin optionMenuConfig;
    public static app.ui.WindowSkin outerFrameConfig;
    public static app.ui.WindowSkin innerFrameConfig;
    public static app.ui.WindowSkin optionMenuReload;
    public static String mapName;
    /**
     * Persisted by saveSettings and read back at load step 11; until then the static block's
     * defaults of 1 apply.
     */
    public static int expMultiple;
    public static int moneyMultiple;
    public static int gameSpeed;
    public static int musicVolume;
    /**
     * Last music name asked for, kept so that setPaused(false) can play it again.
     */
    private static String bgSoundName;
    public static String startTollGate;
    private static String saveStoreName;
    /**
     * Per-instance menu images loaded at boot steps 4, 6 and 8 of state 21.
     */
    public RenroNex.Actor wudiLeftImage;
    public RenroNex.Actor wudiRightImage;
    public RenroNex.Actor hpIcon;
    public RenroNex.Actor mpIcon;
    public RenroNex.Actor upArrowImage;
    public RenroNex.Actor downArrowImage;
    public RenroNex.Actor titleLeftImage;
    public RenroNex.Actor titleMiddleImage;
    public RenroNex.Actor titleRightImage;
    public RenroNex.Actor subtitleImage;
    public RenroNex.Actor confirmButtonImage;
    public RenroNex.Actor cancelButtonImage;
    /**
     * Cursor sprite sheets built at boot step 6 from packed sprite and image entries.
     */
    public RenroNex.SpriteSheet cursorLeft;
    public RenroNex.SpriteSheet cursorRight;
    /**
     * Choice index reported by the dialogue through region 10; the getSelect event hands it to the
     * script.
     */
    private int selectedIndex;
    private RenroNex.GraphicsWrapper graphics;
    private app.game.MenuScreen fileMenu;
    private ShopScreen shopMenu;
    private MenuScreen2 mainMenu;
    private app.battle.BattleScene fightManager;
    /**
     * Progress bar images, loaded the first time state 10 or 21 is drawn and dropped when fight
     * loading finishes.
     */
    private RenroNex.Actor progressFrame;
    private RenroNex.Actor progressFill;
    /**
     * Instance started by the menu key on the map; it is released before each new start so its
     * script and instance slots are freed first.
     */
    private script.ScriptRunner smsMenuScript;
    public NoteScreen noteMenu;
    battle.SaveSlots sceneController;
    public app.battle.RageBar battleScene;
    /**
     * Returned to scripts by getFightIsWin; this class never assigns it.
     */
    public boolean fightWon;
    public RenroNex.Actor goldIcon;
    public RenroNex.Actor numberImage;
    /**
     * Three party slots; null means free, and findFreeRoleSlot fills the lowest null one.
     */
    public battle.BattleHero[] roles;
    /**
     * Progress counter shared by boot loading (state 21) and fight loading (state 10); the
     * progress bar fill is loadStep * 10 pixels wide.
     */
    public int loadStep;
    private script.CallStackListener tempScope;
    private ScriptGameCanvas mapView;
    private game.scene.GameConfig eventHandler;
    private game.scene.LoopingSprite animationPlayer;
    private app.ui2.Tooltip mapNameLabel;
    public app.profile.ProfileStore taskManager;
    /**
     * Plays the logo clips queued by addSpriteLogo and addImageLogo; it is disposed and set to
     * null when region 9 reports the end.
     */
    private game.scene.ClipSequence logoPlayer;

    /**
     * Registers this canvas and its helper listeners with the script manager under the names main,
     * temp, map and event, which scripts use to route their events. eventHandler must exist before
     * dialogueBox.setTextTable receives it. The dialogue is loaded, tagged with scene id 10 so its
     * callbacks arrive as region 10, and hidden. logoPlayer is created just before logo.s starts
     * at its main entry, because that script's logo events fill it.
     */
    public GameCanvas() {
        this.roles = new battle.BattleHero[3];
        loadStep = 0;
        instance = this;
        scriptManager = script.ScriptManager.getInstance();
        scriptManager.resume();
        scriptManager.registerListener(this, "main");
        this.tempScope = new script.CallStackListener();
        scriptManager.registerListener(this.tempScope, "temp");
        this.mapView = new ScriptGameCanvas();
        scriptManager.registerListener(this.mapView, "map");
        this.eventHandler = new game.scene.GameConfig();
        scriptManager.registerListener(this.eventHandler, "event");
        app.game.GameCanvas.optionMenuConfig = new app.ui.WindowSkin();
        app.game.GameCanvas.optionMenuConfig.loadSkin("/menu/xuanxiang.ini");
        app.game.GameCanvas.outerFrameConfig = new app.ui.WindowSkin();
        app.game.GameCanvas.outerFrameConfig.loadSkin("/menu/waikuang.ini");
        app.game.GameCanvas.dialogueBox = new app.ui2.DialogPanel();
        app.game.GameCanvas.dialogueBox.setTextTable(this.eventHandler);
        app.game.GameCanvas.dialogueBox.load("/Dialogue.ini");
        app.game.GameCanvas.dialogueBox.setSceneId(10);
        app.game.GameCanvas.dialogueBox.setListener(this);
        app.game.GameCanvas.dialogueBox.setHidden(true);
        this.animationPlayer = new game.scene.LoopingSprite();
        // Font.getFont(0, 0, 8) is the MIDP system face in plain style and small size. Its height
        // sizes the map-name tooltip, which sits 40 px in from each side and is 12 px taller than
        // one line, so a 240-wide screen gives a box 160 px wide.
        final Font font = Font.getFont(0, 0, 8);
        (this.mapNameLabel = new app.ui2.Tooltip(40, 10, this.getWidth() - 80, font.getHeight() + 12)).setAnimation(app.game.GameCanvas.optionMenuConfig);
        app.game.GameCanvas.effectManager = new app.screen.ScreenManager();
        app.game.GameCanvas.cueDisplay = new app.game.TextBubble();
        this.taskManager = new app.profile.ProfileStore();
        app.game.GameCanvas.messageBox = MidiPlayer.getInstance();
        this.logoPlayer = new game.scene.ClipSequence();
        app.game.GameCanvas.currentScript = GameCanvas.scriptManager.createInstance("/sm/logo.s", this);
        app.game.GameCanvas.currentScript.invoke("main", false);
    }

    /**
     * Trims leading and trailing blanks from the path before passing it to the manager;
     * loadScriptRaw passes the name unchanged.
     */
    public static script.ScriptRunner loadScript(final String s, final script.ScriptEventListener scriptEventListener) {
        final String trim = s.trim();
        return GameCanvas.scriptManager.createInstance(trim, scriptEventListener);
    }

    public static String getMapName() {
        return app.game.GameCanvas.mapName;
    }

    /**
     * Adds a hero for roleId in the lowest free slot and does nothing when that role is already in
     * the party or all three slots are taken. A nonzero progress builds the hero from its base
     * data. Zero restores it from the "role<id>" record that saveRole wrote, which deleteRole does
     * before it removes a hero.
     */
    private void addRole(final int roleId, final int progress) {
        if (this.hasRole(roleId)) {
            return;
        }
        final int slot = this.findFreeRoleSlot();
        if (slot == -1) {
            return;
        }
        if (progress != 0) {
            (this.roles[slot] = new battle.BattleHero()).loadRole(roleId);
            // Fresh hero: loadRole then advanceTo(progress); setStage records which slot holds it.
            this.roles[slot].advanceTo(progress);
            this.roles[slot].setStage(slot);
        }
        else {
            // Mode 1 opens the record for reading; if it cannot be opened, a message is printed
            // and no hero is added.
            final RenroNex.RecordStream saveFile = new RenroNex.RecordStream();
            if (!saveFile.open("role" + roleId, 1)) {
                System.out.println("读取失败");
                return;
            }
            // Any IOException in the reads ends the restore without a message, leaving the hero in
            // its slot with the fields read so far.
            try {
                // Same index as slot above, because nothing was placed in between.
                final int loadSlot = this.findFreeRoleSlot();
                this.roles[loadSlot] = new battle.BattleHero();
                // Each read matches by position a write in saveRole: 19 ints of stats and sizes,
                // then 7 bonus values, then one int per equip slot, then a count and that many
                // equipment values.
                this.roles[loadSlot].loadRoleBase(saveFile.readInt());
                this.roles[loadSlot].setStage(loadSlot);
                this.roles[loadSlot].setTargetTick(saveFile.readInt());
                this.roles[loadSlot].setMaxHp(saveFile.readInt());
                this.roles[loadSlot].setMaxMp(saveFile.readInt());
                this.roles[loadSlot].setCurrentHp(saveFile.readInt());
                this.roles[loadSlot].setCurrentMp(saveFile.readInt());
                this.roles[loadSlot].setGroup(saveFile.readInt());
                this.roles[loadSlot].setStamina(saveFile.readInt());
                this.roles[loadSlot].setMana(saveFile.readInt());
                this.roles[loadSlot].setRage(saveFile.readInt());
                this.roles[loadSlot].setFocus(saveFile.readInt());
                this.roles[loadSlot].setAdjY(saveFile.readInt());
                this.roles[loadSlot].setHpLimit(saveFile.readInt());
                this.roles[loadSlot].setAdjZ(saveFile.readInt());
                this.roles[loadSlot].setActionCount(saveFile.readInt());
                // Java evaluates arguments left to right, so the first readInt gets the first
                // value saveRole wrote (frame width) and the second gets the height; the hit size
                // below works the same way.
                this.roles[loadSlot].setBounds(saveFile.readInt(), saveFile.readInt());
                this.roles[loadSlot].setHitBounds(saveFile.readInt(), saveFile.readInt());
                this.roles[loadSlot].bonusHp = saveFile.readInt();
                this.roles[loadSlot].bonusDodge = saveFile.readInt();
                this.roles[loadSlot].bonusCrit = saveFile.readInt();
                this.roles[loadSlot].bonusAtk = saveFile.readInt();
                this.roles[loadSlot].bonusDef = saveFile.readInt();
                this.roles[loadSlot].bonusSpeed = saveFile.readInt();
                this.roles[loadSlot].bonusMagic = saveFile.readInt();
                // The loop length comes from getEquipSlots() of the hero being restored, so it has
                // to equal the slot count at save time, or the count read next comes from the
                // wrong position.
                for (int i = 0; i < this.roles[loadSlot].getEquipSlots().length; ++i) {
                    this.roles[loadSlot].setEquipSlot(i, saveFile.readInt());
                }
                // count is read once in the loop initializer; a saved count of 0 adds nothing.
                for (int count = saveFile.readInt(), j = 0; j < count; ++j) {
                    this.roles[loadSlot].getEquipment().add(saveFile.readInt());
                }
                saveFile.close();
            }
            catch (IOException ex) {}
        }
    }

    public static void setCurrentScript(final script.ScriptRunner currentScript) {
        app.game.GameCanvas.currentScript = currentScript;
    }

    /**
     * Plays the named music and remembers it so it can resume after a pause; when no player was
     * obtained, nothing happens, not even storing the name.
     */
    public static void showMessage(final String bgSoundName) {
        if (app.game.GameCanvas.messageBox != null) {
            System.out.println(bgSoundName);
            app.game.GameCanvas.bgSoundName = bgSoundName;
            app.game.GameCanvas.messageBox.play(bgSoundName, -1);
        }
    }

    public static void setWaitingInput(final boolean scriptWaiting) {
        app.game.GameCanvas.scriptWaiting = scriptWaiting;
    }

    public static final script.ScriptRunner loadScriptRaw(final String s, final script.ScriptEventListener scriptEventListener) {
        return GameCanvas.scriptManager.createInstance(s, scriptEventListener);
    }

    /**
     * Drops cached script classes and instances from ScriptManager's parallel arrays (scripts with
     * loaded, instances with instanceInUse) and always empties the call stack. With null every
     * slot is freed. Otherwise the runner's own class slot (classIndex) and instance slot
     * (getTag()) stay, so the calling script keeps running. For example, classIndex 2 and tag 5
     * keep scripts[2] and instances[5] and null all the others.
     */
    public static void clearScriptCache(final script.ScriptRunner scriptRunner) {
        script.CallStackListener.callStack.removeAllElements();
        if (scriptRunner == null) {
            for (int i = 0; i < script.ScriptManager.scripts.length; ++i) {
                script.ScriptManager.loaded[i] = false;
                script.ScriptManager.scripts[i] = null;
            }
            for (int j = 0; j < script.ScriptManager.instances.length; ++j) {
                script.ScriptManager.instanceInUse[j] = false;
                script.ScriptManager.instances[j] = null;
            }
        }
        else {
            for (int k = 0; k < script.ScriptManager.scripts.length; ++k) {
                if (scriptRunner.classIndex != k) {
                    script.ScriptManager.loaded[k] = false;
                    script.ScriptManager.scripts[k] = null;
                }
            }
            for (int l = 0; l < script.ScriptManager.instances.length; ++l) {
                if (scriptRunner.getTag() != l) {
                    script.ScriptManager.instanceInUse[l] = false;
                    script.ScriptManager.instances[l] = null;
                }
            }
        }
    }

    /**
     * Also resets the fill colour to -16777216 (0xFF000000), whose red, green and blue bits are
     * all zero, so a colour set earlier by toBackGround is not kept.
     */
    public static void setBackGroundActive(final boolean backGroundActive) {
        app.game.GameCanvas.backGroundColor = -16777216;
        app.game.GameCanvas.backGroundActive = backGroundActive;
    }

    /**
     * The volume is stored only when a player exists, so otherwise the value that setPaused
     * restores stays unchanged.
     */
    public static void setMusicVolume(final int musicVolume) {
        if (app.game.GameCanvas.messageBox != null) {
            app.game.GameCanvas.musicVolume = musicVolume;
            app.game.GameCanvas.messageBox.setVolume(musicVolume);
        }
    }

    /**
     * Stops the music and lets the player forget its track, so the next showMessage starts it
     * again even when the name is the same.
     */
    public static void stopSound() {
        if (app.game.GameCanvas.messageBox != null) {
            app.game.GameCanvas.messageBox.play(null, -1);
        }
    }

    /**
     * Remembers the background sound without playing it; setPaused(false) starts it.
     */
    public static void setBackgroundMusic(final String bgSoundName) {
        app.game.GameCanvas.bgSoundName = bgSoundName;
    }

    /**
     * Marks the runner's class slot as not loaded and its instance slot as free, but unlike
     * clearScriptCache it keeps the array references and leaves the call stack alone. A null
     * runner is ignored, and an index outside the arrays matches no slot.
     */
    public static void releaseScript(final script.ScriptRunner scriptRunner) {
        if (scriptRunner == null) {
            return;
        }
        for (int i = 0; i < script.ScriptManager.scripts.length; ++i) {
            if (scriptRunner.classIndex == i) {
                script.ScriptManager.loaded[i] = false;
            }
        }
        for (int j = 0; j < script.ScriptManager.instances.length; ++j) {
            if (scriptRunner.getTag() == j) {
                script.ScriptManager.instanceInUse[j] = false;
            }
        }
    }

    /**
     * Pausing shows a pause cue, mutes with volume 0 but keeps musicVolume, and pauses all
     * scripts. Unpausing restores musicVolume, plays bgSoundName again and resumes the scripts.
     * update calls this with false on any key, and hideNotify calls it with true.
     */
    public static void setPaused(final boolean paused) {
        app.game.GameCanvas.paused = paused;
        if (paused) {
            app.game.GameCanvas.cueDisplay.show("暂停", 0, 0);
            app.game.GameCanvas.messageBox.setVolume(0);
            GameCanvas.scriptManager.pause();
        }
        else {
            app.game.GameCanvas.messageBox.setVolume(app.game.GameCanvas.musicVolume);
            showMessage(bgSoundName);
            GameCanvas.scriptManager.resume();
        }
    }

    /**
     * State 0 runs no screen logic in update and is drawn as a plain black screen.
     */
    public static void resetInputState() {
        RenroNex.GameLoopCanvas.state = 0;
    }

    /**
     * The settings record is deleted before it is reopened in mode 6, so each save writes a fresh
     * record. The write order must match the read order in loadStage step 11: levelStep,
     * expMultiple, moneyMultiple, flyEnabled, gameSpeed.
     */
    public static void saveSettings() {
        final RenroNex.RecordStream saveFile = new RenroNex.RecordStream();
        RenroNex.RecordStream.deleteRecord(app.game.GameCanvas.saveStoreName);
        saveFile.open(app.game.GameCanvas.saveStoreName, 6);
        try {
            saveFile.writeInt(battle.BattleHero.levelStep);
            saveFile.writeInt(app.game.GameCanvas.expMultiple);
            saveFile.writeInt(app.game.GameCanvas.moneyMultiple);
            saveFile.writeBoolean(SoundState.flyEnabled);
            saveFile.writeInt(app.game.GameCanvas.gameSpeed);
            saveFile.close();
        }
        catch (IOException ex) {}
    }

    private boolean hasRole(final int roleId) {
        for (int i = 0; i < this.roles.length; ++i) {
            if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the hero with roleId to the "role<id>" record in the layout that addRole reads back.
     * It returns early when the role is not in the party, so a record is only replaced for a hero
     * that is present. The old record is deleted before it is reopened in mode 6, the same pattern
     * saveSettings uses.
     */
    private void saveRole(final int roleId) {
        if (!this.hasRole(roleId)) {
            return;
        }
        final RenroNex.RecordStream saveFile = new RenroNex.RecordStream();
        RenroNex.RecordStream.deleteRecord("role" + roleId);
        saveFile.open("role" + roleId, 6);
        int i = 0;
        try {
            // Finds the slot of that hero; the hasRole check above ensures a match exists.
            while (i < this.roles.length) {
                if (this.roles[i] != null) {
                    if (this.roles[i].getRoleId() == roleId) {
                        break;
                    }
                }
                ++i;
            }
            if (i >= this.roles.length) {
                i = -1;
            }
            saveFile.writeInt(this.roles[i].getRoleId());
            saveFile.writeInt(this.roles[i].getSpLimit());
            saveFile.writeInt(this.roles[i].getMaxHp());
            saveFile.writeInt(this.roles[i].getMaxMp());
            saveFile.writeInt(this.roles[i].getCurrentHp());
            saveFile.writeInt(this.roles[i].getCurrentMp());
            saveFile.writeInt(this.roles[i].getGroup());
            saveFile.writeInt(this.roles[i].getStamina());
            saveFile.writeInt(this.roles[i].getMana());
            saveFile.writeInt(this.roles[i].getRage());
            saveFile.writeInt(this.roles[i].getFocus());
            saveFile.writeInt(this.roles[i].getGuard());
            saveFile.writeInt(this.roles[i].getHpLevel());
            saveFile.writeInt(this.roles[i].getShield());
            saveFile.writeInt(this.roles[i].getActionCount());
            saveFile.writeInt(this.roles[i].getFrameWidth());
            saveFile.writeInt(this.roles[i].getFrameHeight());
            saveFile.writeInt(this.roles[i].getHitWidth());
            saveFile.writeInt(this.roles[i].getHitHeight());
            saveFile.writeInt(this.roles[i].bonusHp);
            saveFile.writeInt(this.roles[i].bonusDodge);
            saveFile.writeInt(this.roles[i].bonusCrit);
            saveFile.writeInt(this.roles[i].bonusAtk);
            saveFile.writeInt(this.roles[i].bonusDef);
            saveFile.writeInt(this.roles[i].bonusSpeed);
            saveFile.writeInt(this.roles[i].bonusMagic);
            // One int per equip slot, then the length of the equipment list and its values, which
            // is the tail addRole reads with its count loop.
            for (int j = 0; j < this.roles[i].getEquipSlots().length; ++j) {
                saveFile.writeInt(this.roles[i].getEquipSlots()[j]);
            }
            final int length = this.roles[i].getEquipment().getValues().length;
            saveFile.writeInt(length);
            for (int k = 0; k < length; ++k) {
                saveFile.writeInt(this.roles[i].getEquipment().getValues()[k]);
            }
            saveFile.close();
        }
        catch (IOException ex) {}
    }

    public static String getBgSound() {
        return app.game.GameCanvas.bgSoundName;
    }

    public static GameCanvas getInstance() {
        return app.game.GameCanvas.instance;
    }

    /**
     * restart calls this whenever play returns to the map; three of the skins are created only at
     * boot step 2.
     */
    public static void resetManagers() {
        app.game.GameCanvas.outerFrameConfig.clearCache();
        app.game.GameCanvas.innerFrameConfig.clearCache();
        app.game.GameCanvas.shopConfig.clearCache();
        app.game.GameCanvas.optionMenuConfig.clearCache();
        app.game.GameCanvas.optionMenuReload.clearCache();
    }

    // Runs one loading step per call; the caller advances loadStep between steps.
    private void loadStage() {
        // Reads the settings that saveSettings wrote, in the same order. A levelStep above 1000 is
        // replaced by 15. When the record cannot be opened, the static defaults stay.
        if (this.loadStep == 11) {
            final RenroNex.RecordStream saveFile = new RenroNex.RecordStream();
            if (saveFile.open(GameCanvas.saveStoreName, 1)) {
                try {
                    battle.BattleHero.levelStep = saveFile.readInt();
                    if (battle.BattleHero.levelStep > 1000) {
                        battle.BattleHero.levelStep = 15;
                    }
                    app.game.GameCanvas.expMultiple = saveFile.readInt();
                    app.game.GameCanvas.moneyMultiple = saveFile.readInt();
                    SoundState.flyEnabled = saveFile.readBoolean();
                    app.game.GameCanvas.gameSpeed = saveFile.readInt();
                    saveFile.close();
                }
                catch (IOException ex) {}
            }
            // Fresh inventory, equipment and a party with one default hero in slot 0; resetGame
            // later replaces this party array.
            app.game.GameCanvas.inventory = new battle.SortedCounter();
            app.game.GameCanvas.equipment = new battle.WeightedIntMap();
            this.roles = new battle.BattleHero[3];
            this.roles[0] = new battle.BattleHero();
            app.battle.BattleScene.loadResources();
        }
        else if (this.loadStep == 12) {
            battle.BattleHero.loadImages();
            app.battle.Fighter.loadResources();
            this.battleScene = new app.battle.RageBar();
            this.battleScene.reload();
        }
        else if (this.loadStep == 14) {
            // Builds the save slots, file menu and shop, and registers the note screen under the
            // name "note" so scripts can reach it.
            this.sceneController = new battle.SaveSlots(this);
            GameCanvas.scriptManager.registerListener(this.noteMenu = new NoteScreen(this, "/sm/smsmenu.s"), "note");
            this.fileMenu = new MenuScreen();
            this.shopMenu = new ShopScreen(this);
            TableReader.close();
        }
        else if (this.loadStep == 16) {
            // Last loading step: the main menu listener is registered as "menu" and mainmenu.s
            // starts at its main entry. loadStep keeps rising each frame while the state stays 21.
            this.mainMenu = new MenuScreen2(this);
            this.mainMenu.gameInfo = this.mapView;
            GameCanvas.scriptManager.registerListener(this.mainMenu, "menu");
            app.game.GameCanvas.currentScript = GameCanvas.scriptManager.createInstance("/sm/mainmenu.s", this);
            app.game.GameCanvas.currentScript.invoke("main", false);
        }
        // Runs on every call, even when no branch matched. Together with the increment inside
        // update's state 21, each of the even steps 2, 4, 6, 8 and 10 takes one frame and jumps by
        // two, so frames start at 0, 1, 2, 4, 6, 8, 10, 12, 13, 14 and so on. Step 11 therefore
        // runs in the same frame as step 10.
        ++this.loadStep;
    }

    /**
     * Lowest null slot, or -1 when all three slots are taken.
     */
    private int findFreeRoleSlot() {
        int slot = 0;
        while (slot < this.roles.length) {
            if (this.roles[slot] == null) {
                return slot;
            }
            ++slot;
        }
        return -1;
    }

    @Override
    public final void onKeyPressed(final int keyCode) {
        app.ui.Widget.dispatchKeyPress(keyCode);
    }

    /**
     * regionId 10 is the dialogue (setSceneId(10) in the constructor): action 1 stores the chosen
     * index for getSelect and sets the current script running again after toDialogue or
     * toSelectDialogue paused it. regionId 9 is the exit code that toLogo gives the logo player:
     * the player is disposed and the state moves to 16, the music prompt. 88, 99 and any other id
     * do nothing.
     */
    @Override
    public final void onRegion(final int regionId, final int selectedIndex, final int action, final int extra) {
        if (regionId == 88) {
            return;
        }
        if (regionId == 10) {
            if (action == 1) {
                this.selectedIndex = selectedIndex;
                app.game.GameCanvas.currentScript.setRunning(true);
            }
            return;
        }
        if (regionId == 99) {
            return;
        }
        if (regionId == 9) {
            RenroNex.GameLoopCanvas.state = 0;
            this.logoPlayer.dispose();
            this.logoPlayer = null;
            RenroNex.GameLoopCanvas.state = 16;
        }
    }

    /**
     * Dispatches a script event by its name. Arguments come off the runner's stack last-pushed
     * first, so each branch pops them in the reverse of the script's order; results go back
     * through setIntConstant or setBoolConstant. Names that match no branch have no effect.
     */
    @Override
    public final void handleEvent(final script.ScriptRunner scriptRunner, final String s) {
        RenroNex.DebugLog.log(s);
        if (s.equals("toBackGround")) {
            // The popped colour index is mapped through GameConfig.getColor; the fill is drawn
            // over the state's picture every frame until closeBackGround.
            app.game.GameCanvas.backGroundColor = game.scene.GameConfig.getColor(scriptRunner.popInt());
            app.game.GameCanvas.backGroundActive = true;
            return;
        }
        if (s.equals("closeBackGround")) {
            app.game.GameCanvas.backGroundActive = false;
            return;
        }
        if (s.equals("toCue")) {
            // Shows the popped text in the map-name tooltip for delay without changing mapName,
            // unlike setMapName.
            final int delay = scriptRunner.popInt();
            this.mapNameLabel.setText(scriptRunner.popString());
            this.mapNameLabel.setDelay(delay);
            return;
        }
        if (s.equals("clearScript")) {
            clearScriptCache(scriptRunner);
            return;
        }
        if (s.equals("playerAnimation")) {
            // Pops three ints and two paths. entries[i] belongs to the i-th path given to
            // loadEntries, so loadAt gets entries[1] with secondPath and entries[0] with
            // firstPath. The first int popped, which the script pushed last, goes to start.
            final int first = scriptRunner.popInt();
            final int second = scriptRunner.popInt();
            final int third = scriptRunner.popInt();
            final String firstPath = scriptRunner.popString();
            final String secondPath = scriptRunner.popString();
            final byte[][] entries = PackedResources.loadEntries(new String[] { firstPath, secondPath });
            this.animationPlayer.loadAt(secondPath, firstPath, entries[1], entries[0], third, second);
            this.animationPlayer.start(first);
            return;
        }
        if (s.equals("closeAnimation")) {
            this.animationPlayer.stop();
            return;
        }
        if (s.equals("addActor")) {
            // Replaces the whole page stack with one new page that holds the popped text and the
            // person.db resources.
            ui.scene.ScenePage.getPages().removeAllElements();
            final String dialogText = scriptRunner.popString();
            final ui.scene.ScenePage scenePage = new ui.scene.ScenePage();
            scenePage.setDialogText(dialogText);
            scenePage.loadResources("/person.db", null);
            ui.scene.ScenePage.pushPage(scenePage);
            return;
        }
        if (s.equals("loadMap")) {
            // State 0 shows black while the map is rebuilt, and the sprite sheet cache is cleared
            // before loadMap. The state is not set back to 2 here.
            RenroNex.GameLoopCanvas.state = 0;
            final String mapFile = scriptRunner.popString();
            this.mapView.clearScene();
            this.mapView.setScrollStep(4, 4);
            RenroNex.SpriteSheet.clearCache();
            this.mapView.loadMap(mapFile);
            this.mapView.setViewRect(0, 0, RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight());
            this.mapView.setMode(1);
            // A 32 by 32 box around the screen centre: the first two values come from the height
            // and the last two from the width, so a 240 by 320 screen gives 144, 176, 104, 136.
            this.mapView.setViewport(RenroNex.GameLoopCanvas.getScreenHeight() / 2 - 16, RenroNex.GameLoopCanvas.getScreenHeight() / 2 + 16, RenroNex.GameLoopCanvas.getScreenWidth() / 2 - 16, RenroNex.GameLoopCanvas.getScreenWidth() / 2 + 16);
            this.mapView.reloadRouteNpcs();
            this.mapView.rebuildSprites();
            this.mapView.sceneState = 3;
            return;
        }
        if (s.equals("toState")) {
            RenroNex.GameLoopCanvas.setState(scriptRunner.popInt());
            return;
        }
        if (s.equals("toDialogue")) {
            // The script stops until the dialogue reports back through region 10. The emote sprite
            // is shown as the dialogue's portrait.
            app.game.GameCanvas.currentScript = scriptRunner;
            final int emoteId = scriptRunner.popInt();
            final int position = scriptRunner.popInt();
            final String text = game.scene.StringUnescaper.unescape(scriptRunner.popString());
            scriptRunner.setRunning(false);
            app.game.GameCanvas.dialogueBox.setContent(text);
            app.game.GameCanvas.dialogueBox.startTyping();
            app.game.GameCanvas.dialogueBox.setSelectPosition(position);
            app.game.GameCanvas.dialogueBox.setHidden(false);
            app.game.GameCanvas.scriptWaiting = true;
            app.game.GameCanvas.dialogueBox.setOverlay(EmoteSpriteFactory.createEmoteSprite(emoteId));
            return;
        }
        if (s.equals("toSelectDialogue")) {
            // Like toDialogue, but the choice text is popped before the body, so the script pushes
            // the body first. showText shows the choices, and the pick comes back through region
            // 10 for getSelect.
            app.game.GameCanvas.currentScript = scriptRunner;
            final int emoteId = scriptRunner.popInt();
            final int position = scriptRunner.popInt();
            final String selectText = scriptRunner.popString();
            final String content = scriptRunner.popString();
            scriptRunner.setRunning(false);
            app.game.GameCanvas.dialogueBox.startTyping();
            app.game.GameCanvas.dialogueBox.setSelectPosition(position);
            app.game.GameCanvas.dialogueBox.setHidden(false);
            app.game.GameCanvas.scriptWaiting = true;
            app.game.GameCanvas.dialogueBox.setContent(game.scene.StringUnescaper.unescape(content));
            app.game.GameCanvas.dialogueBox.showText(game.scene.StringUnescaper.unescape(selectText));
            app.game.GameCanvas.dialogueBox.setOverlay(EmoteSpriteFactory.createEmoteSprite(emoteId));
            return;
        }
        if (s.equals("getSelect")) {
            scriptRunner.setIntConstant(this.selectedIndex);
            return;
        }
        if (s.equals("getRandomNum")) {
            final int bound = scriptRunner.popInt();
            // bound is popped first, so the script pushes the lower value and then the bound; the
            // result is randomRange(lower, bound).
            scriptRunner.setIntConstant(RenroNex.GameUtils.randomRange(scriptRunner.popInt(), bound));
            return;
        }
        if (s.equals("toBuyMenu")) {
            // Pops the count, then count ids filled from the end so the array keeps push order,
            // then the shop mode. Pushing mode, 11, 12, 13, 3 gives ids {11, 12, 13}. Mode 0 sets
            // defaultIds and any other mode sets stockIds. The script stays paused in scrollBox
            // until the shop in state 4 is left.
            final int count = scriptRunner.popInt();
            final int[] ids = new int[count];
            for (int i = count - 1; i >= 0; --i) {
                ids[i] = scriptRunner.popInt();
            }
            this.shopMenu.resetSelection();
            final ShopScreen shopMenu = this.shopMenu;
            final int shopMode = scriptRunner.popInt();
            if (shopMode == 0) {
                shopMenu.mode = shopMode;
                shopMenu.defaultIds = ids;
            }
            else {
                shopMenu.mode = shopMode;
                shopMenu.stockIds = ids;
            }
            RenroNex.GameLoopCanvas.setState(4);
            scriptRunner.setRunning(false);
            this.shopMenu.scrollBox = scriptRunner;
            return;
        }
        if (s.equals("toAppointBuyMenu")) {
            // Builds the shop list from a level range rather than explicit ids, keeping rows whose
            // level lies from lower to upper inclusive. With lower 5, upper 10 and levels 3, 5,
            // 12, 10, the ids of the second and fourth rows are kept.
            final int upper = scriptRunner.popInt();
            final int lower = scriptRunner.popInt();
            this.shopMenu.resetSelection();
            final ShopScreen shopMenu = this.shopMenu;
            final int shopMode = scriptRunner.popInt();
            shopMenu.mode = shopMode;
            if (shopMode == 0) {
                // Mode 0 takes levels from column 7 and ids from column 0 of physic.db; each cell
                // goes through Integer.parseInt, which throws on text that is not a number.
                final String[] levels = TableReader.readColumn("/physic.db", 7);
                final String[] idColumn = TableReader.readColumn("/physic.db", 0);
                int[] ids = new int[0];
                for (int i = 0; i < levels.length; ++i) {
                    final int level = Integer.parseInt(levels[i]);
                    if (level >= lower && level <= upper) {
                        ids = DrawUtil.extend(ids, 1);
                        ids[ids.length - 1] = Integer.parseInt(idColumn[i]);
                    }
                }
                shopMenu.defaultIds = ids;
            }
            else {
                // Other modes use column 3 of equip.db as the level: mode 1 keeps ids whose
                // EquipData.typeOf is 0, mode 2 keeps the rest, mode 3 keeps all, and any other
                // mode gives an empty list.
                final String[] levels = TableReader.readColumn("/equip.db", 3);
                final String[] idColumn = TableReader.readColumn("/equip.db", 0);
                int[] ids = new int[0];
                for (int i = 0; i < levels.length; ++i) {
                    if (shopMode == 1) {
                        final int id = Integer.parseInt(idColumn[i]);
                        if (battle.EquipData.typeOf(id) == 0) {
                            final int level = Integer.parseInt(levels[i]);
                            if (level >= lower && level <= upper) {
                                ids = DrawUtil.extend(ids, 1);
                                ids[ids.length - 1] = id;
                            }
                        }
                    }
                    else if (shopMode == 2) {
                        final int id = Integer.parseInt(idColumn[i]);
                        if (battle.EquipData.typeOf(id) != 0) {
                            final int level = Integer.parseInt(levels[i]);
                            if (level >= lower && level <= upper) {
                                ids = DrawUtil.extend(ids, 1);
                                ids[ids.length - 1] = id;
                            }
                        }
                    }
                    else if (shopMode == 3) {
                        final int id = Integer.parseInt(idColumn[i]);
                        final int level = Integer.parseInt(levels[i]);
                        if (level >= lower && level <= upper) {
                            ids = DrawUtil.extend(ids, 1);
                            ids[ids.length - 1] = id;
                        }
                    }
                }
                shopMenu.stockIds = ids;
            }
            RenroNex.GameLoopCanvas.setState(4);
            scriptRunner.setRunning(false);
            this.shopMenu.scrollBox = scriptRunner;
            return;
        }
        if (s.equals("toFight")) {
            // Pops three ints and passes them to setupRandom in push order. The script is set
            // running and then paused, and the battle receives it as its return handler. State 10
            // loads the fight behind the progress bar.
            scriptRunner.setRunning(true);
            this.fightManager = new app.battle.BattleScene();
            final int first = scriptRunner.popInt();
            final int second = scriptRunner.popInt();
            this.fightManager.setupRandom(scriptRunner.popInt(), second, first);
            RenroNex.GameLoopCanvas.setState(10);
            scriptRunner.setRunning(false);
            this.fightManager.setReturnHandler(scriptRunner);
            return;
        }
        if (s.equals("toFightBg")) {
            app.battle.RageBar.rageBarFillPath = scriptRunner.popString();
            app.battle.RageBar.rageBarPath = scriptRunner.popString();
            return;
        }
        if (s.equals("goFight")) {
            scriptRunner.setRunning(true);
            this.fightManager = new app.battle.BattleScene();
            // Pops the battle type and the count, then count ids into firstIds and count more into
            // secondIds, each filled from the end. The script therefore pushes the secondIds
            // group, then the firstIds group, then the count, then the type. With pushes a, b, c,
            // d, 2, t, secondIds is {a, b} and firstIds is {c, d}.
            final int battleType = scriptRunner.popInt();
            this.fightManager.setOutcome(battleType);
            final int count = scriptRunner.popInt();
            final int[] firstIds = new int[count];
            for (int i = count - 1; i >= 0; --i) {
                firstIds[i] = scriptRunner.popInt();
            }
            final int[] secondIds = new int[count];
            for (int i = count - 1; i >= 0; --i) {
                secondIds[i] = scriptRunner.popInt();
            }
            this.fightManager.setupFixed(count, secondIds, firstIds);
            RenroNex.GameLoopCanvas.setState(10);
            scriptRunner.setRunning(false);
            this.fightManager.setReturnHandler(scriptRunner);
            return;
        }
        if (s.equals("getFightIsWin")) {
            scriptRunner.setBoolConstant(this.fightWon);
            return;
        }
        if (s.equals("fullPlayerState")) {
            // Refills HP and MP of every hero present to their maximum values.
            for (int i = 0; i < this.roles.length; ++i) {
                if (this.roles[i] != null) {
                    this.roles[i].setCurrentHp(this.roles[i].getMaxHp());
                    this.roles[i].setCurrentMp(this.roles[i].getMaxMp());
                }
            }
            return;
        }
        if (s.equals("getRoleResNum")) {
            // resType 0 and 2 read the inventory's two counters and 1 reads the equipment map; any
            // other type answers 0.
            final int resId = scriptRunner.popInt();
            final int resType = scriptRunner.popInt();
            int count = 0;
            if (resType == 0) {
                count = app.game.GameCanvas.inventory.getPrimaryCount(resId);
            }
            else if (resType == 1) {
                count = app.game.GameCanvas.equipment.countOf(resId);
            }
            else if (resType == 2) {
                count = app.game.GameCanvas.inventory.getSecondaryCount(resId);
            }
            scriptRunner.setIntConstant(count);
            return;
        }
        if (s.equals("getMoney")) {
            // Money is kept in BattleHero.instanceCount; kind 4 of NpcPropObtain changes it.
            scriptRunner.setIntConstant(battle.BattleHero.instanceCount);
            return;
        }
        if (s.equals("NpcPropObtain")) {
            // Pops action, amount, item id and kind. Action 0 adds and any other value removes.
            // Kinds 0 and 2 use the inventory's primary and secondary counts, 1 the equipment map,
            // 3 a single entry where amount is ignored, and 4 the money total; any other kind
            // changes nothing.
            final int action = scriptRunner.popInt();
            final int amount = scriptRunner.popInt();
            final int itemId = scriptRunner.popInt();
            final int kind = scriptRunner.popInt();
            if (kind == 0) {
                if (action == 0) {
                    app.game.GameCanvas.inventory.addPrimaryCount(itemId, amount);
                }
                else {
                    app.game.GameCanvas.inventory.subtractPrimaryCount(itemId, amount);
                }
            }
            else if (kind == 1) {
                if (action == 0) {
                    app.game.GameCanvas.equipment.add(itemId, amount);
                }
                else {
                    app.game.GameCanvas.equipment.remove(itemId, amount);
                }
            }
            else if (kind == 2) {
                if (action == 0) {
                    app.game.GameCanvas.inventory.addSecondaryCount(itemId, amount);
                }
                else {
                    app.game.GameCanvas.inventory.subtractSecondaryCount(itemId, amount);
                }
            }
            else if (kind == 3) {
                if (action == 0) {
                    app.game.GameCanvas.inventory.addUniqueValue(itemId);
                }
                else {
                    app.game.GameCanvas.inventory.removeUniqueValue(itemId);
                }
            }
            else if (kind == 4) {
                if (action == 0) {
                    battle.BattleHero.instanceCount += amount;
                }
                else {
                    battle.BattleHero.instanceCount -= amount;
                }
            }
            return;
        }
        if (s.equals("addRole")) {
            // progress is popped first, so the script pushes the role id and then the progress; 0
            // restores the hero from its saved record.
            final int progress = scriptRunner.popInt();
            this.addRole(scriptRunner.popInt(), progress);
            return;
        }
        if (s.equals("deleteRole")) {
            // Each matching hero is saved to its record before release, so addRole with progress 0
            // can bring it back later with its stats and equipment.
            final int roleId = scriptRunner.popInt();
            for (int i = 0; i < this.roles.length; ++i) {
                if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                    this.saveRole(roleId);
                    this.roles[i].release();
                    this.roles[i] = null;
                }
            }
            return;
        }
        if (s.equals("setTask")) {
            // Pops flag, name, info and task id. Task id 0 sets the current profile whatever the
            // flag is; other ids are added or updated when flag is nonzero and removed when it is
            // 0.
            final int flag = scriptRunner.popInt();
            final String name = scriptRunner.popString();
            final String info = scriptRunner.popString();
            final int taskId = scriptRunner.popInt();
            if (taskId == 0) {
                final app.profile.Profile profile = new app.profile.Profile();
                profile.setId(taskId);
                profile.setInfo(info);
                profile.setName(name);
                this.taskManager.setCurrent(profile);
                return;
            }
            if (flag != 0) {
                final app.profile.Profile profile = new app.profile.Profile();
                profile.setId(taskId);
                profile.setInfo(info);
                profile.setName(name);
                this.taskManager.addOrUpdate(profile);
                return;
            }
            this.taskManager.removeById(taskId);
            return;
        }
        else {
            if (s.equals("addRoleExp")) {
                // Each hero present gets the same exp, and then levelUp is called on it.
                final int exp = scriptRunner.popInt();
                for (int i = 0; i < this.roles.length; ++i) {
                    if (this.roles[i] != null) {
                        this.roles[i].addExp(exp);
                        this.roles[i].levelUp();
                    }
                }
                return;
            }
            if (s.equals("setMapName")) {
                final int delay = scriptRunner.popInt();
                app.game.GameCanvas.mapName = scriptRunner.popString();
                this.mapNameLabel.setText(app.game.GameCanvas.mapName);
                this.mapNameLabel.setDelay(delay);
                return;
            }
            if (s.equals("toCueRim")) {
                // A text that is "2" after trimming is skipped, and the script keeps running.
                // Otherwise the cue keeps the script in scriptCall and sets scriptWaiting; the cue
                // handling at the end of update lets it run again.
                final int duration = scriptRunner.popInt();
                final String text = scriptRunner.popString();
                if (text.trim().equals("2")) {
                    return;
                }
                app.game.GameCanvas.cueDisplay.show(text, duration, 0);
                scriptRunner.setRunning(false);
                app.game.GameCanvas.cueDisplay.scriptCall = scriptRunner;
                app.game.GameCanvas.scriptWaiting = true;
                return;
            }
            else {
                // Accepted and ignored.
                if (s.equals("toBeginCartoon")) {
                    return;
                }
                if (s.equals("setMenuSkin")) {
                    // Pops two ints and two paths: the first path popped is the frame image, and
                    // the second is the icon skin, loaded with the ints in push order.
                    final int first = scriptRunner.popInt();
                    final int second = scriptRunner.popInt();
                    final String imagePath = scriptRunner.popString();
                    final String skinPath = scriptRunner.popString();
                    final MenuScreen2 mainMenu = this.mainMenu;
                    mainMenu.list.loadIcon(skinPath, second, first);
                    mainMenu.list.loadFrame(imagePath);
                    return;
                }
                if (s.equals("addMenuButton")) {
                    // Pops the label, button y, source y, height, width, the two strip offsets and
                    // the image path. The image is reloaded only when its path differs from the
                    // previous one, which emptyText keeps. The first call creates the menu view
                    // with offsetY 145; each call adds one panel, increments index and adds 13 to
                    // offsetY, so after three buttons offsetY is 184.
                    final String label = scriptRunner.popString();
                    final int buttonY = scriptRunner.popInt();
                    final int srcY = scriptRunner.popInt();
                    final int srcHeight = scriptRunner.popInt();
                    final int srcWidth = scriptRunner.popInt();
                    final int offsetY = scriptRunner.popInt();
                    final int offsetX = scriptRunner.popInt();
                    final String buttonImagePath = scriptRunner.popString();
                    final MenuScreen2 mainMenu = this.mainMenu;
                    if (!mainMenu.emptyText.equals(buttonImagePath)) {
                        mainMenu.emptyText = buttonImagePath;
                        mainMenu.buffer = RenroNex.GameUtils.loadImage(buttonImagePath);
                    }
                    if (mainMenu.menuView == null) {
                        (mainMenu.menuView = new app.menu.MenuScreen()).setPainter(mainMenu);
                        mainMenu.offsetY = 145;
                    }
                    final app.menu.MenuScreen menuView = mainMenu.menuView;
                    final ui.widget.AnimatedSprite skinSprite = mainMenu.list;
                    final RenroNex.Actor buffer = mainMenu.buffer;
                    final int buttonIndex = mainMenu.index;
                    final ui.widget.Panel container = new ui.widget.Panel();
                    container.setImage(buffer, 0, srcY, srcWidth, srcHeight);
                    container.setPosition(0, buttonY);
                    container.setEventCode(buttonIndex);
                    container.setImageStrip(offsetX, offsetY);
                    container.attachOwner(skinSprite);
                    menuView.addChild(container);
                    menuView.linkItems();
                    // The label becomes the script for the button at that index: 0 main, 2 send, 3
                    // level, 4 rank, 5 quit. Labels at index 1 or above 5 are not stored.
                    switch (mainMenu.index) {
                        case 0: {
                            mainMenu.mainScript = label;
                            break;
                        }
                        case 2: {
                            mainMenu.sendScript = label;
                            break;
                        }
                        case 3: {
                            mainMenu.levelScript = label;
                            break;
                        }
                        case 4: {
                            mainMenu.rankScript = label;
                            break;
                        }
                        case 5: {
                            mainMenu.quitScript = label;
                            break;
                        }
                    }
                    ++mainMenu.index;
                    mainMenu.offsetY += 13;
                    return;
                }
                if (s.equals("toBeginMenu")) {
                    this.toMenuBackground();
                    return;
                }
                if (s.equals("toMoneyNote")) {
                    this.noteMenu.selectOption1();
                    return;
                }
                if (s.equals("toKeyNote")) {
                    this.noteMenu.selectOption7();
                    return;
                }
                if (s.equals("toReadFilesMenu")) {
                    // Opens the file menu with selectHero(1); toDepositFilesMenu with slot 0 does
                    // the same with selectHero(0). State 3 updates and draws it, over the map
                    // while the menu's own state is 0.
                    this.fileMenu.open();
                    this.fileMenu.openSystemMenu();
                    this.fileMenu.selectHero(1);
                    this.fileMenu.canExit = true;
                    RenroNex.GameLoopCanvas.setState(3);
                    return;
                }
                if (s.equals("toDepositFilesMenu")) {
                    // Slot 0 opens the menu. A slot n above 0 saves directly into save slot n-1,
                    // both the scene data and the map under the name of n-1, so slot 1 writes "0".
                    final int slot = scriptRunner.popInt();
                    if (slot == 0) {
                        this.fileMenu.open();
                        this.fileMenu.openSystemMenu();
                        this.fileMenu.selectHero(0);
                        this.fileMenu.canExit = true;
                        RenroNex.GameLoopCanvas.setState(3);
                    }
                    else {
                        this.sceneController.save(slot - 1);
                        this.mapView.saveGame(String.valueOf(slot - 1));
                    }
                    return;
                }
                if (s.equals("toExit")) {
                    // Pops confirm and then the message. With confirm, the main menu shows the
                    // message in state 14; without it, the music stops, the loop stops and the
                    // superclass quit is called directly.
                    final boolean confirm = scriptRunner.popBoolean();
                    final String message = scriptRunner.popString();
                    if (confirm) {
                        this.mainMenu.showText(message);
                        RenroNex.GameLoopCanvas.setState(14);
                    }
                    else {
                        if (app.game.GameCanvas.messageBox != null) {
                            app.game.GameCanvas.messageBox.stop();
                        }
                        this.stop();
                        super.quit();
                    }
                    return;
                }
                if (s.equals("toPlayEffect")) {
                    // Pops origin and then the effect type, and installs a transition in the
                    // effect manager, which is drawn last each frame. Type 1 is a 16 by 220
                    // TransitionScreen and type 2 a striped one of screen width by 16, both with
                    // 11 steps. Types 3 to 8 are single-step curtains in modes 1, 0 and 2 with
                    // phase 0 then 1; types 4, 6 and 8 are sized 10 px taller or wider. Any other
                    // type installs a null screen.
                    final int origin = scriptRunner.popInt();
                    final int effectType = scriptRunner.popInt();
                    final app.screen.ScreenManager effectManager = app.game.GameCanvas.effectManager;
                    app.game.GameCanvas.scriptWaiting = true;
                    app.screen.TransitionScreen screen = null;
                    if (effectType == 1) {
                        (screen = new app.screen.TransitionScreen()).configure(16, 220, 0);
                        screen.setOrigin(origin);
                        screen.setCount(11);
                    }
                    else if (effectType == 2) {
                        (screen = new app.screen.StripedTransitionScreen()).configure(RenroNex.GameLoopCanvas.getScreenWidth(), 16, 0);
                        screen.setOrigin(origin);
                        screen.setCount(11);
                    }
                    else if (effectType == 3) {
                        final app.screen.CurtainTransitionScreen curtainTransitionScreen = new app.screen.CurtainTransitionScreen();
                        curtainTransitionScreen.configure(RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight(), 1);
                        curtainTransitionScreen.setOrigin(origin);
                        curtainTransitionScreen.setCount(1);
                        curtainTransitionScreen.setPhase(0);
                        screen = curtainTransitionScreen;
                    }
                    else if (effectType == 4) {
                        final app.screen.CurtainTransitionScreen curtainTransitionScreen2 = new app.screen.CurtainTransitionScreen();
                        curtainTransitionScreen2.configure(RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight() + 10, 1);
                        curtainTransitionScreen2.setOrigin(origin);
                        curtainTransitionScreen2.setCount(1);
                        curtainTransitionScreen2.setPhase(1);
                        screen = curtainTransitionScreen2;
                    }
                    else if (effectType == 5) {
                        final app.screen.CurtainTransitionScreen curtainTransitionScreen3 = new app.screen.CurtainTransitionScreen();
                        curtainTransitionScreen3.configure(RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight(), 0);
                        curtainTransitionScreen3.setOrigin(origin);
                        curtainTransitionScreen3.setCount(1);
                        curtainTransitionScreen3.setPhase(0);
                        screen = curtainTransitionScreen3;
                    }
                    else if (effectType == 6) {
                        final app.screen.CurtainTransitionScreen curtainTransitionScreen4 = new app.screen.CurtainTransitionScreen();
                        curtainTransitionScreen4.configure(RenroNex.GameLoopCanvas.getScreenWidth() + 10, RenroNex.GameLoopCanvas.getScreenHeight(), 0);
                        curtainTransitionScreen4.setOrigin(origin);
                        curtainTransitionScreen4.setCount(1);
                        curtainTransitionScreen4.setPhase(1);
                        screen = curtainTransitionScreen4;
                    }
                    else if (effectType == 7) {
                        final app.screen.CurtainTransitionScreen curtainTransitionScreen5 = new app.screen.CurtainTransitionScreen();
                        curtainTransitionScreen5.configure(RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight(), 2);
                        curtainTransitionScreen5.setOrigin(origin);
                        curtainTransitionScreen5.setCount(1);
                        curtainTransitionScreen5.setPhase(0);
                        screen = curtainTransitionScreen5;
                    }
                    else if (effectType == 8) {
                        final app.screen.CurtainTransitionScreen curtainTransitionScreen6 = new app.screen.CurtainTransitionScreen();
                        curtainTransitionScreen6.configure(RenroNex.GameLoopCanvas.getScreenWidth() + 10, RenroNex.GameLoopCanvas.getScreenHeight(), 2);
                        curtainTransitionScreen6.setOrigin(origin);
                        curtainTransitionScreen6.setCount(1);
                        curtainTransitionScreen6.setPhase(1);
                        screen = curtainTransitionScreen6;
                    }
                    effectManager.setScreen(screen);
                    app.game.GameCanvas.effectManager.setActive(true);
                    // The paused script is left in currentScript, and scriptWaiting blocks map
                    // input in the meantime.
                    scriptRunner.setRunning(false);
                    app.game.GameCanvas.currentScript = scriptRunner;
                    return;
                }
                if (s.equals("setBgSound")) {
                    showMessage(scriptRunner.popString());
                    return;
                }
                if (s.equals("getIsCanFly")) {
                    scriptRunner.setBoolConstant(SoundState.isFlyEnabled());
                    return;
                }
                if (s.equals("toFlyNote")) {
                    this.noteMenu.selectOption6();
                    return;
                }
                if (s.equals("setExpMultiple")) {
                    // Each of these setters writes all settings through saveSettings, so load step
                    // 11 reads the new value on the next start.
                    app.game.GameCanvas.expMultiple = scriptRunner.popInt();
                    saveSettings();
                    return;
                }
                if (s.equals("setMoneyMultiple")) {
                    app.game.GameCanvas.moneyMultiple = scriptRunner.popInt();
                    saveSettings();
                    return;
                }
                if (s.equals("getExpMultiple")) {
                    scriptRunner.setIntConstant(app.game.GameCanvas.expMultiple);
                    return;
                }
                if (s.equals("getMoneyMultiple")) {
                    scriptRunner.setIntConstant(app.game.GameCanvas.moneyMultiple);
                    return;
                }
                if (s.equals("setCanFly")) {
                    SoundState.flyEnabled = scriptRunner.popBoolean();
                    saveSettings();
                    return;
                }
                if (s.equals("setLevelRestrict")) {
                    battle.BattleHero.levelStep = scriptRunner.popInt();
                    saveSettings();
                    return;
                }
                if (s.equals("getLevelRestrict")) {
                    scriptRunner.setIntConstant(battle.BattleHero.levelStep);
                    return;
                }
                if (s.equals("addSpriteLogo")) {
                    // Queues a sprite clip centred horizontally and 25 px below the centre,
                    // passing the second path popped first; addImageLogo queues a centred image.
                    // Both clips last logoTime.
                    final int logoTime = scriptRunner.popInt();
                    final String firstPath = scriptRunner.popString();
                    final String secondPath = scriptRunner.popString();
                    this.logoPlayer.addMediaClip(secondPath, firstPath, null, null, this.getWidth() / 2, this.getHeight() / 2 + 25, logoTime);
                    return;
                }
                if (s.equals("addImageLogo")) {
                    final int logoTime = scriptRunner.popInt();
                    final String imagePath = scriptRunner.popString();
                    this.logoPlayer.addSimpleClip(imagePath, null, logoTime, this.getWidth() / 2, this.getHeight() / 2);
                    return;
                }
                if (s.equals("toLogo")) {
                    // Exit code 9 matches the regionId 9 branch of onRegion, which ends the logo
                    // and opens the music prompt; state 9 advances and draws the player each
                    // frame.
                    this.logoPlayer.setListener(this);
                    this.logoPlayer.setExitCode(9);
                    this.logoPlayer.startClip(0);
                    RenroNex.GameLoopCanvas.setState(9);
                    return;
                }
                if (s.equals("setFightMode")) {
                    app.battle.BattleScene.unitSlots = scriptRunner.popInt();
                    return;
                }
                if (s.equals("setLogoBgColor")) {
                    // Pops blue, green, red, so the script pushes them as red, green, blue.
                    final int blue = scriptRunner.popInt();
                    final int green = scriptRunner.popInt();
                    final int red = scriptRunner.popInt();
                    this.logoPlayer.activateNext(red, green, blue);
                    return;
                }
                if (s.equals("intNoteMenuSd")) {
                    // A new menu is created on every call, but the button image loads only the
                    // first time. pageIndex becomes the image width and pageCount the height
                    // divided by rows, so a 60 by 120 image with rows 4 gives 60 and 30.
                    final int rows = scriptRunner.popInt();
                    final String imagePath = scriptRunner.popString();
                    final NoteScreen noteMenu = this.noteMenu;
                    (noteMenu.menu = new app.menu.MenuScreen()).setPainter(noteMenu);
                    if (noteMenu.buffer == null) {
                        noteMenu.buffer = RenroNex.GameUtils.loadImage(imagePath);
                        noteMenu.pageIndex = noteMenu.buffer.getWidth();
                        noteMenu.pageCount = noteMenu.buffer.getHeight() / rows;
                    }
                    return;
                }
                if (s.equals("addNoteButton")) {
                    // Creates the menu if intNoteMenuSd did not. Each button uses the shared image
                    // with its width and row height, plus the three ints in push order.
                    final int first = scriptRunner.popInt();
                    final int second = scriptRunner.popInt();
                    final int third = scriptRunner.popInt();
                    final NoteScreen noteMenu = this.noteMenu;
                    if (noteMenu.menu == null) {
                        (noteMenu.menu = new app.menu.MenuScreen()).setPainter(noteMenu);
                    }
                    noteMenu.menu.addButton(noteMenu.buffer, noteMenu.pageIndex, noteMenu.pageCount, third, second, first);
                    return;
                }
                if (s.equals("toNote")) {
                    this.noteMenu.onShow();
                    RenroNex.GameLoopCanvas.setState(11);
                    return;
                }
                if (s.equals("getPlayerExceedLevel")) {
                    // True when the getSpLimit value of any hero present is at least the popped
                    // level.
                    boolean exceeded = false;
                    final int level = scriptRunner.popInt();
                    for (int i = 0; i < this.roles.length; ++i) {
                        if (this.roles[i] != null && this.roles[i].getSpLimit() >= level) {
                            exceeded = true;
                            break;
                        }
                    }
                    scriptRunner.setBoolConstant(exceeded);
                    return;
                }
                if (s.equals("roleWearEquip")) {
                    // These role commands pop a value and then the role id, and act on the first
                    // hero with that id; nothing changes when the role is not in the party.
                    final int equipId = scriptRunner.popInt();
                    final int roleId = scriptRunner.popInt();
                    for (int i = 0; i < this.roles.length; ++i) {
                        if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                            this.roles[i].equipItem(equipId);
                            break;
                        }
                    }
                    return;
                }
                if (s.equals("roleAddJiu")) {
                    final int amount = scriptRunner.popInt();
                    final int roleId = scriptRunner.popInt();
                    for (int i = 0; i < this.roles.length; ++i) {
                        if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                            // Adds to the action count, the same field resetGame sets to 10 for
                            // the starting hero.
                            this.roles[i].setActionCount(this.roles[i].getActionCount() + amount);
                            break;
                        }
                    }
                    return;
                }
                if (s.equals("roleAddMagic")) {
                    final int magicId = scriptRunner.popInt();
                    final int roleId = scriptRunner.popInt();
                    for (int i = 0; i < this.roles.length; ++i) {
                        if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                            this.roles[i].applySkill(magicId);
                            break;
                        }
                    }
                    return;
                }
                if (s.equals("roleDeleteMagic")) {
                    final int magicId = scriptRunner.popInt();
                    final int roleId = scriptRunner.popInt();
                    for (int i = 0; i < this.roles.length; ++i) {
                        if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                            // Removes the id from the hero's equipment list, the list that
                            // saveRole writes at the end of the record.
                            this.roles[i].getEquipment().remove(magicId);
                            break;
                        }
                    }
                    return;
                }
                if (s.equals("roleDoffEquip")) {
                    // Pops the role id and the count, then, for the matching hero, count equip
                    // ids; each one is taken off the hero and one copy is removed from the shared
                    // equipment map.
                    final int roleId = scriptRunner.popInt();
                    final int count = scriptRunner.popInt();
                    for (int i = 0; i < this.roles.length; ++i) {
                        if (this.roles[i] != null && this.roles[i].getRoleId() == roleId) {
                            for (int j = 0; j < count; ++j) {
                                final int equipId = scriptRunner.popInt();
                                this.roles[i].unequipItem(equipId);
                                app.game.GameCanvas.equipment.remove(equipId, 1);
                            }
                            break;
                        }
                    }
                    return;
                }
                if (s.equals("setRoleLevelLimit")) {
                    battle.BattleHero.maxLevel = scriptRunner.popInt();
                }
                // Also reached by any event name that no branch matched.
                return;
            }
        }
    }

    /**
     * Leaves the map for the main menu: state 0 draws black, the page stack is emptied and mapView
     * is told with a null page, the menu is shown, and MenuBackGround.s starts at its main entry.
     */
    public final void toMenuBackground() {
        RenroNex.GameLoopCanvas.state = 0;
        this.sceneController.currentSlot = 3;
        ui.scene.ScenePage.getPages().removeAllElements();
        this.mapView.onPageClosed((ui.scene.ScenePage) null);
        this.mainMenu.show();
        app.game.GameCanvas.currentScript = GameCanvas.scriptManager.createInstance("/sm/MenuBackGround.s", this);
        app.game.GameCanvas.currentScript.invoke("main", false);
    }

    @Override
    public final void onKeyReleased(final int keyCode) {
        app.ui.Widget.dispatchKeyRelease(keyCode);
    }

    /**
     * Starts a new game: clears inventory, equipment and tasks, then builds a one-hero party by
     * adding role 56 fresh at progress 1, which is nonzero, so no saved record is read. The empty
     * array puts that hero in slot 0, which then gets an action count of 10.
     */
    public final void resetGame() {
        app.game.GameCanvas.inventory.clear();
        app.game.GameCanvas.equipment.clear();
        this.taskManager.reset();
        this.roles = new battle.BattleHero[3];
        this.addRole(56, 1);
        this.roles[0].setActionCount(10);
        TableReader.close();
    }

    public final ScriptGameCanvas getMapView() {
        return this.mapView;
    }

    /**
     * Two phases per frame: logic for the current state, skipped while paused except that any key
     * unpauses, then drawing for whatever state the logic left. The overlays follow in a fixed
     * order: background fill, dialogue, animation, cue, mini map and transition effect, each on
     * top of the one before.
     */
    @Override
    public final void update() {
        this.graphics = RenroNex.GameLoopCanvas.getGraphics();
        if (app.game.GameCanvas.paused) {
            if (RenroNex.GameLoopCanvas.isAnyPressed()) {
                setPaused(false);
            }
        }
        else {
            GameCanvas.scriptManager.updateInstances();
            switch (RenroNex.GameLoopCanvas.getState()) {
                default:
                case 1: {
                    break;
                }
                case 2: {
                    this.mapView.updateScene();
                    app.game.GameCanvas.effectManager.update();
                    // Map keys count only when no script is waiting, the map allows control and
                    // sceneState is not 1. Keys 4 or 262144 open the file menu, 524288 or 16 start
                    // the smsmenu script at its ini entry, and 256 opens the profiles. 1024 is
                    // checked separately and opens note option 6 only while flying is off.
                    if (!app.game.GameCanvas.scriptWaiting && this.mapView.isControlEnabled() && this.mapView.sceneState != 1) {
                        if (RenroNex.GameLoopCanvas.isPressed(4) || RenroNex.GameLoopCanvas.isPressed(262144)) {
                            this.fileMenu.open();
                            RenroNex.GameLoopCanvas.setState(3);
                        }
                        else if (RenroNex.GameLoopCanvas.isPressed(524288) || RenroNex.GameLoopCanvas.isPressed(16)) {
                            // The previous instance's slots are freed before a new instance is
                            // created.
                            releaseScript(this.smsMenuScript);
                            (this.smsMenuScript = GameCanvas.scriptManager.createInstance("/sm/smsmenu.s", this)).invoke("ini", false);
                        }
                        else if (RenroNex.GameLoopCanvas.isPressed(256)) {
                            this.fileMenu.open();
                            this.fileMenu.openProfiles();
                            this.fileMenu.canExit = true;
                            RenroNex.GameLoopCanvas.setState(3);
                        }
                        if (RenroNex.GameLoopCanvas.isPressed(1024) && !SoundState.isFlyEnabled()) {
                            this.noteMenu.selectOption6();
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    this.fileMenu.update();
                    break;
                }
                case 4: {
                    final ShopScreen shopMenu = this.shopMenu;
                    // Shop sub-states: 0 is the top menu, 1 and 2 are the item lists, where an
                    // open popup takes the input instead, and 3 leaves at once. Leaving restarts
                    // the parent, lets the script kept in scrollBox by toBuyMenu or
                    // toAppointBuyMenu run again, and clears scrollBox.
                    switch (shopMenu.state) {
                        case 0: {
                            shopMenu.menu.handleInput();
                            if (RenroNex.GameLoopCanvas.isPressed(524288)) {
                                shopMenu.parent.restart();
                                if (shopMenu.scrollBox != null) {
                                    shopMenu.scrollBox.setRunning(true);
                                    shopMenu.scrollBox = null;
                                }
                                shopMenu.leave();
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (shopMenu.popup == null) {
                                shopMenu.itemList.handleInput();
                                if (RenroNex.GameLoopCanvas.isPressed(524288)) {
                                    shopMenu.enterMenu();
                                }
                                // When keys are released, both arrows go back to their normal
                                // images.
                                if (RenroNex.GameLoopCanvas.hasReleased()) {
                                    shopMenu.arrowLeftCurrent = shopMenu.arrowLeftImage;
                                    shopMenu.arrowRightCurrent = shopMenu.arrowRightImage;
                                }
                                break;
                            }
                            shopMenu.popup.handleInput();
                            break;
                        }
                        case 2: {
                            if (shopMenu.popup != null) {
                                shopMenu.popup.handleInput();
                                break;
                            }
                            shopMenu.itemList.handleInput();
                            if (RenroNex.GameLoopCanvas.isPressed(524288)) {
                                shopMenu.enterMenu();
                            }
                            if (RenroNex.GameLoopCanvas.hasReleased()) {
                                shopMenu.arrowLeftCurrent = shopMenu.arrowLeftImage;
                                shopMenu.arrowRightCurrent = shopMenu.arrowRightImage;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            shopMenu.parent.restart();
                            if (shopMenu.scrollBox != null) {
                                shopMenu.scrollBox.setRunning(true);
                                shopMenu.scrollBox = null;
                            }
                            shopMenu.leave();
                            break;
                        }
                    }
                    break;
                }
                case 9: {
                    this.logoPlayer.advance();
                    break;
                }
                case 10: {
                    // Fight loading: once loadStep reaches 15, the fight starts in state 15 and
                    // loadStep returns to 0. The progress images are dropped, so the next loading
                    // screen loads them again.
                    this.fightManager.load();
                    if (this.loadStep >= 15) {
                        RenroNex.GameLoopCanvas.setState(15);
                        this.loadStep = 0;
                        this.progressFrame = null;
                        this.progressFill = null;
                        break;
                    }
                    break;
                }
                case 11: {
                    this.noteMenu.update();
                    break;
                }
                case 14: {
                    this.mainMenu.update();
                    break;
                }
                case 15: {
                    this.fightManager.update();
                    break;
                }
                case 16: {
                    // Music prompt answer: key 262144 turns music on, using 50 when the stored
                    // volume is not positive; any other key turns it off with volume 0. Both
                    // answers go to boot loading in state 21.
                    if (RenroNex.GameLoopCanvas.isPressed(262144)) {
                        if (app.game.GameCanvas.musicVolume <= 0) {
                            app.game.GameCanvas.musicVolume = 50;
                        }
                        app.game.GameCanvas.musicOn = true;
                        setMusicVolume(app.game.GameCanvas.musicVolume);
                        RenroNex.GameLoopCanvas.setState(21);
                        break;
                    }
                    if (RenroNex.GameLoopCanvas.isAnyPressed()) {
                        app.game.GameCanvas.musicOn = false;
                        setMusicVolume(0);
                        RenroNex.GameLoopCanvas.setState(21);
                        break;
                    }
                    break;
                }
                case 21: {
                    // Boot loading: the even steps 2 to 10 load skins and images here, and
                    // loadStage then runs in the same frame for steps 11 and above.
                    if (this.loadStep == 2) {
                        app.game.GameCanvas.optionMenuReload = new app.ui.WindowSkin();
                        app.game.GameCanvas.optionMenuReload.loadSkin("/menu/xuanxiang.ini");
                        app.game.GameCanvas.innerFrameConfig = new app.ui.WindowSkin();
                        app.game.GameCanvas.innerFrameConfig.loadSkin("/menu/neikuang.ini");
                        app.game.GameCanvas.shopConfig = new app.ui.WindowSkin();
                        app.game.GameCanvas.shopConfig.loadSkin("/menu/jianshao.ini");
                        ++this.loadStep;
                    }
                    else if (this.loadStep == 4) {
                        this.titleLeftImage = RenroNex.GameUtils.loadImage("/menu/biaotiL.png");
                        this.titleMiddleImage = RenroNex.GameUtils.loadImage("/menu/biaotiM.png");
                        this.titleRightImage = RenroNex.GameUtils.loadImage("/menu/biaotiR.png");
                        this.subtitleImage = RenroNex.GameUtils.loadImage("/menu/xiawen.png");
                        this.confirmButtonImage = RenroNex.GameUtils.loadImage("/menu/queding.png");
                        this.cancelButtonImage = RenroNex.GameUtils.loadImage("/menu/quxiao.png");
                        ++this.loadStep;
                    }
                    else if (this.loadStep == 6) {
                        final String[] paths = { "/menu/zuobiao.sprite", "/menu/zuobiao.png" };
                        // When loadEntries returns null, two null byte arrays go to the
                        // SpriteSheet along with the paths; the paths array is reused for the
                        // right cursor.
                        byte[][] leftData = new byte[2][];
                        final byte[][] leftEntries = PackedResources.loadEntries(paths);
                        if (leftEntries != null) {
                            leftData = leftEntries;
                        }
                        this.cursorLeft = new RenroNex.SpriteSheet(paths[0], paths[1], leftData[0], leftData[1]);
                        paths[0] = "/menu/youbiao.sprite";
                        paths[1] = "/menu/youbiao.png";
                        byte[][] rightData = new byte[2][];
                        final byte[][] rightEntries = PackedResources.loadEntries(paths);
                        if (rightEntries != null) {
                            rightData = rightEntries;
                        }
                        this.cursorRight = new RenroNex.SpriteSheet(paths[0], paths[1], rightData[0], rightData[1]);
                        this.wudiLeftImage = RenroNex.GameUtils.loadImage("/menu/wudiL.png");
                        this.wudiRightImage = RenroNex.GameUtils.loadImage("/menu/wudiR.png");
                        this.upArrowImage = RenroNex.GameUtils.loadImage("/menu/up.png");
                        this.downArrowImage = RenroNex.GameUtils.loadImage("/menu/down.png");
                        ++this.loadStep;
                    }
                    else if (this.loadStep == 8) {
                        this.hpIcon = RenroNex.GameUtils.loadImage("/menu/hp.png");
                        this.mpIcon = RenroNex.GameUtils.loadImage("/menu/mp.png");
                        this.goldIcon = RenroNex.GameUtils.loadImage("/menu/yuanbao.png");
                        this.numberImage = RenroNex.GameUtils.loadImage("/menu/num.png");
                        GameCanvas.hmFrameImage = RenroNex.GameUtils.loadImage("/menu/hmkuang.png");
                        GameCanvas.stateUnvisitedImage = RenroNex.GameUtils.loadImage("/menu/weidaostate.png");
                        GameCanvas.stateFadedImage = RenroNex.GameUtils.loadImage("/menu/hualeistate.png");
                        GameCanvas.stateOriginImage = RenroNex.GameUtils.loadImage("/menu/yuanlaistate.png");
                        ++this.loadStep;
                    }
                    else if (this.loadStep == 10) {
                        GameCanvas.charSprite1 = RenroNex.GameUtils.loadImage("/menu/zi1.png");
                        GameCanvas.charSprite2 = RenroNex.GameUtils.loadImage("/menu/zi2.png");
                        GameCanvas.charSprite3 = RenroNex.GameUtils.loadImage("/menu/zi3.png");
                        GameCanvas.charSprite6 = RenroNex.GameUtils.loadImage("/menu/zi6.png");
                        GameCanvas.charSprite7 = RenroNex.GameUtils.loadImage("/menu/zi7.png");
                        GameCanvas.charSprite9 = RenroNex.GameUtils.loadImage("/menu/zi9.png");
                        ++this.loadStep;
                    }
                    this.loadStage();
                    break;
                }
            }
            // Dialogue and animation advance on every unpaused frame, whatever the state.
            if (app.game.GameCanvas.dialogueBox != null) {
                app.game.GameCanvas.dialogueBox.update();
            }
            if (this.animationPlayer != null) {
                this.animationPlayer.update();
            }
        }
        final RenroNex.GraphicsWrapper graphics = this.graphics;
        switch (RenroNex.GameLoopCanvas.getState()) {
            case 1: {
                break;
            }
            case 0: {
                graphics.setColorRgb(0, 0, 0);
                graphics.fillRect(0, 0, RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight());
                break;
            }
            case 2: {
                this.mapView.draw(graphics);
                if (this.mapNameLabel != null) {
                    graphics.resetClip();
                    this.mapNameLabel.update();
                    this.mapNameLabel.draw(graphics);
                    break;
                }
                break;
            }
            case 3: {
                // The map is drawn under the file menu only while the menu's own state is 0.
                if (this.fileMenu.getState() == 0) {
                    this.mapView.draw(graphics);
                }
                this.fileMenu.paint(graphics);
                break;
            }
            case 4: {
                this.mapView.draw(graphics);
                final ShopScreen shopMenu = this.shopMenu;
                // Top menu in sub-state 0 and the item list view in 1 and 2; any other sub-state
                // draws only the map.
                switch (shopMenu.state) {
                    case 0: {
                        shopMenu.menu.paintAll(graphics);
                        break;
                    }
                    case 1:
                    case 2: {
                        shopMenu.draw(graphics);
                        break;
                    }
                }
                break;
            }
            case 9: {
                this.logoPlayer.draw(graphics);
                break;
            }
            case 10:
            case 21: {
                // Progress bar for boot and fight loading: the frame is centred at y 100 and the
                // fill is clipped to loadStep * 10 pixels. A 200-wide frame on a 240-wide screen
                // sits at x 20, and step 8 shows 80 pixels of fill.
                if (this.progressFrame == null) {
                    this.progressFrame = RenroNex.GameUtils.loadImage("/jindutiao.png");
                    this.progressFill = RenroNex.GameUtils.loadImage("/jindutiao2.png");
                }
                graphics.setColorRgb(0, 0, 0);
                graphics.fillRect(0, 0, RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight());
                final int barX = (RenroNex.GameLoopCanvas.getScreenWidth() - this.progressFrame.getWidth()) / 2;
                graphics.drawImage(this.progressFrame, barX, 100, 0);
                graphics.setClip(barX, 100, this.loadStep * 10, this.progressFill.getHeight());
                graphics.drawImage(this.progressFill, barX, 100, 0);
                // The clip goes back to the full screen so the overlays drawn later are not cut to
                // the bar.
                graphics.setClip(0, 0, RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight());
                break;
            }
            case 11: {
                this.mapView.draw(graphics);
                this.noteMenu.paint(graphics);
                break;
            }
            // State 12 has no logic in update and only shows the map.
            case 12: {
                this.mapView.draw(graphics);
                break;
            }
            case 14: {
                this.mainMenu.paint(graphics);
                break;
            }
            case 15: {
                this.fightManager.render(graphics);
                break;
            }
            case 16: {
                // Music prompt: the question at the centre, yes at the lower left, no at the lower
                // right; anchors 33, 36 and 40 are the MIDP BOTTOM flag combined with HCENTER,
                // LEFT and RIGHT.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight());
                graphics.setColor(-1);
                graphics.drawString("是否开启音乐", RenroNex.GameLoopCanvas.getScreenWidth() / 2, RenroNex.GameLoopCanvas.getScreenHeight() / 2, 33);
                graphics.drawString("是", 5, RenroNex.GameLoopCanvas.getScreenHeight() - 5, 36);
                graphics.drawString("否", RenroNex.GameLoopCanvas.getScreenWidth() - 5, RenroNex.GameLoopCanvas.getScreenHeight() - 5, 40);
                break;
            }
        }
        // Drawn after the state's picture, so an opaque colour hides that picture while dialogue,
        // cue and effects still show above it.
        if (app.game.GameCanvas.backGroundActive) {
            graphics.setColor(app.game.GameCanvas.backGroundColor);
            graphics.fillRect(0, 0, RenroNex.GameLoopCanvas.getScreenWidth(), RenroNex.GameLoopCanvas.getScreenHeight());
        }
        if (app.game.GameCanvas.dialogueBox != null) {
            app.game.GameCanvas.dialogueBox.draw(graphics);
        }
        if (this.animationPlayer != null) {
            this.animationPlayer.draw(graphics);
        }
        if (app.game.GameCanvas.cueDisplay != null) {
            graphics.resetClip();
            final app.game.TextBubble cueDisplay = app.game.GameCanvas.cueDisplay;
            // A cue closes on its own after duration, or on a key press once sendTime has passed.
            if (cueDisplay.visible) {
                if (cueDisplay.duration != 0 && ScriptGameCanvas.currentTimeMillis() - cueDisplay.sendTimeStamp > cueDisplay.duration) {
                    if (cueDisplay.scriptCall != null) {
                        cueDisplay.scriptCall.setRunning(true);
                        cueDisplay.scriptCall = null;
                    }
                    cueDisplay.visible = false;
                    cueDisplay.frame.clearCache();
                    app.game.GameCanvas.scriptWaiting = false;
                }
                else if (ScriptGameCanvas.currentTimeMillis() - cueDisplay.sendTimeStamp > cueDisplay.sendTime && RenroNex.GameLoopCanvas.isAnyPressed()) {
                    if (cueDisplay.scriptCall != null) {
                        cueDisplay.scriptCall.setRunning(true);
                        cueDisplay.scriptCall = null;
                    }
                    app.game.GameCanvas.scriptWaiting = false;
                    cueDisplay.visible = false;
                    cueDisplay.frame.clearCache();
                }
            }
            app.game.GameCanvas.cueDisplay.paint(graphics);
        }
        // Mini map: the cell size is the smaller of screen width per tile column and height per
        // tile row, at least 1; a 60 by 40 map on a 240 by 320 screen gives min(4, 8) = 4 pixels.
        // Unexplored cells are gray, marked ones blink red on one frame in six (frameIndex % 6 ==
        // 5), impassable ones are green and the rest stay unfilled. The hero's tile is filled blue
        // last.
        if (this.mapView != null && this.mapView.isMiniMapVisible()) {
            final app.tilemap.TileMap tileMap = this.mapView.getTileMap();
            if (tileMap != null) {
                graphics.resetClip();
                final int widthInTiles = tileMap.getWidthInTiles();
                final int heightInTiles = tileMap.getHeightInTiles();
                final int min = Math.min(Math.max(1, this.getWidth() / widthInTiles), Math.max(1, this.getHeight() / heightInTiles));
                graphics.setColor(RenroNex.GraphicsWrapper.colorWhite);
                graphics.drawRect(0, 0, widthInTiles * min, heightInTiles * min);
                for (int row = 0; row < heightInTiles; ++row) {
                    for (int col = 0; col < widthInTiles; ++col) {
                        if (!this.mapView.isExplored(col, row)) {
                            graphics.setColor(RenroNex.GraphicsWrapper.colorGray);
                            graphics.fillRect(col * min, row * min, min, min);
                        }
                        else if (this.mapView.isMarked(col, row)) {
                            if (this.getFrameIndex() % 6 > 4) {
                                graphics.setColor(RenroNex.GraphicsWrapper.colorRed);
                                graphics.fillRect(col * min, row * min, min, min);
                            }
                        }
                        else if (!this.mapView.isPassable(col, row)) {
                            graphics.setColor(RenroNex.GraphicsWrapper.colorGreen);
                            graphics.fillRect(col * min, row * min, min, min);
                        }
                    }
                }
                graphics.setColor(RenroNex.GraphicsWrapper.colorBlue);
                graphics.fillRect(this.mapView.getScenePage().getTileX() * min, this.mapView.getScenePage().getTileY() * min, min, min);
            }
        }
        // The transition effect is drawn last, over every overlay.
        app.game.GameCanvas.effectManager.draw(graphics);
        this.graphics.resetClip();
    }

    /**
     * Also pauses the scripts so none advance while the loop is stopped.
     */
    @Override
    public final void stop() {
        super.stop();
        GameCanvas.scriptManager.pause();
    }

    /**
     * Pauses when the canvas is hidden; showNotify does nothing, so the game stays paused until a
     * key is pressed.
     */
    public final void hideNotify() {
        if (!app.game.GameCanvas.paused) {
            setPaused(true);
        }
    }

    /**
     * Quits only when ScriptGameCanvas.checkTamper0() returns false.
     */
    @Override
    public final void quit() {
        if (ScriptGameCanvas.checkTamper0()) {
            return;
        }
        super.quit();
    }

    /**
     * Returns to map play: clears scriptWaiting so map keys work again, sets state 2 and clears
     * the window skin caches.
     */
    public final void restart() {
        app.game.GameCanvas.scriptWaiting = false;
        RenroNex.GameLoopCanvas.setState(2);
        resetManagers();
    }

    /**
     * A packed copy of the party without empty slots, in slot order; the array is new, but it
     * holds the same hero objects.
     */
    public final battle.BattleHero[] getRoles() {
        final Vector<battle.BattleHero> vector = new Vector<battle.BattleHero>();
        for (int i = 0; i < this.roles.length; ++i) {
            if (this.roles[i] != null) {
                vector.addElement(this.roles[i]);
            }
        }
        final battle.BattleHero[] array = new battle.BattleHero[vector.size()];
        vector.copyInto(array);
        return array;
    }

    public final void showNotify() {
    }

    static {
        // Defaults that apply until load step 11 reads the saved settings, plus the name of the
        // settings record and of the starting stage.
        app.game.GameCanvas.currentScript = null;
        app.game.GameCanvas.scriptWaiting = false;
        app.game.GameCanvas.musicOn = false;
        app.game.GameCanvas.lastTick = 0L;
        app.game.GameCanvas.mapName = "";
        app.game.GameCanvas.expMultiple = 1;
        app.game.GameCanvas.moneyMultiple = 1;
        app.game.GameCanvas.gameSpeed = 1;
        app.game.GameCanvas.musicVolume = 50;
        app.game.GameCanvas.bgSoundName = "";
        app.game.GameCanvas.startTollGate = "tollGate3";
        app.game.GameCanvas.saveStoreName = "note5";
    }
}
