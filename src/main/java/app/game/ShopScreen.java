/*
 * Runs a shop screen with three working states: a main menu that opens a buy list or a sell list,
 * or exits to state 3. Menus report selection, focus and stepping events to onMenuEvent, which
 * routes them by state; list rows arrive as itemIndex 100 plus the row, while codes 20, 21 and 30
 * are handled as confirm and popup close. Left and right events step a per-row amount between 0
 * and 9 with wrap-around while a working gold total is updated. Only confirming writes items,
 * equipment and BattleHero.instanceCount. draw paints the frame, list, amounts and popup from
 * these shared fields.
 */
package app.game;

import RenroNex.Actor;
import RenroNex.GameLoopCanvas;
import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;
import app.menu.MenuPanel;
import app.menu.MenuScreen;
import battle.BattleHero;
import battle.EquipData;
import battle.PhysicData;
import script.ScriptRunner;
import ui.widget.AnimatedSprite;
import ui.widget.Painter;
import ui.widget.Panel;
import ui.widget.ViewElement;

/**
 * Shop screen: a main menu that leads to a buy list or a sell list. It receives the menus' input
 * through onMenuEvent and draws the whole screen itself.
 */
public final class ShopScreen implements Painter {
    /**
     * Supplies the confirm, cancel, row frame and scroll arrow images used by draw; set by the
     * constructor, so it is still null while the instance initializer runs.
     */
    GameCanvas parent;

    /**
     * 状态.
     * 界面内以数字作为状态:
     * <p/>
     * 0: 主菜单
     * 1: 购买界面
     * 2: 出售界面
     * 3: 退出界面
     */
    public int state;

    /**
     * 主菜单.
     */
    MenuScreen menu;

    /**
     * 购买或出售表项.
     */
    MenuScreen itemList;

    /**
     * itemList的模式:
     * <ul>
     * <li>0为物品</li>
     * <li>1、2、3为装备</li>
     * </ul>
     */
    int mode;

    /**
     * 购买的物品id.
     */
    int[] defaultIds = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Equipment ids offered when mode is not 0; buy confirmation pairs stockIds[i] with
     * quantities[i], relying on rows being built in this order.
     */
    int[] stockIds;
    /**
     * Item ids listed for sale in mode 0, with id 15 left out; read at sell confirmation by row
     * index.
     */
    private int[] slotIds;
    /**
     * Equipment ids listed for sale in modes 1 to 3, ending with 100 for item 16 when that item is
     * held; read at sell confirmation by row index.
     */
    private int[] shownIds;

    /**
     * 提示.
     */
    MenuScreen popup;

    /**
     * Its title shows the focused row's description and is cleared on confirm, in enterMenu and in
     * leave.
     */
    private MenuPanel infoBox;
    /**
     * Shows the working gold and, when buying, the amount spent so far; selling passes 0 as the
     * second value.
     */
    private MenuPanel goldLabel;

    /**
     * Chosen amount per list row, indexed like itemList's children; the stepping logic keeps each
     * in 0..9 and every list reload resets them to zero.
     */
    private int[] quantities;

    /**
     * 金币，花费.
     */
    private int gold;
    /**
     * Amount spent so far in the buy list: every step moves the same cost between gold and bonus,
     * so gold + bonus stays equal to the gold held when the list was loaded.
     */
    private int bonus;

    /**
     * Row of the focused list item, taken as itemIndex - 100; indexes quantities.
     */
    private int selectedIndex;

    /**
     * Title bar image built on the first draw and dropped by leave so it is rebuilt.
     */
    private Actor background;

    Actor arrowLeftImage;
    Actor arrowRightImage;
    private Actor arrowLeftPressed;
    private Actor arrowRightPressed;
    /**
     * Images currently drawn beside the focused amount; stepping swaps in the pressed image and
     * loading a list restores the normal one.
     */
    Actor arrowLeftCurrent;
    Actor arrowRightCurrent;

    ScriptRunner scrollBox;

    {
        // Runs before the constructor body; both panels must exist before enterMenu, which clears
        // the info title.
        infoBox = new MenuPanel();
        infoBox.addItem("", 34, 250, 170);

        goldLabel = new MenuPanel();
        // gold and bonus are still 0 here; real values arrive through setValues when a list loads.
        goldLabel.addLabels(String.valueOf(gold), String.valueOf(bonus));

        // Builds the main menu during construction and sets state 0.
        enterMenu();

        // Normal and pressed images for the amount stepper arrows.
        arrowLeftImage = GameUtils.loadImage("/menu/left1.png");
        arrowLeftPressed = GameUtils.loadImage("/menu/left2.png");
        arrowRightImage = GameUtils.loadImage("/menu/right1.png");
        arrowRightPressed = GameUtils.loadImage("/menu/right2.png");
    }

    public ShopScreen(GameCanvas root) {
        parent = root;
    }

    // 准备购买的物品列表
    private void loadBuyList() {
        // Reloading resets the focus row, spending and working gold from BattleHero.instanceCount,
        // so unconfirmed choices are discarded.
        selectedIndex = 0;
        bonus = 0;
        gold = BattleHero.instanceCount;
        // Local array of counts already held, passed to the list for display; it shadows the
        // field, which holds the chosen amounts instead.
        int quantities[] = new int[0];
        int[] ids;
        // Mode 0 lists the fixed item ids with inventory counts; other modes list stockIds with
        // equipment counts.
        if (mode == 0) {
            ids = defaultIds;
            for (int i = 0; i < ids.length; i++) {
                quantities = DrawUtil.extend(quantities, 1);
                quantities[quantities.length - 1] = GameCanvas.inventory.getPrimaryCount(ids[i]);
            }
        } else {
            ids = stockIds;
            for (int i = 0; i < ids.length; i++) {
                quantities = DrawUtil.extend(quantities, 1);
                quantities[quantities.length - 1] = GameCanvas.equipment.countOf(ids[i]);
            }
        }
        itemList = new MenuScreen();
        itemList.showShopList(mode, ids, quantities, 1);
        itemList.setPainter(this);
        itemList.setMode(1);
        // Chosen amounts start at zero, one per row the list actually built.
        this.quantities = new int[itemList.childCount()];
        goldLabel.setValues(String.valueOf(gold), String.valueOf(bonus), true);

        String text = "";
        // The first row starts focused, so the info box shows its description; for equipment,
        // levels other than 3 and 4 get BattleHero.roleName(level) prepended.
        if (mode == 0) {
            text = PhysicData.typeOf(ids[0]);
        } else {
            text = EquipData.descriptionOf(ids[0]);
            int level = EquipData.levelOf(ids[0]);
            String type = "";
            if (level != 3 && level != 4) {
                type = BattleHero.roleName(level);
            }
            text = type + text;
        }
        infoBox.setTitle(text);
        // Arrow images return to normal after any earlier press.
        arrowLeftCurrent = arrowLeftImage;
        arrowRightCurrent = arrowRightImage;
        state = 1;
    }

    // 准备出售的物品列表
    private void loadSellList() {
        // Rebuilds the list from current holdings; like loadBuyList it resets focus and working
        // gold, and it runs after each sale to show the reduced stock.
        selectedIndex = 0;
        bonus = 0;
        gold = BattleHero.instanceCount;
        int quantities[] = new int[0];
        this.slotIds = new int[0];
        this.shownIds = new int[0];
        int[] ids;
        if (mode == 0) {
            int[] itemIds = GameCanvas.inventory.getPrimaryKeys();
            int[] itemCount = GameCanvas.inventory.getPrimaryCounts();
            for (int i = 0; i < itemIds.length; i++) {
                // Item 15 is never offered for sale.
                if (itemIds[i] == 15) {
                    continue;
                }
                slotIds = DrawUtil.extend(slotIds, 1);
                slotIds[slotIds.length - 1] = itemIds[i];
                quantities = DrawUtil.extend(quantities, 1);
                quantities[quantities.length - 1] = itemCount[i];
            }
            ids = this.slotIds;
        } else {
            int[] equipIds = GameCanvas.equipment.getIds();
            int[] equipCount = GameCanvas.equipment.getCounts();
            for (int i = 0; i < equipIds.length; i++) {
                // Mode 1 keeps equipment of type 0, mode 2 every other type, mode 3 everything.
                if (mode == 1) {
                    if (EquipData.typeOf(equipIds[i]) == 0) {
                        this.shownIds = DrawUtil.extend(this.shownIds, 1);
                        this.shownIds[this.shownIds.length - 1] = equipIds[i];
                        quantities = DrawUtil.extend(quantities, 1);
                        quantities[quantities.length - 1] = equipCount[i];
                    }
                } else if (mode == 2) {
                    if (EquipData.typeOf(equipIds[i]) != 0) {
                        shownIds = DrawUtil.extend(shownIds, 1);
                        shownIds[shownIds.length - 1] = equipIds[i];
                        quantities = DrawUtil.extend(quantities, 1);
                        quantities[quantities.length - 1] = equipCount[i];
                    }
                } else if (mode == 3) {
                    // Mode 3 uses the whole id and count arrays directly, so after the loop
                    // shownIds and quantities equal them; with no equipment both stay empty.
                    this.shownIds = equipIds;
                    quantities = equipCount;
                }
            }
            // 物品16在装备列表中以100表示
            if (GameCanvas.inventory.getPrimaryCount(16) > 0) {
                // Appended after the loop, so the item 16 row is the final row in equipment modes.
                shownIds = DrawUtil.extend(shownIds, 1);
                shownIds[shownIds.length - 1] = 100;
                quantities = DrawUtil.extend(quantities, 1);
                quantities[quantities.length - 1] = GameCanvas.inventory.getPrimaryCount(16);
            }
            ids = this.shownIds;
        }

        itemList = new MenuScreen();
        itemList.showShopList(mode, ids, quantities, 2);
        itemList.setPainter(this);
        itemList.setMode(1);
        this.quantities = new int[itemList.childCount()];
        // Selling shows only gold; the second value is fixed at 0.
        goldLabel.setValues(String.valueOf(gold), "0", false);

        String text = "";
        // With nothing to sell the info title is left untouched.
        if (this.quantities.length > 0) {
            if (mode == 0) {
                text = PhysicData.typeOf(ids[0]);
            } else {
                // Reads the id from the first built row; 100 maps back to item 16's description.
                int id = itemList.getChild(0).getItemId();
                if (id == 100) {
                    text = PhysicData.typeOf(16);
                } else {
                    text = EquipData.descriptionOf(id);
                    int level = EquipData.levelOf(id);
                    String type = "";
                    if (level != 3 && level != 4) {
                        type = BattleHero.roleName(level);
                    }
                    text = type + text;
                }
            }
            infoBox.setTitle(text);
        }
        arrowLeftCurrent = arrowLeftImage;
        arrowRightCurrent = arrowRightImage;
        state = 2;
    }

    // 滚动列表，使选中项可见
    private void scrollItems(int action, int index, int visibleCount) {
        // Keeps a window of visibleCount enabled rows; rows outside it are disabled but keep
        // positions offset by whole rowHeight steps above or below the window.
        int itemCount = itemList.childCount();
        // Action 3 moves focus to a higher index; arriving at index 0 means it wrapped from the
        // last row, so the list is laid out again from the top.
        if (action == 3) {
            if (index == 0) {
                // Clamp so a list shorter than the window enables every row.
                if (visibleCount >= itemCount) {
                    visibleCount = itemCount;
                }
                // Row i gets frame y titleY + i*rowHeight and caption y listTopY + i*rowHeight;
                // only the first visibleCount rows are enabled.
                for (int i = 0; i < visibleCount; i++) {
                    Panel child = (Panel) itemList.getChild(i);
                    int x = child.getX();
                    int y = itemList.titleY + i * itemList.rowHeight;
                    child.setPosition(x, y);

                    y = itemList.listTopY + i * itemList.rowHeight;
                    child.setCaptionPosition(child.getPosX(), y);
                    child.enable();
                }

                // Rows past the window keep their downward positions but are disabled, hidden
                // until scrolled in.
                for (int i = visibleCount; i < itemCount; i++) {
                    Panel child = (Panel) itemList.getChild(i);
                    int x = child.getX();
                    int y = itemList.titleY + i * itemList.rowHeight;
                    child.setPosition(x, y);

                    y = itemList.listTopY + i * itemList.rowHeight;
                    child.setCaptionPosition(child.getPosX(), y);
                    child.disable();
                }
            } else {
                // Only when the new row lies outside the window: enable it, disable the row
                // visibleCount above, and shift every row up one rowHeight. With 6 visible and
                // focus moving to row 6, row 0 hides and rows 1..6 show.
                ViewElement element = itemList.getChild(index);
                if (!element.isEnabled()) {
                    element.enable();
                    itemList.getChild(index - visibleCount).disable();
                    for (int i = 0; i < itemCount; i++) {
                        Panel child = (Panel) itemList.getChild(i);
                        child.setPosition(child.getX(), child.getY() - itemList.rowHeight);
                        child.setCaptionPosition(child.getPosX(), child.getPosY() - itemList.rowHeight);
                    }
                }
            }
        } else if (action == 2) {
            if (index == itemCount - 1) {
                // The window ends at the last row: with 10 rows and 6 visible, start is 4, rows
                // 0..3 sit above at negative offsets and disabled, rows 4..9 fill the six slots.
                int start = itemCount - visibleCount;
                if (start <= 0) {
                    start = 0;
                }
                for (int i = 0; i < start; i++) {
                    Panel child = (Panel) itemList.getChild(i);
                    int x = child.getX();
                    int y = itemList.titleY + (i - start) * itemList.rowHeight;
                    child.setPosition(x, y);

                    y = itemList.listTopY + (i - start) * itemList.rowHeight;
                    child.setCaptionPosition(child.getPosX(), y);
                    child.disable();
                }

                for (int i = start; i < itemCount; i++) {
                    Panel child = (Panel) itemList.getChild(i);
                    int x = child.getX();
                    int y = itemList.titleY + (i - start) * itemList.rowHeight;
                    child.setPosition(x, y);

                    y = itemList.listTopY + (i - start) * itemList.rowHeight;
                    child.setCaptionPosition(child.getPosX(), y);
                    child.enable();
                }
            } else {
                // Mirror of the action 3 case: the row visibleCount below is disabled and every
                // row shifts down one rowHeight.
                ViewElement element = itemList.getChild(index);
                if (!element.isEnabled()) {
                    element.enable();
                    Panel child = (Panel) itemList.getChild(index + visibleCount);
                    child.disable();
                    for (int i = 0; i < itemCount; i++) {
                        child = (Panel) itemList.getChild(i);
                        child.setPosition(child.getX(), child.getY() + itemList.rowHeight);
                        child.setCaptionPosition(child.getPosX(), child.getPosY() + itemList.rowHeight);
                    }
                }
            }
        }
    }

    /**
     * Index 0 is the buy entry, the first panel added in enterMenu.
     */
    public final void resetSelection() {
        menu.setFocusIndex(0);
    }

    // 处理主菜单与购买界面的事件
    @Override
    public final void onMenuEvent(int event, int itemIndex, int data) {
        // State 3 ignores all events.
        switch (state) {
            case 0:
                // itemIndex 0, 1 and 2 are the event codes set on the buy, sell and exit panels in
                // enterMenu.
                if (event == 1) {
                    if (itemIndex == 0) {
                        loadBuyList();
                    } else if (itemIndex == 1) {
                        loadSellList();
                    } else if (itemIndex == 2) {
                        // Exit drops the list and moves to state 3, where further events are
                        // ignored.
                        itemList = null;
                        state = 3;
                    }
                }
                break;
            case 1:
                // Events 3 and 2 move focus between rows; itemIndex - 100 is the new row and data
                // its id.
                if (event == 3 || event == 2) {
                    if (itemIndex >= 100) {
                        selectedIndex = itemIndex - 100;
                        // Six rows fit, matching the six row frames drawn in draw.
                        scrollItems(event, selectedIndex, 6);
                        String text = "";
                        if (mode == 0) {
                            text = PhysicData.typeOf(data);
                        } else {
                            text = EquipData.descriptionOf(data);
                            int level = EquipData.levelOf(data);
                            String type = "";
                            if (level != 3 && level != 4) {
                                type = BattleHero.roleName(level);
                            }
                            text = type + text;
                        }
                        infoBox.setTitle(text);
                    }
                } else if (event == 4 || event == 5) {
                    if (itemIndex >= 100) {
                        int cost;
                        if (mode == 0) {
                            // Unit cost is PhysicData.rankOf for items and EquipData.rarityOf for
                            // equipment.
                            cost = PhysicData.rankOf(data);
                        } else {
                            cost = EquipData.rarityOf(data);
                        }
                        // Stepping below 0 wraps to 9 only if gold covers nine units, otherwise
                        // the amount stays 0. Cost 10, gold 100, amount 0: gold ends at 10 and
                        // bonus 90 with amount 9; with gold 50 the change is undone.
                        if (event == 4) {
                            bonus -= cost;
                            gold += cost;
                            quantities[selectedIndex]--;
                            if (quantities[selectedIndex] < 0) {
                                // 循环到9个
                                bonus += cost;
                                gold -= cost;
                                quantities[selectedIndex] = 9;
                                bonus += cost * 9;
                                gold -= cost * 9;
                                if (gold < 0) {
                                    bonus -= cost * 9;
                                    gold += cost * 9;
                                    quantities[selectedIndex] = 0;
                                }
                            }
                            goldLabel.setValues(String.valueOf(gold), String.valueOf(bonus), true);
                            arrowLeftCurrent = arrowLeftPressed;
                        } else if (event == 5) {
                            bonus += cost;
                            gold -= cost;
                            if (gold < 0) {
                                // 金币不足
                                bonus -= cost;
                                gold += cost;
                            } else {
                                quantities[selectedIndex]++;
                                if (quantities[selectedIndex] > 9) {
                                    bonus -= cost;
                                    gold += cost;
                                    quantities[selectedIndex] = 0;
                                    bonus -= cost * 9;
                                    gold += cost * 9;
                                }
                            }
                            goldLabel.setValues(String.valueOf(gold), String.valueOf(bonus), true);
                            arrowRightCurrent = arrowRightPressed;
                        }
                    }
                } else if (event == 1) {
                    // A row select asks for confirmation only if some amount is above 0; the popup
                    // is opened with code 20, handled below.
                    if (itemIndex >= 100) {
                        boolean has = false;
                        for (int i = 0; i < quantities.length; i++) {
                            if (quantities[i] > 0) {
                                has = true;
                                break;
                            }
                        }
                        if (has) {
                            popup = new MenuScreen();
                            popup.showConfirm(20, "确定购买所选物品吗?");
                            popup.setPainter(this);
                        }
                    } else if (itemIndex == 20) {
                        // Confirmed purchase: row i's amount is added under defaultIds[i] in mode
                        // 0 or stockIds[i] otherwise, then the working gold becomes the stored
                        // gold.
                        itemList = null;
                        infoBox.setTitle("");
                        for (int i = 0; i < quantities.length; i++) {
                            if (quantities[i] > 0) {
                                if (mode == 0) {
                                    // 物品
                                    GameCanvas.inventory.addPrimaryCount(defaultIds[i], quantities[i]);
                                } else {
                                    // 装备
                                    GameCanvas.equipment.add(stockIds[i], quantities[i]);
                                }
                            }
                        }
                        BattleHero.instanceCount = gold;
                        // Reloading clears the chosen amounts and spending before the success
                        // message appears.
                        loadBuyList();
                        popup = new MenuScreen();
                        popup.showMessage("购买成功");
                        popup.setPainter(this);
                    } else if (itemIndex == 21) {
                        // Codes 21 and 30 both just close the popup.
                        if (popup != null) {
                            popup.resetItems();
                            popup = null;
                        }
                    } else if (itemIndex == 30) {
                        if (popup != null) {
                            popup.resetItems();
                            popup = null;
                        }
                    }
                }
                break;
            case 2:
                // 出售
                handleSellInput(event, itemIndex, data);
                break;
            case 3:
                break;
        }
    }

    /**
     * Sell counterpart of the state 1 branch; in equipment modes id 100 is looked up as item 16.
     */
    private void handleSellInput(int event, int itemIndex, int data) {
        if (event == 3 || event == 2) {
            if (itemIndex >= 100) {
                selectedIndex = itemIndex - 100;
                scrollItems(event, selectedIndex, 6);
                String text = "";
                if (mode == 0) {
                    text = PhysicData.typeOf(data);
                } else {
                    if (data == 100) {
                        text = PhysicData.typeOf(16);
                    } else {
                        text = EquipData.descriptionOf(data);
                        int level = EquipData.levelOf(data);
                        String type = "";
                        if (level != 3 && level != 4) {
                            type = BattleHero.roleName(level);
                        }
                        text = type + text;
                    }
                }
                infoBox.setTitle(text);
            }
        } else if (event == 4 || event == 5) {
            if (itemIndex >= 100) {
                int price;
                if (mode == 0) {
                    // Selling pays half the buy cost, rounded down by integer division, so cost 15
                    // sells for 7.
                    price = PhysicData.rankOf(data) / 2;
                } else {
                    if (data == 100) {
                        price = PhysicData.rankOf(16) / 2;
                    } else {
                        price = EquipData.rarityOf(data) / 2;
                    }
                }
                // Stepping below 0 wraps to the lesser of 9 and the amount held, crediting that
                // many units; price 5 with 3 held turns amount 0 into 3 and raises gold by 15.
                if (event == 4) {
                    gold -= price;
                    quantities[selectedIndex]--;
                    if (quantities[selectedIndex] < 0) {
                        gold += price;
                        quantities[selectedIndex] = 9;
                        if (mode == 0) {
                            if (quantities[selectedIndex] > GameCanvas.inventory
                                    .getPrimaryCount(data)) {
                                quantities[selectedIndex] = GameCanvas.inventory
                                        .getPrimaryCount(data);
                            }
                        } else {
                            // 装备
                            if (data == 100) {
                                if (quantities[selectedIndex] > GameCanvas.inventory
                                        .getPrimaryCount(16)) {
                                    quantities[selectedIndex] = GameCanvas.inventory
                                            .getPrimaryCount(16);
                                }
                            } else {
                                if (quantities[selectedIndex] > GameCanvas.equipment
                                        .countOf(data)) {
                                    quantities[selectedIndex] = GameCanvas.equipment
                                            .countOf(data);
                                }
                            }
                        }
                        gold += price * quantities[selectedIndex];
                    }
                    goldLabel.setValues(String.valueOf(gold), "0", false);
                    arrowLeftCurrent = arrowLeftPressed;
                } else if (event == 5) {
                    gold += price;
                    quantities[selectedIndex]++;
                    int max = 0;
                    if (mode == 0) {
                        max = GameCanvas.inventory.getPrimaryCount(data);
                    } else {
                        // 装备
                        if (data == 100) {
                            max = GameCanvas.inventory.getPrimaryCount(16);
                        } else {
                            max = GameCanvas.equipment.countOf(data);
                        }
                    }
                    if (quantities[selectedIndex] > max) {
                        // 超出持有数量，归零
                        quantities[selectedIndex] = max;
                        gold -= price;
                        gold -= price * quantities[selectedIndex];
                        quantities[selectedIndex] = 0;
                    }
                    // Also wraps when more than 9 are held, so the amount never passes 9.
                    if (quantities[selectedIndex] > 9) {
                        gold -= price;
                        gold -= price * 9;
                        quantities[selectedIndex] = 0;
                    }
                    goldLabel.setValues(String.valueOf(gold), "0", false);
                    arrowRightCurrent = arrowRightPressed;
                }
            }
        } else if (event == 1) {
            if (itemIndex >= 100) {
                boolean has = false;
                for (int i = 0; i < quantities.length; i++) {
                    if (quantities[i] > 0) {
                        has = true;
                        break;
                    }
                }
                if (has) {
                    popup = new MenuScreen();
                    popup.showConfirm(20, "确定出售所选物品吗?");
                    popup.setPainter(this);
                }
            } else if (itemIndex == 20) {
                // Confirmed sale removes each row's amount by slotIds or shownIds, mapping 100 to
                // item 16, then stores the working gold and reloads the list.
                itemList = null;
                infoBox.setTitle("");
                for (int i = 0; i < quantities.length; i++) {
                    if (quantities[i] > 0) {
                        if (mode == 0) {
                            // 物品
                            GameCanvas.inventory.subtractPrimaryCount(slotIds[i], quantities[i]);
                        } else {
                            // 装备
                            if (shownIds[i] == 100) {
                                GameCanvas.inventory.subtractPrimaryCount(16, quantities[i]);
                            } else {
                                GameCanvas.equipment.remove(shownIds[i], quantities[i]);
                            }
                        }
                    }
                }
                BattleHero.instanceCount = gold;
                loadSellList();
                popup = new MenuScreen();
                popup.showMessage("出售成功");
                popup.setPainter(this);
            } else if (itemIndex == 21) {
                if (popup != null) {
                    popup.resetItems();
                    popup = null;
                }
            } else if (itemIndex == 30) {
                if (popup != null) {
                    popup.resetItems();
                    popup = null;
                }
            }
        }
    }

    /**
     * Reads itemList and quantities without null checks, so it relies on a list loaded by
     * loadBuyList or loadSellList.
     */
    public final void draw(GraphicsWrapper g) {
        int w = GameLoopCanvas.getScreenWidth();
        int h = GameLoopCanvas.getScreenHeight();

        // 绘制标题栏
        if (background == null) {
            // Built once per visit: a left cap, twelve middle tiles 11 pixels apart from x 52, and
            // a right cap at the right edge.
            background = Actor.createImage(GameLoopCanvas
                    .getScreenWidth() - 6, 38);
            GraphicsWrapper g2 = background.getGraphics();
            g2.drawImage(GameCanvas.getInstance().titleLeftImage, 0, 0, 0);
            for (int i = 0; i < 12; i++) {
                g2.drawImage(GameCanvas.getInstance().titleMiddleImage,
                        52 + i * 11, 0, 0);
            }
            g2.drawImage(GameCanvas.getInstance().titleRightImage,
                    w - 6, 0, 24);
        }
        g.drawImage(background, 3, 3, 0);

        GameCanvas.innerFrameConfig.paint(g, 3, 41, w - 6,
                h - 44);
        g.drawImage(GameCanvas.getInstance().subtitleImage, w - 3, h - 3, 40);
        GameCanvas.outerFrameConfig.paint(g, 0, 0, w, h);

        g.drawImage(parent.confirmButtonImage, 13,
                h - 13, 36);
        g.drawImage(parent.cancelButtonImage, GameLoopCanvas.getScreenWidth() - 13, h - 13, 40);

        // 表边框
        for (int i = 0; i < 6; i++) {
            // Six row frames 30 pixels apart from y 53, one per row that scrollItems keeps
            // enabled.
            g.drawImage(parent.wudiLeftImage, 22,
                    53 + i * 30, 0);
            g.drawImage(parent.wudiRightImage, GameLoopCanvas.getScreenWidth() - 24,
                    53 + i * 30, 0);
            g.setColor(0xff3196ba);
            g.fillRect(25, 53 + i * 30, 192, 23);
        }

        // 说明框
        GameCanvas.shopConfig.paint(g, 32, 248, 178, 62);

        // 上下箭头
        if (itemList.childCount() > 0) {
            // A disabled first or last row means rows are hidden above or below, so the matching
            // scroll arrow appears.
            if (!itemList.getChild(0).isEnabled()) {
                g.drawImage(parent.upArrowImage, GameLoopCanvas.getScreenWidth() / 2 - 8, 44, 0);
            }
            if (!itemList.getChild(itemList.childCount() - 1).isEnabled()) {
                g.drawImage(parent.downArrowImage, GameLoopCanvas.getScreenWidth() / 2 - 8, 228, 0);
            }
        }

        itemList.paintAll(g);

        goldLabel.paint(g);
        infoBox.paint(g);

        // Amounts are drawn at x 160 only for enabled rows; the focused row uses a darker color.
        for (int i = 0; i < quantities.length; i++) {
            int y = itemList.getChild(i).getY() - 2;
            if (itemList.getChild(i).isEnabled()) {
                g.setColor(0xffcbffff);
                if (itemList.getChild(i) == itemList.getFocus()) {
                    g.setColor(0xff185a84);
                }
                g.drawString(String.valueOf(quantities[i]), 160, y, 0);
            }
        }

        // The stepper arrows flank the focused amount at x 154 and 170.
        if (itemList.getFocus() != null) {
            g.drawImage(arrowLeftCurrent, 154, itemList.getFocus().getY() + 4, 0);
            g.drawImage(arrowRightCurrent, 170, itemList.getFocus().getY() + 4, 0);
        }

        // Painted last so it covers the list.
        if (popup != null) {
            popup.paintAll(g);
        }
    }

    // 进入主菜单
    public final void enterMenu() {
        // Returns at once when ScriptGameCanvas.checkTamper1() is true, leaving list, popup and
        // state as they are.
        if (ScriptGameCanvas.checkTamper1()) return;

        if (itemList != null) {
            itemList.resetItems();
            itemList = null;
        }
        if (popup != null) {
            popup.resetItems();
            popup = null;
        }
        infoBox.setTitle("");
        // Built once and reused on later visits.
        if (menu == null) {
            // 主菜单项
            menu = new MenuScreen();
            Actor img = GameCanvas.charSprite6;
            int baseX = GameLoopCanvas.getScreenWidth() / 2 - 12;
            menu.setBounds(baseX, 100, 50, 76, 1);
            AnimatedSprite cursor = new AnimatedSprite();
            cursor.setup(0xff3196ba, 5, 3, 35, 20);

            Panel buyItem = new Panel();
            buyItem.setImage(img, 0, 0, 25, 13);
            buyItem.setEventCode(0);
            buyItem.setPosition(baseX + 12, 110);
            buyItem.attachOwner(cursor);
            menu.addChild(buyItem);

            Panel sellItem = new Panel();
            sellItem.setImage(img, 0, 1, 25, 13);
            sellItem.setEventCode(1);
            sellItem.setPosition(baseX + 12, 130);
            sellItem.attachOwner(cursor);
            menu.addChild(sellItem);

            Panel cancelItem = new Panel();
            cancelItem.setImage(img, 0, 2, 25, 13);
            cancelItem.setEventCode(2);
            cancelItem.setPosition(baseX + 12, 150);
            cancelItem.attachOwner(cursor);
            menu.addChild(cancelItem);

            // The first two links of each entry form the cycle buy, sell, exit: buy points back to
            // exit and exit on to buy.
            buyItem.setChildren(cancelItem, sellItem, null, null);
            sellItem.setChildren(buyItem, cancelItem, null, null);
            cancelItem.setChildren(sellItem, buyItem, null, null);
            menu.setFocus(buyItem);
            menu.setPainter(this);
        }
        state = 0;
    }

    /**
     * Frees list and popup, calls TableReader.close() and drops the cached title bar; the main
     * menu and its focus are kept for the next visit.
     */
    public final void leave() {
        if (itemList != null) {
            itemList.resetItems();
            itemList = null;
        }
        if (popup != null) {
            popup.resetItems();
            popup = null;
        }
        TableReader.close();
        infoBox.setTitle("");
        state = 0;
        background = null;
    }
}
