package game.scene;

import RenroNex.GraphicsWrapper;
import RenroNex.RegionListener;
import app.ui.PressButton;
import app.ui.Widget;
import app.ui.WindowSkin;

import java.util.Vector;

public final class TextMenu implements RegionListener {
    public TextMenu() {
        this.scene.setListener(this);
        this.scene.setId(eventType);
    }

    private void addText(String text) {
        this.texts.addElement(text);
    }

    private void buildItems() {
        int count = this.texts.size();

        this.scene.setBounds(this.x, this.y, 0, 0);
        this.scene.setId(eventType);
        this.scene.setListener(this);
        // With no options there is nothing to choose, so the menu is finished at once.
        this.state = count > 0 ? 1 : 2;
        this.items = new PressButton[count];

        for (int idx = 0; idx < count; ++idx) {
            this.items[idx] = new PressButton();
            this.items[idx].attach(this.scene, 0, 0, 0 - idx * this.spacing, this.top, this.spacing);
            this.items[idx].setCaption((String) this.texts.elementAt(idx));
            this.items[idx].setTextColor(this.color);
            this.items[idx].setSkin(this.callback);
            this.items[idx].setId(idx);
        }

        if (count > 0) {
            this.items[0].requestFocus();
        }
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final void onRegion(int regionId, int eventCode, int focusDirection, int index) {
        if (regionId == eventType) {
            if (eventCode == 1) {
                if (focusDirection == 3) {
                    if (index < this.items.length - 1) {
                        this.items[index + 1].requestFocus();
                    } else {
                        this.items[0].requestFocus();
                    }
                } else if (focusDirection == 2) {
                    if (index > 0) {
                        this.items[index - 1].requestFocus();
                    } else {
                        this.items[this.items.length - 1].requestFocus();
                    }
                }
            } else if (eventCode == 2) {
                this.selectedIndex = index;
                this.state = 2;
            }
        }

    }

    public final void draw(GraphicsWrapper g) {
        if (this.state == 1) {
            this.scene.paintAll(g);
        }

    }

    // Options are separated by the '\u0007' character.
    public final void setText(String options) {
        char[] chars = options.toCharArray();
        int offset = 0;
        int len = chars.length;

        int segment;
        for (segment = 0; segment < len; ++segment) {
            if (chars[segment] == '\u0007') {
                if (segment > offset) {
                    this.addText(new String(chars, offset, segment - offset));
                }

                offset = segment + 1;
            } else if (segment == len - 1) {
                this.addText(new String(chars, offset, chars.length - offset));
            }
        }

        this.buildItems();
    }

    public final void setCallback(WindowSkin skin) {
        this.callback = skin;
    }

    public final boolean isFinished() {
        return this.state == 2;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    public final void reset() {
        this.texts.removeAllElements();
        this.scene = new Widget();
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public final void linkScene() {
        Widget.root = this.scene;
    }

    private Vector texts = new Vector();
    private Widget scene = new Widget();
    private PressButton[] items;
    private int spacing;
    private int top;
    private int x;
    private int y;
    private int state;
    private int selectedIndex;
    private WindowSkin callback;
    private int color;
    private static int eventType = 3;
}
