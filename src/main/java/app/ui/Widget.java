/*
 * Base of a widget tree in which every widget shares one static root and one static focused
 * widget. paintAll uses the skin painter when a WindowSkin is set and the plain painter otherwise.
 * It then moves the origin to the widget's position so that children draw relative to it. Key
 * events enter through the static dispatch methods and reach only the focused widget. That
 * widget's handlers report upward through the parent's notifyListener to the parent's
 * RegionListener.
 */
package app.ui;

import RenroNex.Component;
import RenroNex.GraphicsWrapper;
import RenroNex.RegionListener;

import java.util.Vector;

public class Widget
extends Component {
    /**
     * Set by attach; PressButton sends all its events through it, so it must be set before keys
     * arrive.
     */
    protected Widget parent;
    protected int textColor;
    protected int bgColor;
    protected String caption;
    /**
     * Child widgets in attach order, which is also the order they are painted in.
     */
    private Vector children;
    /**
     * Receives events given to this widget's notifyListener; while it is null, those events are
     * dropped.
     */
    private RegionListener listener;
    /**
     * Passed as the event id when this widget's listener fires, and as the source id when a child
     * such as PressButton reports.
     */
    protected int eventId;
    protected WindowSkin skin;
    /**
     * setSkin keeps this in step with skin, and paintAll uses it to choose paint over paintPlain.
     */
    private boolean hasSkin;
    /**
     * The starting point for the static key dispatchers; with no root set, keys are ignored even
     * if a widget has focus.
     */
    public static Widget root;
    /**
     * The one focused widget shared by all widgets; keys go only to it and the painters highlight
     * it.
     */
    static Widget focused;

    public Widget() {
        super(0, 0);
        this.children = new Vector(0);
    }

    /**
     * Draws a 3D-looking box: raised puts white on the top and left edges and dark plus mid grey
     * on the bottom and right, and sunken swaps these. The outer bottom and right lines lie at x +
     * width and y + height, so the box covers one pixel more than its width and height.
     */
    public static void drawBevel(GraphicsWrapper g, int x, int y, int width, int height, boolean raised) {
        if (raised) {
            g.setColor(GraphicsWrapper.rgb((int)255, (int)255, (int)255));
            g.drawLine(x, y, x + width - 1, y);
            g.drawLine(x, y, x, y + height - 1);
            g.setColor(GraphicsWrapper.rgb((int)64, (int)64, (int)64));
            g.drawLine(x + width, y, x + width, y + height);
            g.drawLine(x, y + height, x + width, y + height);
            g.setColor(GraphicsWrapper.rgb((int)128, (int)128, (int)128));
            g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
            g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
            g.setColor(GraphicsWrapper.rgb((int)212, (int)208, (int)200));
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
            return;
        }
        // Sunken: the grey line sits one pixel inside the dark top and left edges, and the face
        // colour covers the inner bottom and right lines.
        g.setColor(GraphicsWrapper.rgb((int)64, (int)64, (int)64));
        g.drawLine(x, y, x, y + height - 1);
        g.drawLine(x, y, x + width - 1, y);
        g.setColor(GraphicsWrapper.rgb((int)255, (int)255, (int)255));
        g.drawLine(x + width, y, x + width, y + height);
        g.drawLine(x, y + height, x + width, y + height);
        g.setColor(GraphicsWrapper.rgb((int)128, (int)128, (int)128));
        g.drawLine(x + 1, y + 1, x + 1, y + height - 2);
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        g.setColor(GraphicsWrapper.rgb((int)212, (int)208, (int)200));
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        g.fillRect(x + 2, y + 2, width - 2, height - 2);
    }

    public static final void dispatchKeyPress(int keyCode) {
        if (root != null) {
            // The root's children are visited but not used; only the focused widget gets the key.
            int size = root.children.size();
            for (int index = 0; index < size; ++index) {
                root.children.elementAt(index);
            }
            if (focused != null) {
                focused.onKeyPress(keyCode);
            }
        }
    }

    public static final void dispatchKeyRelease(int keyCode) {
        if (root != null) {
            int size = root.children.size();
            for (int index = 0; index < size; ++index) {
                root.children.elementAt(index);
            }
            if (focused != null) {
                focused.onKeyRelease(keyCode);
            }
        }
    }

    /**
     * Only stores the rectangle; the cached skin strips are rebuilt when a later paint sees the
     * new size.
     */
    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Requires a skin; paintAll calls this only after setSkin gave a non-null one, but PressButton
     * also calls it directly.
     */
    public void paint(GraphicsWrapper g) {
        g.saveState();
        if (focused == this) {
            this.skin.paintFocused(g, this.x, this.y, this.width, this.height);
        } else {
            this.skin.paintUnfocused(g, this.x, this.y, this.width, this.height);
        }
        g.restoreState();
    }

    public final void setListener(RegionListener listener) {
        this.listener = listener;
    }

    public final void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * The listener gets this widget's own eventId first and the caller's sourceId last.
     * PressButton calls this on its parent, so a handler sees the container's id together with the
     * button's id.
     */
    public final void notifyListener(Widget source, int type, int detail, int sourceId) {
        if (this.listener != null) {
            this.listener.onRegion(this.eventId, type, detail, sourceId);
        }
    }

    /**
     * Joins the parent's child list and resets both colours to their defaults, so setTextColor
     * must come after attach to take effect. Attaching twice adds the widget twice, and it is then
     * painted twice.
     */
    public final boolean attach(Widget parent, int type, int x, int y, int width, int height) {
        this.parent = parent;
        this.setBounds(0, y, width, height);
        parent.children.addElement(this);
        this.textColor = GraphicsWrapper.colorBlack;
        this.bgColor = GraphicsWrapper.rgb((int)212, (int)208, (int)200);
        return true;
    }

    /**
     * Fallback painter when no skin is set: a solid background and, for the focused widget, a
     * one-pixel outline just inside the bounds.
     */
    public void paintPlain(GraphicsWrapper g) {
        g.setColor(this.bgColor);
        g.fillRect(this.x, this.y, this.width, this.height);
        if (focused == this) {
            g.setStrokeStyle(1);
            g.setColor(0);
            g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        }
    }

    public final void paintChildren(GraphicsWrapper g) {
        int size = this.children.size();
        for (int index = 0; index < size; ++index) {
            Widget widget = (Widget)this.children.elementAt(index);
            widget.paintAll(g);
        }
    }

    public void onKeyPress(int keyCode) {
    }

    /**
     * Children are painted after their parent with the origin shifted by the parent's position, so
     * child bounds are relative. The shift is undone afterwards so that siblings are not affected.
     */
    public final void paintAll(GraphicsWrapper g) {
        if (this.hasSkin) {
            this.paint(g);
        } else {
            this.paintPlain(g);
        }
        g.translate(this.x, this.y);
        this.paintChildren(g);
        g.translate(-this.x, -this.y);
    }

    public void onKeyRelease(int keyCode) {
    }

    public final void setId(int eventId) {
        this.eventId = eventId;
    }

    /**
     * The widget that loses focus is not told; it simply stops matching focused on the next paint
     * or key.
     */
    public final boolean requestFocus() {
        focused = this;
        return true;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * A null skin switches paintAll back to paintPlain.
     */
    public final void setSkin(WindowSkin skin) {
        if (skin == null) {
            this.skin = null;
            this.hasSkin = false;
            return;
        }
        this.skin = skin;
        this.hasSkin = true;
    }

}
