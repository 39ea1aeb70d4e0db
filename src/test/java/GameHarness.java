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
        GameCanvas.dialogStep = 0;
        Script.questStep = 0;
        Script.chapter = 0;
        Script.questDone = false;
        Actor.active = false;
        GameMap.hitActive = false;
        org.microemu.cldc.sms.Connection.paid = false;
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
            nap();
        }
    }

    private static void nap() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key; the game loop takes each event before the next is sent. */
    public static void press(int key) {
        canvas.keyPressed(key);
        waitFor("the press to be taken", () -> GameCanvas.keyCount == 0, 5000);
        canvas.keyReleased(key);
        waitFor("the release to be taken", () -> GameCanvas.keyCount == 0, 5000);
    }

    /** From the start, skips the splash, starts the title and waits until its menu takes keys. */
    public static void toTitleMenu() {
        start();
        titleMenu();
    }

    public static void titleMenu() {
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

    /** Holds the key down until the condition holds, then lets it go. */
    public static void hold(int key, String what, BooleanSupplier condition, long millis) {
        canvas.keyPressed(key);
        try {
            waitFor(what, condition, millis);
        } finally {
            canvas.keyReleased(key);
            waitFor("the release to be taken", () -> GameCanvas.keyCount == 0, 5000);
        }
    }

    /**
     * Answers each line of a cutscene with a key until the game leaves it, and gives the steps
     * it played, with -1 for a caption.
     */
    public static java.util.Set<Integer> playCutscene(long millis) {
        waitFor("the cutscene", () -> GameCanvas.gameState == 19, 5000);
        java.util.Set<Integer> steps = new java.util.TreeSet<>();
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.gameState == 19) {
            steps.add(GameCanvas.dialogStep);
            if (GameCanvas.dialog.hasCaption) {
                steps.add(-1);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the cutscene did not end");
            }
            if (GameCanvas.dialogStep == 6 || GameCanvas.dialogStep == 9) {
                press(FIRE);
            } else {
                nap();
            }
        }
        return steps;
    }

    /** Where the part of the story that the part-th "box 1" of /script/s1.txt opens begins. */
    public static int partStart(int part) {
        try {
            java.io.InputStream in = GameHarness.class.getResourceAsStream("/script/s1.txt");
            String[] lines = new String(in.readAllBytes(), "UTF-16").split("\r\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equals("box 1") && part-- == 0) {
                    return i;
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no such part");
    }

    /**
     * Stores a game in the record the game saves and loads, at stage, x, y, in chapter with the
     * task (state, stage or kind, rectangle, total, count) and the place in the story.
     */
    public static void storeSave(int stage, int x, int y, int chapter, int taskState,
            int taskTarget, int[] taskArea, int taskTotal, int taskCount, int questStep)
            throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (int value : new int[] { 3, 2500, 5000, 60, 10, 300, 2, 25, stage, x, y,
                Math.max(0, Math.min(x - 120, 240)), 0, chapter }) {
            out.writeInt(value);
        }
        out.writeBoolean(false);
        out.writeInt(taskState);
        for (int value : taskArea) {
            out.writeInt(value);
        }
        for (int value : new int[] { taskTarget, taskTotal, taskCount, 4, 5 }) {
            out.writeInt(value);
        }
        for (int i = 0; i < 5; i++) {
            out.writeInt(1);
            out.writeInt(new int[] { 10, 15, 20, 25, 80 }[i]);
        }
        out.writeInt(questStep);
        out.writeBoolean(true);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore
                .openRecordStore("gamesave", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** From the start, stores a game (see storeSave) and continues it from the title. */
    public static void continueFrom(int stage, int x, int y, int chapter, int taskState,
            int taskTarget, int[] taskArea, int taskTotal, int taskCount, int questStep)
            throws Exception {
        toTitleMenu();
        storeSave(stage, x, y, chapter, taskState, taskTarget, taskArea, taskTotal, taskCount,
                questStep);
        continueGame();
    }

    /** The first record of a record store, as the game reads it. */
    public static byte[] record(String name) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore
                .openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** From the title, Continue with the stored game. */
    public static void continueGame() {
        choose(1);
        waitFor("play", () -> GameCanvas.gameState == 2, 5000);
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
