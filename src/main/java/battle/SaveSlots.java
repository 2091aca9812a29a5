/*
 * Keeps three save slots in a record store. A header record named by GameCanvas.startTollGate
 * holds each slot's level, name and play time, and each slot also has its own "Rms" + number
 * record. That record holds the party, global inventory, profiles, and audio and rage-bar
 * settings. The constructor reads the header, and save rewrites the header and then the chosen
 * slot's record. load rebuilds game state by reading fields in exactly the order save writes them.
 * Play time accumulates per slot from GameCanvas.lastTick.
 */
package battle;

import RenroNex.RecordStream;
import app.battle.BattleScene;
import app.battle.RageBar;
import app.game.GameCanvas;
import app.game.ScriptGameCanvas;
import app.profile.Profile;
import app.profile.ProfileStore;

import java.io.IOException;

public final class SaveSlots
{
    /**
     * Index of the slot in play. It stays 3 until the first save or load, and save reads this
     * slot's playTimes entry to continue the time count.
     */
    public int currentSlot;
    /**
     * Level shown for each slot; 0 marks a slot that getNames shows as empty text.
     */
    private int[] levels;
    private String[] names;
    /**
     * Seconds played per slot. Index 3 holds time for a session with no slot yet, and only indices
     * 0 to 2 go into the header record.
     */
    private int[] playTimes;
    private GameCanvas gameState;

    public SaveSlots(final GameCanvas gameState) {
        this.levels = new int[] { 0, 0, 0 };
        this.names = new String[] { "", "", "" };
        this.playTimes = new int[4];
        this.gameState = gameState;
        this.readHeader();
        // Set after readHeader, which fills only indices 0 to 2, so playTimes[3] starts at 0.
        this.currentSlot = 3;
    }

    /**
     * Each non-null hero is written as a fixed block: 26 ints of stats and bonuses, 5 equip slot
     * ids, then the equipment count and that many values. Null entries are skipped, so heroes come
     * back packed into the lowest indices, and the -222222 marker closes the list.
     */
    private void writeCharacters(final RecordStream recordStream) throws IOException {
        for (int i = 0; i < this.gameState.roles.length; ++i) {
            if (this.gameState.roles[i] != null) {
                recordStream.writeInt(this.gameState.roles[i].getRoleId());
                recordStream.writeInt(this.gameState.roles[i].getSpLimit());
                recordStream.writeInt(this.gameState.roles[i].getMaxMp());
                recordStream.writeInt(this.gameState.roles[i].getMaxHp());
                recordStream.writeInt(this.gameState.roles[i].getCurrentHp());
                recordStream.writeInt(this.gameState.roles[i].getCurrentMp());
                recordStream.writeInt(this.gameState.roles[i].getGroup());
                recordStream.writeInt(this.gameState.roles[i].getMana());
                recordStream.writeInt(this.gameState.roles[i].getHpLevel());
                recordStream.writeInt(this.gameState.roles[i].getShield());
                recordStream.writeInt(this.gameState.roles[i].getRage());
                recordStream.writeInt(this.gameState.roles[i].getStamina());
                recordStream.writeInt(this.gameState.roles[i].getGuard());
                recordStream.writeInt(this.gameState.roles[i].getFocus());
                recordStream.writeInt(this.gameState.roles[i].getActionCount());
                recordStream.writeInt(this.gameState.roles[i].getFrameWidth());
                recordStream.writeInt(this.gameState.roles[i].getFrameHeight());
                recordStream.writeInt(this.gameState.roles[i].getHitWidth());
                recordStream.writeInt(this.gameState.roles[i].getHitHeight());
                recordStream.writeInt(this.gameState.roles[i].bonusAtk);
                recordStream.writeInt(this.gameState.roles[i].bonusDef);
                recordStream.writeInt(this.gameState.roles[i].bonusHp);
                recordStream.writeInt(this.gameState.roles[i].bonusSpeed);
                recordStream.writeInt(this.gameState.roles[i].bonusCrit);
                recordStream.writeInt(this.gameState.roles[i].bonusDodge);
                recordStream.writeInt(this.gameState.roles[i].bonusMagic);
                for (int j = 0; j < 5; ++j) {
                    recordStream.writeInt(this.gameState.roles[i].getEquipSlots()[j]);
                }
                final int size = this.gameState.roles[i].getEquipment().size();
                recordStream.writeInt(size);
                for (int k = 0; k < size; ++k) {
                    recordStream.writeInt(this.gameState.roles[i].getEquipment().getValues()[k]);
                }
            }
        }
        // end marker for the role list
        recordStream.writeInt(-222222);
    }

    /**
     * Releases the current heroes, then reads into a new three-element array until the -222222
     * marker. Each read matches the write at the same position in writeCharacters, so both methods
     * must change together or every later value in the record shifts.
     */
    private void readCharacters(final RecordStream recordStream) throws IOException {
        for (int i = 0; i < this.gameState.roles.length; ++i) {
            if (this.gameState.roles[i] != null) {
                this.gameState.roles[i].release();
            }
        }
        this.gameState.roles = new BattleHero[3];
        for (int j = 0; j < this.gameState.roles.length; ++j) {
            final int int1 = recordStream.readInt();
            if (int1 == -222222) {
                break;
            }
            this.gameState.roles[j] = new BattleHero();
            this.gameState.roles[j].loadRoleBase(int1);
            // The stage is the new array index, so a hero's position follows its order in the
            // record.
            this.gameState.roles[j].setStage(j);
            this.gameState.roles[j].setTargetTick(recordStream.readInt());
            this.gameState.roles[j].setMaxMp(recordStream.readInt());
            this.gameState.roles[j].setMaxHp(recordStream.readInt());
            this.gameState.roles[j].setCurrentHp(recordStream.readInt());
            this.gameState.roles[j].setCurrentMp(recordStream.readInt());
            this.gameState.roles[j].setGroup(recordStream.readInt());
            this.gameState.roles[j].setMana(recordStream.readInt());
            this.gameState.roles[j].setHpLimit(recordStream.readInt());
            this.gameState.roles[j].setAdjZ(recordStream.readInt());
            this.gameState.roles[j].setRage(recordStream.readInt());
            this.gameState.roles[j].setStamina(recordStream.readInt());
            this.gameState.roles[j].setAdjY(recordStream.readInt());
            this.gameState.roles[j].setFocus(recordStream.readInt());
            this.gameState.roles[j].setActionCount(recordStream.readInt());
            // Java evaluates arguments left to right, so these read width then height for the
            // frame, then for the hit box, matching the write order.
            this.gameState.roles[j].setBounds(recordStream.readInt(), recordStream.readInt());
            this.gameState.roles[j].setHitBounds(recordStream.readInt(), recordStream.readInt());
            this.gameState.roles[j].bonusAtk = recordStream.readInt();
            this.gameState.roles[j].bonusDef = recordStream.readInt();
            this.gameState.roles[j].bonusHp = recordStream.readInt();
            this.gameState.roles[j].bonusSpeed = recordStream.readInt();
            this.gameState.roles[j].bonusCrit = recordStream.readInt();
            this.gameState.roles[j].bonusDodge = recordStream.readInt();
            this.gameState.roles[j].bonusMagic = recordStream.readInt();
            for (int k = 0; k < 5; ++k) {
                this.gameState.roles[j].setEquipSlot(k, recordStream.readInt());
            }
            for (int int2 = recordStream.readInt(), l = 0; l < int2; ++l) {
                this.gameState.roles[j].getEquipment().add(recordStream.readInt());
            }
            // With three heroes the loop ends before it meets the marker, so the marker is read
            // here. Otherwise readGlobals would start one int early.
            if (j == 2) {
                recordStream.readInt();
            }
        }
    }

    /**
     * Writes the current profile as id, info and name, then the store's size and every profile in
     * the same three-field form, the order readBag expects.
     */
    private void writeBag(final RecordStream recordStream) throws IOException {
        final ProfileStore taskManager = this.gameState.taskManager;
        final Profile current = taskManager.getCurrent();
        recordStream.writeInt(current.getId());
        recordStream.writeString(current.getInfo());
        recordStream.writeString(current.getName());
        final int size = taskManager.size();
        recordStream.writeInt(size);
        for (int i = 0; i < size; ++i) {
            final Profile profile = taskManager.getProfiles()[i];
            recordStream.writeInt(profile.getId());
            recordStream.writeString(profile.getInfo());
            recordStream.writeString(profile.getName());
        }
    }

    /**
     * Writes two static counters and then the equipment map as a count plus id/count pairs. The
     * inventory follows: its primary and secondary sections as a count plus key/count pairs, and
     * its unique values as a count plus values.
     */
    private static void writeGlobals(final RecordStream recordStream) throws IOException {
        recordStream.writeInt(BattleHero.instanceCount);
        recordStream.writeInt(BattleScene.unitSlots);
        final SortedCounter inventory = GameCanvas.inventory;
        final WeightedIntMap equipment = GameCanvas.equipment;
        final int size = equipment.size();
        recordStream.writeInt(size);
        for (int i = 0; i < size; ++i) {
            recordStream.writeInt(equipment.getIds()[i]);
            recordStream.writeInt(equipment.getCounts()[i]);
        }
        final int firstCount = inventory.primaryKeyCount();
        recordStream.writeInt(firstCount);
        for (int j = 0; j < firstCount; ++j) {
            recordStream.writeInt(inventory.getPrimaryKeys()[j]);
            recordStream.writeInt(inventory.getPrimaryCounts()[j]);
        }
        final int secondCount = inventory.secondaryKeyCount();
        recordStream.writeInt(secondCount);
        for (int k = 0; k < secondCount; ++k) {
            recordStream.writeInt(inventory.getSecondaryKeys()[k]);
            recordStream.writeInt(inventory.getSecondaryCounts()[k]);
        }
        final int thirdCount = inventory.uniqueValueCount();
        recordStream.writeInt(thirdCount);
        for (int l = 0; l < thirdCount; ++l) {
            recordStream.writeInt(inventory.getUniqueValues()[l]);
        }
    }

    /**
     * The store is reset before rebuilding, so no profile from the running game survives. The
     * current profile is set on its own, and the listed entries go through addOrUpdate.
     */
    private void readBag(final RecordStream recordStream) throws IOException {
        final ProfileStore taskManager = this.gameState.taskManager;
        taskManager.reset();
        final Profile current = new Profile();
        current.setId(recordStream.readInt());
        current.setInfo(recordStream.readString());
        current.setName(recordStream.readString());
        taskManager.setCurrent(current);
        for (int int1 = recordStream.readInt(), i = 0; i < int1; ++i) {
            final Profile profile = new Profile();
            profile.setId(recordStream.readInt());
            profile.setInfo(recordStream.readString());
            profile.setName(recordStream.readString());
            taskManager.addOrUpdate(profile);
        }
    }

    /**
     * Mirrors writeGlobals. Both containers are cleared first, and WeightedIntMap.add keeps ids
     * sorted as each pair arrives.
     */
    private static void readGlobals(final RecordStream recordStream) throws IOException {
        BattleHero.instanceCount = recordStream.readInt();
        BattleScene.unitSlots = recordStream.readInt();
        final SortedCounter inventory = GameCanvas.inventory;
        final WeightedIntMap equipment = GameCanvas.equipment;
        equipment.clear();
        for (int int1 = recordStream.readInt(), i = 0; i < int1; ++i) {
            equipment.add(recordStream.readInt(), recordStream.readInt());
        }
        inventory.clear();
        for (int int2 = recordStream.readInt(), j = 0; j < int2; ++j) {
            inventory.addPrimaryCount(recordStream.readInt(), recordStream.readInt());
        }
        for (int int3 = recordStream.readInt(), k = 0; k < int3; ++k) {
            inventory.addSecondaryCount(recordStream.readInt(), recordStream.readInt());
        }
        for (int int4 = recordStream.readInt(), l = 0; l < int4; ++l) {
            inventory.addUniqueValue(recordStream.readInt());
        }
    }

    /**
     * If the header cannot be opened the defaults stay: level 0, an empty name and zero time for
     * every slot. An IOException midway keeps the values already read, and the stream is closed
     * either way.
     */
    private void readHeader() {
        final RecordStream recordStream = new RecordStream();
        if (!recordStream.open(GameCanvas.startTollGate, 1)) {
            return;
        }
        try {
            for (int i = 0; i < this.levels.length; ++i) {
                this.levels[i] = recordStream.readInt();
            }
            for (int j = 0; j < this.names.length; ++j) {
                this.names[j] = recordStream.readString();
            }
            for (int k = 0; k < 3; ++k) {
                this.playTimes[k] = recordStream.readInt();
            }
        }
        catch (IOException ex) {}
        finally {
            recordStream.close();
        }
    }

    public final String nameAt(final int n) {
        return this.names[n];
    }

    /**
     * Builds display texts from levels, not names: level 12 gives "12" followed by a suffix
     * character, and level 0 gives an empty string.
     */
    public final String[] getNames() {
        final String[] array = new String[this.levels.length];
        for (int i = 0; i < array.length; ++i) {
            if (this.levels[i] != 0) {
                array[i] = new StringBuffer().append(String.valueOf(this.levels[i])).append("级").toString();
            }
            else {
                array[i] = "";
            }
        }
        return array;
    }

    /**
     * Updates the header arrays for slot n and rewrites the header record, then rewrites slot
     * record "Rms" + n.
     */
    public final void save(final int n) {
        final RecordStream recordStream = new RecordStream();
        try {
            for (int i = 0; i < this.gameState.roles.length; ++i) {
                // The level comes from getSpLimit of the first hero whose role id is 56. With no
                // such hero the slot keeps its previous level.
                if (this.gameState.roles[i] != null && this.gameState.roles[i].getRoleId() == 56) {
                    this.levels[n] = this.gameState.roles[i].getSpLimit();
                    break;
                }
            }
            this.names[n] = GameCanvas.getMapName();
            // Whole seconds since lastTick was last set. lastTick is reset just after, so the next
            // save counts from now.
            final int n2 = (int)((ScriptGameCanvas.currentTimeMillis() - GameCanvas.lastTick) / 1000L);
            // Adds to the running total of the slot in play. Example: with currentSlot 3 holding 0
            // and 120 s elapsed, saving to slot 1 gives playTimes[1] = 120, and a second save to
            // slot 1 after 60 s gives 180.
            this.playTimes[n] = this.playTimes[this.currentSlot] + n2;
            GameCanvas.lastTick = ScriptGameCanvas.currentTimeMillis();
            if (this.currentSlot == 3) {
                this.playTimes[this.currentSlot] = n2;
            }
            this.currentSlot = n;
            // The header is deleted and rewritten whole: three levels, then three names, then
            // three play times, the layout readHeader reads.
            RecordStream.deleteRecord(GameCanvas.startTollGate);
            recordStream.open(GameCanvas.startTollGate, 6);
            for (int j = 0; j < this.levels.length; ++j) {
                recordStream.writeInt(this.levels[j]);
            }
            for (int k = 0; k < this.names.length; ++k) {
                recordStream.writeString(this.names[k]);
            }
            for (int l = 0; l < 3; ++l) {
                recordStream.writeInt(this.playTimes[l]);
            }
        }
        catch (IOException ex) {}
        finally {
            recordStream.close();
        }
        // The old slot data is deleted before writing. Heroes, globals and profiles follow, then a
        // string, the music volume and two rage-bar paths, the order load reads.
        final RecordStream recordStream2 = new RecordStream();
        final String string = new StringBuffer().append("Rms").append(n).toString();
        RecordStream.deleteRecord(string);
        recordStream2.open(string, 6);
        try {
            this.writeCharacters(recordStream2);
            writeGlobals(recordStream2);
            this.writeBag(recordStream2);
            recordStream2.writeString(GameCanvas.getBgSound());
            recordStream2.writeInt(GameCanvas.musicVolume);
            recordStream2.writeString(RageBar.rageBarFillPath);
            recordStream2.writeString(RageBar.rageBarPath);
            recordStream2.close();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            // A slot that could not be written whole is not kept: the store is released and
            // the slot is left empty.
            recordStream2.close();
            RecordStream.deleteRecord(string);
        }
    }

    /**
     * Formats seconds as hours and then minutes, each followed by its unit character. Example:
     * 3725 s gives 3725 / 60 = 62, then 62 / 60 = 1 hour and 62 % 60 = 2 minutes. Zero time gives
     * an empty string, and the fourth entry stays null.
     */
    public final String[] getTimeTexts() {
        final String[] array = new String[this.playTimes.length];
        for (int i = 0; i < 3; ++i) {
            if (this.playTimes[i] != 0) {
                final int n = this.playTimes[i] / 60 / 60;
                final int n2 = this.playTimes[i] / 60 % 60;
                array[i] = new StringBuffer().append(String.valueOf(n)).append("时").append(n2).append("分").toString();
            }
            else {
                array[i] = "";
            }
        }
        return array;
    }

    /**
     * lastTick and currentSlot are set before the record is opened, so even a failed open restarts
     * the time count against the requested slot.
     */
    public final void load(final int currentSlot) {
        GameCanvas.lastTick = ScriptGameCanvas.currentTimeMillis();
        this.currentSlot = currentSlot;
        final RecordStream recordStream = new RecordStream();
        // Opens "Rms" + slot in mode 1, the mode readHeader uses for reading. A missing record
        // prints a message and leaves the game state untouched.
        if (!recordStream.open(new StringBuffer().append("Rms").append(String.valueOf(currentSlot)).toString(), 1)) {
            System.out.println("读取失败");
            return;
        }
        try {
            this.readCharacters(recordStream);
            readGlobals(recordStream);
            this.readBag(recordStream);
            GameCanvas.showMessage(recordStream.readString());
            final int int1 = recordStream.readInt();
            // The saved volume is applied only when music is on; otherwise the volume is set to 0.
            if (GameCanvas.musicOn) {
                GameCanvas.setMusicVolume(int1);
            }
            else {
                GameCanvas.setMusicVolume(0);
            }
            RageBar.rageBarFillPath = recordStream.readString();
            RageBar.rageBarPath = recordStream.readString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            recordStream.close();
        }
    }

    /**
     * Returns null when ScriptGameCanvas.checkTamper0 reports true. Otherwise it returns the
     * internal names array itself, so changes made by the caller reach this object.
     */
    public final String[] visibleNames() {
        if (ScriptGameCanvas.checkTamper0()) {
            return null;
        }
        return this.names;
    }
}
