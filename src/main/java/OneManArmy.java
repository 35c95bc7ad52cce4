import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It creates both canvases once and, from startApp until pauseApp or
 * destroyApp, repaints the canvas that canvasMode names at a steady tick. Each repaint is one tick
 * of that canvas, so this loop is what runs the game.
 */
public final class OneManArmy extends MIDlet implements Runnable {
    /**
     * Milliseconds between two repaints.
     */
    private static final int TICK = 50;

    /**
     * GameCanvas's screen state; the game opens on 0, the loading screen.
     */
    static int state;

    Display display;

    GameCanvas gameCanvas;

    GameCanvas2 gameCanvas2;

    /**
     * The play area. The 20-pixel strip below screenHeight holds the soft-key labels.
     */
    int screenWidth;

    int screenHeight;

    Font font;

    TextRenderer textRenderer;

    /**
     * 0 sound on, 1 sound off, for the music and the in-game sounds alike.
     */
    int soundMuted;

    /**
     * 2 while gameCanvas2 has the display, 0 while gameCanvas has it.
     */
    int canvasMode;

    String scoreKey;

    private volatile Thread loop;

    public OneManArmy() {
        state = 0;
    }

    protected void startApp() {
        if (this.gameCanvas == null) {
            this.display = Display.getDisplay(this);
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            this.textRenderer = new TextRenderer(this.font);
            this.gameCanvas = new GameCanvas(this);
            this.gameCanvas.setFullScreenMode(true);
            // GameCanvas2 copies the screen size in its constructor, so it is set before.
            this.screenWidth = this.gameCanvas.getWidth();
            this.screenHeight = this.gameCanvas.getHeight() - 20;
            this.gameCanvas2 = new GameCanvas2(this);
            this.gameCanvas2.setFullScreenMode(true);
        }
        this.display.setCurrent(shownCanvas());
        this.loop = new Thread(this);
        this.loop.start();
    }

    /**
     * The canvas that canvasMode names.
     */
    private Canvas shownCanvas() {
        return this.canvasMode == 2 ? this.gameCanvas2 : this.gameCanvas;
    }

    protected void pauseApp() {
        this.loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        this.loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (this.loop == self) {
            shownCanvas().repaint();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
