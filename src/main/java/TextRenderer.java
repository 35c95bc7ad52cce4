import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the canvases' text in the game's font, in the colour of the style last set.
 */
final class TextRenderer {
    /**
     * Text colour by style: 0 a selected entry, 1 the dark screens, 3 the white loading screens.
     */
    private static final int[] COLOURS = {0xFFCC00, 0xFFFFFF, 0xFFFFFF, 0x000000};

    private final Font font;

    private int colour = COLOURS[1];

    TextRenderer(Font font) {
        this.font = font;
    }

    void setStyle(int style) {
        this.colour = COLOURS[style];
    }

    void drawString(Graphics gfx, String text, int x, int y, int anchor) {
        gfx.setFont(this.font);
        gfx.setColor(this.colour);
        gfx.drawString(text, x, y, anchor);
    }
}
