import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone for the tests: MicroEmulator run headless in this JVM, the way its Headless main runs
 * it, on the 240x320 device with the record store in memory. Keys go to the shown canvas through
 * the host's event queue, and the MIDlet's own loop paints.
 */
final class Phone {
    static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    private static Common emulator;

    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    /** Starts a new run of the game, ending the one before. */
    static synchronized OneManArmy start() {
        if (emulator == null) {
            emulator = new Common(new EmulatorContext() {
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return screen;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
            emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "--device", "org/microemu/device/large/device.xml", "OneManArmy")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        return (OneManArmy) MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a key on the shown canvas. */
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        pause(60);
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Waits, 30 seconds at most, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("never came: " + what);
            }
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a canvas's own field that no other class reaches. */
    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object owner, String name) {
        return (Integer) get(owner, name);
    }

    /** Whether the last painted screen has a white pixel in the box [x0, x1) x [y0, y1). */
    static boolean white(int x0, int y0, int x1, int y1) {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a game loop runs. */
    static boolean looping() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().equals("OneManArmy") && f.getMethodName().equals("run"));
    }

    /** Whether the game has ended: the host shows its launcher and no game loop runs. */
    static boolean ended() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof OneManArmy) && !looping();
    }

    /** From the start to the main menu, with sound on (Yes) or off (No). */
    static OneManArmy toMainMenu(boolean sound) {
        OneManArmy game = start();
        await("the sound prompt", () -> OneManArmy.state == 101);
        press(sound ? STAR : POUND);
        await("the intro", () -> OneManArmy.state == 1);
        press(FIRE);
        await("the main menu", () -> OneManArmy.state == 2);
        return game;
    }

    /** From the main menu with Start Game selected to play on level 1 (intro over). */
    static void startGame(OneManArmy game) {
        press(FIRE);
        await("play", () -> game.canvasMode == 2 && game.gameCanvas2.gameState == 0 && num(game.gameCanvas2, "timer") >= 50);
    }
}
