import javax.microedition.lcdui.Image;

/**
 * The story and cutscene player for /script/s1.txt.
 */
public final class Script {
    public static int chapter;
    public static boolean questDone;
    public static int questStep;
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

    public int taskState, rewardIndex, taskCount, taskTotal;
    public int[] counts = new int[4];

    public final void loadScript(String path) {
    }

    public final void advance() {
    }
}
