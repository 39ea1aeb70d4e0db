import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The story and cutscene player. loadScript carries out one command of the story file a call, at
 * the place kept in questStep, which is saved with the game. A command that plays out over frames
 * sets GameCanvas.dialogStep, and GameCanvas puts it back to 0 when the step is done; a command
 * that acts at once leaves it at 0, so the next call follows on the next frame. The story stops
 * being read when a command leaves gameState 19, until a task starts it again.
 *
 * One command a line, its word first and its values after it, separated by spaces; lines of text
 * are separated by '/':
 * box 1|0, pan pixels, spawn slot kind side y, move actor dir steps, act actor action flip mode,
 * say lines, wait ms, flash, portrait path lines, caption [text], endcaption, state n,
 * chapter n, walk stage x y width height, kill kind count, chest, active 1|0, weapons n, look n.
 */
public final class Script {
    /** The story's chapter, 0..7: the task text, the elder's words and who a stage brings. */
    public static int chapter;
    /** Whether the task in hand is finished; set once by advance, cleared by a new chapter. */
    public static boolean questDone;
    /** The next line of the story file to carry out. */
    public static int questStep;
    /** Whether the letterbox step opens (true) or closes the bars. */
    public static boolean fadeIn;

    public int letterboxSize;
    public int scrollPos;
    public int spawnSlot, spawnKind, spawnSide, spawnY;
    public int actorIndex, moveSteps, moveDir;
    public int pendingAnim = -1, targetActor, animMode;
    public boolean flipFlag;
    public int scrollIndex;
    public int waitTimer;
    public int animStep;
    public Image portrait;
    public boolean hasCaption;
    public String caption = "";

    /**
     * The task that play watches. taskState 0 walks into the rectangle taskArea (x, y, width,
     * height) on stage taskTarget, 1 fells taskTotal enemies of kind taskTarget, counted in
     * taskCount, and 2 strikes the chest.
     */
    public int taskState, taskTarget, taskCount, taskTotal;
    public int[] taskArea = new int[4];

    private Vector lines;

    public final void loadScript(String path) {
        if (lines == null) {
            lines = readLines(path);
        }
        if (questStep >= lines.size()) {
            return;
        }
        String line = (String) lines.elementAt(questStep);
        questStep++;
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        int[] values = numbers(rest);

        if (command.equals("box")) {
            fadeIn = values[0] == 1;
            GameCanvas.dialogStep = 1;
        } else if (command.equals("pan")) {
            scrollPos = values[0];
            GameCanvas.dialogStep = 2;
        } else if (command.equals("spawn")) {
            spawnSlot = values[0];
            spawnKind = values[1];
            spawnSide = values[2];
            spawnY = values[3];
            GameCanvas.dialogStep = 3;
        } else if (command.equals("move")) {
            actorIndex = values[0];
            moveDir = values[1];
            moveSteps = values[2];
            GameCanvas.dialogStep = 4;
        } else if (command.equals("act")) {
            targetActor = values[0];
            pendingAnim = values[1];
            flipFlag = values[2] == 1;
            animMode = values[3];
            GameCanvas.dialogStep = 5;
        } else if (command.equals("say")) {
            setLines(rest);
            GameCanvas.dialogStep = 6;
        } else if (command.equals("wait")) {
            waitTimer = values[0];
            GameCanvas.dialogStep = 7;
        } else if (command.equals("flash")) {
            animStep = 0;
            GameCanvas.dialogStep = 8;
        } else if (command.equals("portrait")) {
            space = rest.indexOf(' ');
            try {
                portrait = Image.createImage(rest.substring(0, space));
            } catch (IOException e) {
                e.printStackTrace();
            }
            setLines(rest.substring(space + 1));
            GameCanvas.dialogStep = 9;
        } else if (command.equals("caption")) {
            hasCaption = true;
            caption = rest;
        } else if (command.equals("endcaption")) {
            hasCaption = false;
        } else if (command.equals("state")) {
            GameCanvas.gameState = values[0];
        } else if (command.equals("chapter")) {
            chapter = values[0];
            questDone = false;
        } else if (command.equals("walk")) {
            taskState = 0;
            taskTarget = values[0];
            for (int i = 0; i < 4; i++) {
                taskArea[i] = values[i + 1];
            }
        } else if (command.equals("kill")) {
            taskState = 1;
            taskTarget = values[0];
            taskTotal = values[1];
            taskCount = 0;
        } else if (command.equals("chest")) {
            taskState = 2;
        } else if (command.equals("active")) {
            Actor.active = values[0] == 1;
        } else if (command.equals("weapons")) {
            GameCanvas.actors[0].weaponCount = values[0];
        } else if (command.equals("look")) {
            Actor.loadActorImage(values[0]);
        }
    }

    /**
     * Finishes the task in hand, once, when it is the chest or a kill task that has reached its
     * total, and starts the next part of the story. Any other call changes nothing.
     */
    public final void advance() {
        if (questDone) {
            return;
        }
        if (taskState == 2 || (taskState == 1 && taskCount >= taskTotal)) {
            questDone = true;
            // Idles the player as the walk trigger does, since a key let go in a cutscene is lost.
            GameCanvas.moveCommand = 0;
            GameCanvas.actors[0].state = 0;
            GameCanvas.gameState = 19;
            GameCanvas.dialogStep = 0;
        }
    }

    private static void setLines(String text) {
        GameCanvas.dialogLines.removeAllElements();
        int start = 0;
        for (int end = text.indexOf('/'); end >= 0; end = text.indexOf('/', start)) {
            GameCanvas.dialogLines.addElement(text.substring(start, end));
            start = end + 1;
        }
        GameCanvas.dialogLines.addElement(text.substring(start));
    }

    /** The whole numbers in text, separated by spaces; a word that is not one ends the list. */
    private static int[] numbers(String text) {
        Vector found = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            try {
                found.addElement(Integer.valueOf(text.substring(start, end)));
            } catch (NumberFormatException e) {
                break;
            }
            start = end + 1;
        }
        int[] values = new int[found.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return values;
    }

    /**
     * Reads the 16-bit big-endian text after its 2-byte mark, one line a command, lines ending in
     * CR LF. Empty lines are left out.
     */
    private Vector readLines(String path) {
        Vector read = new Vector();
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        StringBuffer line = new StringBuffer();
        try {
            stream.skip(2);
            while (true) {
                char c = stream.readChar();
                if (c == '\n') {
                    if (line.length() > 0) {
                        read.addElement(line.toString());
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append(c);
                }
            }
        } catch (EOFException e) {
            // the end of the file
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (line.length() > 0) {
            read.addElement(line.toString());
        }
        return read;
    }
}
