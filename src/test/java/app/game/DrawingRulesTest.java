/*
 * Checks low-level rules on the emulated device: the fill colour surviving clear and outlined
 * text, two-decimal formatting, unescaping of script strings, and an empty choice menu. The device
 * is set up once for the class, and pixels are read back from an off-screen image.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import RenroNex.GameUtils;
import RenroNex.GraphicsWrapper;

/** The drawing and text rules that every frame and every script text rest on. */
class DrawingRulesTest {

    @BeforeAll
    static void device() {
        Emulator.init();
    }

    /**
     * Reads the pixel at (5, 5), which lies inside the 10×10 fills, and drops its alpha byte.
     */
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    void fillsStillDrawAfterAClearOrAnOutlinedTextPutsTheColourBack() {
        Image image = Image.createImage(240, 320);
        GraphicsWrapper painter = new GraphicsWrapper(240, 320);
        painter.setGraphics(image.getGraphics());
        painter.setColorRgb(255, 0, 0);
        // Red is set before clearing to black, and the fill that follows must still be red. The
        // same applies to green after drawOutlinedString.
        painter.clear(GraphicsWrapper.colorBlack);
        painter.fillRect(0, 0, 10, 10);
        assertEquals(0xFF0000, pixel(image), "a fill after clear");
        painter.setColorRgb(0, 255, 0);
        painter.drawOutlinedString("x", 100, 100, Graphics.TOP | Graphics.LEFT, 0, 0);
        painter.fillRect(0, 0, 10, 10);
        assertEquals(0x00FF00, pixel(image), "a fill after outlined text");
    }

    @Test
    void memoryFiguresShowTwoDigitsOfHundredths() {
        // 1034/1024 is about 1.0097 and shows as 1.00; 1536/1024 is exactly 1.5 and shows as 1.50,
        // keeping its trailing zero.
        assertEquals("1.00", GameUtils.formatDecimal(1034, 1024));
        assertEquals("1.50", GameUtils.formatDecimal(1536, 1024));
    }

    @Test
    void aScriptTextEndingInABackslashIsAnUnreadableEscape() {
        assertEquals("a\n", game.scene.StringUnescaper.unescape("a\\n"));
        // A lone trailing backslash yields an error text beginning 字符串 rather than throwing.
        assertTrue(game.scene.StringUnescaper.unescape("a\\").startsWith("字符串"));
    }

    @Test
    void aChoiceWithNoOptionsIsFinishedAtOnce() {
        game.scene.TextMenu menu = new game.scene.TextMenu();
        menu.setText("");
        assertTrue(menu.isFinished());
    }
}
