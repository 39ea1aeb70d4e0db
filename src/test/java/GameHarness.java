import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet under MicroEmulator's headless start, sends keys through the
 * canvas's keyPressed/keyReleased and waits, with a time limit, for what the game shows.
 */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6,
            BACK = -7;
    public static MIDlet midlet;
    public static GameCanvas canvas;

    /** Starts the MIDlet; a game loop of an earlier start in this JVM is stopped first. */
    @SuppressWarnings("deprecation")
    public static void start() {
        final GameCanvas old = canvas;
        if (old != null) {
            old.gameThread.stop();
            waitFor("the earlier game loop to stop", () -> !old.gameThread.isAlive(), 5000);
        }
        // statics that a phone starts with on every start of the game
        GameCanvas.menuChoice = 0;
        GameCanvas.soundOn = false;
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240",
                "320", "GameMidlet" });
        waitFor("the game's canvas", () -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            Object shown = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            canvas = shown instanceof GameCanvas ? (GameCanvas) shown : old;
            return canvas != old;
        }, 10000);
    }

    /** Starts the MIDlet again with the record stores of the last start, as a phone keeps them. */
    public static void restart() {
        RecordStoreManager stores = ((Common) get(Common.class, "instance")).getRecordStoreManager();
        start();
        ((Common) get(Common.class, "instance")).setRecordStoreManager(stores);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses and releases a key; the game loop takes each event before the next is sent. */
    public static void press(int key) {
        canvas.keyPressed(key);
        waitFor("the press to be taken", () -> GameCanvas.keyCount == 0, 5000);
        canvas.keyReleased(key);
        waitFor("the release to be taken", () -> GameCanvas.keyCount == 0, 5000);
    }

    /** Skips the splash, starts the title and waits until its menu takes keys. */
    public static void toTitleMenu() {
        start();
        press(FIRE);
        waitFor("the title", () -> GameCanvas.gameState == 1, 5000);
        press(FIRE);
        waitFor("the title menu", () -> (Integer) get(canvas, "introPhase") == 2, 8000);
    }

    /** Moves the title menu to item and confirms it. */
    public static void choose(int item) {
        while (GameCanvas.menuChoice != item) {
            press(DOWN);
        }
        waitFor("the title menu", () -> (Integer) get(canvas, "introPhase") == 2, 3000);
        press(FIRE);
    }

    /** Whether the game's message banner queue holds text. */
    public static boolean showsMessage(String text) {
        return ((java.util.Vector) get(GameCanvas.class, "messageQueue")).contains(text);
    }

    /** Reads a private field the game paints from, of an object or of a class's statics. */
    public static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
