/*
 * A focusable button with an idle and a held state, drawn over the window skin by paint or as a
 * bevelled box by paintPlain. Keys reach it only when it is the focused widget. Mapped keys 16 or
 * 5 hold it, and their release fires an event. Other mapped keys fire events only while it is not
 * held. Every event goes through the parent's notifyListener, so the button must be attached
 * first.
 */
package app.ui;

import RenroNex.GameLoopCanvas;
import RenroNex.GraphicsWrapper;

public final class PressButton
extends Widget {
    /**
     * 0 is idle and 1 is held; onKeyPress sets 1 and onKeyRelease puts it back to 0.
     */
    private int state;

    private void drawIcon(GraphicsWrapper g) {
        // The caption is centred horizontally, 5 pixels below the top; for x 10 and width 60 it is
        // drawn at 40.
        int textX = this.x + this.width / 2;
        int textY = this.y + 5;
        // A pressed button shifts its caption by one pixel.
        if (this.state == 1) {
            ++textX;
            ++textY;
        }
        int tempColor = g.getColor();
        // The focused button's caption is red.
        if (Widget.focused == this) {
            g.setColorRgb(255, 0, 0);
        } else {
            g.setColor(this.textColor);
        }
        g.drawString(this.caption, textX, textY, 17);
        g.setColor(tempColor);
    }

    @Override
    public final void paint(GraphicsWrapper g) {
        // When idle, the inherited skin painter picks the focused or unfocused look.
        if (this.state == 0) {
            super.paint(g);
            this.drawIcon(g);
            return;
        }
        // A held button always uses the unfocused skin look, even when it has focus.
        if (this.state == 1) {
            this.skin.paintUnfocused(g, this.x, this.y, this.width, this.height);
            this.drawIcon(g);
            return;
        }
    }

    @Override
    public final void paintPlain(GraphicsWrapper g) {
        g.setColor(this.bgColor);
        if (this.state == 0) {
            Widget.drawBevel(g, this.x, this.y, this.width, this.height, true);
        } else if (this.state == 1) {
            Widget.drawBevel(g, this.x, this.y, this.width, this.height, false);
        }
        // The inset focus outline appears only while the button is not held.
        if (Widget.focused == this && this.state != 1) {
            int oldStrokeStyle = g.getStrokeStyle();
            int tempColor = g.getColor();
            g.setStrokeStyle(1);
            g.setColor(0);
            g.drawRect(this.x + 3, this.y + 3, this.width - 7, this.height - 7);
            g.setColor(tempColor);
            g.setStrokeStyle(oldStrokeStyle);
        }
        // The caption is centred horizontally and sits 5 pixels below the vertical centre.
        int centerX = this.x + this.width / 2;
        int centerY = this.y + this.height / 2 + 5;
        if (this.state == 1) {
            ++centerX;
            ++centerY;
        }
        int savedColor = g.getColor();
        g.setColor(this.textColor);
        g.drawString(this.caption, centerX, centerY, 1 | GraphicsWrapper.cellSize);
        g.setColor(savedColor);
        // The children are drawn with the origin moved to the button's position.
        g.translate(this.x, this.y);
        this.paintChildren(g);
        g.translate(-this.x, -this.y);
    }

    @Override
    public final void onKeyPress(int keyCode) {
        // Mapped key 16 or 5 only marks the button held; the event waits for the release.
        if (GameLoopCanvas.getMappedKeyCode((int)16) == keyCode || GameLoopCanvas.getMappedKeyCode((int)5) == keyCode) {
            this.state = 1;
            return;
        }
        // Mapped key 13 or 8 fires detail 2 when not held; while held it is ignored.
        if (GameLoopCanvas.getMappedKeyCode((int)13) == keyCode || GameLoopCanvas.getMappedKeyCode((int)8) == keyCode) {
            if (this.state == 0) {
                this.parent.notifyListener(this, 1, 2, this.eventId);
                return;
            }
        } else {
            // Mapped key 12 or 2 fires detail 3 when not held; any other key is ignored.
            if (GameLoopCanvas.getMappedKeyCode((int)12) != keyCode) {
                if (GameLoopCanvas.getMappedKeyCode((int)2) != keyCode) return;
            }
            if (this.state != 0) return;
            this.parent.notifyListener(this, 1, 3, this.eventId);
            return;
        }
    }

    @Override
    public final void onKeyRelease(int keyCode) {
        // A release fires type 2 only if the button was held, so a release without a press does
        // nothing.
        if (GameLoopCanvas.getMappedKeyCode((int)16) == keyCode && this.state != 0 || GameLoopCanvas.getMappedKeyCode((int)5) == keyCode && this.state != 0) {
            this.state = 0;
            this.parent.notifyListener(this, 2, 1, this.eventId);
            return;
        }
    }

}
