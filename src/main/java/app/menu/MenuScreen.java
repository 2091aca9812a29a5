/*
 * Builds and drives a focus-navigated menu made of Panel children inside a ViewGroup. Each show or
 * init method adds panels with a position, text, event code and frame, then wires them into a
 * navigation graph with setChildren (up, down, left, right) and sets the starting focus. Each
 * frame, handleInput reads the keys and walks that graph through moveFocus, which reports the
 * direction and the focused panel's event code and item id to the painter. The list builders share
 * titleY, listTopY and rowHeight. The refresh methods (setRecordText, setItemValues, setItemTexts)
 * rewrite panels an earlier builder already added, and no builder removes the children it finds.
 */
package app.menu;

import RenroNex.Actor;
import RenroNex.GameLoopCanvas;

import ui.widget.AnimatedSprite;
import ui.widget.Panel;
import ui.widget.ViewElement;
import ui.widget.ViewGroup;

import javax.microedition.lcdui.Font;

import app.game.GameCanvas;
import app.game.TableReader;
import battle.BattleHero;
import battle.EquipData;
import battle.Level;
import battle.PhysicData;
import battle.SaveSlots;
import app.ui.WindowSkin;

/**
 * The casts in handleInput, showShopList, showLabelledItems, setItemTexts, resetItems and
 * linkItems treat every child as a Panel, so only Panels should be added to this group.
 */
public final class MenuScreen extends ViewGroup {
   /**
    * Y of the first list row's panel, set by each list builder; row r sits at titleY + rowHeight *
    * r.
    */
   public int titleY;
   public int rowHeight;
   /**
    * Y of the first row's caption or subtitle, placed a pixel or two below titleY so the
    * right-hand value lines up with the row text.
    */
   public int listTopY;
   /**
    * Frames for which any key was down in mode 1; it gates repeated movement and is cleared once
    * the keys are released.
    */
   private int holdCount;
   /**
    * 0 acts only on fresh presses; 1 also repeats held directions; any other value makes
    * handleInput do nothing.
    */
   private int mode = 0;

   /**
    * A null target keeps the current focus, but the painter still gets the direction and the
    * focused child's event code and id. focusChild must be set before this is called.
    */
   private void moveFocus(int direction, ViewElement target) {
      if (target == null) {
         this.painter.onMenuEvent(direction, this.focusChild.getEventCode(), this.focusChild.getItemId());
      } else {
         // handleInput passes 1 for confirm and 2 to 5 for the up, down, left and right links. For
         // confirm the target is the focused panel itself, so setFocus receives the element that
         // already has focus.
         this.setFocus(target);
         this.painter.onMenuEvent(direction, this.focusChild.getEventCode(), this.focusChild.getItemId());
      }

   }

   public final void initMainButtons() {

      Actor sprites = GameCanvas.charSprite9;
      // On a 240-pixel-wide screen baseX is 108, so the bounds start at x 98 and both buttons
      // stand at x 108, 18 pixels apart vertically.
      int baseX = GameLoopCanvas.getScreenWidth() / 2 + -12;

      this.setBounds(baseX - 10, 145, 45, 50, 1);

      Panel first;
      (first = new Panel()).setImage(sprites, 0, 2, 25, 13);
      first.setImageStrip(0, 0);
      first.setEventCode(60);
      first.setPosition(baseX, 155);
      this.addChild(first);

      Panel second;
      (second = new Panel()).setImage(sprites, 0, 8, 25, 13);
      second.setImageStrip(0, 9);
      second.setEventCode(61);
      second.setPosition(baseX, 173);
      this.addChild(second);

      // With only two buttons, up and down from either one both lead to the other, so the focus
      // toggles between them.
      first.setChildren(second, second, null, null);
      second.setChildren(first, first, null, null);

      this.setFocus(first);
   }

   public final void setMode(int value) {
      this.mode = value;
   }

   /**
    * Attaches a new frame to every child, unlike the list builders, which share one frame. A style
    * other than 1, 2 or 3 attaches a frame that has not been set up.
    */
   public final void styleItems(int style, int selected) {
      for (int index = 0; index < this.childCount(); ++index) {
         ViewElement item = this.getChild(index);
         AnimatedSprite frame = new AnimatedSprite();
         if (style == 1) {
            frame.setup(-13527366, 0, 0, 110, 51);
         } else if (style == 2) {
            // When the last item is selected, selected becomes -1 so the highlight wraps to index
            // 0; with three items and selected 2, item 0 gets the fill colour.
            if (selected == this.childCount() - 1) {
               selected = -1;
            }

            // the item after the selected one gets the looping frame
            if (index == selected + 1) {
               frame.setup(-13527366, 0, 0, 110, 51);
               frame.setFillColor(-13527366);
            } else {
               frame.setup(-13527366, 0, 0, 110, 51);
            }
         } else if (style == 3) {
            frame.setup(-13527366, 0, 0, 110, 51);
            frame.setFillColor(-13527366);
         }

         item.attachOwner(frame);
      }

   }

   public final void showConfirm(int id, String message) {
      Font font = Font.getFont(0, 0, 8);
      char[] chars;
      // Wrapping is estimated per character at a 170-pixel width, the same limit given to the body
      // panel below.
      int length = (chars = message.toCharArray()).length;
      int lineHeight = font.getHeight() + 1;
      int lineWidth = 0;
      int textHeight = lineHeight;

      // count wrapped lines at a width of 170
      for (int index = 0; index < length; ++index) {
         lineWidth += font.charWidth(chars[index]);
         // When a character pushes the line to 170 or more, a new line is counted and that
         // character starts it. With lineHeight 15 and one wrap, textHeight is 30 and the box
         // height is 30 + 7 + 10 + 15 = 62.
         if (lineWidth >= 170) {
            textHeight += lineHeight;
            lineWidth = font.charWidth(chars[index]);
         }
      }

      this.setBounds(25, 80, 190, textHeight + 7 + 10 + lineHeight, 1);

      AnimatedSprite chip;
      (chip = new AnimatedSprite()).setup(-13527366, 1, 1, lineHeight + 1, lineHeight + 1);
      
      Panel without;
      (without = new Panel()).setText("\u662f");
      without.setTextColors(-1930, -15181180);
      without.setEventCode(20);
      // Both answers sit 90 pixels below the top of the text block, at x 150 and 180, under the
      // wrapped message.
      without.setPosition(150, textHeight + 12 + 78);
      without.attachOwner(chip);
      this.addChild(without);
      
      Panel with;
      (with = new Panel()).setText("\u5426");
      with.setTextColors(-1930, -15181180);
      with.setEventCode(21);
      with.setPosition(180, textHeight + 12 + 78);
      with.attachOwner(chip);
      this.addChild(with);
      
      Panel body;
      (body = new Panel()).setText(message);
      body.setTextColors(-15181180, -15181180);
      body.setEventCode(22);
      body.setWidthLimit(170);
      body.setPosition(35, 89);
      this.addChild(body);
      
      // Only left and right links are set, and they cycle between the two answers; the message
      // body is never linked, so it cannot take focus.
      without.setChildren(null, null, with, with);
      with.setChildren(null, null, without, without);
      this.setFocus(without);
   }

   public final void showShopList(int kind, int[] ids, int[] counts, int divisor) {
      AnimatedSprite frame;
      (frame = new AnimatedSprite()).setEffect(GameCanvas.optionMenuReload, 7, 2, 200, 23);
      // Each value is divided by divisor using integer division, so divisor must not be zero, and
      // for example a rank of 250 with divisor 100 shows as 2. counts must be at least as long as
      // ids.
      String[] values = new String[ids.length];

      int index;
      for (index = 0; index < values.length; ++index) {
         if (kind == 0) {
            values[index] = String.valueOf(PhysicData.rankOf(ids[index]) / divisor);
         } else if (ids[index] == 100) {
            values[index] = String.valueOf(PhysicData.rankOf(16) / divisor);
         } else {
            values[index] = String.valueOf(EquipData.rarityOf(ids[index]) / divisor);
         }
      }

      this.titleY = 55;
      this.listTopY = 56;
      this.rowHeight = 30;

      Panel item;
      for (index = 0; index < ids.length; ++index) {
         (item = new Panel()).setItemId(ids[index]);
         if (kind == 0) {
            item.setText(PhysicData.nameOf(ids[index]));
         } else if (ids[index] == 100) {
            item.setText(PhysicData.nameOf(16));
         } else {
            item.setText(EquipData.nameOf(ids[index]));
         }

         item.setTextColors(-15577217, -3407873);
         item.setCaption(String.valueOf(counts[index]));
         item.setSubtitle(values[index]);
         item.setTextAnchor(24);
         item.attachOwner(frame);
         this.addChild(item);
      }

      // index is reused here as the child count, which includes any children present before this
      // call; those are also cast to Panel and repositioned.
      index = this.children.size();

      for (int row = 0; row < index; ++row) {
         item = (Panel) this.children.elementAt(row);
         // Row r puts its caption at x 130, y 56 + 30r, its panel at x 28, y 55 + 30r, and its
         // event code at 100 + r; row 2 lands at y 115 with code 102.
         item.setCaptionPosition(130, this.listTopY + this.rowHeight * row);
         item.setEventCode(row + 100);
         item.setPosition(28, this.titleY + this.rowHeight * row);
         // Only the first six rows (0 to 5) stay enabled; later rows are added but disabled.
         if (row > 5) {
            item.disable();
         }
      }

      this.linkItems();
   }

   public final void addButton(Actor value, int width, int height, int frame, int col, int zIndex) {
      // The button is centred on the screen horizontally, and each existing child pushes it 18
      // pixels lower.
      int i = GameLoopCanvas.getScreenWidth() / 2 + -width / 2;
      int j = this.children.size() * 18;

      Panel add;
      (add = new Panel()).setImage(value, 0, col, width, height);
      add.setImageStrip(0, frame);
      add.setEventCode(zIndex);
      add.setPosition(i + 10, j + 78);
      this.addChild(add);

      // The bounds are recomputed on every call, so the box grows with each button. On a 240-pixel
      // screen, the third 40-pixel-wide button gives i 100, j 36, a position of (110, 114) and a
      // box height of 36 + height + 15.
      this.setBounds(i, 70, 69, j + height + 15, 2);
      this.linkItems();
   }

   public final void showRecords(SaveSlots slots) {
      AnimatedSprite frame;
      (frame = new AnimatedSprite()).setEffect(GameCanvas.optionMenuReload, 60, 4, 180, 54);
      // slots must supply at least three names, times and visible names, because indexes 0 to 2
      // are read without checks.
      String[] names = slots.getNames();
      String[] times = slots.getTimeTexts();

      // The three slots are 70 pixels apart, at y 74, 144 and 214, with their subtitles 22 pixels
      // below each one.
      Panel first;
      (first = new Panel()).setText(names[0] + " " + times[0]);
      first.setEventCode(10);
      first.setPosition(89, 74);
      first.setSubtitle(slots.visibleNames()[0]);
      first.setCaptionPosition(89, 96);
      first.setTextColors(-15577217, -16777216);
      first.attachOwner(frame);
      this.addChild(first);

      Panel second;
      (second = new Panel()).setText(names[1] + " " + times[1]);
      second.setEventCode(11);
      second.setPosition(89, 144);
      second.setSubtitle(slots.visibleNames()[1]);
      second.setCaptionPosition(89, 166);
      second.setTextColors(-15577217, -16777216);
      second.attachOwner(frame);
      this.addChild(second);

      Panel third;
      (third = new Panel()).setText(names[2] + " " + times[2]);
      third.setEventCode(12);
      third.setPosition(89, 214);
      third.setSubtitle(slots.visibleNames()[2]);
      third.setCaptionPosition(89, 236);
      third.setTextColors(-15577217, -16777216);
      third.attachOwner(frame);
      this.addChild(third);
      // Up and down cycle first, second, third and back, and left and right stay unset.
      first.setChildren(third, second, null, null);
      second.setChildren(first, third, null, null);
      third.setChildren(second, first, null, null);
      this.setFocus(first);
   }

   public final void showMessage(String message) {
      Font font = Font.getFont(0, 0, 8);
      // The text may use the screen width less 86 pixels; the box adds 13 pixels of padding on
      // each side.
      int maxWidth = GameLoopCanvas.getScreenWidth() - 60 - 26;
      char[] chars = message.toCharArray();
      int lineWidth = 0;
      int boxHeight = 30;
      int length = chars.length;
      int lineHeight = font.getHeight() + 1;
      int textWidth;
      int boxX;
      // Text that fits on one line gets a box exactly 26 pixels wider than the text, centred on
      // the screen.
      if (maxWidth >= font.stringWidth(message)) {
         textWidth = font.stringWidth(message);
         boxX = (GameLoopCanvas.getScreenWidth() - (textWidth + 26)) / 2;
      } else {
         // text wraps: grow the box by one line per wrap
         for (int index = 0; index < length; ++index) {
            lineWidth += font.charWidth(chars[index]);
            // As in showConfirm, each wrap adds one line height to a box that starts 30 pixels
            // tall.
            if (lineWidth >= maxWidth) {
               boxHeight += lineHeight;
               lineWidth = font.charWidth(chars[index]);
            }
         }

         textWidth = maxWidth;
         // With x 30 and a width of maxWidth + 26, which is the screen width less 60, the wrapped
         // box is also centred.
         boxX = 30;
      }

      this.setBounds(boxX, 98, textWidth + 26, boxHeight, 2);

      Panel ret;
      (ret = new Panel()).setText(message);
      ret.setWidthLimit(maxWidth);
      ret.setEventCode(30);
      ret.setPosition(boxX + 13, 105);
      ret.setTextColors(-3407873, -3407873);
      this.addChild(ret);
      // The single message panel takes focus, so confirming it reports event code 30.
      this.setFocus(ret);
   }

   public final void showItemList(int[] ids) {
      AnimatedSprite frame;
      (frame = new AnimatedSprite()).setEffect(GameCanvas.optionMenuReload, 57, 2, 200, 23);
      this.titleY = 57;
      this.listTopY = 59;
      this.rowHeight = 30;

      Panel item;
      for (int index = 0; index < ids.length; ++index) {
         (item = new Panel()).setItemId(ids[index]);
         item.setText(Level.loadTitle(ids[index]));
         item.setTextColors(-15577217, -3407873);
         item.setEventCode(index + 200);
         item.setPosition(78, this.titleY + this.rowHeight * index);
         item.attachOwner(frame);
         if (index > 5) {
            item.disable();
         }

         this.addChild(item);
      }

      this.linkItems();
   }

   public final void showOptionList(int[] ids, int value) {
      WindowSkin skin;
      (skin = new WindowSkin()).loadSkin("/menu/xuanxiang.ini");
      AnimatedSprite frame;
      (frame = new AnimatedSprite()).setEffect(skin, 7, 2, 200, 23);
      this.titleY = 57;
      this.listTopY = 59;
      this.rowHeight = 30;

      Panel item;
      for (int index = 0; index < ids.length; ++index) {
         (item = new Panel()).setItemId(ids[index]);
         // Each label is column 1 of the /task.db row keyed by the id's decimal text.
         item.setText(TableReader.lookup("/task.db", String.valueOf(ids[index]), 1));
         // Only id 16 shows the value argument, right-anchored at x 215 on its row's caption line.
         if (ids[index] == 16) {
            item.setSubtitle((new StringBuffer()).append("").append(value).toString());
            item.setCaptionPosition(215, this.listTopY + this.rowHeight * index);
            item.setTextAnchor(24);
         }

         item.setTextColors(-15577217, -3407873);
         item.setEventCode(index + 400);
         item.setPosition(28, this.titleY + this.rowHeight * index);
         item.attachOwner(frame);
         if (index > 5) {
            item.disable();
         }

         this.addChild(item);
      }

      this.linkItems();
   }

   public final void showNamedItems(int[] ids, String[] texts) {
      AnimatedSprite frame;
      (frame = new AnimatedSprite()).setEffect(GameCanvas.optionMenuReload, 7, 2, 200, 23);
      this.titleY = 57;
      this.listTopY = 59;
      this.rowHeight = 30;

      for (int index = 0; index < ids.length; ++index) {
         // Id 16 is skipped, but positions and event codes still use the original index, so a gap
         // is left. With ids {3, 16, 5}, the item for 5 sits at y 117 with code 402, and linkItems
         // links 3 directly to 5.
         if (ids[index] != 16) {
            Panel item;
            (item = new Panel()).setItemId(ids[index]);
            item.setText(PhysicData.nameOf(ids[index]));
            // texts runs parallel to ids and needs an entry for each id, including skipped ones.
            item.setSubtitle(texts[index]);
            item.setTextColors(-15577217, -3407873);
            item.setCaptionPosition(215, this.listTopY + this.rowHeight * index);
            item.setTextAnchor(24);
            item.setEventCode(index + 400);
            item.setPosition(28, this.titleY + this.rowHeight * index);
            item.attachOwner(frame);
            if (index > 5) {
               item.disable();
            }

            this.addChild(item);
         }
      }

      this.linkItems();
   }

   public final void showPriceItems(int[] ids, String[] texts, int visibleCount) {
      AnimatedSprite frame;
      (frame = new AnimatedSprite()).setEffect(GameCanvas.optionMenuReload, 7, 2, 200, 23);
      this.titleY = 57;
      this.listTopY = 59;
      this.rowHeight = 30;

      for (int index = 0; index < ids.length; ++index) {
         Panel item;
         (item = new Panel()).setItemId(ids[index]);
         item.setText(EquipData.nameOf(ids[index]));
         item.setTextColors(-15577217, -3407873);
         item.attachOwner(frame);
         item.setSubtitle(texts[index]);
         item.setCaptionPosition(215, this.listTopY + this.rowHeight * index);
         item.setTextAnchor(24);
         item.setEventCode(index + 100);
         item.setPosition(28, this.titleY + this.rowHeight * index);
         // Unlike the other lists, the caller chooses how many leading rows stay enabled.
         if (index >= visibleCount) {
            item.disable();
         }

         this.addChild(item);
      }

      this.linkItems();
   }

   public final void showStatusIcons(BattleHero[] heroes) {
      this.setBounds(67, 68, 120, 163, 1);

      for (int index = 0; index < heroes.length; ++index) {
         Panel icon;
         Actor image = null;
         // Role ids 56, 57 and 58 each select a state image; any other role leaves the image null.
         if (heroes[index].getRoleId() == 56) {
            image = GameCanvas.stateUnvisitedImage;
         } else if (heroes[index].getRoleId() == 57) {
            image = GameCanvas.stateFadedImage;
         } else if (heroes[index].getRoleId() == 58) {
            image = GameCanvas.stateOriginImage;
         }

         (icon = new Panel()).setImage(image, 0, 0, 0, 0);
         icon.setEventCode(index + 30);
         // Icons are 51 pixels apart vertically and use event codes 30 + index.
         icon.setPosition(72, 74 + index * 51);
         this.addChild(icon);
      }

      this.linkItems();
   }

   public final void showButtons(String[] labels) {
      Font font = Font.getFont(0, 0, 8);
      // labels must not be empty, because buttons[0] is used after the loops.
      Panel[] buttons = new Panel[labels.length];

      for (int index = 0; index < labels.length; ++index) {
         buttons[index] = new Panel();
         buttons[index].setText(labels[index]);
         buttons[index].setTextColors(-4194305, -4194305);
         buttons[index].setEventCode(index);
         int width = font.stringWidth(labels[index]);
         // Every button is centred at y 10, so all share one spot; only the first is enabled, and
         // the others stay disabled at that position.
         buttons[index].setPosition(GameLoopCanvas.getScreenWidth() / 2 - width / 2, 10);
         buttons[index].disable();
         this.addChild(buttons[index]);
      }

      // left and right wrap around
      for (int index = 0; index < labels.length; ++index) {
         int previous;
         if ((previous = index - 1) < 0) {
            previous = labels.length - 1;
         }

         int next;
         if ((next = index + 1) > labels.length - 1) {
            next = 0;
         }

         buttons[index].setChildren(null, null, buttons[previous], buttons[next]);
      }

      buttons[0].enable();
      this.setFocus(buttons[0]);
   }

   public final void showLabelledItems(String[] labels, int[] ids, int filter) {
      for (int index = 0; index < labels.length; ++index) {
         // With filter 0, ids 15 and 16 are left out; any other filter keeps every label.
         if (filter != 0 || ids[index] != 15 && ids[index] != 16) {
            Panel item;
            (item = new Panel()).setItemId(ids[index]);
            item.setText(labels[index]);
            item.setTextColors(-1930, -5643521);
            this.addChild(item);
         }
      }

      // count includes any children added before this call, so the grid lays them out too.
      int count = this.children.size();

      // two-column grid
      for (int index = 0; index < count; ++index) {
         Panel item = (Panel) this.children.elementAt(index);
         if (index > 5) {
            item.disable();
         }

         item.setEventCode(index + 100);
         // Index i goes to column i % 2 and row i / 2. Index 3 lands at (120, 265), and only
         // indexes 0 to 5 stay enabled.
         item.setPosition(30 + 90 * (index % 2), 240 + 25 * (index / 2));
         // Up and down step two children and left and right step one, with no wrap. Left from
         // index 2 is index 1, the right cell of the row above.
         Panel up = index - 2 < 0 ? null : (Panel) this.children.elementAt(index - 2);
         Panel left = index - 1 < 0 ? null : (Panel) this.children.elementAt(index - 1);
         Panel right = index + 1 >= count ? null : (Panel) this.children.elementAt(index + 1);
         Panel down = index + 2 >= count ? null : (Panel) this.children.elementAt(index + 2);
         item.setChildren(up, down, left, right);
      }

      if (count > 0) {
         this.setFocus((Panel) this.children.elementAt(0));
      }

   }

   public final void handleInput() {
      // The cast happens before the null check, which is allowed because casting null does not
      // throw.
      Panel focused = (Panel) this.focusChild;
      if (this.focusChild != null) {
         if (this.mode == 0) {
            // The checks run in a fixed order, and at most one action fires per frame: up, then
            // down, left, right, and finally either of the two confirm checks.
            if (GameLoopCanvas.isPressed(8200)) {
               this.moveFocus(2, focused.getUpChild());
            } else if (GameLoopCanvas.isPressed(16896)) {
               this.moveFocus(3, focused.getDownChild());
            } else if (GameLoopCanvas.isPressed(32800)) {
               this.moveFocus(4, focused.getLeftChild());
            } else if (GameLoopCanvas.isPressed(65664)) {
               this.moveFocus(5, focused.getRightChild());
            } else if (GameLoopCanvas.isPressed(131136) || GameLoopCanvas.isPressed(262144)) {
               this.moveFocus(1, focused);
            }
         } else if (this.mode == 1) {
            // held directions repeat once held for more than 12 frames
            if (this.holdCount == 0 || this.holdCount > 12) {
               if (GameLoopCanvas.isHeld(8200)) {
                  this.moveFocus(2, focused.getUpChild());
               } else if (GameLoopCanvas.isHeld(16896)) {
                  this.moveFocus(3, focused.getDownChild());
               } else if (GameLoopCanvas.isHeld(32800)) {
                  this.moveFocus(4, focused.getLeftChild());
               } else if (GameLoopCanvas.isHeld(65664)) {
                  this.moveFocus(5, focused.getRightChild());
               } else if (GameLoopCanvas.isPressed(131136) || GameLoopCanvas.isPressed(262144)) {
                  this.moveFocus(1, focused);
               }
            }

            // The count rises on every frame with input and returns to 0 only when a release is
            // seen.
            if (GameLoopCanvas.hasAnyInput()) {
               ++this.holdCount;
            } else if (GameLoopCanvas.hasReleased()) {
               this.holdCount = 0;
            }
         }
      }

   }

   /**
    * This rewrites the panels built by showRecords in place; the slot arrays must have at least as
    * many entries as there are children.
    */
   public final void setRecordText(SaveSlots slots) {
      String[] names = slots.getNames();
      String[] times = slots.getTimeTexts();

      for (int index = 0; index < this.childCount(); ++index) {
         Panel item = this.getChild(index);
         item.setText(names[index] + " " + times[index]);
         item.setSubtitle(slots.visibleNames()[index]);
      }

   }

   /**
    * This replaces each child's item id and shows the EquipData name as its subtitle; ids needs an
    * entry per child.
    */
   public final void setItemValues(int[] ids) {
      for (int index = 0; index < this.childCount(); ++index) {
         Panel item;
         (item = this.getChild(index)).setItemId(ids[index]);
         item.setSubtitle(EquipData.nameOf(ids[index]));
      }

   }

   /**
    * Labels come from Level titles, values are right-anchored at x 214, and event codes follow the
    * showShopList scheme of 100 + index.
    */
   public final void showLabelledList(int[] ids, String[] texts) {
      AnimatedSprite frame;
      (frame = new AnimatedSprite()).setEffect(GameCanvas.optionMenuReload, 7, 2, 200, 23);
      this.titleY = 57;
      this.listTopY = 59;
      this.rowHeight = 30;

      Panel item;
      for (int index = 0; index < ids.length; ++index) {
         (item = new Panel()).setItemId(ids[index]);
         item.setText(Level.loadTitle(ids[index]));
         item.setTextColors(-15577217, -3407873);
         item.attachOwner(frame);
         item.setSubtitle(texts[index]);
         item.setCaptionPosition(214, this.listTopY + this.rowHeight * index);
         item.setTextAnchor(24);
         item.setEventCode(index + 100);
         item.setPosition(28, this.titleY + this.rowHeight * index);
         if (index > 5) {
            item.disable();
         }

         this.addChild(item);
      }

      this.linkItems();
   }

   public final void setItemTexts(String[] texts) {
      // A null array leaves every subtitle unchanged, while a short array or a null entry blanks
      // the subtitle of the matching child.
      if (texts != null) {
         for (int index = 0; index < this.children.size(); ++index) {
            if (index < texts.length && texts[index] != null) {
               ((Panel) this.children.elementAt(index)).setSubtitle(texts[index]);
            } else {
               ((Panel) this.children.elementAt(index)).setSubtitle("");
            }
         }
      }

   }

   /**
    * This calls release on each child and keeps all of them in the group.
    */
   public final void resetItems() {
      for (int index = 0; index < this.children.size(); ++index) {
         ((Panel) this.children.elementAt(index)).release();
      }

   }

   /**
    * Links every child into a vertical ring and focuses the first one. The ring also replaces any
    * left and right links with null, so calling this after showButtons or showLabelledItems would
    * break their horizontal navigation.
    */
   public final void linkItems() {
      int count = this.children.size();
      // first and last items wrap around to each other
      if (count > 1) {
         ((Panel) this.children.elementAt(0)).setChildren((Panel) this.children.elementAt(count - 1), (Panel) this.children.elementAt(1), null, null);
         ((Panel) this.children.elementAt(count - 1)).setChildren((Panel) this.children.elementAt(count - 2), (Panel) this.children.elementAt(0), null, null);
      } else if (count == 1) {
         ((Panel) this.children.elementAt(0)).setChildren(null, null, null, null);
      }

      // The middle children link to their neighbours. With two children nothing runs here, and
      // each child's up and down both point to the other.
      for (int index = 1; index < count - 1; ++index) {
         ((Panel) this.children.elementAt(index)).setChildren((Panel) this.children.elementAt(index - 1), (Panel) this.children.elementAt(index + 1), null, null);
      }

      if (count > 0) {
         this.setFocus((Panel) this.children.elementAt(0));
      }

   }
}
