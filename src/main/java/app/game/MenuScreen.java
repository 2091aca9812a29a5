/*
 * Runs the in-game pause menu as a state machine. State 0 is a six-button bar at the bottom of the
 * screen. States 1 to 6 are full pages for hero stats, equipment slots, a list of Level-backed
 * entries that spend MP to heal, inventory tabs, profiles, and save, load and options. The host
 * calls open before showing the menu, then update and paint each frame; update passes input to the
 * current lists through handleInput, and each list built here gets this object as its Painter,
 * whose onMenuEvent applies the reported choice. onMenuEvent changes the party, inventory or save
 * slots and swaps the characterList, activeList, popup, infoPanel and detailLabel references that
 * paint draws. Pages built in the constructor are reused, while the rest are rebuilt on each visit
 * and dropped by releaseMenus.
 */
package app.game;

import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.SpriteSheet;
import battle.BattleHero;
import battle.EquipData;
import battle.Level;
import battle.PhysicData;
import battle.SaveSlots;
import app.menu.MenuPanel;
import app.profile.Profile;
import app.profile.ProfileStore;
import app.battle.BattleScene;
import ui.widget.AnimatedSprite;
import ui.widget.Painter;
import ui.widget.Panel;
import ui.widget.TextPanel;
import ui.widget.ViewElement;
import ui.widget.ViewGroup;

/**
 * Implements Painter so the menus it builds can be handed this object through setPainter; all page
 * logic lives in onMenuEvent, paint and update, keyed on state.
 */
public final class MenuScreen implements Painter {

	/**
	 * Cached strip image. In state 0 it holds the bottom bar built in paint; on other pages it
	 * holds the header built by paintFrame. Both builders run only while it is null, so every
	 * switch between the two uses must clear it, as onMenuEvent does on leaving state 0 and
	 * releaseMenus does on return.
	 */
	private RenroNex.Actor bgImage;
	/**
	 * Created in open and painted in states 1 and 2 for role ids 56, 57 and 58. update sets them
	 * to null when the menu closes from state 0, so open must run again before those pages paint.
	 */
	private SpriteSheet emote10, emote20, emote30;
	/**
	 * True while the volume popup of state 6 is open; paintSystem then draws the slider and update
	 * applies held keys to the volume.
	 */
	private boolean sliderVisible;
	/**
	 * True while state 2 shows the candidate list for a slot instead of the hero picture; paint
	 * then draws four row backgrounds and scroll arrows.
	 */
	private boolean choosingEquip;
	/**
	 * Read by update in states 5 and 6, and by state 6 tab handling. When true, backing out
	 * restarts the game view instead of returning to state 0, and state 6 ignores tab changes.
	 * open sets it to false.
	 */
	public boolean canExit;

	/**
	 * Current page: 0 bottom bar, 1 hero stats, 2 equipment, 3 Level-backed entry list, 4
	 * inventory tabs, 5 profiles, 6 save, load and options. onMenuEvent, paint and update all
	 * switch on it.
	 */
	private int state;
	/**
	 * selectedIndex is the current hero in states 1 to 3 and the current tab in states 4 and 6.
	 * selectedSlot is an equipment slot in state 2, a list row in state 4 and a save slot in state
	 * 6. selectedItemId holds the hero's role id in state 2 and the chosen entry id in states 3
	 * and 4.
	 */
	private int selectedIndex, selectedSlot, selectedItemId;

	/**
	 * Six-button bar of state 0, built once by resetToMainMenu and kept across releaseMenus.
	 */
	private app.menu.MenuScreen topMenu;
	/**
	 * characterList is the tab strip at the top of each page, activeList the page's main list and
	 * popup the overlay; while popup is non-null, update sends input only to it.
	 */
	private app.menu.MenuScreen characterList, activeList, popup;
	/**
	 * Hold the slot list and its labels while a state 2 popup replaces them, so a back press in
	 * update can restore them.
	 */
	private app.menu.MenuScreen savedList;
	private MenuPanel savedLabel;
	/**
	 * Stat texts in state 1, or party records while a target popup is open in states 3 and 4.
	 */
	private MenuPanel infoPanel;
	/**
	 * Text panel under the main list; it holds stats, stat deltas or an entry description
	 * depending on the page.
	 */
	private MenuPanel detailLabel;

	/**
	 * Profile source for state 5, taken from the canvas in open; openProfiles reads it, so open
	 * must have run first.
	 */
	private ProfileStore profileStore;

	/**
	 * Pieces of the state 0 bar, combined into bgImage by paint.
	 */
	private RenroNex.Actor menuLeftImage = GameUtils.loadImage("/menu/menuL.png");
	private RenroNex.Actor menuMidImage = GameUtils.loadImage("/menu/menuM.png");
	private RenroNex.Actor menuRightImage = GameUtils.loadImage("/menu/menuR.png");
	/**
	 * soundIcon supplies the slider frame in paintSystem and soundBarImage its fill segments.
	 */
	private RenroNex.Actor soundIcon = GameUtils.loadImage("/menu/sound.png");
	private RenroNex.Actor soundBarImage = GameUtils.loadImage("/menu/soundBar.png");
	private RenroNex.Actor attributeIcon = GameUtils.loadImage("/menu/shuxing.png");
	private RenroNex.Actor floorImage = GameUtils.loadImage("/menu/diwen.png");
	private RenroNex.Actor floorImage2 = GameUtils.loadImage("/menu/diwen2.png");

	/**
	 * Save slot records shown by slotList and written or read by the save and load events of state
	 * 6.
	 */
	private SaveSlots saveSlots = GameCanvas.getInstance().sceneController;
	/**
	 * Party array from the canvas; refreshed by open, and indexed by selectedIndex and by target
	 * ids minus 30.
	 */
	private BattleHero[] party;
	/**
	 * Stat texts for state 1, built once here and reused as infoPanel.
	 */
	private MenuPanel statsPanel;
	/**
	 * Five equipment slot entries for state 2, reused as activeList whenever that page shows
	 * slots.
	 */
	private app.menu.MenuScreen statsList;
	/**
	 * fieldLabels is the stat panel for a worn slot and commandLabels the delta panel shown while
	 * choosing equipment. Both are built once with icons only and filled later by setTexts.
	 */
	private MenuPanel fieldLabels, commandLabels;
	/**
	 * Save slot list shared by the save and load tabs of state 6.
	 */
	private app.menu.MenuScreen slotList;

	/**
	 * Builds the reusable pages once. resetToMainMenu runs first so topMenu exists before open is
	 * called. The initial texts come from party[0], and later pages overwrite them through
	 * setItemTexts, setItemValues or setTexts.
	 */
	public MenuScreen() {
		resetToMainMenu();
		// Needs at least one hero, since party[0] supplies the initial values of both statsPanel
		// and statsList.
		party = GameCanvas.getInstance().getRoles();
		statsPanel = new MenuPanel();
		BattleHero unit = party[0];
		MenuPanel panel = statsPanel;
		RenroNex.Actor statLabels = GameCanvas.charSprite1;
		TextPanel hpPanel = new TextPanel();
		hpPanel.setImage(statLabels, 0, 195, 25, 13);
		// Current over maximum, for example 45/120; the MP row below follows the same pattern.
		hpPanel.setLabel(new StringBuffer().append(String.valueOf(unit.getCurrentHp())).append("/")
				.append(String.valueOf(unit.getMaxHp())).toString());
		hpPanel.setCoords(120, 57);
		hpPanel.setPadding(150, 57);
		panel.add(hpPanel);
		TextPanel mpPanel = new TextPanel();
		mpPanel.setImage(statLabels, 0, 208, 25, 13);
		mpPanel.setLabel(new StringBuffer().append(String.valueOf(unit.getCurrentMp())).append("/")
				.append(String.valueOf(unit.getMaxMp())).toString());
		mpPanel.setCoords(120, 90);
		mpPanel.setPadding(150, 90);
		panel.add(mpPanel);
		// experience needed for the next level
		int nextExp = (3 + ((unit.getSpLimit() - 1) / 15 << 1)) * unit.getSpLimit() * unit.getSpLimit() + 10;
		TextPanel expPanel = new TextPanel();
		expPanel.setImage(statLabels, 0, 221, 25, 13);
		expPanel.setLabel(new StringBuffer().append(String.valueOf(unit.getGroup())).append("/")
				.append(String.valueOf(nextExp)).toString());
		expPanel.setCoords(120, 123);
		expPanel.setPadding(150, 126);
		panel.add(expPanel);
		TextPanel levelPanel = new TextPanel();
		levelPanel.setImage(statLabels, 0, 52, 25, 13);
		levelPanel.setLabel(String.valueOf(unit.getSpLimit()));
		// Level, attack and defense rows sit in a left column at x 26, and the next three in a
		// right column at x 150, with rows 35 pixels apart.
		levelPanel.setCoords(26, 165);
		levelPanel.setPadding(71, 168);
		panel.add(levelPanel);
		TextPanel attackPanel = new TextPanel();
		attackPanel.setImage(statLabels, 0, 0, 25, 13);
		attackPanel.setLabel(String.valueOf(unit.getStamina()));
		attackPanel.setCoords(26, 200);
		attackPanel.setPadding(71, 203);
		panel.add(attackPanel);
		TextPanel defensePanel = new TextPanel();
		defensePanel.setImage(statLabels, 0, 65, 25, 13);
		defensePanel.setLabel(String.valueOf(unit.getMana()));
		defensePanel.setCoords(26, 235);
		defensePanel.setPadding(71, 238);
		panel.add(defensePanel);
		TextPanel agilityPanel = new TextPanel();
		agilityPanel.setImage(statLabels, 0, 13, 25, 13);
		agilityPanel.setLabel(String.valueOf(unit.getGuard()));
		agilityPanel.setCoords(150, 165);
		agilityPanel.setPadding(195, 168);
		panel.add(agilityPanel);
		TextPanel magicPanel = new TextPanel();
		magicPanel.setImage(statLabels, 0, 78, 25, 13);
		magicPanel.setLabel(String.valueOf(unit.getHpLevel()));
		magicPanel.setCoords(150, 200);
		magicPanel.setPadding(195, 203);
		panel.add(magicPanel);
		TextPanel luckPanel = new TextPanel();
		luckPanel.setImage(statLabels, 0, 26, 25, 13);
		luckPanel.setLabel(String.valueOf(unit.getShield()));
		luckPanel.setCoords(150, 235);
		luckPanel.setPadding(195, 238);
		panel.add(luckPanel);
		statsList = new app.menu.MenuScreen();
		BattleHero hero = party[0];
		ViewGroup screen = statsList;
		// Indexed 0 to 4 below, so the hero must report at least five slot ids.
		int[] equipIDs = hero.getEquipSlots();
		RenroNex.Actor slotLabels = GameCanvas.charSprite1;
		// One frame sprite is shared by all five slot entries.
		AnimatedSprite iconFrame = new AnimatedSprite();
		iconFrame.loadIcon("/menu/kuang1.png", 2, 2);
		// The five equipment slots carry ids 10 to 14. onMenuEvent treats any confirm or move event
		// with an id from 10 to 19 as a slot, and takes the slot index as id minus 10.
		Panel equipSlot1 = new Panel();
		equipSlot1.setImage(slotLabels, 0, 7, 25, 13);
		equipSlot1.attachOwner(iconFrame);
		equipSlot1.setEventCode(10);
		equipSlot1.setPosition(130, 60);
		equipSlot1.setItemId(equipIDs[0]);
		equipSlot1.setSubtitle(EquipData.nameOf(equipIDs[0]));
		equipSlot1.setTextColors(-15181180, -15181180);
		equipSlot1.setCaptionPosition(160, 60);
		screen.addChild(equipSlot1);
		Panel equipSlot2 = new Panel();
		equipSlot2.setImage(slotLabels, 0, 8, 25, 13);
		equipSlot2.attachOwner(iconFrame);
		equipSlot2.setEventCode(11);
		equipSlot2.setPosition(130, 85);
		equipSlot2.setItemId(equipIDs[1]);
		equipSlot2.setSubtitle(EquipData.nameOf(equipIDs[1]));
		equipSlot2.setTextColors(-15181180, -15181180);
		equipSlot2.setCaptionPosition(160, 85);
		screen.addChild(equipSlot2);
		Panel equipSlot3 = new Panel();
		equipSlot3.setImage(slotLabels, 0, 9, 25, 13);
		equipSlot3.attachOwner(iconFrame);
		equipSlot3.setEventCode(12);
		equipSlot3.setPosition(130, 110);
		equipSlot3.setItemId(equipIDs[2]);
		equipSlot3.setSubtitle(EquipData.nameOf(equipIDs[2]));
		equipSlot3.setTextColors(-15181180, -15181180);
		equipSlot3.setCaptionPosition(160, 110);
		screen.addChild(equipSlot3);
		Panel equipSlot4 = new Panel();
		equipSlot4.setImage(slotLabels, 0, 10, 25, 13);
		equipSlot4.attachOwner(iconFrame);
		equipSlot4.setEventCode(13);
		equipSlot4.setPosition(130, 135);
		equipSlot4.setItemId(equipIDs[3]);
		equipSlot4.setSubtitle(EquipData.nameOf(equipIDs[3]));
		equipSlot4.setTextColors(-15181180, -15181180);
		equipSlot4.setCaptionPosition(160, 135);
		screen.addChild(equipSlot4);
		Panel equipSlot5 = new Panel();
		equipSlot5.setImage(slotLabels, 0, 3, 25, 13);
		equipSlot5.attachOwner(iconFrame);
		equipSlot5.setEventCode(14);
		equipSlot5.setPosition(130, 160);
		equipSlot5.setItemId(equipIDs[4]);
		equipSlot5.setSubtitle(EquipData.nameOf(equipIDs[4]));
		equipSlot5.setTextColors(-15181180, -15181180);
		equipSlot5.setCaptionPosition(160, 160);
		screen.addChild(equipSlot5);
		// Each slot links to the one before and after it, wrapping so that moving past slot 5
		// returns to slot 1. The last two links are null, so focus moves along one axis only.
		equipSlot1.setChildren(equipSlot5, equipSlot2, null, null);
		equipSlot2.setChildren(equipSlot1, equipSlot3, null, null);
		equipSlot3.setChildren(equipSlot2, equipSlot4, null, null);
		equipSlot4.setChildren(equipSlot3, equipSlot5, null, null);
		equipSlot5.setChildren(equipSlot4, equipSlot1, null, null);
		screen.setFocus(equipSlot1);
		statsList.setPainter(this);
		// Seven label rows with icons but no values; state 2 fills them from EquipData.statsOf for
		// the focused or worn item.
		fieldLabels = new MenuPanel();
		MenuPanel fields = fieldLabels;
		RenroNex.Actor fieldIcons = GameCanvas.charSprite1;
		TextPanel label1 = new TextPanel();
		label1.setImage(fieldIcons, 0, 195, 25, 13);
		label1.setCoords(26, 165);
		label1.setPadding(66, 168);
		label1.loadIcon();
		fields.add(label1);
		TextPanel label2 = new TextPanel();
		label2.setImage(fieldIcons, 0, 208, 25, 13);
		label2.setCoords(26, 197);
		label2.setPadding(66, 200);
		label2.loadIcon();
		fields.add(label2);
		TextPanel label3 = new TextPanel();
		label3.setImage(fieldIcons, 0, 0, 25, 13);
		label3.setCoords(26, 229);
		label3.setPadding(66, 232);
		label3.loadIcon();
		fields.add(label3);
		TextPanel label4 = new TextPanel();
		label4.setImage(fieldIcons, 0, 65, 25, 13);
		label4.setCoords(26, 261);
		label4.setPadding(66, 264);
		label4.loadIcon();
		fields.add(label4);
		TextPanel label5 = new TextPanel();
		label5.setImage(fieldIcons, 0, 13, 25, 13);
		label5.setCoords(150, 197);
		label5.setPadding(190, 200);
		label5.loadIcon();
		fields.add(label5);
		TextPanel label6 = new TextPanel();
		label6.setImage(fieldIcons, 0, 78, 25, 13);
		label6.setCoords(150, 229);
		label6.setPadding(190, 232);
		label6.loadIcon();
		fields.add(label6);
		TextPanel label7 = new TextPanel();
		label7.setImage(fieldIcons, 0, 26, 25, 13);
		label7.setCoords(150, 261);
		label7.setPadding(190, 264);
		label7.loadIcon();
		fields.add(label7);
		// Seven label rows in a staggered layout; while a replacement is being chosen, state 2
		// fills them with getStatDeltas output.
		commandLabels = new MenuPanel();
		MenuPanel commands = commandLabels;
		RenroNex.Actor commandIcons = GameCanvas.charSprite1;
		TextPanel command1 = new TextPanel();
		command1.setImage(commandIcons, 0, 195, 25, 13);
		command1.setCoords(27, 190);
		command1.setPadding(67, 193);
		command1.loadIcon();
		commands.add(command1);
		TextPanel command2 = new TextPanel();
		command2.setImage(commandIcons, 0, 208, 25, 13);
		command2.setCoords(145, 190);
		command2.setPadding(185, 193);
		command2.loadIcon();
		commands.add(command2);
		TextPanel command3 = new TextPanel();
		command3.setImage(commandIcons, 0, 0, 25, 13);
		command3.setCoords(27, 222);
		command3.setPadding(67, 225);
		command3.loadIcon();
		commands.add(command3);
		TextPanel command4 = new TextPanel();
		command4.setImage(commandIcons, 0, 65, 25, 13);
		command4.setCoords(145, 222);
		command4.setPadding(185, 225);
		command4.loadIcon();
		commands.add(command4);
		TextPanel command5 = new TextPanel();
		command5.setImage(commandIcons, 0, 13, 25, 13);
		command5.setCoords(27, 254);
		command5.setPadding(67, 257);
		command5.loadIcon();
		commands.add(command5);
		TextPanel command6 = new TextPanel();
		command6.setImage(commandIcons, 0, 78, 25, 13);
		command6.setCoords(145, 254);
		command6.setPadding(185, 257);
		command6.loadIcon();
		commands.add(command6);
		TextPanel command7 = new TextPanel();
		command7.setImage(commandIcons, 0, 26, 25, 13);
		command7.setCoords(60, 286);
		command7.setPadding(100, 289);
		command7.loadIcon();
		commands.add(command7);
		// Built once; state 6 refreshes its texts with setRecordText each time the save or load
		// tab is shown.
		slotList = new app.menu.MenuScreen();
		slotList.showRecords(saveSlots);
		slotList.setPainter(this);
	}

	// direction 3 moves toward later entries, 2 toward earlier ones; visibleCount rows are shown at once
	private void scrollList(int direction, int index, int visibleCount) {
		// Keeps a window of visibleCount enabled rows around the focus and disables rows outside
		// it; paint uses a disabled first or last row to draw scroll arrows. activeList must hold
		// rows laid out rowHeight apart, and index is the newly focused row.
		int count = activeList.childCount();
		if (direction == 3) {
			// Focus wrapped from the last row to row 0, so every row is laid out again from the
			// top and only the first visibleCount are enabled, or all of them when fewer exist.
			// Example: with 7 rows and a window of 4, rows 0 to 3 show and rows 4 to 6 are
			// disabled.
			if (index == 0) {
				int shown = visibleCount;
				if (visibleCount >= count) {
					shown = count;
				}
				for (int n = 0; n < count; n++) {
					Panel item = activeList.getChild(n);
					item.setPosition(item.getX(), activeList.titleY + activeList.rowHeight * n);
					item.setCaptionPosition(item.getPosX(), activeList.listTopY + activeList.rowHeight * n);
					item.enable();
					if (n >= shown) {
						item.disable();
					}
				}
			} else {
				// Stepping down onto a hidden row: it takes the place of the row above, the row
				// visibleCount places up is hidden, and the window rows shift up by one rowHeight.
				// The position must be copied before the loop moves the row above. Example with a
				// window of 4, focus moving from 3 to 4: row 4 takes row 3's place, row 0 is
				// hidden, and rows 0 to 3 move up.
				Panel item = activeList.getChild(index);
				// A row that is already enabled is inside the window, so nothing moves.
				if (!item.isEnabled()) {
					item.enable();
					Panel previous = activeList.getChild(index - 1);
					item.setPosition(previous.getX(), previous.getY());
					item.setCaptionPosition(previous.getPosX(), previous.getPosY());
					activeList.getChild(index - visibleCount).disable();
					for (int n = index - visibleCount; n < index; n++) {
						Panel other = activeList.getChild(n);
						other.setPosition(other.getX(), other.getY() - activeList.rowHeight);
						other.setCaptionPosition(other.getPosX(), other.getPosY() - activeList.rowHeight);
					}
				}
			}
		} else if (direction == 2) {
			// Focus wrapped from row 0 to the last row, so the final visibleCount rows are shown,
			// with first clamped to 0 when the list is shorter than the window. Example: 7 rows
			// and a window of 4 give first 3, so row 6 lands on screen row 3 and rows 0 to 2 get
			// negative rows and are disabled.
			if (index == count - 1) {
				int first = count - visibleCount;
				if (first <= 0) {
					first = 0;
				}
				for (int n = 0; n < count; n++) {
					Panel item = activeList.getChild(n);
					item.setPosition(item.getX(), activeList.titleY + activeList.rowHeight * (n - first));
					item.setCaptionPosition(item.getPosX(), activeList.listTopY + activeList.rowHeight * (n - first));
					item.enable();
					if (n < first) {
						item.disable();
					}
				}
			} else {
				// Stepping up onto a hidden row mirrors the downward case. The row visibleCount
				// places below is hidden, the new row takes the place of the row below it, and
				// rows index + 1 to index + visibleCount - 1 move down by one rowHeight.
				Panel item = activeList.getChild(index);
				if (!item.isEnabled()) {
					item.enable();
					activeList.getChild(index + visibleCount).disable();
					Panel next = activeList.getChild(index + 1);
					item.setPosition(next.getX(), next.getY());
					item.setCaptionPosition(next.getPosX(), next.getPosY());
					for (int n = index + 1; n < index + visibleCount; n++) {
						Panel other = activeList.getChild(n);
						other.setPosition(other.getX(), other.getY() + activeList.rowHeight);
						other.setCaptionPosition(other.getPosX(), other.getPosY() + activeList.rowHeight);
					}
				}
			}
		}
	}

	/**
	 * Profiles page with eight row backgrounds 30 pixels apart from y 55. This matches
	 * openProfiles, which places rows 30 apart from y 57 and starts at most eight of them enabled.
	 */
	private void paintProfiles(GraphicsWrapper g) {
		paintFrame(g);
		for (int i = 0; i < 8; i++) {
			g.drawImage(GameCanvas.getInstance().wudiLeftImage, 22, 55 + i * 30, 0);
			g.drawImage(GameCanvas.getInstance().wudiRightImage, GameLoopCanvas.getScreenWidth() - 24, 55 + i * 30, 0);
			g.setColor(-13527366);
			g.fillRect(25, 55 + i * 30, 192, 23);
		}
		paintTabArrows(g);
		characterList.paintAll(g);
		activeList.paintAll(g);
		// The popup is drawn last so it covers the list.
		if (popup != null) {
			popup.paintAll(g);
		}
	}

	// stat differences between the given item and the one worn in its slot
	private String[] getStatDeltas(int itemId) {
		// The slot comes from the item's type, so the comparison is with whatever the current hero
		// wears there; EquipData.typeOf must give an index within getEquipSlots.
		int equippedId = party[selectedIndex].getEquipSlots()[EquipData.typeOf(itemId)];
		String[] equipDataStrings = EquipData.statsOf(itemId);
		String[] equippedStats = EquipData.statsOf(equippedId);
		String[] deltaStrings;
		// With something worn, each stat is parsed from both arrays and subtracted, and positive
		// results get a plus sign. Example: 12 against 8 gives +4, 5 against 9 gives -4, and equal
		// stats give 0. The worn array must be at least as long as the new one.
		if (equippedStats != null) {
			int[] deltaValues = new int[equipDataStrings.length];
			deltaStrings = new String[equipDataStrings.length];
			for (int n = 0; n < equipDataStrings.length; n++) {
				deltaValues[n] = Integer.parseInt(equipDataStrings[n])
						- Integer.parseInt(equippedStats[n]);
				if (deltaValues[n] > 0) {
					deltaStrings[n] = new StringBuffer().append("+")
							.append(String.valueOf(deltaValues[n])).toString();
				} else {
					deltaStrings[n] = String.valueOf(deltaValues[n]);
				}
			}
		} else {
			// When statsOf gives null for the worn id, the item's own stats serve as the deltas;
			// positive values get a plus sign, and zero or negative values keep their text.
			int[] deltaValues = DrawUtil.toIntArray(equipDataStrings);
			for (int n = 0; n < deltaValues.length; n++) {
				if (deltaValues[n] > 0) {
					equipDataStrings[n] = new StringBuffer().append("+")
							.append(String.valueOf(deltaValues[n])).toString();
				}
			}
			deltaStrings = equipDataStrings;
		}
		return deltaStrings;
	}

	/**
	 * State 6 page, drawn only when ScriptGameCanvas.checkTamper2() returns false. The volume
	 * slider is drawn only while a popup is open and sliderVisible is set.
	 */
	private void paintSystem(GraphicsWrapper g) {
		if (!ScriptGameCanvas.checkTamper2()) {
			paintFrame(g);
			paintTabArrows(g);
			// Slot boxes 70 pixels apart are drawn for the save and load tabs only; tab 2 holds
			// the option buttons instead.
			if (selectedIndex != 2) {
				for (int i = 0; i < 3; i++) {
					GameCanvas.shopConfig.paint(g, 30, 70 + i * 70, 178, 53);
				}
			}
			characterList.paintAll(g);
			activeList.paintAll(g);
			if (selectedIndex != 2) {
				// Marks each of the first three rows whose trimmed text is not empty, so the slot
				// list needs at least three rows.
				for (int i = 0; i < 3; i++) {
					if (!activeList.getChild(i).getTrimmedText().trim().equals("")) {
						g.drawImage(GameCanvas.stateUnvisitedImage, 32, activeList.getChild(i).getY(), 0);
					}
				}
			}
			if (popup != null) {
				popup.paintAll(g);
				if (sliderVisible) {
					// The slider frame is built from soundIcon through narrow clips: a 7 pixel
					// left end, twelve 5 pixel middle pieces and a 2 pixel right end.
					g.setClip(75, 125, 7, 12);
					g.drawImage(soundIcon, 75, 125, 0);
					for (int n = 0; n < 12; n++) {
						g.setClip(82 + n * 5, 125, 5, 12);
						g.drawImage(soundIcon, 80 + n * 5, 125, 0);
					}
					g.setClip(142, 125, 2, 12);
					g.drawImage(soundIcon, 135, 125, 0);
					// The fill is clipped to musicVolume * 65 / 100 pixels, so volume 100 shows 65
					// pixels, 50 shows 32 and 0 shows none, across eight 9 pixel segments.
					g.setClip(77, 125, GameCanvas.musicVolume * 65 / 100, 12);
					for (int n = 0; n < 8; n++) {
						g.drawImage(soundBarImage, 77 + n * 9, 126, 0);
					}
					DrawUtil.drawText(GameCanvas.getInstance().numberImage, g,
							String.valueOf(GameCanvas.musicVolume), 160, 127,
							6, 7);
				}
			}
		}
	}

	/**
	 * Draws the two animated tab arrows at one third and two thirds of the screen width. The clip
	 * is reset first so a clip left by earlier drawing cannot cut them off, and each call advances
	 * both animations by one frame, so they animate at the paint rate.
	 */
	private static void paintTabArrows(GraphicsWrapper g) {
		g.resetClip();
		GameCanvas.getInstance().cursorLeft.paint(g, GameLoopCanvas.getScreenWidth() / 3, 27);
		GameCanvas.getInstance().cursorLeft.nextFrame();
		GameCanvas.getInstance().cursorRight.paint(g, (GameLoopCanvas.getScreenWidth() << 1) / 3, 27);
		GameCanvas.getInstance().cursorRight.nextFrame();
	}

	/**
	 * Draws HP and MP fills for each hero beside the target popup, with rows 51 pixels apart. Each
	 * fill is clipped to current * 42 / maximum pixels, so 30 of 120 HP gives 10 pixels, and
	 * maximums must be positive. The clip is reset to the full screen after each bar so the next
	 * draw is not cut off. Skipped when ScriptGameCanvas.checkTamper0() returns true.
	 */
	private void paintPartyBars(GraphicsWrapper g) {
		if (!ScriptGameCanvas.checkTamper0()) {
			for (int i = 0; i < party.length; i++) {
				int mpBarWidth = party[i].getCurrentMp() * 42
						/ party[i].getMaxMp();
				g.setClip(130, 88 + i * 51, party[i].getCurrentHp() * 42
						/ party[i].getMaxHp(), 4);
				g.drawImage(GameCanvas.getInstance().hpIcon, 130,
						88 + i * 51, 0);
				g.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
				g.setClip(130, 108 + i * 51, mpBarWidth, 4);
				g.drawImage(GameCanvas.getInstance().mpIcon, 130,
						108 + i * 51, 0);
				g.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
			}
		}
	}

	/**
	 * Returns to the bottom bar. It clears the three selection fields, drops the page menus,
	 * builds topMenu on first use and sets state 0. Does nothing when
	 * ScriptGameCanvas.checkTamper0() returns true.
	 */
	private void resetToMainMenu() {
		if (!ScriptGameCanvas.checkTamper0()) {
			selectedIndex = 0;
			selectedSlot = 0;
			selectedItemId = 0;
			releaseMenus();
			// Built only once, so its focus survives later visits; open resets the focus to the
			// first button.
			if (topMenu == null) {
				topMenu = new app.menu.MenuScreen();
				ViewGroup screen = topMenu;
				AnimatedSprite buttonFrame = new AnimatedSprite();
				buttonFrame.loadIcon("/menu/kuang1.png", 2, 2);
				RenroNex.Actor menuLabels = GameCanvas.charSprite2;
				// Two rows 17 pixels apart near the bottom of the screen. Event codes 0 to 5 are
				// the ids that state 0 of onMenuEvent dispatches on.
				int startY = GameLoopCanvas.getScreenHeight() - 35;
				Panel statusButton = new Panel();
				statusButton.setImage(menuLabels, 0, 10, 25, 13);
				statusButton.attachOwner(buttonFrame);
				statusButton.setEventCode(0);
				statusButton.setPosition(60, startY);
				screen.addChild(statusButton);
				Panel equipButton = new Panel();
				equipButton.setImage(menuLabels, 0, 2, 25, 13);
				equipButton.attachOwner(buttonFrame);
				equipButton.setEventCode(1);
				equipButton.setPosition(110, startY);
				screen.addChild(equipButton);
				Panel skillButton = new Panel();
				skillButton.setImage(menuLabels, 0, 13, 25, 13);
				skillButton.attachOwner(buttonFrame);
				skillButton.setEventCode(2);
				skillButton.setPosition(160, startY);
				screen.addChild(skillButton);
				Panel itemButton = new Panel();
				itemButton.setImage(menuLabels, 0, 12, 25, 13);
				itemButton.attachOwner(buttonFrame);
				itemButton.setEventCode(3);
				itemButton.setPosition(60, startY + 17);
				screen.addChild(itemButton);
				Panel profileButton = new Panel();
				profileButton.setImage(menuLabels, 0, 15, 25, 13);
				profileButton.attachOwner(buttonFrame);
				profileButton.setEventCode(4);
				profileButton.setPosition(110, startY + 17);
				screen.addChild(profileButton);
				Panel systemButton = new Panel();
				systemButton.setImage(menuLabels, 0, 11, 25, 13);
				systemButton.attachOwner(buttonFrame);
				systemButton.setEventCode(5);
				systemButton.setPosition(160, startY + 17);
				screen.addChild(systemButton);
				// In each call the first two links both name the button in the same column of the
				// other row. The last two name the previous and next button in the order status,
				// equip, skill, item, profile, system, wrapping at both ends.
				statusButton.setChildren(itemButton, itemButton, systemButton, equipButton);
				equipButton.setChildren(profileButton, profileButton, statusButton, skillButton);
				skillButton.setChildren(systemButton, systemButton, equipButton, itemButton);
				itemButton.setChildren(statusButton, statusButton, skillButton, profileButton);
				profileButton.setChildren(equipButton, equipButton, itemButton, systemButton);
				systemButton.setChildren(skillButton, skillButton, profileButton, statusButton);
				screen.setFocus(statusButton);
				topMenu.setPainter(this);
			}
			state = 0;
		}
	}

	/**
	 * Frame for states 1 to 6. The header is drawn once into bgImage, with twelve middle pieces 11
	 * pixels apart, and reused until bgImage is cleared. The inner frame starts just below the 38
	 * pixel header.
	 */
	private void paintFrame(GraphicsWrapper g) {
		int width = GameLoopCanvas.getScreenWidth();
		int height = GameLoopCanvas.getScreenHeight();
		// bgImage could still hold the state 0 bar if it were not cleared, which is why
		// onMenuEvent clears it on every confirm in state 0.
		if (bgImage == null) {
			bgImage = RenroNex.Actor.createImage(GameLoopCanvas.getScreenWidth() - 6, 38);
			GraphicsWrapper header = bgImage.getGraphics();
			header.drawImage(GameCanvas.getInstance().titleLeftImage, 0, 0, 0);
			for (int i = 0; i < 12; i++) {
				header.drawImage(GameCanvas.getInstance().titleMiddleImage, 52 + i * 11, 0, 0);
			}
			header.drawImage(GameCanvas.getInstance().titleRightImage, width - 6, 0, 24);
		}
		g.drawImage(bgImage, 3, 3, 0);
		GameCanvas.innerFrameConfig.paint(g, 3, 41, width - 6, height - 44);
		g.drawImage(GameCanvas.getInstance().subtitleImage, width - 3, height - 3, 40);
		GameCanvas.outerFrameConfig.paint(g, 0, 0, width, height);
		g.drawImage(GameCanvas.getInstance().confirmButtonImage, 13, height - 13, 36);
		g.drawImage(GameCanvas.getInstance().cancelButtonImage, width - 13, height - 13, 40);
	}

	/**
	 * Drops the per-visit menus so they are rebuilt on the next visit, calling resetItems on
	 * characterList and popup first. topMenu and the constructor pages are left untouched. Also
	 * calls GameCanvas.resetManagers. Skipped when checkTamper0() returns true.
	 */
	private void releaseMenus() {
		if (!ScriptGameCanvas.checkTamper0()) {
			if (characterList != null) {
				characterList.resetItems();
				characterList = null;
			}
			activeList = null;
			if (popup != null) {
				popup.resetItems();
				popup = null;
			}
			savedList = null;
			savedLabel = null;
			infoPanel = null;
			detailLabel = null;
			bgImage = null;
			GameCanvas.resetManagers();
		}
	}

	/**
	 * Prepares a visit: creates the three emote sprites, clears canExit, refreshes party and
	 * profileStore from the canvas, focuses the first bottom button and sets state 0. Must run
	 * after construction, which builds topMenu, and before openProfiles, which reads profileStore.
	 */
	public final void open() {
		emote10 = EmoteSpriteFactory.createEmoteSprite(10);
		emote20 = EmoteSpriteFactory.createEmoteSprite(20);
		emote30 = EmoteSpriteFactory.createEmoteSprite(30);
		canExit = false;
		party = GameCanvas.getInstance().getRoles();
		profileStore = GameCanvas.getInstance().taskManager;
		topMenu.setFocusIndex(0);
		state = 0;
	}

	/**
	 * Moves the tab focus to heroIndex and makes it the current hero; characterList must already
	 * exist, so this works only on a page that has built it.
	 */
	public final void selectHero(int heroIndex) {
		characterList.setFocusIndex(heroIndex);
		selectedIndex = heroIndex;
	}

	// eventType 1 confirms an entry, 2 and 3 move the focus, 4 and 5 switch tabs
	@Override
	public final void onMenuEvent(int eventType, int eventId, int eventCode) {
		// Each state has its own id numbering. In state 2, ids 10 to 19 are slots, 20 to 22 slot
		// popup buttons and 100 upward candidate rows. In states 3 and 4, ids 30 to 39 pick a hero
		// in a target popup. In state 6, ids 10 to 19 are save slots and higher ids are popup
		// buttons. eventCode is used as the id of the focused entry.
		switch (state) {
		case 0:
			if (eventType == 1) {
				// Any confirm leaves the bar, so bgImage is cleared to let paintFrame build the
				// page header.
				bgImage = null;
				if (eventId == 0) {
					// Stats page: hero names become tabs and statsPanel shows the first hero's
					// texts.
					selectedIndex = 0;
					characterList = new app.menu.MenuScreen();
					String[] heroNames = new String[party.length];
					for (int n = 0; n < party.length; n++) {
						heroNames[n] = party[n].getName();
					}
					characterList.showButtons(heroNames);
					characterList.setPainter(this);
					infoPanel = statsPanel;
					infoPanel.setItemTexts(party[0].getStatTexts());
					state = 1;
				} else if (eventId == 1) {
					// Equipment page: statsList is refilled with the first hero's slot ids and
					// fieldLabels with the stats of slot 0. selectedItemId keeps the hero's role
					// id for the tab test and the equipment filter.
					selectedIndex = 0;
					selectedSlot = 0;
					characterList = new app.menu.MenuScreen();
					String[] heroNames = new String[party.length];
					for (int n = 0; n < party.length; n++) {
						heroNames[n] = party[n].getName();
					}
					characterList.showButtons(heroNames);
					characterList.setPainter(this);
					int[] equipIds = party[0].getEquipSlots();
					activeList = statsList;
					int[] heroEquipIds = party[0].getEquipSlots();
					activeList.setItemValues(heroEquipIds);
					activeList.setFocusIndex(0);
					detailLabel = fieldLabels;
					detailLabel.setTexts(EquipData.statsOf(equipIds[0]));
					selectedItemId = party[0].getRoleId();
					state = 2;
				} else if (eventId == 2) {
					// Page of Level-backed entries taken from the first hero's getEquipment
					// values. With none, activeList and detailLabel stay null, and paint and
					// update skip them.
					selectedIndex = 0;
					selectedSlot = 0;
					characterList = new app.menu.MenuScreen();
					String[] heroNames = new String[party.length];
					for (int n = 0; n < party.length; n++) {
						heroNames[n] = party[n].getName();
					}
					characterList.showButtons(heroNames);
					characterList.setPainter(this);
					int[] skillIds = party[0].getEquipment().getValues();
					activeList = null;
					detailLabel = null;
					if (skillIds.length > 0) {
						activeList = new app.menu.MenuScreen();
						activeList.showItemList(skillIds);
						activeList.setPainter(this);
						activeList.setMode(1);
						String description = Level.loadHint(activeList.getFocus().getItemId());
						detailLabel = new MenuPanel();
						detailLabel.addItem(description, 34, 250, 176);
					}
					state = 3;
				} else if (eventId == 3) {
					// Inventory page with three tabs that share one position and start disabled;
					// their event codes are 0, 1 and 3.
					selectedIndex = 0;
					selectedSlot = 0;
					characterList = new app.menu.MenuScreen();
					ViewGroup tabs = characterList;
					RenroNex.Actor tabLabels = GameCanvas.charSprite2;
					int tabX = GameLoopCanvas.getScreenWidth() / 2 - 12;
					Panel itemTab = new Panel();
					itemTab.setImage(tabLabels, 0, 5, 25, 13);
					itemTab.setEventCode(0);
					itemTab.setPosition(tabX, 12);
					itemTab.disable();
					tabs.addChild(itemTab);
					Panel equipTab = new Panel();
					equipTab.setImage(tabLabels, 0, 2, 25, 13);
					equipTab.setEventCode(1);
					equipTab.setPosition(tabX, 12);
					equipTab.disable();
					tabs.addChild(equipTab);
					Panel taskTab = new Panel();
					taskTab.setImage(tabLabels, 0, 0, 25, 13);
					taskTab.setEventCode(3);
					taskTab.setPosition(tabX, 12);
					taskTab.disable();
					tabs.addChild(taskTab);
					itemTab.setChildren(null, null, taskTab, equipTab);
					equipTab.setChildren(null, null, itemTab, taskTab);
					taskTab.setChildren(null, null, equipTab, itemTab);
					tabs.setFocus(itemTab);
					characterList.setPainter(this);
					int[] itemIds = GameCanvas.inventory.getPrimaryKeys();
					String[] itemCounts = DrawUtil.toStringArray(GameCanvas.inventory.getPrimaryCounts());
					int[] shownIds = new int[0];
					// Item 16 is left out of the listed ids.
					for (int n = 0; n < itemIds.length; n++) {
						if (itemIds[n] != 16) {
							shownIds = DrawUtil.extend(shownIds, 1);
							shownIds[shownIds.length - 1] = itemIds[n];
						}
					}
					activeList = null;
					// With no items, activeList stays null; paint and update both check for that.
					if (shownIds.length > 0) {
						activeList = new app.menu.MenuScreen();
						activeList.showNamedItems(shownIds, itemCounts);
						activeList.setPainter(this);
						activeList.setMode(1);
						detailLabel = new MenuPanel();
						detailLabel.addItem(PhysicData.typeOf(shownIds[0]), 34, 250, 176);
					}
					state = 4;
				} else if (eventId == 4) {
					// Both helpers set state themselves.
					openProfiles();
				} else if (eventId == 5) {
					openSystemMenu();
				}
			}
			break;

		case 1:
			// A tab event with a new hero id disables every tab, re-enables the focused one and
			// shows that hero's stats; repeating the current id does nothing.
			if ((eventType == 4 || eventType == 5) && eventId != selectedIndex) {
				selectedIndex = eventId;
				for (int n = 0; n < characterList.childCount(); n++) {
					characterList.getChild(n).disable();
				}
				characterList.getFocus().enable();
				infoPanel.setItemTexts(party[eventId].getStatTexts());
			}
			break;

		case 2:
			if (eventType == 4 || eventType == 5) {
				// Accepts only tab ids 0 to 2, and only when that hero's role id differs from
				// selectedItemId; it then reloads the slots, focuses slot 0 and shows its stats.
				if ((eventId == 0 || eventId == 1 || eventId == 2)
						&& selectedItemId != party[eventId].getRoleId()) {
					for (int n = 0; n < party.length; n++) {
						characterList.getChild(n).disable();
					}
					characterList.getFocus().enable();
					int[] heroEquipIds = party[eventId].getEquipSlots();
					activeList.setItemValues(heroEquipIds);
					activeList.setFocusIndex(0);
					detailLabel.setTexts(EquipData.statsOf(heroEquipIds[0]));
					selectedItemId = party[eventId].getRoleId();
					selectedIndex = eventId;
					selectedSlot = 0;
				}
			} else if (eventType == 2 || eventType == 3) {
				// Moving among the slots shows the focused item's own stats. Moving in the
				// candidate list, ids 100 to 200 with row = id minus 100, scrolls a four-row
				// window and shows deltas against the worn item.
				if (eventId >= 10 && eventId < 20) {
					detailLabel.setTexts(EquipData.statsOf(eventCode));
				} else if (eventId >= 100 && eventId <= 200) {
					scrollList(eventType, eventId - 100, 4);
					String[] deltas = getStatDeltas(eventCode);
					detailLabel.setTexts(deltas);
				}
			} else if (eventType == 1) {
				if (eventId >= 10 && eventId < 20) {
					// Confirming a slot saves the current list and labels in savedList and
					// savedLabel, then opens a three-button popup with ids 20, 21 and 22.
					savedList = activeList;
					savedLabel = detailLabel;
					selectedSlot = eventId - 10;
					popup = new app.menu.MenuScreen();
					ViewGroup popupScreen = popup;
					RenroNex.Actor popupLabels = GameCanvas.charSprite1;
					int popupX = GameLoopCanvas.getScreenWidth() / 2 - 12;
					popupScreen.setBounds(popupX - 10, 145, 45, 70, 1);
					AnimatedSprite buttonFrame = new AnimatedSprite();
					buttonFrame.setup(-13527366, 5, 3, 35, 20);
					Panel changeButton = new Panel();
					changeButton.setImage(popupLabels, 0, 18, 25, 13);
					changeButton.attachOwner(buttonFrame);
					changeButton.setEventCode(20);
					changeButton.setPosition(popupX, 155);
					popupScreen.addChild(changeButton);
					Panel removeButton = new Panel();
					removeButton.setImage(popupLabels, 0, 19, 25, 13);
					removeButton.attachOwner(buttonFrame);
					removeButton.setEventCode(21);
					removeButton.setPosition(popupX, 173);
					popupScreen.addChild(removeButton);
					Panel cancelButton = new Panel();
					cancelButton.setImage(popupLabels, 0, 20, 25, 13);
					cancelButton.attachOwner(buttonFrame);
					cancelButton.setEventCode(22);
					cancelButton.setPosition(popupX, 191);
					popupScreen.addChild(cancelButton);
					changeButton.setChildren(cancelButton, removeButton, null, null);
					removeButton.setChildren(changeButton, cancelButton, null, null);
					cancelButton.setChildren(removeButton, changeButton, null, null);
					popupScreen.setFocus(changeButton);
					popup.setPainter(this);
				} else if (eventId == 20) {
					// Change: the slot popup is replaced by a list of owned items for the slot,
					// and popup points at that list so update routes input to it.
					activeList = new app.menu.MenuScreen();
					detailLabel = commandLabels;
					choosingEquip = true;
					// equipment of the chosen slot that the hero's class may wear
					int classId = selectedItemId;
					int slot = selectedSlot;
					int[] slotItemIds = GameCanvas.equipment.idsOfType(slot);
					int[] usableIds;
					if (slot != 0 && slot != 4) {
						usableIds = new int[0];
						for (int n = 0; n < slotItemIds.length; n++) {
							if (classId != 57 && classId != 58) {
								if (EquipData.levelOf(slotItemIds[n]) == 4
										|| EquipData.levelOf(slotItemIds[n]) == 5) {
									int[] previous = usableIds;
									usableIds = new int[previous.length + 1];
									for (int copy = 0; copy < previous.length; copy++) {
										usableIds[copy] = previous[copy];
									}
									usableIds[previous.length] = slotItemIds[n];
								}
							} else if (EquipData.levelOf(slotItemIds[n]) == 3
									|| EquipData.levelOf(slotItemIds[n]) == 5) {
								usableIds = DrawUtil.extend(usableIds, 1);
								usableIds[usableIds.length - 1] = slotItemIds[n];
							}
						}
					} else {
						usableIds = new int[0];
						for (int n = 0; n < slotItemIds.length; n++) {
							if (EquipData.levelOf(slotItemIds[n]) == classId
									|| EquipData.levelOf(slotItemIds[n]) == 5) {
								usableIds = DrawUtil.extend(usableIds, 1);
								usableIds[usableIds.length - 1] = slotItemIds[n];
							}
						}
					}
					// the matching stock counts, filtered the same way
					int countClassId = selectedItemId;
					int countSlot = selectedSlot;
					int[] countItemIds = GameCanvas.equipment.idsOfType(countSlot);
					int[] slotCounts = GameCanvas.equipment.countsOfType(countSlot);
					int[] usableCounts;
					if (countSlot != 0 && countSlot != 4) {
						usableCounts = new int[0];
						for (int n = 0; n < slotCounts.length; n++) {
							if (countClassId != 57 && countClassId != 58) {
								if (EquipData.levelOf(countItemIds[n]) == 4
										|| EquipData.levelOf(countItemIds[n]) == 5) {
									int[] previous = usableCounts;
									usableCounts = new int[previous.length + 1];
									for (int copy = 0; copy < previous.length; copy++) {
										usableCounts[copy] = previous[copy];
									}
									usableCounts[previous.length] = slotCounts[n];
								}
							} else if (EquipData.levelOf(countItemIds[n]) == 3
									|| EquipData.levelOf(countItemIds[n]) == 5) {
								int[] previous = usableCounts;
								usableCounts = new int[previous.length + 1];
								for (int copy = 0; copy < previous.length; copy++) {
									usableCounts[copy] = previous[copy];
								}
								usableCounts[previous.length] = slotCounts[n];
							}
						}
					} else {
						usableCounts = new int[0];
						for (int n = 0; n < slotCounts.length; n++) {
							if (EquipData.levelOf(countItemIds[n]) == countClassId
									|| EquipData.levelOf(countItemIds[n]) == 5) {
								int[] previous = usableCounts;
								usableCounts = new int[previous.length + 1];
								for (int copy = 0; copy < previous.length; copy++) {
									usableCounts[copy] = previous[copy];
								}
								usableCounts[previous.length] = slotCounts[n];
							}
						}
					}
					String[] countStrings = DrawUtil.toStringArray(usableCounts);
					// With no usable items the list stays empty and the labels keep their previous
					// texts, while popup still points at the empty list.
					if (usableIds.length > 0) {
						activeList.showPriceItems(usableIds, countStrings, 4);
						activeList.setPainter(this);
						activeList.setMode(1);
						detailLabel.setTexts(getStatDeltas(usableIds[0]));
					}
					popup = activeList;
				} else if (eventId == 21) {
					// Remove: takes the worn item off the current hero, shows the refreshed slot
					// ids and clears the label texts.
					int equippedId = party[selectedIndex].getEquipSlots()[selectedSlot];
					party[selectedIndex].unequipItem(equippedId);
					activeList = statsList;
					int[] heroEquipIds = party[selectedIndex].getEquipSlots();
					activeList.setItemValues(heroEquipIds);
					detailLabel.setTexts((String[]) null);
					popup = null;
				} else if (eventId == 22) {
					popup = null;
				} else if (eventId >= 100) {
					// Confirming a candidate row checks the level. The required level is column 5
					// of /equip.db taken modulo 100, so 1012 needs level 12, and a missing row
					// gives -1, which any level of -1 or more passes. On success the item is
					// equipped and the page returns to the slot list with that slot's stats;
					// otherwise a message popup replaces the list.
					int heroLevel = party[selectedIndex].getSpLimit();
					String requiredLevel = TableReader.lookup("/equip.db",
							String.valueOf(eventCode), 5);
					if (heroLevel >= (requiredLevel != null
							? Integer.parseInt(requiredLevel) % 100
							: -1)) {
						party[selectedIndex].equipItem(eventCode);
						int[] heroEquipIds = party[selectedIndex].getEquipSlots();
						activeList = statsList;
						activeList.setItemValues(heroEquipIds);
						detailLabel = fieldLabels;
						detailLabel.setTexts(EquipData.statsOf(heroEquipIds[selectedSlot]));
						popup = null;
						choosingEquip = false;
					} else {
						popup = new app.menu.MenuScreen();
						popup.showMessage("你的等级不够");
						popup.setPainter(this);
					}
				} else if (eventId == 30) {
					popup = null;
					popup = activeList;
				}
			}
			break;

		case 3:
			if (eventType == 4 || eventType == 5) {
				// Tab ids 0 to 2 rebuild the entry list for that hero; unlike state 2, this
				// happens even when the id is unchanged.
				if (eventId == 0 || eventId == 1 || eventId == 2) {
					for (int n = 0; n < party.length; n++) {
						characterList.getChild(n).disable();
					}
					characterList.getFocus().enable();
					int[] skillIds = party[eventId].getEquipment().getValues();
					activeList = null;
					detailLabel = null;
					if (skillIds.length > 0) {
						activeList = new app.menu.MenuScreen();
						activeList.showItemList(skillIds);
						activeList.setPainter(this);
						activeList.setMode(1);
						String description = Level.loadHint(activeList.getFocus().getItemId());
						detailLabel = new MenuPanel();
						detailLabel.addItem(description, 34, 250, 176);
					}
					selectedIndex = eventId;
				}
			} else if (eventType == 3 || eventType == 2) {
				// Ids from 200 upward scroll a six-row window, with row = id minus 200, and update
				// the description; ids 100 to 199 only update it. Ids 30 to 40 come from the
				// target popup and restyle its rows with the entry's target mode.
				if (eventId >= 200) {
					scrollList(eventType, eventId - 200, 6);
					String description = Level.loadHint(eventCode);
					detailLabel.setTitle(description);
				} else if (eventId >= 100 && eventId <= 200) {
					String description = Level.loadHint(eventCode);
					detailLabel.setTitle(description);
				} else if (eventId >= 30 && eventId <= 40) {
					int targetType = Level.loadTargetMode(selectedItemId);
					popup.styleItems(targetType, eventId - 30);
				}
			} else if (eventType == 1) {
				if (eventId >= 100) {
					// Confirming an entry opens the hero target popup only when Level.loadSide
					// returns 1; the entry id is kept in selectedItemId for the target step.
					if (Level.loadSide(eventCode) == 1) {
						int targetType = Level.loadTargetMode(eventCode);
						popup = new app.menu.MenuScreen();
						popup.showStatusIcons(party);
						popup.styleItems(targetType, 0);
						popup.setPainter(this);
						infoPanel = new MenuPanel();
						infoPanel.addRecords(party);
						selectedItemId = eventCode;
					}
				} else if (eventId >= 30 && eventId < 40
						&& party[selectedIndex].getCurrentMp() >= Level.loadCost(selectedItemId)) {
					// Reached only when the hero's MP covers Level.loadCost, and the cost is taken
					// before any healing.
					party[selectedIndex].addMp(-Level.loadCost(selectedItemId));
					int targetType = Level.loadTargetMode(selectedItemId);
					if (targetType == 1) {
						// The heal is maximum HP times Level.loadPower over 100, so 200 HP at
						// power 30 gives 60.
						int healValue = party[eventId - 30].getMaxHp() * Level.loadPower(selectedItemId) / 100;
						party[eventId - 30].addHp(healValue);
					} else if (targetType == 2) {
						// the chosen hero and the one after it
						int firstTarget = eventId - 30;
						int secondTarget = eventId - 30 + 1;
						// Wraps to hero 0 past the end: with three heroes, target 2 also heals
						// hero 0. With one hero the second heal is skipped, since both indices
						// would be 0.
						if (secondTarget >= party.length) {
							secondTarget = 0;
						}
						int healValue = party[firstTarget].getMaxHp() * Level.loadPower(selectedItemId) / 100;
						party[firstTarget].addHp(healValue);
						if (party.length > 1) {
							int secondHeal = party[secondTarget].getMaxHp() * Level.loadPower(selectedItemId) / 100;
							party[secondTarget].addHp(secondHeal);
						}
					} else {
						// Any other target mode heals the whole party.
						for (int n = 0; n < party.length; n++) {
							int healValue = party[n].getMaxHp() * Level.loadPower(selectedItemId) / 100;
							party[n].addHp(healValue);
						}
					}
					// Rebuilt so the popup shows the new HP and MP values.
					infoPanel = new MenuPanel();
					infoPanel.addRecords(party);
				}
			}
			break;

		case 4:
			if (eventType == 4 || eventType == 5) {
				// Tab 0: the inventory list without item 16, rebuilt from scratch on each visit.
				if (eventId == 0) {
					int[] itemIds = GameCanvas.inventory.getPrimaryKeys();
					String[] itemCounts = DrawUtil.toStringArray(GameCanvas.inventory.getPrimaryCounts());
					int[] shownIds = new int[0];
					for (int n = 0; n < itemIds.length; n++) {
						if (itemIds[n] != 16) {
							shownIds = DrawUtil.extend(shownIds, 1);
							shownIds[shownIds.length - 1] = itemIds[n];
						}
					}
					if (activeList != null) {
						activeList.resetItems();
						activeList = null;
					}
					detailLabel = new MenuPanel();
					detailLabel.addItem("", 34, 250, 176);
					if (shownIds.length > 0) {
						activeList = new app.menu.MenuScreen();
						activeList.showNamedItems(shownIds, itemCounts);
						activeList.setPainter(this);
						activeList.setMode(1);
						// The description is the first shown item's, which differs from the first
						// raw inventory id when item 16 comes first.
						detailLabel.setTitle(PhysicData.typeOf(shownIds[0]));
					}
					selectedIndex = eventId;
				} else if (eventId == 1) {
					// Tab 1: all owned equipment with counts in a six-row list. The description is
					// prefixed with BattleHero.roleName of the item's level unless that level is 3
					// or 4.
					int[] equipIds = GameCanvas.equipment.getIds();
					String[] equipCounts = DrawUtil.toStringArray(GameCanvas.equipment.getCounts());
					if (activeList != null) {
						activeList.resetItems();
						activeList = null;
					}
					detailLabel = new MenuPanel();
					detailLabel.addItem("", 34, 250, 176);
					if (equipIds.length > 0) {
						activeList = new app.menu.MenuScreen();
						activeList.showPriceItems(equipIds, equipCounts, 6);
						activeList.setPainter(this);
						activeList.setMode(1);
						int equipType = EquipData.levelOf(equipIds[0]);
						String prefix = equipType != 3 && equipType != 4 ? BattleHero.roleName(equipType) : "";
						detailLabel.setTitle(new StringBuffer().append(prefix)
								.append(EquipData.descriptionOf(equipIds[0])).toString());
					}
					selectedIndex = eventId;
				} else if (eventId == 2) {
					// Tab 2: secondary inventory entries, described with Level.loadHint.
					int[] skillItemIds = GameCanvas.inventory.getSecondaryKeys();
					String[] skillItemCounts = DrawUtil.toStringArray(GameCanvas.inventory.getSecondaryCounts());
					if (activeList != null) {
						activeList.resetItems();
						activeList = null;
					}
					detailLabel = new MenuPanel();
					detailLabel.addItem("", 34, 250, 176);
					if (skillItemIds.length > 0) {
						activeList = new app.menu.MenuScreen();
						activeList.showLabelledList(skillItemIds, skillItemCounts);
						activeList.setPainter(this);
						activeList.setMode(1);
						detailLabel.setTitle(Level.loadHint(skillItemIds[0]));
					}
					selectedIndex = eventId;
				} else if (eventId == 3) {
					// Tab 3: the inventory's unique values, shown with the count of item 16 and
					// described by column 2 of /task.db.
					int[] taskIds = GameCanvas.inventory.getUniqueValues();
					int taskItemCount = GameCanvas.inventory.getPrimaryCount(16);
					if (activeList != null) {
						activeList.resetItems();
						activeList = null;
					}
					detailLabel = new MenuPanel();
					detailLabel.addItem("", 34, 250, 176);
					if (taskIds.length > 0) {
						activeList = new app.menu.MenuScreen();
						activeList.showOptionList(taskIds, taskItemCount);
						activeList.setPainter(this);
						activeList.setMode(1);
						detailLabel.setTitle(TableReader.lookup("/task.db", String.valueOf(taskIds[0]), 2));
					}
					selectedIndex = eventId;
				}
			} else if (eventType == 3 || eventType == 2) {
				if (eventId >= 100) {
					// Tab 0 subtracts 400, matching the row ids its confirm branch expects; tabs 1
					// and 2 subtract 100, and tab 3 updates only the description without
					// scrolling.
					if (selectedIndex == 0) {
						scrollList(eventType, eventId - 400, 6);
						detailLabel.setTitle(PhysicData.typeOf(eventCode));
					} else if (selectedIndex == 1) {
						scrollList(eventType, eventId - 100, 6);
						int equipType = EquipData.levelOf(eventCode);
						String prefix = equipType != 3 && equipType != 4 ? BattleHero.roleName(equipType) : "";
						detailLabel.setTitle(new StringBuffer().append(prefix)
								.append(EquipData.descriptionOf(eventCode)).toString());
					} else if (selectedIndex == 2) {
						scrollList(eventType, eventId - 100, 6);
						detailLabel.setTitle(Level.loadHint(eventCode));
					} else if (selectedIndex == 3) {
						detailLabel.setTitle(TableReader.lookup("/task.db", String.valueOf(eventCode), 2));
					}
				}
			} else if (eventType == 1) {
				if (selectedIndex == 0) {
					if (eventId >= 400) {
						// Confirming an item opens the hero target popup, styled with mode 3 when
						// PhysicData.levelOf is 9 and mode 1 otherwise; the item id and its row
						// are remembered.
						int itemType = PhysicData.levelOf(eventCode);
						popup = new app.menu.MenuScreen();
						popup.showStatusIcons(party);
						if (itemType != 9) {
							popup.styleItems(1, 0);
						} else {
							popup.styleItems(3, 0);
						}
						popup.setPainter(this);
						infoPanel = new MenuPanel();
						infoPanel.addRecords(party);
						selectedItemId = eventCode;
						selectedSlot = eventId - 400;
					} else if (eventId >= 30 && eventId < 40) {
						// Applies the item to the chosen hero, then refreshes the counts and party
						// records.
						party[eventId - 30].applyItemEffect(selectedItemId);
						int[] itemIds = GameCanvas.inventory.getPrimaryKeys();
						String[] itemCounts = DrawUtil.toStringArray(GameCanvas.inventory.getPrimaryCounts());
						int[] shownIds = new int[0];
						for (int n = 0; n < itemIds.length; n++) {
							if (itemIds[n] != 16) {
								shownIds = DrawUtil.extend(shownIds, 1);
								shownIds[shownIds.length - 1] = itemIds[n];
							}
						}
						infoPanel = new MenuPanel();
						infoPanel.addRecords(party);
						if (shownIds.length > 0) {
							activeList.setItemTexts(itemCounts);
						}
						// the used item ran out: rebuild the item list
						if (GameCanvas.inventory.getPrimaryCount(selectedItemId) <= 0) {
							// The popup and records are discarded, and the list is rebuilt without
							// the used-up item.
							if (popup != null) {
								popup.resetItems();
								popup = null;
							}
							infoPanel.reset();
							infoPanel = null;
							activeList = null;
							detailLabel = new MenuPanel();
							detailLabel.addItem("", 34, 250, 176);
							if (shownIds.length > 0) {
								activeList = new app.menu.MenuScreen();
								activeList.showNamedItems(shownIds, itemCounts);
								activeList.setPainter(this);
								activeList.setMode(1);
								detailLabel.setTitle(PhysicData.typeOf(shownIds[0]));
							}
						}
					}
				}
			}
			break;

		case 5:
			if (eventType == 1) {
				// Confirming a profile row shows its info in a message popup; update closes the
				// popup on any key.
				if (eventId >= 100) {
					// Profile entries carry ids from 100 up: id 100 + n is the n-th profile in the
					// store. Id 0 is the current-profile row.
					String description = profileStore.getProfiles()[eventId - 100].getInfo();
					popup = new app.menu.MenuScreen();
					popup.showMessage(description);
					popup.setPainter(this);
				} else if (eventId == 0) {
					String description = profileStore.getCurrent().getInfo();
					popup = new app.menu.MenuScreen();
					popup.showMessage(description);
					popup.setPainter(this);
				} else if (eventId == 30 && popup != null) {
					popup.resetItems();
					popup = null;
				}
			}
			break;

		case 6:
			// Tab events switch between save (0), load (1) and options (2) and are ignored while
			// canExit is true. Save and load share slotList, refreshed from saveSlots each time.
			if (eventType == 4 || eventType == 5) {
				if (!canExit) {
					if (eventId == 0) {
						activeList = slotList;
						activeList.setRecordText(saveSlots);
						activeList.setFocusIndex(0);
						selectedIndex = eventId;
						selectedSlot = 0;
					} else if (eventId == 1) {
						activeList = slotList;
						activeList.setRecordText(saveSlots);
						activeList.setFocusIndex(0);
						selectedIndex = eventId;
						selectedSlot = 0;
					} else if (eventId == 2) {
						activeList = new app.menu.MenuScreen();
						ViewGroup optionScreen = activeList;
						RenroNex.Actor optionLabels = GameCanvas.charSprite3;
						int optionX = GameLoopCanvas.getScreenWidth() / 2 - 24;
						Panel volumeOption = new Panel();
						volumeOption.setImage(optionLabels, 0, 3, 49, 13);
						volumeOption.setImageStrip(0, 0);
						volumeOption.setEventCode(20);
						volumeOption.setPosition(optionX, 90);
						optionScreen.addChild(volumeOption);
						Panel unitOption = new Panel();
						unitOption.setImage(optionLabels, 0, 5, 49, 13);
						unitOption.setImageStrip(0, 2);
						unitOption.setEventCode(22);
						unitOption.setPosition(optionX, 150);
						optionScreen.addChild(unitOption);
						Panel titleOption = new Panel();
						titleOption.setImage(optionLabels, 0, 4, 49, 13);
						titleOption.setImageStrip(0, 1);
						titleOption.setEventCode(21);
						titleOption.setPosition(optionX, 210);
						optionScreen.addChild(titleOption);
						volumeOption.setChildren(titleOption, unitOption, null, null);
						unitOption.setChildren(volumeOption, titleOption, null, null);
						titleOption.setChildren(unitOption, volumeOption, null, null);
						optionScreen.setFocus(volumeOption);
						activeList.setPainter(this);
						selectedIndex = eventId;
						selectedSlot = 0;
					}
				}
			} else if (eventType == 1) {
				// Any confirm first hides the slider; the volume branch shows it again.
				sliderVisible = false;
				// Save slot rows use ids 10 to 19, so the slot is id minus 10.
				if (eventId >= 10 && eventId < 20) {
					popup = new app.menu.MenuScreen();
					if (selectedIndex == 0) {
						selectedSlot = eventId - 10;
						// Slot 2 only shows a message on the save tab. Other slots get a
						// two-button popup: id 50 closes it and id 51 saves.
						if (selectedSlot == 2) {
							popup.showMessage("此为自动存档");
						} else {
							ViewGroup popupScreen = popup;
							RenroNex.Actor popupLabels = GameCanvas.charSprite9;
							int popupX = GameLoopCanvas.getScreenWidth() / 2 - 12;
							popupScreen.setBounds(popupX - 10, 145, 45, 50, 1);
							Panel cancelButton = new Panel();
							cancelButton.setImage(popupLabels, 0, 2, 25, 13);
							cancelButton.setImageStrip(0, 0);
							cancelButton.setEventCode(50);
							cancelButton.setPosition(popupX, 155);
							popupScreen.addChild(cancelButton);
							Panel saveButton = new Panel();
							saveButton.setImage(popupLabels, 0, 10, 25, 13);
							saveButton.setImageStrip(0, 11);
							saveButton.setEventCode(51);
							saveButton.setPosition(popupX, 173);
							popupScreen.addChild(saveButton);
							cancelButton.setChildren(saveButton, saveButton, null, null);
							saveButton.setChildren(cancelButton, cancelButton, null, null);
							popupScreen.setFocus(cancelButton);
						}
					} else if (selectedIndex == 1) {
						selectedSlot = eventId - 10;
						// Loading needs a slot with text; an empty slot shows a message instead of
						// the initMainButtons popup.
						if (!activeList.getChild(selectedSlot).getTrimmedText().equals("")) {
							popup.initMainButtons();
						} else {
							popup.showMessage("没有存档");
						}
					}
					popup.setPainter(this);
				} else if (eventId == 20) {
					popup = new app.menu.MenuScreen();
					ViewGroup sliderScreen = popup;
					sliderScreen.setBounds(65, 115, 110, 30, 1);
					ViewElement volumeItem = new Panel();
					volumeItem.setEventCode(90);
					sliderScreen.addChild(volumeItem);
					sliderScreen.setFocus(volumeItem);
					popup.setPainter(this);
					sliderVisible = true;
				} else if (eventId == 21) {
					popup = new app.menu.MenuScreen();
					ViewGroup titlePopup = popup;
					RenroNex.Actor titleLabels = GameCanvas.charSprite9;
					int titleX = GameLoopCanvas.getScreenWidth() / 2 - 12;
					titlePopup.setBounds(titleX - 10, 210, 45, 50, 1);
					Panel stayButton = new Panel();
					stayButton.setImage(titleLabels, 0, 2, 25, 13);
					stayButton.setImageStrip(0, 0);
					stayButton.setEventCode(70);
					stayButton.setPosition(titleX, 220);
					titlePopup.addChild(stayButton);
					Panel quitButton = new Panel();
					quitButton.setImage(titleLabels, 0, 3, 25, 13);
					quitButton.setImageStrip(0, 1);
					quitButton.setEventCode(71);
					quitButton.setPosition(titleX, 238);
					titlePopup.addChild(quitButton);
					stayButton.setChildren(quitButton, quitButton, null, null);
					quitButton.setChildren(stayButton, stayButton, null, null);
					titlePopup.setFocus(stayButton);
					popup.setPainter(this);
				} else if (eventId == 22) {
					popup = new app.menu.MenuScreen();
					ViewGroup unitSelectPanel = popup;
					RenroNex.Actor unitLabels = GameCanvas.charSprite9;
					int unitSelectX = GameLoopCanvas.getScreenWidth() / 2 - 12;
					unitSelectPanel.setBounds(unitSelectX - 10, 150, 45, 50, 1);
					Panel threeUnitsButton = new Panel();
					threeUnitsButton.setImage(unitLabels, 0, 4, 25, 13);
					threeUnitsButton.setImageStrip(0, 6);
					threeUnitsButton.setEventCode(80);
					threeUnitsButton.setPosition(unitSelectX, 160);
					unitSelectPanel.addChild(threeUnitsButton);
					Panel twoUnitsButton = new Panel();
					twoUnitsButton.setImage(unitLabels, 0, 5, 25, 13);
					twoUnitsButton.setImageStrip(0, 7);
					twoUnitsButton.setEventCode(81);
					twoUnitsButton.setPosition(unitSelectX, 178);
					unitSelectPanel.addChild(twoUnitsButton);
					threeUnitsButton.setChildren(twoUnitsButton, twoUnitsButton, null, null);
					twoUnitsButton.setChildren(threeUnitsButton, threeUnitsButton, null, null);
					unitSelectPanel.setFocus(threeUnitsButton);
					popup.setPainter(this);
				} else if (eventId == 30) {
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
				} else if (eventId == 50) {
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
				} else if (eventId == 51) {
					// Writes the slot in saveSlots, refreshes the row texts, closes the popup and
					// has the map view save under the slot number as a string.
					saveSlots.save(selectedSlot);
					activeList.setRecordText(saveSlots);
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
					GameCanvas.getInstance().getMapView().saveGame(String.valueOf(selectedSlot));
				} else if (eventId == 60) {
					popup = null;
				} else if (eventId == 61) {
					// Id 61 loads the selected slot. Sound and music stop first, then saveSlots
					// and the map view load it, the map name is taken from the slot, the game
					// restarts and the menus are released.
					GameCanvas.stopSound();
					GameCanvas.setBackgroundMusic(null);
					saveSlots.load(selectedSlot);
					GameCanvas.getInstance().getMapView().loadGame(String.valueOf(selectedSlot));
					GameCanvas.mapName = saveSlots.nameAt(selectedSlot);
					GameCanvas.getInstance().restart();
					releaseMenus();
				} else if (eventId == 90) {
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
					sliderVisible = false;
				} else if (eventId == 70) {
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
				} else if (eventId == 71) {
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
					GameCanvas.setBackgroundMusic(null);
					GameCanvas.getInstance().toMenuBackground();
					releaseMenus();
				} else if (eventId == 80) {
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
					BattleScene.unitSlots = 3;
				} else if (eventId == 81) {
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
					BattleScene.unitSlots = 2;
				}
			}
			break;
		default:
			break;
		}
	}

	public final void paint(GraphicsWrapper g) {
		// Each page expects the references set on entry: state 1 needs infoPanel with at least two
		// items, state 2 needs activeList and detailLabel, and states 3 and 4 need infoPanel
		// whenever popup is set, except for item 15 in state 4.
		switch (state) {
		case 0:
			// The bar is cached in bgImage with five middle pieces 27 pixels apart and anchored at
			// the bottom of the screen.
			if (bgImage == null) {
				bgImage = RenroNex.Actor.createImage(GameLoopCanvas.getScreenWidth(), 39);
				GraphicsWrapper menuBar = bgImage.getGraphics();
				menuBar.drawImage(menuLeftImage, 0, 0, 0);
				for (int i = 0; i < 5; i++) {
					menuBar.drawImage(menuMidImage, 65 + i * 27, 0, 0);
				}
				menuBar.drawImage(menuRightImage, GameLoopCanvas.getScreenWidth(), 0, 24);
			}
			g.drawImage(bgImage, 0, GameLoopCanvas.getScreenHeight(), 36);
			topMenu.paintAll(g);
			break;
		case 1: {
			paintFrame(g);
			g.drawImage(floorImage, 10, 52, 0);
			// Picture for role ids 56, 57 and 58; other role ids draw none.
			if (party[selectedIndex].getRoleId() == 56) {
				emote10.paint(g, 65, 138);
			} else if (party[selectedIndex].getRoleId() == 57) {
				emote20.paint(g, 65, 138);
			} else if (party[selectedIndex].getRoleId() == 58) {
				emote30.paint(g, 65, 138);
			}
			g.drawImage(floorImage2, 10, 102, 0);
			g.drawImage(GameCanvas.getInstance().goldIcon, GameLoopCanvas.getScreenWidth() - 76,
					GameLoopCanvas.getScreenHeight() - 40, 0);
			// The number beside the gold icon is BattleHero.instanceCount.
			DrawUtil.drawText(GameCanvas.getInstance().numberImage, g,
					String.valueOf(BattleHero.instanceCount), GameLoopCanvas.getScreenWidth() - 90,
					GameLoopCanvas.getScreenHeight() - 30, 6, 7);
			paintTabArrows(g);
			// Bar widths follow the current * 42 / maximum rule of paintPartyBars and are placed
			// relative to the first two infoPanel rows.
			int mpBarWidth = party[selectedIndex].getCurrentMp() * 42
					/ party[selectedIndex].getMaxMp();
			int hpBarWidth = party[selectedIndex].getCurrentHp() * 42
					/ party[selectedIndex].getMaxHp();
			g.drawImage(GameCanvas.hmFrameImage, infoPanel.itemAt(0).getPosX() + 31,
					infoPanel.itemAt(0).getPosY() + 7, 0);
			g.setClip(infoPanel.itemAt(0).getPosX() + 39,
					infoPanel.itemAt(0).getPosY() + 10, hpBarWidth, 4);
			g.drawImage(GameCanvas.getInstance().hpIcon,
					infoPanel.itemAt(0).getPosX() + 39,
					infoPanel.itemAt(0).getPosY() + 10, 0);
			g.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
			g.drawImage(GameCanvas.hmFrameImage, infoPanel.itemAt(1).getPosX() + 31,
					infoPanel.itemAt(1).getPosY() + 7, 0);
			g.setClip(infoPanel.itemAt(1).getPosX() + 39,
					infoPanel.itemAt(1).getPosY() + 10, mpBarWidth, 4);
			g.drawImage(GameCanvas.getInstance().mpIcon,
					infoPanel.itemAt(1).getPosX() + 39,
					infoPanel.itemAt(1).getPosY() + 10, 0);
			g.setClip(0, 0, GameLoopCanvas.getScreenWidth(), GameLoopCanvas.getScreenHeight());
			characterList.paintAll(g);
			// Stat icons go beside the rows from index 3 onward, 17 pixels left of and 4 pixels
			// above each value.
			for (int i = 3; i < infoPanel.size(); i++) {
				g.drawImage(attributeIcon,
						infoPanel.itemAt(i).getPosX() - 17,
						infoPanel.itemAt(i).getPosY() - 4, 0);
			}
			infoPanel.paint(g);
			break;
		}
		case 2:
			paintFrame(g);
			paintTabArrows(g);
			// While choosing, four row backgrounds match the four-row window of scrollList, and
			// arrows appear when the first or last row is disabled, meaning rows are scrolled out
			// above or below.
			if (choosingEquip) {
				for (int i = 0; i < 4; i++) {
					g.drawImage(GameCanvas.getInstance().wudiLeftImage, 22, 55 + i * 30, 0);
					g.drawImage(GameCanvas.getInstance().wudiRightImage, GameLoopCanvas.getScreenWidth() - 24, 55 + i * 30, 0);
					g.setColor(-13527366);
					g.fillRect(25, 55 + i * 30, 192, 23);
				}
				if (activeList.childCount() > 0) {
					if (!activeList.getChild(0).isEnabled()) {
						g.drawImage(GameCanvas.getInstance().upArrowImage, GameLoopCanvas.getScreenWidth() / 2 - 8, 42, 0);
					}
					if (!activeList.getChild(activeList.childCount() - 1).isEnabled()) {
						g.drawImage(GameCanvas.getInstance().downArrowImage, GameLoopCanvas.getScreenWidth() / 2 - 8, 174, 0);
					}
				}
			} else {
				g.drawImage(floorImage, 10, 52, 0);
				if (party[selectedIndex].getRoleId() == 56) {
					emote10.paint(g, 65, 138);
				} else if (party[selectedIndex].getRoleId() == 57) {
					emote20.paint(g, 65, 138);
				} else if (party[selectedIndex].getRoleId() == 58) {
					emote30.paint(g, 65, 138);
				}
				g.drawImage(floorImage2, 10, 102, 0);
			}
			characterList.paintAll(g);
			activeList.paintAll(g);
			for (int i = 0; i < detailLabel.size(); i++) {
				g.drawImage(attributeIcon, detailLabel.itemAt(i).getPosX() - 17,
						detailLabel.itemAt(i).getPosY() - 4, 0);
			}
			detailLabel.paint(g);
			if (popup != null) {
				popup.paintAll(g);
			}
			g.setColor(-16777216);
			break;
		case 3:
			paintFrame(g);
			// Six row backgrounds match the six-row window scrollList uses in this state.
			for (int i = 0; i < 6; i++) {
				g.drawImage(GameCanvas.getInstance().wudiLeftImage, 22, 55 + i * 30, 0);
				g.drawImage(GameCanvas.getInstance().wudiRightImage, GameLoopCanvas.getScreenWidth() - 24, 55 + i * 30, 0);
				g.setColor(-13527366);
				g.fillRect(25, 55 + i * 30, 192, 23);
			}
			GameCanvas.shopConfig.paint(g, 32, 245, 178, 65);
			paintTabArrows(g);
			characterList.paintAll(g);
			if (activeList != null) {
				if (activeList.childCount() > 0) {
					if (!activeList.getChild(0).isEnabled()) {
						g.drawImage(GameCanvas.getInstance().upArrowImage, GameLoopCanvas.getScreenWidth() / 2 - 8, 46, 0);
					}
					if (!activeList.getChild(activeList.childCount() - 1).isEnabled()) {
						g.drawImage(GameCanvas.getInstance().downArrowImage, GameLoopCanvas.getScreenWidth() / 2 - 8, 232, 0);
					}
				}
				activeList.paintAll(g);
				detailLabel.paint(g);
			}
			if (popup != null) {
				popup.paintAll(g);
				infoPanel.paint(g);
				paintPartyBars(g);
			}
			break;
		case 4:
			paintFrame(g);
			for (int i = 0; i < 6; i++) {
				g.drawImage(GameCanvas.getInstance().wudiLeftImage, 22, 55 + i * 30, 0);
				g.drawImage(GameCanvas.getInstance().wudiRightImage, GameLoopCanvas.getScreenWidth() - 24, 55 + i * 30, 0);
				g.setColor(-13527366);
				g.fillRect(25, 55 + i * 30, 192, 23);
			}
			GameCanvas.shopConfig.paint(g, 32, 248, 178, 62);
			paintTabArrows(g);
			characterList.paintAll(g);
			if (activeList != null) {
				if (activeList.childCount() > 0) {
					if (!activeList.getChild(0).isEnabled()) {
						g.drawImage(GameCanvas.getInstance().upArrowImage, GameLoopCanvas.getScreenWidth() / 2 - 8, 46, 0);
					}
					if (!activeList.getChild(activeList.childCount() - 1).isEnabled()) {
						g.drawImage(GameCanvas.getInstance().downArrowImage, GameLoopCanvas.getScreenWidth() / 2 - 8, 232, 0);
					}
				}
				activeList.paintAll(g);
				detailLabel.paint(g);
			}
			if (popup != null) {
				popup.paintAll(g);
				// For item 15 the popup shows each hero's getActionCount instead of records and
				// bars.
				if (selectedItemId != 15) {
					infoPanel.paint(g);
					paintPartyBars(g);
				} else {
					for (int i = 0; i < party.length; i++) {
						g.setColor(-15577217);
						g.setColor(-16777216);
						g.drawString("剩余", 128, 75 + i * 51, 0);
						g.drawString(new StringBuffer().append("")
								.append(party[i].getActionCount()).append("次").toString(), 128,
								96 + i * 51, 0);
					}
				}
			}
			break;
		case 5:
			paintProfiles(g);
			break;
		case 6:
			paintSystem(g);
			break;
		default:
			break;
		}
	}

	public final void update() {
		// Handles input for the current page once per frame. Key 524288 closes an open popup or
		// leaves the page, and a page with a popup sends input only to that popup.
		switch (state) {
		case 0:
			topMenu.handleInput();
			// Leaving from the bar restarts the game view, releases the menus and drops the emote
			// sprites, so open must run before the menu is shown again.
			if (GameLoopCanvas.isPressed(524288) || GameLoopCanvas.isPressed(4)
					|| GameLoopCanvas.isPressed(262144)) {
				GameCanvas.getInstance().restart();
				releaseMenus();
				emote10 = null;
				emote20 = null;
				emote30 = null;
			}
			break;
		case 1:
			characterList.handleInput();
			if (GameLoopCanvas.isPressed(524288)) {
				resetToMainMenu();
			}
			break;
		case 2:
			if (popup != null) {
				popup.handleInput();
				// Closing a state 2 popup, whether it is the slot popup or the candidate list,
				// restores the list and labels saved when the slot was confirmed and ends
				// equipment choosing.
				if (GameLoopCanvas.isPressed(524288)) {
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
					activeList = savedList;
					savedList = null;
					detailLabel = savedLabel;
					choosingEquip = false;
				}
			} else {
				characterList.handleInput();
				activeList.handleInput();
				if (GameLoopCanvas.isPressed(524288)) {
					resetToMainMenu();
					// TableReader.close runs on leaving states 2, 3 and 4.
					TableReader.close();
				}
			}
			break;
		case 3:
			if (popup != null) {
				popup.handleInput();
				if (GameLoopCanvas.isPressed(524288)) {
					if (popup != null) {
						popup.resetItems();
						popup = null;
					}
					// Closing the target popup also drops the party records.
					infoPanel = null;
				}
			} else {
				characterList.handleInput();
				if (activeList != null) {
					activeList.handleInput();
				}
				if (GameLoopCanvas.isPressed(524288)) {
					if (activeList != null) {
						activeList.resetItems();
					}
					resetToMainMenu();
					TableReader.close();
				}
			}
			break;
		case 4:
			if (popup != null) {
				popup.handleInput();
				if (GameLoopCanvas.isPressed(524288) && popup != null) {
					popup.resetItems();
					popup = null;
				}
			} else {
				characterList.handleInput();
				if (activeList != null) {
					activeList.handleInput();
				}
				if (GameLoopCanvas.isPressed(524288)) {
					if (activeList != null) {
						activeList.resetItems();
					}
					resetToMainMenu();
					TableReader.close();
				}
			}
			break;
		case 5:
			if (popup != null) {
				popup.handleInput();
				// Any key closes the profile info popup.
				if (GameLoopCanvas.isAnyPressed() && popup != null) {
					popup.resetItems();
					popup = null;
				}
			} else {
				activeList.handleInput();
				if (GameLoopCanvas.isPressed(524288)) {
					// With canExit set, back or key 256 restarts the game view instead of
					// returning to the bar.
					if (canExit) {
						activeList.resetItems();
						GameCanvas.getInstance().restart();
						releaseMenus();
					} else {
						activeList.resetItems();
						resetToMainMenu();
					}
				} else if (GameLoopCanvas.isPressed(256) && canExit) {
					activeList.resetItems();
					GameCanvas.getInstance().restart();
					releaseMenus();
				}
			}
			break;
		case 6:
			if (popup != null) {
				popup.handleInput();
				if (GameLoopCanvas.isPressed(524288) && popup != null) {
					popup.resetItems();
					popup = null;
				}
				// While the slider is up, held key codes 32800 and 65664 step the volume down or
				// up by one per update, clamped to 0 to 100. A step that hits the clamp skips
				// setMusicVolume. Rising from 0 to exactly 1 also calls GameCanvas.showMessage
				// with getBgSound.
				if (sliderVisible) {
					if (GameLoopCanvas.isHeld(32800)) {
						GameCanvas.musicVolume--;
						if (GameCanvas.musicVolume < 0) {
							GameCanvas.musicVolume = 0;
						} else {
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						}
					} else if (GameLoopCanvas.isHeld(65664)) {
						GameCanvas.musicVolume++;
						if (GameCanvas.musicVolume > 100) {
							GameCanvas.musicVolume = 100;
						} else {
							GameCanvas.setMusicVolume(GameCanvas.musicVolume);
						}
						if (GameCanvas.musicVolume == 1) {
							GameCanvas.showMessage(GameCanvas.getBgSound());
						}
					}
				}
			} else {
				characterList.handleInput();
				activeList.handleInput();
				if (GameLoopCanvas.isPressed(524288)) {
					if (canExit) {
						GameCanvas.getInstance().restart();
						releaseMenus();
					} else {
						resetToMainMenu();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the system screen (state 6) on the save tab, with the three tab ids 0 to 2 matching
	 * the tab handling in onMenuEvent.
	 */
	public final void openSystemMenu() {
		// The three tabs share one position and start disabled; the first tab gets focus, and
		// slotList becomes the page list with fresh slot texts.
		selectedIndex = 0;
		selectedSlot = 0;
		characterList = new app.menu.MenuScreen();
		ViewGroup screen = characterList;
		RenroNex.Actor tabLabels = GameCanvas.charSprite2;
		int tabX = GameLoopCanvas.getScreenWidth() / 2 - 12;
		Panel saveTab = new Panel();
		saveTab.setImage(tabLabels, 0, 7, 25, 13);
		saveTab.setEventCode(0);
		saveTab.setPosition(tabX, 12);
		saveTab.disable();
		screen.addChild(saveTab);
		Panel loadTab = new Panel();
		loadTab.setImage(tabLabels, 0, 8, 25, 13);
		loadTab.setEventCode(1);
		loadTab.setPosition(tabX, 12);
		loadTab.disable();
		screen.addChild(loadTab);
		Panel optionTab = new Panel();
		optionTab.setImage(tabLabels, 0, 3, 25, 13);
		optionTab.setEventCode(2);
		optionTab.setPosition(tabX, 12);
		optionTab.disable();
		screen.addChild(optionTab);
		saveTab.setChildren(null, null, optionTab, loadTab);
		loadTab.setChildren(null, null, saveTab, optionTab);
		optionTab.setChildren(null, null, loadTab, saveTab);
		screen.setFocus(saveTab);
		characterList.setPainter(this);
		activeList = slotList;
		activeList.setRecordText(saveSlots);
		activeList.setFocusIndex(0);
		state = 6;
	}

	/**
	 * Builds state 5 with a single tab and a list. Row 0 is the current profile with id 0, and the
	 * rows after it are stored profiles with ids 100 plus their index. open must have set
	 * profileStore first.
	 */
	public final void openProfiles() {
		characterList = new app.menu.MenuScreen();
		ViewGroup screen = characterList;
		RenroNex.Actor tabLabels = GameCanvas.charSprite2;
		int tabX = GameLoopCanvas.getScreenWidth() / 2 - 12;
		Panel profileLabel = new Panel();
		profileLabel.setImage(tabLabels, 0, 15, 25, 13);
		ViewElement profileTab = profileLabel;
		profileTab.setEventCode(0);
		profileTab.setPosition(tabX, 12);
		screen.addChild(profileTab);
		screen.setFocus(profileTab);
		characterList.setPainter(this);
		activeList = new app.menu.MenuScreen();
		app.menu.MenuScreen profileList = activeList;
		ProfileStore store = profileStore;
		AnimatedSprite rowFrame = new AnimatedSprite();
		rowFrame.setEffect(GameCanvas.optionMenuReload, 7, 2, 200, 23);
		profileList.titleY = 57;
		profileList.listTopY = 59;
		profileList.rowHeight = 30;
		Panel currentPanel = new Panel();
		currentPanel.setText(store.getCurrent().getName());
		currentPanel.setTextColors(-15577217, -3407873);
		currentPanel.setEventCode(0);
		currentPanel.setPosition(28, profileList.titleY);
		currentPanel.attachOwner(rowFrame);
		profileList.addChild(currentPanel);
		Profile[] profiles = store.getProfiles();
		// Loops to store.size() while indexing getProfiles(), so the array must hold at least that
		// many entries. Example: index 7 sits at 57 + 30 * 8 = 297 and starts disabled, leaving
		// eight enabled rows to match the eight backgrounds of paintProfiles.
		for (int slotIndex = 0; slotIndex < store.size(); slotIndex++) {
			Panel profilePanel = new Panel();
			profilePanel.setText(profiles[slotIndex].getName());
			profilePanel.setTextColors(-15577217, -3407873);
			profilePanel.setEventCode(slotIndex + 100);
			profilePanel.setPosition(28, profileList.titleY
					+ profileList.rowHeight * (slotIndex + 1));
			profilePanel.attachOwner(rowFrame);
			if (slotIndex > 6) {
				profilePanel.disable();
			}
			profileList.addChild(profilePanel);
		}
		profileList.linkItems();
		activeList.setPainter(this);
		state = 5;
	}

	/**
	 * Exposes the current page number; see the state field for the numbering.
	 */
	public final int getState() {
		return state;
	}
}
