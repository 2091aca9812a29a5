/*
 * Keeps an ordered list of text panels and draws the visible ones in insertion order. Several
 * setters address panels by fixed position, so the order of the add calls decides which panel they
 * change: setTitle changes item 0, and setValues changes items 4 and 5, which after addLabels on
 * an empty panel are the two labelled panels. addRecords appends all HP rows and then all MP rows.
 */
package app.menu;

import RenroNex.Actor;
import RenroNex.GraphicsWrapper;

import app.game.GameCanvas;
import battle.BattleHero;
import ui.widget.TextPanel;

import java.util.Vector;

public final class MenuPanel {
	private Vector items = new Vector();

	public final int size() {
		return this.items.size();
	}

	public final TextPanel itemAt(int index) {
		return (TextPanel)this.items.elementAt(index);
	}

	public final void paint(GraphicsWrapper g) {
		int size = this.items.size();
		for (int i = 0; i < size; i++) {
			TextPanel popup = (TextPanel)this.items.elementAt(i);
			// Panels with showFlag cleared, as setValues does for the MP panel, are skipped.
			if (popup.showFlag) {
				popup.paintPanel(g);
			}
		}
	}

	public final void add(TextPanel popup) {
		this.items.addElement(popup);
	}

	/**
	 * Item i takes texts[i + 1], so texts needs at least size() + 1 entries; texts[0] is never
	 * used.
	 */
	public final void setItemTexts(String[] texts) {
		for (int i = 0; i < this.items.size(); i++) {
			((TextPanel)this.items.elementAt(i)).setLabel(texts[(i + 1)]);
		}
	}

	public final void reset() {
		int size = this.items.size();
		for (int i = 0; i < size; i++) {
			((TextPanel)this.items.elementAt(i)).clearIcons();
		}
	}

	public final void setTitle(String title) {
		((TextPanel)this.items.elementAt(0)).setBody(title, -1);
	}

	/**
	 * A null array clears every label; otherwise only items with a non-null text at the same index
	 * change, and items beyond the array keep their labels.
	 */
	public final void setTexts(String[] texts) {
		if (texts != null) {
			for (int i = 0; i < this.items.size(); i++) {
				if ((i < texts.length) && (texts[i] != null)) {
					((TextPanel)this.items.elementAt(i)).setLabel(texts[i]);
				}
			}
		} else {
			for (int i = 0; i < this.items.size(); i++) {
				((TextPanel)this.items.elementAt(i)).setLabel(null);
			}
		}
	}

	public final void addHeader(String title) {
		TextPanel label;
		(label = new TextPanel()).setImage(GameCanvas.charSprite7, 0, 65, 25, 13);
		label.setLabel(title);
		label.setCoords(102, 215);
		label.setPadding(129, 218);
		add(label);
	}

	/**
	 * Matches addHeader except for the sprite region (y 26 instead of 65), so both are placed at
	 * 102, 215.
	 */
	public final void addFooter(String title) {
		TextPanel label;
		(label = new TextPanel()).setImage(GameCanvas.charSprite7, 0, 26, 25, 13);
		label.setLabel(title);
		label.setCoords(102, 215);
		label.setPadding(129, 218);
		add(label);
	}

	public final void addItem(String title, int x, int y, int align) {
		TextPanel pop = new TextPanel();
		if (title != null) {
			pop.setBody(title, -1);
		}
		pop.setCoords(x, y);
		pop.setAlign(align);
		add(pop);
	}

	/**
	 * Appends six panels: four images along y 12, then the panels labelled one and two along y
	 * 230, which become items 4 and 5 when the menu starts empty.
	 */
	public final void addLabels(String one, String two) {
		Actor charSprite7 = GameCanvas.charSprite7;

		TextPanel foe = new TextPanel();
		foe.setImage(charSprite7, 0, 0, 25, 13);
		foe.setCoords(40, 12);
		add(foe);

		TextPanel name = new TextPanel();
		name.setImage(charSprite7, 0, 13, 25, 13);
		name.setCoords(105, 12);
		add(name);

		TextPanel claws = new TextPanel();
		claws.setImage(charSprite7, 0, 26, 25, 13);
		claws.setCoords(150, 12);
		add(claws);

		TextPanel sword = new TextPanel();
		sword.setImage(charSprite7, 0, 78, 25, 13);
		sword.setCoords(190, 12);
		add(sword);

		TextPanel label1 = new TextPanel();
		label1.setImage(charSprite7, 0, 39, 25, 13);
		label1.setCoords(140, 230);
		label1.setPadding(170, 233);
		label1.setLabel(one);
		add(label1);

		TextPanel label2 = new TextPanel();
		label2.setImage(charSprite7, 0, 52, 25, 13);
		label2.setCoords(40, 230);
		label2.setPadding(70, 233);
		label2.setLabel(two);
		add(label2);
	}

	public final void setValues(String hp, String mp, boolean mpVisible) {
		((TextPanel)this.items.elementAt(4)).setLabel(hp);
		TextPanel vp = (TextPanel)this.items.elementAt(5);
		if (mpVisible) {
			vp.showFlag = true;
			vp.setLabel(mp);
		} else {
			vp.showFlag = false;
		}
	}

	/**
	 * Each hero gets two rows spaced 51 pixels apart; for hero 1 the HP row sits at y 136 and the
	 * MP row at y 156.
	 */
	public final void addRecords(BattleHero[] in) {
		Actor sprite = GameCanvas.hmFrameImage;

		String[] hp = new String[in.length];
		for (int i = 0; i < hp.length; i++) {
			hp[i] = (in[i].getCurrentHp() + "/" + in[i].getMaxHp());
		}

		String[] mp = new String[in.length];
		for (int i = 0; i < mp.length; i++) {
			mp[i] = (in[i].getCurrentMp() + "/" + in[i].getMaxMp());
		}

		for (int i = 0; i < in.length; i++) {
			TextPanel label = new TextPanel();
			label.setImage(sprite, 0, 0, 0, 0);
			label.setCoords(122, 85 + i * 51);
			label.setPadding(122, 77 + i * 51);
			label.setLabel(hp[i]);
			add(label);
		}
		for (int i = 0; i < in.length; i++) {
			TextPanel label = new TextPanel();
			label.setImage(sprite, 0, 0, 0, 0);
			label.setCoords(122, 105 + i * 51);
			label.setPadding(122, 97 + i * 51);
			label.setLabel(mp[i]);
			add(label);
		}
	}
}
