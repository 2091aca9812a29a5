/*
 * Runs one hero's turn in battle as a small state machine kept in screenState. open builds the
 * five-entry command menu, and menu screens that use this object as their painter report
 * selections to onMenuEvent, which builds the skill, item or shop list and moves between states.
 * update reads keys each frame to pick targets; confirming pushes them into the owner scene's
 * queue, records the action on the hero and calls closePanel, which drops the menus. The current
 * targets live in the targets vector, with matching cursor coordinates in slotX and slotY that
 * paint bobs up and down. loadAssets must run before open, and open before update or paint,
 * because open creates targets and the cursor arrays.
 */
package app.battle;

import app.game.DrawUtil;
import app.game.GameCanvas;
import app.game.ScriptGameCanvas;
import app.game.TableReader;
import app.menu.MenuPanel;
import app.menu.MenuScreen;
import battle.BattleHero;
import battle.Level;
import battle.PhysicData;
import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import RenroNex.PackedResources;
import RenroNex.SpriteSheet;
import ui.widget.AnimatedSprite;
import ui.widget.Painter;
import ui.widget.Panel;
import ui.widget.ViewElement;
import ui.widget.ViewGroup;

import java.util.Vector;

public final class ItemSelectScreen implements ui.widget.Painter {

	/**
	 * Battle scene this panel drives: its party and foes arrays, its action queue and its busy,
	 * lock, refresh and phase flags.
	 */
	BattleScene owner;

	/**
	 * Shared by every instance and filled by loadAssets; drawn under the command menu in state 1.
	 */
	private static RenroNex.Actor optionBackground;
	/**
	 * Animation sheet for the fifth command entry built in open; null until loadAssets has run.
	 */
	private static SpriteSheet itemSprite;
	/**
	 * Incremented once per paint call; its value modulo 10 and 20 sets when the target cursor
	 * moves a pixel.
	 */
	private int frameCounter;
	/**
	 * Wraps at both ends of whichever pool is being cycled; in state 1 it holds the last command
	 * row, and paint treats row 4 as the special attack entry.
	 */
	private int selectedIndex;// 当前选择目标
	/**
	 * Skill id chosen in state 3; later passed to queueEffect and used to look up the skill's side
	 * and target mode.
	 */
	private int selectedItemId;
	/**
	 * Inventory item id chosen in state 4; its PhysicData level decides single or whole-party use.
	 */
	private int pendingItemId;
	private int screenState;
	// 1=指令选择 2=攻击目标选择 3=技能选择 4=道具选择 5=商店 6=说明界面
	private int textX;
	/**
	 * With textX, the fixed origin (5, 3) set in the constructor for target names and descriptions
	 * drawn at the top of the screen.
	 */
	private int textY;
	/**
	 * Menu that currently receives input and is painted; replaced on each state change, null in
	 * state 2 and after closePanel.
	 */
	MenuScreen itemMenu;
	/**
	 * Command menu saved on entering a sub-state, so the cancel key can restore it as itemMenu.
	 */
	MenuScreen previousMenu;
	/**
	 * Message or confirm overlay; while it is non-null, states 3 and 5 send input to it instead of
	 * the list.
	 */
	MenuScreen dialogMenu;
	/**
	 * Top text panel; several paths set it to null so that paint or the next state rebuilds it.
	 */
	MenuPanel titleLabel;
	MenuPanel detailLabel;
	BattleHero player;
	/**
	 * Actors currently targeted, created in open and set to null by closePanel; getFirstTarget
	 * reads element 0, so it must not be empty when that is called.
	 */
	Vector targets;
	/**
	 * Cursor x for each target, index-aligned with targets; the array is replaced each time the
	 * target set changes.
	 */
	private int[] slotX;
	/**
	 * Cursor y for each target; paint nudges every entry by one pixel to make the cursor float.
	 */
	private int[] slotY;
	RenroNex.Actor cursorImage = GameUtils.loadImage("/fightUI/zhandoujiantou.png");

	/**
	 * In states 3 and 4, true means a target is being chosen rather than the list being browsed;
	 * open and selectTarget also set it, and paint narrows the background redraw while it is true.
	 */
	private boolean subPanelVisible;// 选中后控制目标选择界面显示
	/**
	 * itemCounts and the shop rows are indexed the same way as this array.
	 */
	private int[] itemIds = { 9, 10, 11, 12, 13 };// 物品id
	private int[] itemCounts; // 各物品购买数量
	private int spentGold; // 总累计花费
	/**
	 * Starts from BattleHero.instanceCount in initShop; every change below is paired with the
	 * opposite change to spentGold, so the two always sum to that starting amount.
	 */
	private int gold; // 仍可用花费
	RenroNex.Actor panelBackground; // 商店背景
	/**
	 * Image drawn left of the focused shop count; switched to the active image while the decrease
	 * event fires and back to idle on key release.
	 */
	RenroNex.Actor leftArrow;
	RenroNex.Actor rightArrow;
	RenroNex.Actor arrowLeftIdle = GameUtils.loadImage("/menu/left1.png");
	RenroNex.Actor arrowLeftActive = GameUtils.loadImage("/menu/left2.png");
	RenroNex.Actor arrowRightIdle = GameUtils.loadImage("/menu/right1.png");
	RenroNex.Actor arrowRightActive = GameUtils.loadImage("/menu/right2.png");
	/**
	 * In states 3 and 4 it holds the tag last shown so repeated move events do not rebuild the
	 * labels; in the shop it holds the focused row index used by the count buttons.
	 */
	private int currentSlot;

	/**
	 * Only stores the scene and the text origin; menus and the targets vector are built later by
	 * open.
	 */
	public ItemSelectScreen(BattleScene scene) {
		owner = scene;
		textX = 5;
		textY = 3;
	}

	/**
	 * Loads the command background and the sprite sheet; if loadEntries returns null, data keeps
	 * its two null entries and the sheet is built with null byte arrays.
	 */
	public static void loadAssets() {// 界面需要的资源加载
		optionBackground = GameUtils.loadImage("/fightUI/xuanxiang.png");
		String[] names = new String[] { "/fightUI/jiu.sprite",
				"/fightUI/jiu.png" };
		byte[][] data = new byte[2][];
		byte[][] assets = PackedResources.loadEntries(names);
		if (assets != null) {
			data = assets;
		}
		itemSprite = new SpriteSheet(names[0], names[1], data[0], data[1]);
	}

	/**
	 * Scrolls a two-column list whose visible window is six children (three rows); y is the move
	 * code from a menu event and x the newly focused child index. If that child is disabled, its
	 * row is enabled, the row six children away is disabled and every child moves 25 px. Example:
	 * moving with code 3 to child 6 enables 6 and 7, disables 0 and 1 and shifts all children up
	 * by 25.
	 */
	private void shiftGridCursor(int y, int x) {
		int max = itemMenu.childCount();
		if (itemMenu.getChild(x).isEnabled() == false) {
			if (y == 3 || y == 5) {
				// 滚顿上移2个
				if (x % 2 == 0) {
					itemMenu.getChild(x).enable();
					if (x < (max - 1)) {
						itemMenu.getChild(x + 1).enable();
					}
					// Only disables the row that left the window when it exists; near the top
					// there is nothing six children back.
					if ((x - 6) >= 0) {
						itemMenu.getChild(x - 6 + 1).disable();
						itemMenu.getChild(x - 6).disable();
					}
				} else {
					itemMenu.getChild(x).enable();
					itemMenu.getChild(x - 1).enable();
					if (((x - 6) - 1) >= 0) {
						itemMenu.getChild(x - 6).disable();
						itemMenu.getChild(x - 6 - 1).disable();
					}
				}
				for (int i = 0; i < max; i++) {
					ViewElement temp2 = itemMenu.getChild(i);
					temp2.setPosition(temp2.getX(), temp2.getY() - 25);
				}
			} else if (y == 2 || y == 4) {
				// 滚顿下移2个
				if (x % 2 == 0) {
					itemMenu.getChild(x).enable();
					itemMenu.getChild(x + 1).enable();
					if ((x + 6) < max) {
						itemMenu.getChild(x + 6).disable();
					}
					if (((x + 6) + 1) < max) {
						itemMenu.getChild(x + 6 + 1).disable();
					}
				} else {
					itemMenu.getChild(x).enable();
					itemMenu.getChild(x - 1).enable();
					if (((x + 6) - 1) < max) {
						itemMenu.getChild(x + 6 - 1).disable();
					}
					if ((x + 6) < max) {
						itemMenu.getChild(x + 6).disable();
					}
				}
				for (int i = 0; i < max; i++) {
					ViewElement temp2 = itemMenu.getChild(i);
					temp2.setPosition(temp2.getX(), temp2.getY() + 25);
				}
			}
		}
	}

	/**
	 * When checkTamper0 returns false, replaces all targets with this one actor and points the
	 * single cursor at it; otherwise targets and cursor stay as they were.
	 */
	private void showSingleTarget(Actor target) { // 替换多目标为单目标
		if (ScriptGameCanvas.checkTamper0() == false) {
			targets.removeAllElements();
			targets.addElement(target);
			selectTarget(target);
		}
	}

	/**
	 * Copies the given actors into targets and rebuilds one cursor slot per actor, leaving
	 * subPanelVisible unchanged. Cursor position comes from the actor getters: x = getFrameCount()
	 * - 6 and y = getFrameIndex() - getSequenceLength() - 14, so values 100, 80 and 30 give (94,
	 * 36).
	 */
	private void setTargetList(Actor targetlist[]) { // 传入选定目标表
		targets.removeAllElements();
		int i = 0;
		while (i < targetlist.length) {
			targets.addElement(targetlist[i]);
			i++;
		}
		slotX = new int[targetlist.length];
		slotY = new int[targetlist.length];
		for (i = 0; i < targetlist.length; i++) {
			slotX[i] = targetlist[i].getFrameCount() - 6;
			slotY[i] = targetlist[i].getFrameIndex()
					- targetlist[i].getSequenceLength() - 14;
		}
	}

	/**
	 * Draws the full-screen shop: frames, five row backgrounds 30 px apart from y 53, the
	 * description box, scroll arrows, the list, each row's chosen count at x 160 and the arrows
	 * beside the focused count, then any dialog on top.
	 */
	private void drawPanel(GraphicsWrapper g) {
		int w = GameLoopCanvas.getScreenWidth();
		int h = GameLoopCanvas.getScreenHeight();
		// The title bar is composed once into an offscreen image and reused on later frames: a
		// left cap, twelve middle tiles 11 px apart from x 52, and a right cap at the screen edge.
		if (panelBackground == null) {
			panelBackground = RenroNex.Actor.createImage(GameLoopCanvas.getScreenWidth() - 6,
					38);
			GraphicsWrapper bgG = panelBackground.getGraphics();
			bgG.drawImage(GameCanvas.getInstance().titleLeftImage, 0, 0, 0);
			int i = 0;
			while (i < 12) {
				bgG.drawImage(GameCanvas.getInstance().titleMiddleImage,
						52 + (i * 11), 0, 0);
				i++;
			}
			bgG.drawImage(GameCanvas.getInstance().titleRightImage,
					GameLoopCanvas.getScreenWidth() - 6, 0, 24);
		}
		g.drawImage(panelBackground, 3, 3, 0);
		GameCanvas.innerFrameConfig.paint(g, 3, 41, w - 6, h - 44);
		g.drawImage(GameCanvas.getInstance().subtitleImage, w - 3, h - 3, 40);
		GameCanvas.outerFrameConfig.paint(g, 0, 0, w, h);
		g.drawImage(GameCanvas.getInstance().confirmButtonImage, 13, h - 13, 36);
		g.drawImage(GameCanvas.getInstance().cancelButtonImage, w - 13, h - 13,
				40);
		for (int i = 0; i < 5; i++) {
			g.drawImage(GameCanvas.getInstance().wudiLeftImage, 22, 53 + (i
					* 30), 0);
			g.drawImage(GameCanvas.getInstance().wudiRightImage,
					GameLoopCanvas.getScreenWidth() - 24, 53 + (i * 30), 0);
			g.setColor(0xff3196ba);
			g.fillRect(25, 53 + (i * 30), 192, 23);
		}
		GameCanvas.shopConfig.paint(g, 32, 248, 178, 60);
		// An up arrow appears when the first row is scrolled out (disabled), a down arrow when the
		// last row is.
		if (itemMenu.childCount() > 0) {
			if (itemMenu.getChild(0).isEnabled() == false) {
				g.drawImage(GameCanvas.getInstance().upArrowImage,
						GameLoopCanvas.getScreenWidth() / 2 - 8, 44, 0);
			}
			if (itemMenu.getChild(itemMenu.childCount() - 1).isEnabled() == false) {
				g.drawImage(GameCanvas.getInstance().downArrowImage,
						GameLoopCanvas.getScreenWidth() / 2 - 8, 228, 0);
			}
		}
		itemMenu.paintAll(g);
		titleLabel.paint(g);
		detailLabel.paint(g);
		int i = 0;
		// Reads menu child i for itemCounts entry i, so the shop list must have at least as many
		// children as itemIds.
		while (i < itemCounts.length) {
			int tempY = itemMenu.getChild(i).getY() - 2;
			if (itemMenu.getChild(i).isEnabled()) {
				g.setColor(0xffcbffff);
				// The focused row's count uses a darker colour than the other visible rows.
				if (itemMenu.getChild(i) == itemMenu.getFocus()) {
					g.setColor(0xff185a84);
				}
				g.drawString(String.valueOf(itemCounts[i]), 160, tempY, 0);
			}
			i++;
		}
		if (itemMenu.getFocus() != null) {
			g.drawImage(leftArrow, 154, itemMenu.getFocus().getY() + 4, 0);
			g.drawImage(rightArrow, 170, itemMenu.getFocus().getY() + 4, 0);
		}
		if (dialogMenu != null) {
			dialogMenu.paintAll(g);
		}
	}

	/**
	 * Makes a one-slot cursor over the given actor and turns target display on; used by open and
	 * when returning to the command menu to point at the acting hero.
	 */
	private void selectTarget(Actor target) {
		slotX = new int[1];
		slotY = new int[1];
		slotX[0] = target.getFrameCount() - 6;
		slotY[0] = target.getFrameIndex() - target.getSequenceLength() - 14;
		subPanelVisible = true;
	}

	/**
	 * Cycles a single target through pool with wraparound, e.g. with three actors at index 0 the
	 * decrement key moves to index 2. Confirm queues the first target, records action kind 2 and
	 * the chosen skill on the hero, then closes the panel.
	 */
	private void handleTargetInput(Actor pool[]) { // 使用的目标选择逻辑
		if (GameLoopCanvas.isPressed(8200)) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = pool.length - 1;
			}
			showSingleTarget(pool[selectedIndex]);
		} else if (GameLoopCanvas.isPressed(16896)) {
			selectedIndex++;
			if (selectedIndex >= pool.length) {
				selectedIndex = 0;
			}
			showSingleTarget(pool[selectedIndex]);
		} else if (GameLoopCanvas.isPressed(131136)
				|| GameLoopCanvas.isPressed(262144)) {
			owner.pushQueue(getFirstTarget());
			player.addSkill(2);
			player.queueEffect(selectedItemId);
			closePanel();
		}
	}

	/**
	 * Cursor display for a chosen item: level 9 items target the whole party, so one cursor is
	 * drawn per slot; any other item shows one cursor and the target's name.
	 */
	private void drawTargetInfo(GraphicsWrapper g) {
		if (ScriptGameCanvas.checkTamper1() == false) {
			int skillTier = PhysicData.levelOf(pendingItemId);
			g.setColor(0xffffffff);
			if (skillTier == 9) { // 显示多选标志
				for (int i = 0; i < getTargets().length; i++) {
					g.drawImage(cursorImage, slotX[i], slotY[i], 0);
				}
			} else {
				g.drawImage(cursorImage, slotX[0], slotY[0], 0);
				g.drawString(getFirstTarget().getName(), textX, textY, 0);
			}
		}
	}

	/**
	 * Targets two neighbours at once; stepping moves the pair by one with wraparound, so with
	 * three actors index 2 gives pool[2] and pool[0]. With two or fewer actors the list set when
	 * the skill was chosen cannot be moved, only confirmed.
	 */
	private void handleCycleInput(Actor pool[]) {
		// 两个相邻目标为一组循环切换
		if (pool.length > 2) {
			if (GameLoopCanvas.isPressed(8200)) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = pool.length - 1;
				}
				Actor one = pool[selectedIndex];
				Actor two = pool[(selectedIndex + 1) >= pool.length ? 0
						: (selectedIndex + 1)];
				setTargetList(new Actor[] { one, two });
			} else if (GameLoopCanvas.isPressed(16896)) {
				selectedIndex++;
				if (selectedIndex >= pool.length) {
					selectedIndex = 0;
				}
				Actor one = pool[selectedIndex];
				Actor two = pool[(selectedIndex + 1) >= pool.length ? 0
						: (selectedIndex + 1)];
				setTargetList(new Actor[] { one, two });
			}
		}
		// Confirm queues every current target, not just the first.
		if (GameLoopCanvas.isPressed(131136)
				|| GameLoopCanvas.isPressed(262144)) {
			owner.pushQueueArray(getTargets());
			player.addSkill(2);
			player.queueEffect(selectedItemId);
			closePanel();
		}
	}

	/**
	 * Returns a fresh array copied from the vector on each call, so callers inside loops build a
	 * new copy every iteration.
	 */
	private Actor[] getTargets() {
		Actor temp[] = new Actor[targets.size()];
		targets.copyInto(temp);
		return temp;
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException when targets is empty.
	 */
	private Actor getFirstTarget() {
		return (Actor) targets.elementAt(0);
	}

	/**
	 * Draws cursors and names for a chosen skill: side 1 casts targets to BattleHero, side 2 to
	 * Fighter, and any other side draws nothing. Target mode 1 shows one name; otherwise names are
	 * joined with a trailing space each, e.g. "A B " for two, and three or more show the
	 * whole-group label.
	 */
	private void drawItemDetail(GraphicsWrapper g) {
		int skillTier = Level.loadSide(selectedItemId);
		int skillStyle = Level.loadTargetMode(selectedItemId);
		g.setColor(0xffffffff);
		String s;
		switch (skillTier) {
			case 1 : // 目标为我方
				if (skillStyle == 1) {
					g.drawImage(cursorImage, slotX[0], slotY[0], 0);
					g.drawString((((BattleHero) getFirstTarget()).getName()),
							textX, textY, 0);
				} else {
					s = "";
					int max = getTargets().length;
					int i = 0;
					while (i < max) {
						g.drawImage(cursorImage, slotX[i], slotY[i], 0);
						s = String.valueOf(s)
								+ String
										.valueOf(((BattleHero) getTargets()[i])
												.getName())
								+ " ";
						i++;
					}
					// 三个以上目标显示为全体
					if (max < 3) {
						g.drawString(s, textX, textY, 0);
					} else {
						g.drawString("全体", textX, textY, 0);
					}
				}
				break;
			case 2 : // 目标为敌方
				if (skillStyle == 1) {
					g.drawImage(cursorImage, slotX[0], slotY[0], 0);
					g.drawString((((Fighter) getFirstTarget()).getName()), textX,
							textY, 0);
				} else {
					int max = 0;
					s = "";
					max = getTargets().length;
					int i = 0;
					while (i < max) {
						g.drawImage(cursorImage, slotX[i], slotY[i], 0);
						s = String.valueOf(s)
								+ String
										.valueOf(((Fighter) getTargets()[i])
												.getName()) + " ";
						i++;
					}
					if (max < 3) {
						g.drawString(s, textX, textY, 0);
					} else {
						g.drawString("全体", textX, textY, 0);
					}
				}
				break;
		}
	}

	/**
	 * Ends this hero's input: frees the scene, asks for a refresh, re-adds the hero as a unit
	 * unless the scene has a single unit slot, moves the scene to phase 2 when one pending unit
	 * remains, then drops the menus, hero and targets and closes TableReader. Nothing here changes
	 * screenState.
	 */
	private void closePanel() {
		owner.setBusy(false);
		owner.setRefreshNeeded(true);
		if (BattleScene.unitSlots != 1) {
			owner.addUnit(this.player);
			// 0xffffffff is -1 as an int.
			player.actionKind = 0xffffffff;
		}
		if (owner.pendingUnits.size() == 1) {
			owner.setPhase(2);
		}
		// 释放资源,清空菜单窗对象
		itemMenu = null;
		previousMenu = null;
		titleLabel = null;
		detailLabel = null;
		player = null;
		targets = null;
		TableReader.close();
	}

	/**
	 * Enters the shop: takes the spendable amount from BattleHero.instanceCount, resets chosen
	 * counts to zero and builds the list for itemIds. Also called after a purchase to refresh the
	 * list and counts from the updated inventory.
	 */
	private void initShop() {
		gold = BattleHero.instanceCount;
		spentGold = 0;
		currentSlot = 0;
		int[] priceTable = new int[0];
		// Grows the array by one slot per item and fills it with that item's current inventory
		// count, which showShopList receives as its third argument.
		for (int i = 0; i < itemIds.length; i++) {
			priceTable = DrawUtil.extend(priceTable, 1);
			priceTable[priceTable.length - 1] = GameCanvas.inventory
					.getPrimaryCount(itemIds[i]);
		}
		itemCounts = new int[itemIds.length];
		itemMenu = new MenuScreen();
		itemMenu.showShopList(0, itemIds, priceTable, 1);
		itemMenu.setPainter(this);
		itemMenu.setMode(1);
		titleLabel = new MenuPanel();
		titleLabel.addLabels(String.valueOf(gold), String.valueOf(spentGold));
		titleLabel.setValues(String.valueOf(gold), String.valueOf(spentGold),
				true);
		detailLabel = new MenuPanel();
		String s = String.valueOf(PhysicData.typeOf(itemIds[0]));
		detailLabel.addItem(s, 34, 250, 176);
		owner.setRefreshNeeded(false);
		// Auto battle is turned off while shopping; leaving the shop in update turns it back on.
		owner.setAutoBattle(false);
		leftArrow = arrowLeftIdle;
		rightArrow = arrowRightIdle;
		screenState = 5;
	}

	/**
	 * Handles events from menus that use this painter. The code treats x == 1 as a selection and 2
	 * to 5 as moves; y at or above 100 is a list row plus 100, and 20, 21 and 30 are results from
	 * confirm and message dialogs. tag carries the item or skill id of the row.
	 */
	@Override
	public final void onMenuEvent(int x, int y, int tag) {
		switch (screenState) {
			case 1 :// 指令选择
				// Saves the command row so paint can show the special attack text when row 4 is
				// chosen.
				selectedIndex = y;
				if (x == 1) {
					subPanelVisible = false;
					owner.setLocked(false);
					if (y == 0) {
						// The attack option starts on the first foe with HP above 0; with none
						// alive the state stays at 1, the command menu stays and the selection has
						// no effect.
						boolean isAlive = false;
						for (int i = 0; i < owner.foes.length; i++) {
							if (owner.foes[i].getCurrentHp() > 0) {
								showSingleTarget(owner.foes[i]);
								selectedIndex = i;
								isAlive = true;
								break;
							}
						}
						if (isAlive) { // 有目标才进入,没有则无反应
							previousMenu = itemMenu;
							itemMenu = null;
							screenState = 2;
							subPanelVisible = true;
						}
					} else if (y == 1) {
						// Builds the skill list from the hero's skill ids and, when there is at
						// least one skill, shows the first skill's hint and cost so the labels
						// match the initial focus.
						int[] skillSet = player.getSkillItems();
						String[] skillNames = new String[skillSet.length];
						for (int i = 0; i < skillNames.length; i++) {
							skillNames[i] = Level.loadTitle(skillSet[i]);
						}
						previousMenu = itemMenu;
						itemMenu = new MenuScreen();
						itemMenu.showLabelledItems(skillNames, skillSet, 1);
						itemMenu.setPainter(this);
						titleLabel = null;
						detailLabel = null;
						if (skillNames.length > 0) {
							String description = Level.loadHint(skillSet[0]);
							titleLabel = new MenuPanel();
							titleLabel.addItem(description, textX, textY, 230);
							String manaCost = String
									.valueOf(Level.loadCost(skillSet[0]));
							detailLabel = new MenuPanel();
							detailLabel.addHeader(manaCost);
						}
						screenState = 3;
						owner.setRefreshNeeded(false);
					} else if (y == 2) {
						// Lists inventory items by name and shows the first item's description and
						// count; the local itemIds here shadows the shop's id array.
						String[] names = GameCanvas.inventory.keysAsStrings();
						int[] itemIds = GameCanvas.inventory.getPrimaryKeys();
						previousMenu = itemMenu;
						itemMenu = new MenuScreen();
						itemMenu.showLabelledItems(names, itemIds, 0);
						itemMenu.setPainter(this);
						titleLabel = null;
						detailLabel = null;
						if (itemMenu.childCount() > 0) {
							String description = PhysicData.typeOf(itemIds[0]);
							titleLabel = new MenuPanel();
							titleLabel.addItem(description, textX, textY, 230);
							String itemCount = String
									.valueOf(GameCanvas.inventory.getPrimaryCounts()[0]);
							detailLabel = new MenuPanel();
							detailLabel.addFooter(itemCount);
						}
						owner.setRefreshNeeded(false);
						screenState = 4;
					} else if (y == 3) {
						previousMenu = itemMenu;
						initShop();
					} else if (y == 4) {
						// Row 4 targets every foe; roles 56, 57 and 58 queue effects 79, 78 and
						// 77, and other roles queue no effect. When the hero cannot act, the note
						// panel opens and state 6 waits for a key.
						if (player.canAct()) {
							owner.pushQueueArray(owner.foes);
							if (player.getRoleId() == 56) {
								player.queueEffect(79);
							} else if (player.getRoleId() == 57) {
								player.queueEffect(78);
							} else if (player.getRoleId() == 58) {
								player.queueEffect(77);
							}
							player.addSkill(2);
							closePanel();
						} else {
							GameCanvas.getInstance().noteMenu
									.startFight(player.getRoleId());
							screenState = 6;
						}
					}
				}
				break;
			case 3 : // 技能选择
				if (x == 3 || x == 2 || x == 4 || x == 5) { // 方向键移动
					if (y >= 100) {
						// Repeated events for the same skill are ignored so the labels are rebuilt
						// only when the focus reaches a different skill.
						if (tag != currentSlot) {
							shiftGridCursor(x, y - 100);
							String description = Level.loadHint(tag);
							currentSlot = tag;
							titleLabel = new MenuPanel();
							titleLabel.addItem(description, textX, textY, 230);
							String manaCost = String.valueOf(Level
									.loadCost(tag));
							detailLabel = new MenuPanel();
							detailLabel.addHeader(manaCost);
						}
					}
				} else if (x == 1) {
					if (y >= 100) {
						int skillType = Level.loadSide(tag);
						selectedItemId = tag;
						// Mana is checked against loadCost, the same value shown as the cost.
						// With too little mana a message opens and no target is chosen.
						if (player.getCurrentMp() >= Level.loadCost(tag)) {
							int range = Level.loadTargetMode(tag);
							// Side 1 targets the party and side 2 the foes; target mode 0 on the
							// party side acts on the hero at once, mode 1 starts a single target
							// at index 0, mode 2 a pair, and any other mode the whole side.
							switch (skillType) {
								case 1 :
									if (range == 0) {
										owner.pushQueue(player);
										player.addSkill(2);
										player.queueEffect(selectedItemId);
										closePanel();
										selectedIndex = 0;
									} else if (range == 1) {
										showSingleTarget(owner.party[0]);
										selectedIndex = 0;
									} else if (range == 2) {
										// Clamps the pair to the side's size, so with a one-member
										// party the list holds only that member.
										if (range > owner.party.length) {
											range = owner.party.length;
										}
										BattleHero[] cycList = new BattleHero[range];
										for (int i = 0; i < range; i++) {
											cycList[i] = owner.party[i];
										}
										setTargetList(cycList);
										selectedIndex = 0;
									} else {
										setTargetList(owner.party);
										selectedIndex = 0;
									}
									break;
								case 2 :
									if (range == 1) {
										showSingleTarget(owner.foes[0]);
										selectedIndex = 0;
									} else if (range == 2) {
										if (range > owner.foes.length) {
											range = owner.foes.length;
										}
										Fighter[] cycList = new Fighter[range];
										for (int i = 0; i < range; i++) {
											cycList[i] = owner.foes[i];
										}
										setTargetList(cycList);
										selectedIndex = 0;
									} else {
										setTargetList(owner.foes);
										selectedIndex = 0;
									}
									break;
							}
							// From here update handles target keys instead of the list.
							subPanelVisible = true;
							owner.setRefreshNeeded(true);
						} else {
							dialogMenu = new MenuScreen();
							dialogMenu.showMessage("内力不足");
							dialogMenu.setPainter(this);
						}
					} else if (y == 30) {
						dialogMenu = null;
					}
				}
				break;
			case 4 : // 道具选择
				if (x == 3 || x == 2 || x == 4 || x == 5) {
					if (y >= 100) {
						if (tag != currentSlot) {
							shiftGridCursor(x, y - 100);
							String description = PhysicData.typeOf(tag);
							titleLabel = new MenuPanel();
							titleLabel.addItem(description, textX, textY, 230);
							String itemCount = String
									.valueOf(GameCanvas.inventory.getPrimaryCount(tag));
							detailLabel = new MenuPanel();
							detailLabel.addFooter(itemCount);
							currentSlot = tag;
						}
					}
				} else {
					if (x == 1) {
						if (y >= 100) {
							pendingItemId = tag;
							// Level 9 items start with the whole party targeted; others start on
							// the first party member and can be cycled in update.
							if (PhysicData.levelOf(tag) == 9) {
								setTargetList(owner.party);
								selectedIndex = 0;
							} else {
								showSingleTarget(owner.party[0]);
								selectedIndex = 0;
							}
							subPanelVisible = true;
							owner.setRefreshNeeded(true);
						}
					}
				}
				break;
			case 5 :// 商店
				// Shop rows scroll in a window of seven. Code 3 moves focus to a higher row, so
				// landing on row 0 means it wrapped from the end; code 2 moves lower, so landing
				// on the last row means it wrapped from the start.
				if (x == 3 || x == 2) {
					if (y >= 100) {
						currentSlot = (y - 100);
						// This local slotX is the focused row index, not the cursor array field.
						int slotX = currentSlot;
						int max = itemMenu.childCount();
						if (x == 3) {
							if (slotX == 0) {
								max = itemMenu.childCount();
								int i;
								// After a wrap to the top, every row is put back at its unscrolled
								// position and only the first seven stay enabled.
								for (i = 0; i < (max > 7 ? 7 : max); i++) {
									Panel temp2 = (Panel) itemMenu.getChild(i);
									temp2.setPosition(temp2.getX(), itemMenu.titleY + (i
											* itemMenu.rowHeight));
									temp2.setCaptionPosition(temp2.getPosX(), itemMenu.listTopY
											+ (i * itemMenu.rowHeight));
									temp2.enable();
								}
								for (i = (max > 7 ? 7 : max); i < max; i++) {
									Panel temp2 = (Panel) itemMenu.getChild(i);
									temp2.setPosition(temp2.getX(), itemMenu.titleY + (i
											* itemMenu.rowHeight));
									temp2.setCaptionPosition(temp2.getPosX(), itemMenu.listTopY
											+ (i * itemMenu.rowHeight));
									temp2.disable();
								}
							} else {
								ViewElement temp = itemMenu.getChild(slotX);
								// Stepping onto a hidden row enables it, hides the row seven above
								// and shifts all rows up by one row height.
								if (!temp.isEnabled()) {
									// 滚顿上移
									temp.enable();
									itemMenu.getChild(slotX - 7).disable();
									for (int i = 0; i < max; i++) {
										Panel temp2 = (Panel) itemMenu
												.getChild(i);
										temp2.setPosition(temp2.getX(), temp2
												.getY()
												- itemMenu.rowHeight);
										temp2.setCaptionPosition(temp2.getPosX(), temp2
												.getPosY()
												- itemMenu.rowHeight);
									}
								}
							}
						} else if (x == 2) {
							if (slotX == (max - 1)) {
								int begin;
								// After a wrap to the bottom the last seven rows are shown; e.g.
								// with ten rows begin is 3, rows 3 to 9 sit at positions 0 to 6
								// and rows 0 to 2 are placed above and disabled. With seven or
								// fewer rows begin is 0 and all are shown.
								begin = (max - 7);
								if (begin <= 0) {
									begin = 0;
								}
								int i;
								for (i = 0; i < begin; i++) {
									Panel temp2 = (Panel) itemMenu.getChild(i);
									temp2.setPosition(temp2.getX(), itemMenu.titleY
											+ (itemMenu.rowHeight * (i - begin)));
									temp2.setCaptionPosition(temp2.getPosX(), itemMenu.listTopY
											+ (itemMenu.rowHeight * (i - begin)));
									temp2.disable();
								}
								for (i = begin; i < max; i++) {
									Panel temp2 = (Panel) itemMenu.getChild(i);
									temp2.setPosition(temp2.getX(), itemMenu.titleY
											+ (itemMenu.rowHeight * (i - begin)));
									temp2.setCaptionPosition(temp2.getPosX(), itemMenu.listTopY
											+ (itemMenu.rowHeight * (i - begin)));
									temp2.enable();
								}
							} else {
								// 滚顿下移
								ViewElement temp = itemMenu.getChild(slotX);
								if (!temp.isEnabled()) {
									temp.enable();
									itemMenu.getChild(slotX + 7).disable();
									for (int i = 0; i < max; i++) {
										Panel temp2 = (Panel) itemMenu
												.getChild(i);
										temp2.setPosition(temp2.getX(), temp2
												.getY()
												+ itemMenu.rowHeight);
										temp2.setCaptionPosition(temp2.getPosX(), temp2
												.getPosY()
												+ itemMenu.rowHeight);
									}
								}
							}
						}
						// 更新物品说明
						String description = PhysicData.typeOf(tag);
						detailLabel.setTitle(description);
					}
				} else if ((x == 5) || (x == 4)) {
					if (y >= 100) {
						// Price of the focused item; the count buttons act on currentSlot, the row
						// from the last move event.
						int itemCost = PhysicData.rankOf(tag);
						if (x == 4) { // 减少购买数量
							spentGold -= itemCost;
							gold += itemCost;
							itemCounts[currentSlot]--;
							// 低于0时回绕到9,钱不够则为0
							if (itemCounts[currentSlot] < 0) {
								spentGold += itemCost;
								gold -= itemCost;
								itemCounts[currentSlot] = 9;
								spentGold += (itemCost * itemCounts[currentSlot]);
								gold -= (itemCost * itemCounts[currentSlot]);
								if (gold < 0) {
									spentGold -= (itemCost * itemCounts[currentSlot]);
									gold += (itemCost * itemCounts[currentSlot]);
									itemCounts[currentSlot] = 0;
								}
							}
							titleLabel.setValues(String.valueOf(gold),
									String.valueOf(spentGold), true);
							leftArrow = arrowLeftActive;
						} else if (x == 5) { // 增加购买数量
							spentGold += itemCost;
							gold -= itemCost;
							// An unaffordable increase is reverted and the count stays as it was.
							if (gold < 0) {
								spentGold -= itemCost;
								gold += itemCost;
							} else {
								itemCounts[currentSlot]++;
								// 超过9时回绕到0
								if (itemCounts[currentSlot] > 9) {
									spentGold -= itemCost;
									gold += itemCost;
									itemCounts[currentSlot] = 0;
									spentGold -= (itemCost * 9);
									gold += (itemCost * 9);
								}
							}
							titleLabel.setValues(String.valueOf(gold),
									String.valueOf(spentGold), true);
							rightArrow = arrowRightActive;
						}
					}
				} else if (x == 1) {
					if (y >= 100) {
						boolean canBuy = false;
						// The confirm dialog opens only when at least one count is above zero.
						for (int i = 0; i < itemCounts.length; i++) {
							if (itemCounts[i] > 0) {
								canBuy = true;
								break;
							}
						}
						if (canBuy) {
							dialogMenu = new MenuScreen();
							dialogMenu.showConfirm(20, "确定购买所选物品吗?");
							dialogMenu.setPainter(this);
						}
					} else if (y == 20) {
						// 20 is the code given to showConfirm, so this commits the purchase: adds
						// the counts to the inventory, writes the remaining gold back to
						// BattleHero.instanceCount and rebuilds the shop with counts reset.
						for (int i = 0; i < itemCounts.length; i++) {
							if (itemCounts[i] > 0) {
								GameCanvas.inventory.addPrimaryCount(itemIds[i],
										itemCounts[i]);
							}
						}
						BattleHero.instanceCount = gold;
						initShop();
						dialogMenu = new MenuScreen();
						dialogMenu.showMessage("购买成功");
						dialogMenu.setPainter(this);
					} else if (y == 21) {
						if (dialogMenu != null) {
							dialogMenu.resetItems();
							dialogMenu = null;
						}
					} else if (y == 30) {
						if (dialogMenu != null) {
							dialogMenu.resetItems();
							dialogMenu = null;
						}
					}
				}
				break;
		}
	}

	/**
	 * Starts a turn for the given hero: cursor on the hero, five command entries with event codes
	 * 0 to 4 (onMenuEvent in state 1 handles rows 0 to 4), and state 1. The first four entries
	 * share one AnimatedSprite; the fifth animates the sheet from loadAssets.
	 */
	public final void open(BattleHero item) {
		int centerX;
		selectedIndex = 0;
		subPanelVisible = true;
		player = item;
		selectTarget(player);
		itemMenu = new MenuScreen();
		ViewGroup focusChain = itemMenu;
		SpriteSheet sheet = itemSprite;
		AnimatedSprite player2 = new AnimatedSprite();
		player2.setup(0xff23fffc, 0, 0, 16, 16);
		player2.setFillColor(-1);
		player2.setMode(0);
		centerX = (GameLoopCanvas.getScreenWidth() / 2) - 7;
		Panel centerPanel = new Panel();
		centerPanel.attachOwner(player2);
		centerPanel.setEventCode(0);
		centerPanel.setPosition(centerX, 220);
		focusChain.addChild(centerPanel);
		Panel proxyPanel = new Panel();
		proxyPanel.attachOwner(player2);
		proxyPanel.setEventCode(1);
		proxyPanel.setPosition((centerX - 16), 218);
		focusChain.addChild(proxyPanel);
		Panel rightPanel = new Panel();
		rightPanel.attachOwner(player2);
		rightPanel.setEventCode(2);
		rightPanel.setPosition(centerX + 16, 220);
		focusChain.addChild(rightPanel);
		Panel topPanel = new Panel();
		topPanel.attachOwner(player2);
		topPanel.setEventCode(3);
		topPanel.setPosition(centerX - 1, 202);
		focusChain.addChild(topPanel);
		Panel centerRow = new Panel();
		AnimatedSprite frame = new AnimatedSprite();
		frame.setAnimator(sheet);
		frame.setTimeFrame(0);
		frame.setFrameTime(1);
		frame.setMode(3);
		centerRow.attachOwner(frame);
		centerRow.setEventCode(4);
		centerRow.setPosition(centerX + 7, 193);
		focusChain.addChild(centerRow);
		// 设置各项之间的方向导航
		centerPanel.setChildren(topPanel, centerRow, proxyPanel, rightPanel);
		proxyPanel.setChildren(topPanel, centerRow, rightPanel, centerPanel);
		rightPanel.setChildren(topPanel, centerRow, centerPanel, proxyPanel);
		topPanel.setChildren(centerRow, centerPanel, proxyPanel, rightPanel);
		centerRow.setChildren(centerPanel, topPanel, proxyPanel, rightPanel);
		// Focus starts on code 0, the attack entry.
		focusChain.setFocus(centerPanel);
		itemMenu.setPainter(this);
		targets = new Vector();
		screenState = 1;
		owner.setRefreshNeeded(true);
		titleLabel = new MenuPanel();
		titleLabel.addItem("攻300%,群伤,剩余次数"
				+ String.valueOf(player.getActionCount()), textX, textY, 230);
	}

	/**
	 * Per-frame input for the current state. The key tested as 524288 acts as cancel in states 2
	 * to 5, and in state 6 outside note state 12.
	 */
	public final void update() {
		ItemSelectScreen me;
		switch (screenState) {
			case 1 :
				if (itemMenu != null) {
					itemMenu.handleInput();
				}
				break;
			case 2 :// 攻击目标
				me = this;
				// Attack targeting cycles through all foes with wraparound; confirm records action
				// kind 1 and queues the first target.
				if (GameLoopCanvas.isPressed(8200)) {
					me.selectedIndex--;
					if (me.selectedIndex < 0) {
						me.selectedIndex = owner.foes.length - 1;
					}
					showSingleTarget(me.owner.foes[me.selectedIndex]);
				} else if (GameLoopCanvas.isPressed(16896)) {
					me.selectedIndex++;
					if (me.selectedIndex >= owner.foes.length) {
						me.selectedIndex = 0;
					}
					showSingleTarget(me.owner.foes[me.selectedIndex]);
				} else if (GameLoopCanvas.isPressed(131136)
						|| GameLoopCanvas.isPressed(262144)) {
					me.player.addSkill(1);
					me.owner.pushQueue(getFirstTarget());
					closePanel();
				}
				// Cancel puts the command menu back and points the cursor at the acting hero
				// again.
				if (GameLoopCanvas.isPressed(524288)) {
					itemMenu = previousMenu;
					titleLabel = null;
					selectTarget(player);
					screenState = 1;
					owner.setRefreshNeeded(true);
				}
				break;
			case 3 :
				// While choosing a target, side and target mode pick the handler; modes other than
				// 1 and 2 only wait for confirm and queue the list set earlier.
				if (subPanelVisible) {
					int range = Level.loadTargetMode(selectedItemId);
					switch (Level.loadSide(selectedItemId)) {
						case 1 :
							if (range == 1) {
								handleTargetInput(owner.party);
							} else if (range == 2) {
								handleCycleInput(owner.party);
							} else {
								if (GameLoopCanvas.isPressed(131136)
										|| GameLoopCanvas.isPressed(262144)) {
									owner.pushQueueArray(getTargets());
									player
											.addSkill(2);
									player.queueEffect(selectedItemId);
									closePanel();
								}
							}
							break;
						case 2 :
							if (range == 1) {
								handleTargetInput(owner.foes);
							} else if (range == 2) {
								handleCycleInput(owner.foes);
							} else {
								if (GameLoopCanvas.isPressed(131136)
										|| GameLoopCanvas.isPressed(262144)) {
									owner.pushQueueArray(getTargets());
									player
											.addSkill(2);
									player.queueEffect(selectedItemId);
									closePanel();
								}
							}
							break;
					}
					// Cancel here returns to the skill list, not to the command menu.
					if (GameLoopCanvas.isPressed(524288)) {
						subPanelVisible = false;
						owner.setRefreshNeeded(false);
					}
				} else {
					// An open message dialog takes input before the list.
					if (dialogMenu != null) {
						dialogMenu.handleInput();
					} else {
						itemMenu.handleInput();
						if (GameLoopCanvas.isPressed(524288)) {
							itemMenu = previousMenu;
							titleLabel = null;
							screenState = 1;
							selectTarget(player);
							owner.setRefreshNeeded(true);
						}
					}
				}
				break;
			case 4 :
				if (subPanelVisible == true) {
					// Whole-party items only wait for confirm; single-target items cycle through
					// the party first.
					if (PhysicData.levelOf(pendingItemId) == 9) {
						if (GameLoopCanvas.isPressed(131136)
								|| GameLoopCanvas.isPressed(262144)) {
							owner.pushQueueArray(getTargets());
							player
									.addSkill(6);
							player.queueItem(pendingItemId);
							closePanel();
						}
					} else {
						if (GameLoopCanvas.isPressed(8200)) {
							selectedIndex--;
							if (selectedIndex < 0) {
								selectedIndex = owner.party.length - 1;
							}
							showSingleTarget(owner.party[selectedIndex]);
						} else if (GameLoopCanvas.isPressed(16896)) {
							selectedIndex++;
							if (selectedIndex >= owner.party.length) {
								selectedIndex = 0;
							}
							showSingleTarget(owner.party[selectedIndex]);
						} else if (GameLoopCanvas.isPressed(131136)
								|| GameLoopCanvas.isPressed(262144)) {
							owner.pushQueue(getFirstTarget());
							player
									.addSkill(6);
							// The single-target branch removes one item from the inventory before
							// queueing its use.
							GameCanvas.inventory.subtractPrimaryCount(pendingItemId, 1);
							player.queueItem(pendingItemId);
							// Column 7 of this item's row in physic.db decides the scene lock: the
							// value 2 locks it, anything else unlocks it; Integer.parseInt throws
							// NumberFormatException if the cell is not a number.
							if (Integer
									.parseInt(TableReader.lookup("/physic.db",
											String.valueOf(pendingItemId),
											7)) == 2) {
								owner.setLocked(true);
							} else {
								owner.setLocked(false);
							}
							closePanel();
						}
					}
					if (GameLoopCanvas.isPressed(524288)) {
						subPanelVisible = false;
						owner.setRefreshNeeded(false);
					}
				} else {
					itemMenu.handleInput();
					if (GameLoopCanvas.isPressed(524288)) {
						itemMenu = previousMenu;
						titleLabel = null;
						screenState = 1;
						selectTarget(player);
						owner.setRefreshNeeded(true);
					}
				}
				break;
			case 5 : // 商店
				if (dialogMenu == null) {
					itemMenu.handleInput();
					// Cancelling the shop discards the chosen counts; gold is written back only
					// when a purchase is confirmed.
					if (GameLoopCanvas.isPressed(524288)) {
						itemMenu = null;
						detailLabel = null;
						titleLabel = null;
						itemMenu = previousMenu;
						owner.setRefreshNeeded(true);
						owner.setAutoBattle(true);
						screenState = 1;
					}
					// Once the keys are released both count arrows go back to their idle images.
					if (GameLoopCanvas.hasReleased()) {
						leftArrow = arrowLeftIdle;
						rightArrow = arrowRightIdle;
					}
				} else {
					dialogMenu.handleInput();
				}
				break;
			case 6 : // 说明面板界面
				GameCanvas.getInstance().noteMenu.update();
				// In note state 12 any key closes the panel; otherwise only cancel does.
				if (GameCanvas.getInstance().noteMenu.getState() == 12) {
					if (GameLoopCanvas.isAnyPressed()) {
						screenState = 1;
						GameCanvas.getInstance().noteMenu.clear();
						titleLabel = null;
					}
				} else {
					if (GameLoopCanvas.isPressed(524288)) {
						screenState = 1;
						GameCanvas.getInstance().noteMenu.clear();
						titleLabel = null;
					}
				}
				break;
		}
	}

	/**
	 * Draws the background, a floating cursor and whatever the current state shows.
	 */
	public final void paint(GraphicsWrapper g) {
		// 目标箭头上下浮动
		frameCounter++;
		// Every 10 frames the cursor moves one pixel: at counts 9, 29, ... it rises and at 19, 39,
		// ... it drops, so it returns to its start every 20 frames.
		for (int i = 0; i < slotY.length; i++) {
			if (frameCounter % 20 == 19) {
				slotY[i]++;
			} else {
				if (frameCounter % 10 == 9) {
					slotY[i]--;
				}
			}
		}
		// While a target is shown, the background is redrawn only in the top text strip, one pixel
		// taller than owner.lineHeight.
		if (subPanelVisible) {
			g.setClip(0, 2, 240, owner.lineHeight + 1);
		}
		g.drawImage(owner.background, 0, 2, 0);
		// The clip is reset to the full screen before the state-specific drawing.
		g.setClip(0, 0, GameLoopCanvas.getScreenWidth(),
				GameLoopCanvas.getScreenHeight());
		switch (screenState) {
			case 1 :
				if (itemMenu != null) {
					itemMenu.paintAll(g);
					g.drawImage(optionBackground,
							GameLoopCanvas.getScreenWidth() / 2,
							GameLoopCanvas.getScreenHeight() - 80, 33);
				}
				// Row 4 shows the special attack text, rebuilt here if a return to state 1 cleared
				// titleLabel; other rows show the cursor over the hero and the hero's name.
				if (selectedIndex == 4) {
					if (titleLabel == null) {
						titleLabel = new MenuPanel();
						titleLabel.addItem("攻300%,群伤,剩余次数"
								+ String.valueOf(player.getActionCount()),
								textX, textY, 230);
						System.out.println("   " + player.getActionCount());
					}
					titleLabel.paint(g);
				} else {
					g.drawImage(cursorImage, slotX[0], slotY[0], 0);
					g.setColor(0xffffffff);
					g.drawString(player.getName(), textX, textY, 0);
				}
				break;
			case 2 :
				g.drawImage(cursorImage, slotX[0], slotY[0], 0);
				g.setColor(0xffffffff);
				g.drawString(((Fighter) getFirstTarget()).getName(), textX, textY,
						0);
				break;
			case 3 :
				if (subPanelVisible) {
					drawItemDetail(g);
				} else {
					itemMenu.paintAll(g);
					// Scroll arrows appear at x 220 when the first or last list entry is scrolled
					// out.
					if (itemMenu.childCount() > 0) {
						if (itemMenu.getChild(0).isEnabled() == false) {
							g.drawImage(
									GameCanvas.getInstance().upArrowImage,
									220,
									(GameLoopCanvas.getScreenHeight() - 86) + 11,
									0);
						}
						if (itemMenu.getChild(itemMenu.childCount() - 1)
								.isEnabled() == false) {
							g
									.drawImage(
											GameCanvas.getInstance().downArrowImage,
											220, 280 + 24, 0);
						}
					}
					if (titleLabel != null) {
						titleLabel.paint(g);
						detailLabel.paint(g);
					}
					// The message (too little mana) is drawn over the skill list.
					if (dialogMenu != null) {
						dialogMenu.paintAll(g);
					}
				}
				break;
			case 4 : // 道具选择
				if (subPanelVisible) {
					drawTargetInfo(g);
				} else {
					itemMenu.paintAll(g);
					if (itemMenu.childCount() > 0) {
						if (itemMenu.getChild(0).isEnabled() == false) {
							g.drawImage(
									GameCanvas.getInstance().upArrowImage,
									220,
									(GameLoopCanvas.getScreenHeight() - 86) + 11,
									0);
						}
						if (itemMenu.getChild(itemMenu.childCount() - 1)
								.isEnabled() == false) {
							g
									.drawImage(
											GameCanvas.getInstance().downArrowImage,
											220, 280 + 24, 0);
						}
					}
					// The background is drawn again before the item labels so they are painted on
					// a clear strip.
					if (titleLabel != null) {
						g.drawImage(owner.background, 0, 2, 0);
						titleLabel.paint(g);
						detailLabel.paint(g);
					}
				}
				break;
			case 5 :
				drawPanel(g);
				break;
			case 6 : // 说明页
				GameCanvas.getInstance().noteMenu.paint(g);
				break;
		}
	}
}
