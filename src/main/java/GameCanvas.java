/*
 * Runs a whole mobile role-playing game on one full-screen canvas: a thread started by the
 * constructor loops about every 100 ms, handling one queued key event, applying the held move
 * command, advancing the world for the current state and then repainting synchronously. The static
 * integer gameState selects both the key handler in processInput and the drawing routine in paint,
 * and handlers move the game between splash, cover, play, menus, conversations, scripted scenes
 * and SMS purchase screens by assigning it. Key events arrive on the UI thread and pass through a
 * small synchronized queue, so key handling itself runs on the game thread. Player and enemy
 * actors, the tile map and the script object live in static fields shared with the other classes,
 * and settings and progress are kept with the record management API.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so the constructor can hand itself to gameThread; run loops forever and
 * calls closeMidlet once releaseResources has set both busy and exitRequested.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Destination for every purchase message sent by sendSms; the four codes below are the message
   * bodies for the start, save, level and item purchases handled in handlePurchaseKey and
   * handleRepairKey.
   */
  public static String smsNumber = "00000000";
  public static String smsCodeA = "SMS_CODE_START";
  public static String smsCodeB = "SMS_CODE_SAVE";
  public static String smsCodeC = "SMS_CODE_LEVEL";
  public static String smsCodeD = "SMS_CODE_ITEMS";
  /**
   * Tell the state-16 screen which purchase it is for; handlePurchaseKey tests them in the order
   * start, save, craft, buy, so the first flag that is set decides what confirm does.
   */
  public static boolean startPending = false;
  public static boolean savePending = false;
  public static boolean craftPending = false;
  public static boolean buyPending = false;
  /**
   * Current scene command in state 19: 0 lets the script run, and 1 to 9 are steps handled in
   * updateGame, paint or advanceDialog, each of which sets it back to 0 when finished.
   */
  public static int dialogStep;
  public static boolean soundOn = false;
  /**
   * Text shown by drawLoadingScreen in state 6; setLoadingText changes it together with the state.
   */
  public static String loadingText = "\u52a0\u8f7d\u4e2d";
  /**
   * 0 or 1, which of the two text pages drawHelpPage shows on the purchase screen.
   */
  private byte helpPage;
  /**
   * Map-pixel positions of the three NPCs drawn by drawSlots and tested by findTouchedSlot.
   */
  private final int[] slotX;
  private final int[] slotY;
  /**
   * Whether each NPC is drawn mirrored; set from the player's facing when a conversation with it
   * starts.
   */
  private boolean[] slotFlipped;
  private final String[] tabNames;
  private final String[] menuItems;
  private final String[] titleItems;
  private final String[] townNames;
  /**
   * One task text per Script.chapter, shown by drawTaskPanel in four-character lines.
   */
  private final String[] questTexts;
  /**
   * Indexed by findTouchedSlot's result: 0 and 1 for the first two NPCs and 2 + Script.chapter for
   * the third, so with ten entries the chapter must stay at 7 or below when the third NPC is
   * touched.
   */
  public String[] storyTexts;
  public static final String[] helpTextPage1 = { "\u975e\u5e38\u611f\u8c22\u4f60\u7684\u4f7f\u7528",
      "\u6bcf\u4e00\u4e2a\u597d\u7684\u6e38\u620f,", "\u90fd\u662f\u7531\u5e7f\u5927\u7684\u7528\u6237",
      "\u63d0\u4f9b\u5b9d\u8d35\u610f\u89c1\u6765\u5236", "\u505a\u7684,\u5e0c\u671b\u6211\u4eec\u7684\u6e38",
      "\u620f,\u80fd\u5728\u4f11\u95f2\u7684\u65f6\u95f4", "\u91cc\u9762,\u5e26\u7ed9\u4f60\u6109\u5feb",
      "\u5de6\u952e:\u786e\u5b9a,\u53f3\u952e:\u8fd4\u56de" };
  public static final String[] helpTextPage2 = { "\u5728\u6e38\u620f\u5f00\u59cb\u7684\u65f6\u5019",
      "\u4ee5\u53ca\u6e38\u620f\u4e2d\u5b58\u6863\u7684", "\u529f\u80fd,\u4ee5\u53ca\u5728\u6e38\u620f",
      "\u8fd0\u884c\u65f6\u5019\u6309\u4e0b*,#", "\u90fd\u662f\u9700\u8981\u60a8\u53d1\u90012\u4e2a",
      "\u77ed\u4fe1\u7684,\u6bcf\u6761\u6536\u8d39", "\u4e8c\u5143,\u8c22\u8c22\u4f7f\u7528",
      "\u5de6\u952e:\u786e\u5b9a,\u53f3\u952e:\u8fd4\u56de" };
  public static final String[] keyHelpLines = { "\u5de6\u952e/4\u952e\uff1a\u5411\u5de6\u79fb\u52a8",
      "\u53f3\u952e/6\u952e\uff1a\u5411\u53f3\u79fb\u52a8", "\u4e0a\u952e/2\u952e\uff1a\u5411\u4e0a\u79fb\u52a8",
      "\u4e0b\u952e/8\u952e\uff1a\u5411\u4e0b\u79fb\u52a8", "\u786e\u5b9a\u952e\uff1a\u666e\u901a\u653b\u51fb",
      "7,9\u952e\uff1a\u4f7f\u7528\u5fc5\u6740\u6280", "0\u952e\uff1a\u6253\u5750",
      "\u5de6\u8f6f\u952e\uff1a\u83dc\u5355/\u786e\u5b9a", "\u53f3\u8f6f\u952e: \u53d6\u6d88/\u8fd4\u56de" };
  public static final String[] endingLines = { "\u7ecf\u5386\u4e86\u5c42\u5c42\u7684\u78e8\u96be",
      "\u5b69\u5b50\u7ec8\u4e8e\u518d\u6b21\u56de\u5230", "\u7236\u6bcd\u7684\u8eab\u8fb9",
      "\u4ed6\u4eec\u7d27\u7d27\u7684\u62e5\u62b1\u7740", "\u8fd9\u4e00\u523b",
      "\u65f6\u95f4\u4eff\u4f5b\u4e5f\u611f\u52a8\u5f97", "\u9759\u6b62\u4e86\u4e0b\u6765",
      "\u8fd9\u65f6\u7684\u5929\u5802\u4e0a", "\u6709\u4e00\u4e2a\u4eba\u6b63\u9759\u9759\u7684",
      "\u770b\u7740\u8fd9\u4e00\u5207", "\u90a3\u4ece\u672a\u6458\u4e0b\u8fc7\u7684\u58a8",
      "\u955c\u4e0b\uff0c\u4e24\u884c\u6cea\u6c34\u6162", "\u6162\u7684\u6d41\u4e86\u4e0b\u6765...", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", "\u656c\u8bf7\u7559\u610f\u6211\u4eec\u7684",
      "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "", "" };
  /**
   * Slot 0 is the player; slots 1 to 3 hold enemies or scene actors and may be replaced or nulled
   * by setEnemyType, clearEnemies and scene step 3.
   */
  public static Actor[] actors;
  /**
   * Index into loadingImages for the splash sequence; loadTimer counts milliseconds toward the
   * next image.
   */
  private int loadStep;
  private int loadTimer;
  /**
   * Drives both processInput and paint: 0 splash, 1 cover, 2 play, 3 NPC talk, 4 key help, 5 menu,
   * 6 loading text, 16 purchase, 19 scripted scene, 20 sound, 21 upgrade, 22 heal; the other
   * values are listed in those switches.
   */
  public static int gameState;
  /**
   * State to return to from key help, the sound panel and the save purchase; set by the code that
   * opens them.
   */
  public static int previousState;
  /**
   * busy and exitRequested must both be true for run to close the MIDlet; busy alone only marks a
   * map load in progress.
   */
  private boolean busy;
  private boolean exitRequested;
  public static GameMap tileMap;
  public static Script dialog;
  public MusicPlayer musicPlayer;
  public static Graphics screenGraphics;
  public static Image backBuffer;
  private Image[] loadingImages;
  private Image coverText;
  private Image coverBackground;
  private Image coverSword;
  private Image coverTitle;
  private static Image numberImage;
  private Image frameImage;
  public static Image itemIcons;
  private Image stateIcons;
  private Image deadNpcImage;
  private Image actorHeadImage;
  private Image frameNameImage;
  private Image systemIcons;
  private Image weaponIcons;
  private Image statusIcons;
  /**
   * True while the in-game menu is up; handleGameKey opens it only when false.
   */
  private boolean menuOpen;
  /**
   * Cursor shared by the tab bar and the system list; reset to 0 whenever menuMode changes.
   */
  private int selectedIndex;
  /**
   * 0 tab bar, 1 status panel, 2 task panel, 3 system list; handleMainMenuKey sets it to
   * selectedIndex + 1.
   */
  private int menuMode;
  public static Random random;
  private Font font;
  /**
   * Which storyTexts entry the current NPC conversation shows; it also picks the action run when
   * the conversation ends.
   */
  private byte selectedStory;
  /**
   * Left edge and width of the NPC dialog box; 100 and 40 mean closed, and drawDialogBox grows
   * them each paint until boxOpened is set.
   */
  private int boxX;
  private int boxWidth;
  private boolean boxOpened;
  /**
   * First-in first-out banner texts; drawMessageBanner shows the head for ten paints, counted by
   * messageTimer, and then drops it.
   */
  private static Vector messageQueue;
  private int messageTimer;
  /**
   * Player input held between frames: 0 none, 1 up, 2 left, 3 down, 4 right, 5 attack;
   * applyMoveCommand acts on it every frame until a key release clears it.
   */
  public static byte moveCommand;
  /**
   * Counter read by tickIdle in state 7, which returns to play once it passes 100.
   */
  public static byte idleTimer;
  public GameMidlet midlet;
  /**
   * Map id saved with the game; value 1 switches drawMap to the NPC layout and handleGameKey to
   * talking instead of attacking, and continuing a saved game passes it to changeMap.
   */
  public static int progress;
  /**
   * Cover menu cursor, kept within 0 to titleItems.length - 1 by handleIntroKey.
   */
  public static int menuChoice;
  /**
   * Cover animation phase: 0 waits for a key, 1 slides title and swords in, 3 slides the selected
   * sword out, 2 shows the menu label and accepts a choice.
   */
  private int introPhase;
  /**
   * confirmShowing and confirmChoice drive the quit prompt of the system list; choice 0 is yes.
   */
  private boolean confirmShowing;
  private int confirmChoice;
  /**
   * Y of the first line in drawScrollText; starts at 320 and drops by one each paint.
   */
  private int scrollOffset;
  /**
   * Actor indices in draw order, re-sorted by posY on each drawMap call while progress is not 1.
   */
  public int[] drawOrder;
  /**
   * Lines of the current conversation or scene text; dialog.scrollIndex is the first one shown.
   */
  public static Vector dialogLines;
  public Thread gameThread;
  public static GameUtil gameUtil;
  private byte animFrame;
  // Queued key events: key codes and 0 for pressed, 1 for released
  public static int[] keyBuffer;
  public static int[] keyStateBuffer;
  /**
   * Number of queued events; changed only inside code synchronized on this canvas.
   */
  public static int keyCount;
  /**
   * Cover sword animation: swordX slides from 240 to 230, swordShift moves the selected sword left
   * by up to 80, and titleY lowers the title from -30 to 10.
   */
  private int swordX;
  private int swordShift;
  private int titleY;
  /**
   * Weapon shown on the upgrade panel (state 21); set to the player's current weapon when the
   * panel opens.
   */
  private int upgradeIndex;
  /**
   * 0 yes, 1 no on the heal panel (state 22).
   */
  private int yesNoIndex;

  /**
   * Counts spawnEnemy calls so a spawn is tried only on every fourth call.
   */
  private static int spawnTimer;

  static {
    String[] options = { "\u662f", "\u5426" };
    keyBuffer = new int[10];
    keyStateBuffer = new int[10];
    keyCount = 0;
  }

  /**
   * Builds the shared objects and splash images before starting gameThread, so run never sees them
   * unset; the game starts in state 0 with the splash sequence.
   */
  public GameCanvas(GameMidlet midlet) {
    this.helpPage = 0;
    this.slotX = new int[] { 40, 280, 160 };
    this.slotY = new int[] { 100, 100, 80 };
    this.slotFlipped = new boolean[] { false, false, false };
    this.tabNames = new String[] { "\u72b6\u6001", "\u4efb\u52a1", "\u7cfb\u7edf" };
    this.menuItems = new String[] { "\u8bb0\u5f55", "\u97f3\u4e50", "\u5e2e\u52a9", "\u9000\u51fa" };
    this.titleItems = new String[] { "\u521d\u5165\u6c5f\u6e56", "\u91cd\u6e29\u5f80\u4e8b", "\u97f3\u4e50\u5f00\u5173",
        " \u5b9d\u5178", " \u5173\u4e8e ", "\u89e3\u7532\u5f52\u7530" };
    String[] labels = { "\u72b6\u6001", "\u88c5\u5907", "\u6280\u80fd", "\u4efb\u52a1", "\u9000\u51fa" };
    this.townNames = new String[] { "", "\u5e73\u5b89\u6751", "\u7af9\u6797", "\u679c\u56ed", "\u6808\u9053", "\u6e2f\u53e3",
        "\u534e\u5c71\u5c0f\u9053", "\u534e\u5c71\u9876" };
    this.questTexts = new String[] { "\u53bb\u6797\u5730\u627e\u6253\u9020\u5377\u8f74",
        "\u5230\u6797\u5730\u6253\u8d25\u4e8c\u5341\u4e2a\u571f\u532a",
        "\u53bb\u679c\u56ed\u627e\u738b\u59d1\u5a18", "\u5230\u679c\u56ed\u6253\u8d25\u571f\u532a\u5934\u76ee",
        "\u53bb\u6e2f\u53e3\u8c03\u67e5", "\u8d76\u56de\u5e73\u5b89\u6751",
        "\u53bb\u534e\u5c71\u5c71\u9876\u627e\u5357\u5929\u9738", "\u6253\u8d25\u5357\u5929\u9738" };
    this.storyTexts = new String[] {
        "\u5982\u679c\u4f60\u6709\u5377\u8f74\u548c\u8db3\u591f\u7684\u9ec4\u6c34\u6676\uff0c\u6211\u5c31\u80fd\u628a\u4f60\u7684\u6b66\u5668\u53d8\u5f97\u66f4\u52a0\u950b\u5229",
        "\u53d7\u4f24\u4e86\u7684\u65f6\u5019\uff0c\u5c31\u6765\u627e\u6211\u5427",
        "\u5feb\u53bb\u5e2e\u94c1\u5320\u627e\u5230\u5377\u8f74\u5427\uff0c\u5c31\u5728\u4e1c\u8fb9\u7684\u6797\u5b50\u91cc",
        "\u4e00\u5b9a\u8981\u628a\u90a3\u4e9b\u571f\u532a\u8d76\u51fa\u53bb",
        "\u6211\u5b9e\u5728\u662f\u653e\u5fc3\u4e0d\u4e0b\u738b\u59d1\u5a18\uff0c\u5feb\u53bb\u627e\u5979\u5427\uff0c\u4e00\u5200",
        "\u64d2\u8d3c\u5148\u64d2\u738b\uff0c\u6253\u8d25\u4ed6\u4eec\u7684\u5934\u76ee\u5c31\u80fd\u5f7b\u5e95\u6253\u51fb\u4ed6\u4eec\u7684\u52bf\u529b",
        "\u53bb\u897f\u8fb9\u7684\u6e2f\u53e3\u770b\u770b\u5427", "......", "......", "......" };
    this.scrollOffset = 320;
    this.drawOrder = new int[4];
    // The thread is created here but started only at the end of the constructor, after every field
    // it reads has been set.
    this.gameThread = new Thread(this);
    this.animFrame = 0;
    this.swordX = 240;
    this.swordShift = 0;
    this.titleY = -30;
    this.midlet = midlet;
    initObjects();
    loadSplashImages();
    gameState = 0;
    this.gameThread.start();
  }

  /**
   * Creates the script, map, actors, random source, back buffer and font; called from the
   * constructor and again when the splash ends, which replaces every actor and the map with fresh
   * objects.
   */
  private final void initObjects() {
    dialog = new Script();
    gameUtil = new GameUtil();
    messageQueue = new Vector();
    this.musicPlayer = new MusicPlayer();
    tileMap = new GameMap(176, 208);
    actors = new Actor[4];
    actors[0] = new Actor(0, 0);
    for (int i = 1; i < 4; ++i) {
      actors[i] = new Actor(1, 1);
    }
    random = new Random();
    this.boxX = 100;
    this.boxWidth = 40;
    // 240 x 320 matches the screen size every draw routine assumes; screenGraphics draws into this
    // image.
    backBuffer = Image.createImage(240, 320);
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    screenGraphics = backBuffer.getGraphics();
    // Identity order before the first sort in drawMap.
    for (int j = 0; j < 4; ++j) {
      this.drawOrder[j] = j;
    }
    dialogLines = new Vector();
  }

  /**
   * An image that fails to load stops the loading of the ones after it; the exception is only
   * printed.
   */
  private final void loadSplashImages() {
    this.loadingImages = new Image[3];
    try {
      this.loadingImages[0] = Image.createImage("/mon.png");
      this.loadingImages[1] = Image.createImage("/sp.png");
      this.loadingImages[2] = Image.createImage("/logo.png");
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
  }

  /**
   * Drops the splash images so they can be collected once the cover is reached.
   */
  private final void releaseSplashImages() {
    this.loadingImages[0] = null;
    this.loadingImages[1] = null;
    this.loadingImages[2] = null;
  }

  /**
   * Cover images are needed by drawCover in state 1 and dropped by releaseCoverImages when a game
   * starts.
   */
  private final void loadCoverImages() {
    try {
      this.coverBackground = Image.createImage("/cover.png");
      this.coverTitle = Image.createImage("/coverTitle.png");
      this.coverSword = Image.createImage("/coverSword.png");
      this.coverText = Image.createImage("/coverText.png");
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
  }

  private void releaseCoverImages() {
    this.coverText = null;
    this.coverBackground = null;
    this.coverSword = null;
    this.coverTitle = null;
  }

  /**
   * Loads the frame, number and item sheets used by drawPanel, drawNumber and the HUD; called once
   * the splash ends.
   */
  private final void loadItemImages() {
    try {
      itemIcons = Image.createImage("/ForgItem.png");
      this.frameImage = Image.createImage("/Frame.png");
      this.stateIcons = Image.createImage("/actorState.png");
      this.deadNpcImage = Image.createImage("/npcDead.png");
      numberImage = Image.createImage("/num.png");
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
  }

  /**
   * Loads the portrait, name, system, weapon and status sheets used by the menu panels.
   */
  private final void loadUiImages() {
    try {
      this.actorHeadImage = Image.createImage("/ActorHead.png");
      Image.createImage("/selectFrame.png");
      itemIcons = Image.createImage("/ForgItem.png");
      this.frameNameImage = Image.createImage("/FrameName.png");
      this.systemIcons = Image.createImage("/SystemIco.png");
      this.weaponIcons = Image.createImage("/Weapon.png");
      this.statusIcons = Image.createImage("/stateIco.png");
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
  }


  /**
   * Requests a repaint and blocks until paint has run, so callers can show a loading screen before
   * a slow load and the game loop paints once per frame.
   */
  private void refresh() {
    this.repaint();
    this.serviceRepaints();
  }

  
  /**
   * Nulls enemy slots 1 to 3; updateGame skips null slots, but drawMap reads all four while
   * progress is not 1, so the slots have to be refilled, for example by setEnemyType, before that
   * happens.
   */
  public static final void clearEnemies() {
    for (int i = 0; i < 3; ++i) {
      actors[i + 1] = null;
    }
  }

  /**
   * Types 2 to 7 fill all three enemy slots with fresh actors of kind type - 2, so type 4 gives
   * kind 2; type 1 and any other value leave the slots unchanged.
   */
  public static final void setEnemyType(int type) {
    switch (type) {
      case 1:
        return;
      case 2:
        for (int i = 0; i < 3; ++i) {
          actors[i + 1] = new Actor(1, 0);
        }
        return;
      case 3:
        for (int i = 0; i < 3; ++i) {
          actors[i + 1] = new Actor(1, 1);
        }
        return;
      case 4:
        for (int i = 0; i < 3; ++i) {
          actors[i + 1] = new Actor(1, 2);
        }
        return;
      case 5:
        for (int i = 0; i < 3; ++i) {
          actors[i + 1] = new Actor(1, 3);
        }
        return;
      case 6:
        for (int i = 0; i < 3; ++i) {
          actors[i + 1] = new Actor(1, 4);
        }
        return;
      case 7:
        for (int i = 0; i < 3; ++i) {
          actors[i + 1] = new Actor(1, 5);
        }
        break;
    }
  }

  /**
   * Key press during play: directions and confirm set moveCommand for applyMoveCommand, soft key 1
   * opens the menu, star and pound open purchase screens, 0 toggles the player between states 0
   * and 7, and 7 and 9 use skills.
   */
  private final void handleGameKey(int keyCode) {
    switch (keyCode) {
      case -6:
        // The menu opens only while menuOpen is false. Leaving the menu through the main-menu
        // back key clears it again.
        if (!this.menuOpen) {
          moveCommand = 0;
          this.menuOpen = true;
          this.menuMode = 0;
          gameState = 5;
        }
        return;
      case -5:
      case KEY_NUM5:
        // Ignored while an attack is already held; the key release in processInput clears
        // moveCommand first.
        if (moveCommand == 5) {
          return;
        }
        // Confirm attacks on every map except 1, where it talks to a touched NPC instead.
        if (progress != 1) {
          moveCommand = 5;
          return;
        }
        this.selectedStory = (byte)this.findTouchedSlot();
        // No NPC touched, so the press does nothing.
        if (this.selectedStory == -1) break;
        gameState = 3;
        moveCommand = 0;
        // Stops movement and puts the player back in state 0 before switching to state 3.
        actors[0].state = 0;
        dialogLines.removeAllElements();
        int j = 0;
        // Split the NPC text into lines of eight characters
        while (true) {
          // Worked example: a 20-character text gives chunks 0-8 and 8-16, then at j = 16 the test
          // 24 >= 20 holds and the last 4 characters form the final line; a 16-character text ends
          // with an 8-character line taken by substring(j).
          if (j + 8 >= this.storyTexts[this.selectedStory].length()) {
            String str = this.storyTexts[this.selectedStory].substring(j);
            dialogLines.addElement(str);
            // Values above 2 are chapter-shifted story indices for the third NPC, so they map back
            // to NPC 2 before indexing slotFlipped.
            byte slot = this.selectedStory;
            if (slot > 2) {
              slot = 2;
            }
            switch (actors[0].facing) {
              case 0:
                this.slotFlipped[slot] = false;
                break;
              case 1:
                this.slotFlipped[slot] = true;
                break;
            }
            break;
          }
          String str = this.storyTexts[this.selectedStory].substring(j, j + 8);
          dialogLines.addElement(str);
          j += 8;
        }
        break;
      case -4:
      case KEY_NUM6:
        moveCommand = 4;
        return;
      case -3:
      case KEY_NUM4:
        moveCommand = 2;
        return;
      case -2:
      case KEY_NUM8:
        moveCommand = 3;
        return;
      case -1:
      case KEY_NUM2:
        moveCommand = 1;
        return;
      // Pound and star leave previousState untouched; back from the purchase screen returns
      // straight to play for these two.
      case KEY_POUND:
        buyPending = true;
        gameState = 16;
        break;
      case KEY_STAR:
        craftPending = true;
        gameState = 16;
        return;
      case KEY_NUM0:
        // Toggles between state 7 with animation 11 and state 0 with animation 0; any other player
        // state ignores the key.
        if (actors[0].state == 7) {
          actors[0].state = 0;
          actors[0].setAnimation(0, false);
          return;
        }
        if (actors[0].state != 0)
          break;
        actors[0].state = 7;
        actors[0].setAnimation(11, false);
        return;
      case KEY_NUM1:
        return;
      case KEY_NUM3:
        return;
      case KEY_NUM7:
        actors[0].useSkill(0);
        return;
      case KEY_NUM9:
        actors[0].useSkill(1);
        return;
    }
  }

  /**
   * Tab bar of the menu: right and left cycle over three tabs, confirm opens mode selectedIndex +
   * 1 (tab 0 the status panel, 1 the task panel, 2 the system list), and the right soft key closes
   * the menu and returns to play.
   */
  private final void handleMainMenuKey(int keyCode) {
    switch (keyCode) {
      case -7:
        this.menuOpen = false;
        actors[0].state = 0;
        gameState = 2;
        return;
      case -6:
      case -5:
      case KEY_NUM5:
        // selectedIndex is reset because the opened panel uses it as its own cursor.
        this.menuMode = (this.selectedIndex + 1);
        this.selectedIndex = 0;
        return;
      case -4:
        // Example: right from tab 2 gives 3, which wraps to 0.
        ++this.selectedIndex;
        if (this.selectedIndex <= 2)
          break;
        this.selectedIndex = 0;
        break;
      case -3:
        --this.selectedIndex;
        if (this.selectedIndex >= 0)
          break;
        this.selectedIndex = 2;
        return;
      case -1:
        return;
    }
  }

  private final void handleSubMenuKey(int keyCode) {
    // Routes a menu key to the handler for menuMode; modes outside 0 to 3 ignore the key.
    switch (this.menuMode) {
      case 0:
        handleMainMenuKey(keyCode);
        return;
      case 1:
        handleStatusKey(keyCode);
        return;
      case 2:
        handleTaskKey(keyCode);
        return;
      case 3:
        handleMenuKey(keyCode);
      default:
    }
  }

  /**
   * The task panel reacts only to the back key, which returns to the tab bar.
   */
  private final void handleTaskKey(int keyCode) {
    switch (keyCode) {
      case -7:
        this.menuMode = 0;
        this.selectedIndex = 0;
        return;
      case -5:
      case KEY_NUM5:
        return;
      case -4:
      case KEY_NUM6:
        return;
      case -3:
      case KEY_NUM4:
        return;
    }
  }

  /**
   * Left and right cycle the shown weapon within 0..weaponCount-1.
   */
  private final void handleStatusKey(int keyCode) {
    switch (keyCode) {
      case -7:
        this.menuMode = 0;
        this.selectedIndex = 0;
        return;
      case -5:
      case KEY_NUM5:
        return;
      case -4:
      case KEY_NUM6:
        actors[0].weaponIndex++;
        if (actors[0].weaponIndex <= actors[0].weaponCount - 1)
          break;
        // Example: with weaponCount 3, right from index 2 gives 3 and wraps to 0.
        actors[0].weaponIndex = 0;
        return;
      case -3:
      case KEY_NUM4:
        actors[0].weaponIndex--;
        if (actors[0].weaponIndex >= 0)
          break;
        actors[0].weaponIndex = (actors[0].weaponCount - 1);
        return;
    }
  }

  /**
   * Shows the sound on/off label; two arrow parts above and below it move apart by animFrame,
   * which cycles 0, 1, 2 on successive paints.
   */
  private final void drawSoundPanel(Graphics graphics) {
    drawPanel(graphics, 56, 116, 128, 88);
    graphics.setColor(0, 0, 0);
    graphics.drawString("\u72b6\u6001", 72, 152, 20);
    if (soundOn) {
      graphics.drawString("\u5f00", 138, 152, 20);
    } else {
      graphics.drawString("\u5173", 138, 152, 20);
    }
    GameUtil.drawRegion(graphics, this.frameNameImage, 141, 143 - this.animFrame, 26, 6, 9, 6, 0, 0);
    GameUtil.drawRegion(graphics, this.frameNameImage, 141, 171 + this.animFrame, 26, 0, 9, 6, 0, 0);
    ++this.animFrame;
    if (this.animFrame <= 2)
      return;
    this.animFrame = 0;
  }

  /**
   * Confirm, up or down toggle soundOn and start or stop the music; back returns to previousState.
   * saveSettings runs after every key, changed or not, so the store always holds the current flag.
   */
  private final void handleSoundKey(int keyCode) {
    switch (keyCode) {
      case -7:
        gameState = previousState;
        break;
      case -5:
      case KEY_NUM5:
        soundOn = !soundOn;
        if (soundOn) {
          this.musicPlayer.play(0, -1);
        } else {
          this.musicPlayer.stop();
        }
        break;
      case -2:
      case -1:
      case KEY_NUM2:
      case KEY_NUM8:
        soundOn = !soundOn;
        if (soundOn) {
          this.musicPlayer.play(0, -1);
        } else
          this.musicPlayer.stop();
        break;
      default:
    }
    saveSettings();
  }

  /**
   * System list (menuMode 3): up and down move over menuItems, confirm acts on the entry, and back
   * first hides the quit prompt before returning to the tab bar.
   */
  private final void handleMenuKey(int keyCode) {
    switch (keyCode) {
      case -7:
        if (this.confirmShowing) {
          this.confirmShowing = false;
        } else {
          this.menuMode = 0;
          this.selectedIndex = 0;
        }
        return;
      case -6:
      case -5:
      case KEY_NUM5:

        // Index 0 opens the purchase screen with savePending, 1 the sound panel, 2 the key help, 3
        // the quit prompt.
        switch (this.selectedIndex) {
          case 0:
            savePending = true;
            previousState = gameState;
            gameState = 16;
            break;
          case 1:
            previousState = gameState;
            gameState = 20;
            break;
          case 2:
            previousState = gameState;
            gameState = 4;
            break;
          case 3:
            // Quitting takes two confirms: the first shows the prompt, the second acts on
            // confirmChoice, where 0 releases resources and 1 hides the prompt.
            if (this.confirmShowing) {
              if (this.confirmChoice == 0) {
                releaseResources();
              } else {
                this.confirmShowing = false;
              }
            } else {
              this.confirmShowing = true;
            }
            break;
        }
        return;
      // Left and right move the yes/no choice only while the prompt is shown.
      case -4:
        if (!this.confirmShowing)
          break;
        ++this.confirmChoice;
        if (this.confirmChoice <= 1)
          break;
        this.confirmChoice = 0;
        return;
      case -3:
        if (!this.confirmShowing)
          break;
        --this.confirmChoice;
        if (this.confirmChoice >= 0)
          break;
        this.confirmChoice = 1;
        return;
      // Example with four items: down from 3 wraps to 0, and up from 0 wraps to 3.
      case -2:
        ++this.selectedIndex;
        if (this.selectedIndex <= this.menuItems.length - 1)
          break;
        this.selectedIndex = 0;
        return;
      case -1:
        --this.selectedIndex;
        if (this.selectedIndex >= 0)
          break;
        this.selectedIndex = (this.menuItems.length - 1);
        return;
    }
  }

  /**
   * NPC conversation (state 3): the first confirm finishes the opening animation, later ones page
   * two lines at a time, and the press after the last page runs the NPC's action and closes the
   * box.
   */
  private final void handleDialogKey(int keyCode) {
    switch (keyCode) {
      case -5:
      case KEY_NUM5:
        if (!this.boxOpened) {
          this.boxX = 8;
          this.boxWidth = 164;
          this.boxOpened = true;
          return;
        }
        // Example with five lines: scrollIndex goes 0, 2, 4; at 4 the test 4 < 3 fails and the
        // conversation ends.
        if (dialog.scrollIndex < dialogLines.size() - 2) {
          dialog.scrollIndex += 2;
          return;
        }
        dialogLines.removeAllElements();
        // Story 0 opens the upgrade panel on the current weapon, story 1 refills health and clears
        // energy, and every other story returns to play.
        switch (this.selectedStory) {
          case 0:
            gameState = 21;
            upgradeIndex = actors[0].weaponIndex;
            break;
          case 1:
            actors[0].health = actors[0].maxHealth;
            actors[0].energy = 0;
            gameState = 2;
            showMessage("\u4f53\u529b\u6062\u590d");
            break;
          case 2:
            gameState = 2;
            break;
          default:
            gameState = 2;
            break;
        }
        // Back to the closed size so the next conversation animates open from the start.
        dialog.scrollIndex = 0;
        this.boxOpened = false;
        this.boxX = 100;
        this.boxWidth = 40;
        break;
    }
  }

  /**
   * Any confirm or soft key loads map 1 without the town-name screen and shows the state-13 note
   * over it; changeMap sets state 2, which is overwritten here.
   */
  private final void handleCancelKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
      case KEY_NUM5:
        changeMap(1, true);
        gameState = 13;
        if (soundOn) {
          this.musicPlayer.play(0, -1);
        }
        break;
      default:
    }
  }

  private final void handleNoticeKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
      case KEY_NUM5:
        gameState = 2;
        break;
      default:
    }
  }

  /**
   * Back returns to the cover, to the menu the save came from, or to play, depending on which
   * purchase is pending. Left and right
   * switch between the two help pages.
   */
  private final void handlePurchaseKey(int keyCode) {
    switch (keyCode) {
      case -7:
        if (startPending) {
          gameState = 1;
        } else if (savePending) {
          gameState = previousState;
        } else if (craftPending) {
          gameState = 2;
        } else if (buyPending) {
          gameState = 2;
        }
        // A flag holds only while its purchase screen is up.
        startPending = savePending = craftPending = buyPending = false;
        return;
      case -6:
      case -5:
      case KEY_NUM5:
        if (startPending) {
          // Each && stops at the first failed send, which skips the rest and leaves the flag set;
          // the start purchase needs two sent messages, the others three.
          if (sendSms(smsNumber, smsCodeA) && sendSms(smsNumber, smsCodeA)) {
            startPending = false;
            // Only the start purchase clears its flag and leaves the screen; after the others the
            // screen stays in state 16 until back is pressed.
            enterScene();
          }
        } else if (savePending) {
          if (sendSms(smsNumber, smsCodeB) && sendSms(smsNumber, smsCodeB) && sendSms(smsNumber, smsCodeB))
            saveGame();
        } else if (craftPending) {
          if (sendSms(smsNumber, smsCodeC) && sendSms(smsNumber, smsCodeC) && sendSms(smsNumber, smsCodeC))
            actors[0].levelUp();
        } else {
          // No flag set, so confirm does nothing.
          if (!buyPending)
            return;
          if (sendSms(smsNumber, smsCodeD) && sendSms(smsNumber, smsCodeD) && sendSms(smsNumber, smsCodeD)) {
            actors[0].skillPoints += 1;
            actors[0].skillProgress += 10;
          }
        }
        break;
      case -4:
      case -2:
        this.helpPage = 1;
        return;
      case -3:
      case -1:
        this.helpPage = 0;
        return;
      default:
    }
  }

  /**
   * Key help only listens for the back key.
   */
  private final void handleBackKey(int keyCode) {
    switch (keyCode) {
      case -7:
        gameState = previousState;
    }
  }

  /**
   * Switches to state 6 so the black loading screen shows text; callers follow with refresh to
   * paint it at once.
   */
  private void setLoadingText(String text) {
    loadingText = text;
    gameState = 6;
  }

  /**
   * Starts a new game: paints the loading screen, frees the cover images, loads map 6 without the
   * town-name screen, restarts music if it is on and enters state 19, where updateGame feeds the
   * scene script.
   */
  private final void enterScene() {
    setLoadingText("\u52a0\u8f7d\u4e2d");
    refresh();
    // busy is set only for the length of the load; exit also needs exitRequested.
    this.busy = true;
    releaseCoverImages();
    changeMap(6, true);
    if (soundOn) {
      this.musicPlayer.play(0, -1);
    }
    gameState = 19;
    this.busy = false;
  }

  /**
   * Cover screen: confirm in phase 0 starts the slide-in, phases 1 and 3 ignore it, and phase 2
   * acts on menuChoice. Up and down change menuChoice only once the menu is shown and restart the
   * selected sword's slide.
   */
  private final void handleIntroKey(int keyCode) {
    switch (keyCode) {
      case -6:
      case -5:
      case KEY_NUM5:
        switch (this.introPhase) {
          case 0:
            this.introPhase = 1;
            return;
          case 1:
            return;
          case 2:
            // 0 new game through the start purchase, 1 continue from the save, 2 sound panel, 3
            // and 4 key help, 5 quit; previousState 1 makes back return to the cover.
            switch (menuChoice) {
              case 0:
                previousState = 1;
                gameState = 16;
                startPending = true;
                return;
              case 1:
                // loadGame fills the player and script fields first; changeMap then loads map
                // progress and paints its town name.
                if (!loadGame()) {
                  showMessage("\u6ca1\u6709\u8bb0\u5f55");
                  return;
                }
                this.busy = true;
                releaseCoverImages();
                changeMap(progress, false);
                if (soundOn) {
                  this.musicPlayer.play(0, -1);
                }
                gameState = 2;
                this.busy = false;
                return;
              case 2:
                previousState = 1;
                gameState = 20;
                return;
              case 3:
                previousState = 1;
                gameState = 4;
                return;
              case 4:
                previousState = 1;
                gameState = 4;
                return;
              case 5:
                releaseResources();
                return;
              default:
                return;
            }
          default:
            return;
        }
      case -2:
        if ((this.introPhase != 2) && (this.introPhase != 3))
          break;
        // Example with six items: down from 5 gives 6, which wraps to 0.
        menuChoice += 1;
        this.introPhase = 3;
        this.swordShift = 0;
        if (menuChoice < this.titleItems.length)
          break;
        menuChoice = 0;
        return;
      case -1:
        if ((this.introPhase != 2) && (this.introPhase != 3))
          break;
        menuChoice -= 1;
        this.introPhase = 3;
        this.swordShift = 0;
        if (menuChoice >= 0)
          break;
        menuChoice = (this.titleItems.length - 1);
        return;
    }
  }

  /**
   * Skips the rest of the splash: does the same work as the timer path in updateGame state 0 and
   * goes straight to the cover.
   */
  private final void handleSplashKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
      case KEY_NUM5:
        releaseSplashImages();
        initObjects();
        this.loadStep = 0;
        loadCoverImages();
        loadUiImages();
        loadItemImages();
        loadSettings();
        gameState = 1;
        break;
      default:
    }
  }

  /**
   * Appends a press (state 0) at index keyCount. The game thread consumes from index 0 in
   * processInput. The buffers hold 10 entries; an event that finds them full is dropped.
   */
  public final void keyPressed(int keyCode) {
    queueKey(keyCode, 0);
  }

  /**
   * Runs on the UI thread; keyCount equal to keyBuffer.length means the queue is full and the
   * event is lost. Synchronizing on this pairs with the shift at the end of processInput.
   */
  private synchronized void queueKey(int keyCode, int state) {
    if (keyCount == keyBuffer.length)
      return;
    keyBuffer[keyCount] = keyCode;
    keyStateBuffer[keyCount] = state;
    ++keyCount;
  }

  /**
   * Any key press in state 19 reaches here: step 6 advances one line per press and step 9 three;
   * once the last page is passed, the index resets and dialogStep 0 hands control back to the
   * script.
   */
  private final void advanceDialog() {
    switch (dialogStep) {
      case 6:
        if (dialog.scrollIndex < dialogLines.size() - 1) {
          dialog.scrollIndex += 1;
          return;
        }
        dialog.scrollIndex = 0;
        dialogStep = 0;
        break;
      case 9:
        // Example with seven lines: the index goes 0, 3, 6; at 6 the test 6 < 4 fails, so the next
        // press ends the step.
        if (dialog.scrollIndex < dialogLines.size() - 3) {
          dialog.scrollIndex += 3;
          return;
        }
        dialog.scrollIndex = 0;
        dialog.portrait = null;
        dialogStep = 0;
        break;
    }
  }

  /**
   * Any confirm or soft key skips the ending scroll straight to the credits.
   */
  private final void handleEndingKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
      case KEY_NUM5:
        gameState = 15;
        break;
      default:
    }
  }

  /**
   * Credits lead to state 15 again, so these keys leave the screen as it is.
   */
  private final void handleCreditsKey(int keyCode) {
    switch (keyCode) {
      case -7:
      case -6:
      case -5:
      case KEY_NUM5:
        gameState = 15;
        break;
      default:
    }
  }

  /**
   * Right soft key returns to the cover; confirm sends one start message and starts the game only
   * if it went through.
   */
  private final void handleRepairKey(int keyCode) {
    switch (keyCode) {
      case -7:
        gameState = 1;
        break;
      case -6:
      case -5:
      case KEY_NUM5:
        if (sendSms(smsNumber, smsCodeA))
          enterScene();
        return;
      default:
    }
  }

  /**
   * Releases are queued with state 1; processInput uses them during play to stop movement or
   * attacks.
   */
  public final void keyReleased(int keyCode) {
    queueKey(keyCode, 1);
  }

  /**
   * Draws the three NPCs of map 1 relative to the camera, each only while its x lies strictly
   * inside the 240-pixel view. From chapter 5 NPC 2 is drawn with the dead image aligned to the
   * bottom of the NPC frame; otherwise each NPC gets a grey ellipse shadow at its feet and the 14
   * x 35 frame i of npcImage, mirrored per slotFlipped.
   */
  private final void drawSlots(Graphics graphics) {
    for (int i = 0; i < 3; ++i) {
      if (i == 2) {
        if (Script.chapter >= 5) {
          if ((this.slotX[i] > GameMap.scrollX) && (this.slotX[i] < GameMap.scrollX + 240)) {
            graphics.drawImage(this.deadNpcImage, this.slotX[i] - GameMap.scrollX,
                this.slotY[i] + tileMap.npcImage.getHeight() - this.deadNpcImage.getHeight() - GameMap.scrollY, 20);
          }
        } else if ((this.slotX[i] > GameMap.scrollX) && (this.slotX[i] < GameMap.scrollX + 240)) {
          graphics.setColor(88, 89, 89);
          graphics.fillArc(this.slotX[i] - 2 - GameMap.scrollX,
              this.slotY[i] + tileMap.npcImage.getHeight() - 5 - GameMap.scrollY, 20, 7, 0, 360);
          if (!this.slotFlipped[i])
            GameUtil.drawPart(graphics, tileMap.npcImage, this.slotX[i] - GameMap.scrollX, this.slotY[i] - GameMap.scrollY, i
                * 14, 0, 14, 35, false);
          else
            GameUtil.drawPart(graphics, tileMap.npcImage, this.slotX[i] - GameMap.scrollX, this.slotY[i] - GameMap.scrollY, i
                * 14, 0, 14, 35, true);

        }

      } else if ((this.slotX[i] > GameMap.scrollX) && (this.slotX[i] < GameMap.scrollX + 240)) {
        graphics.setColor(88, 89, 89);
        graphics.fillArc(this.slotX[i] - 2 - GameMap.scrollX,
            this.slotY[i] + tileMap.npcImage.getHeight() - 5 - GameMap.scrollY, 20, 7, 0, 360);
        if (!this.slotFlipped[i])
          GameUtil.drawPart(graphics, tileMap.npcImage, this.slotX[i] - GameMap.scrollX, this.slotY[i] - GameMap.scrollY, i * 14,
              0, 14, 35, false);
        else
          GameUtil.drawPart(graphics, tileMap.npcImage, this.slotX[i] - GameMap.scrollX, this.slotY[i] - GameMap.scrollY, i * 14,
              0, 14, 35, true);

      }

    }

  }

  /**
   * Paints the map, then either the NPCs and the player (progress 1) or all four actors in posY
   * order, then the HUD except during scripted scenes.
   */
  private final void drawMap(Graphics graphics) {
    tileMap.paint(graphics);
    if (progress == 1) {
      drawSlots(graphics);
    }
    if (progress != 1) {
      // Sort actors by vertical position so lower ones are drawn on top
      for (int i = 0; i < this.drawOrder.length - 1; ++i) {
        for (int k = i + 1; k < this.drawOrder.length; ++k) {
          // Swaps whenever an earlier entry lies further down, leaving indices in ascending posY;
          // the order is kept between frames, so a nearly sorted list needs few swaps.
          if (actors[this.drawOrder[i]].posY <= actors[this.drawOrder[k]].posY)
            continue;
          int swap = this.drawOrder[i];
          this.drawOrder[i] = this.drawOrder[k];
          this.drawOrder[k] = swap;
        }
      }
      // Actors in state -1 are sorted with the rest but not rendered.
      for (int j = 0; j < this.drawOrder.length; ++j)
        if (actors[this.drawOrder[j]].state != -1)
          actors[this.drawOrder[j]].render(graphics);
    } else {
      actors[0].render(graphics);
    }
    // No HUD in state 19, so scenes use the full screen.
    if (gameState != 19) {
      GameUtil.drawRegion(graphics, this.stateIcons, 3, 3, 0, 0, 32, 32, 0, 0);
      GameUtil.drawRegion(graphics, this.stateIcons, 35, 5, 0, 33, 45, 12, 0, 0);
      GameUtil.drawRegion(graphics, this.stateIcons, 35, 20, 0, 33, 45, 12, 0, 0);

      graphics.setColor(255, 0, 0);
      // Bar widths scale to 38 px: health 50 of 200 gives 38 * 50 / 200 = 9 px after integer
      // division; energy is measured out of 100.
      graphics.fillRect(37, 8, 38 * actors[0].health / actors[0].maxHealth, 5);
      graphics.setColor(255, 255, 0);
      graphics.fillRect(37, 23, 38 * actors[0].energy / 100, 5);
    }
  }

  /**
   * Tab bar: a highlight square behind the selected one of three icons at x 70, 106 and 143, the
   * framed box, and the tab name in a small panel below.
   */
  private final void drawTabBar(Graphics graphics) {
    String tab = this.tabNames[this.selectedIndex];
    graphics.setColor(177, 130, 81);
    graphics.fillRect(56, 96, 128, 40);

    graphics.setColor(208, 170, 131);

    switch(this.selectedIndex)
    {
    case 0:
    	graphics.fillRect(70 , 103, 26, 26);
    	break;
    case 1:
    	graphics.fillRect(70 + (36), 103, 26, 26);
    	break;
    case 2:
    	graphics.fillRect(70 + (73), 103, 26, 26);
    	break;
    default:break;
    }
    GameUtil.drawPart(graphics, this.systemIcons, 70 + 4, 103 + 3, 20, 0, 20, 20, false);
    GameUtil.drawPart(graphics, this.systemIcons, 70 + 4 + 36, 103 + 3, 40, 0, 20, 20, false);
    GameUtil.drawPart(graphics, this.systemIcons, 146, 103 + 3, 0, 0, 20, 20, false);

    GameUtil.drawRegion(graphics, this.frameImage, 56, 96, 0, 0, 20, 20, 0, 0);
    GameUtil.drawRegion(graphics, this.frameImage, 164, 96, 0, 0, 20, 20, 1, 0);
    GameUtil.drawRegion(graphics, this.frameImage, 56, 116, 0, 0, 20, 20, 2, 0);
    GameUtil.drawRegion(graphics, this.frameImage, 164, 116, 0, 0, 20, 20, 1, 90);

    graphics.setColor(147, 117, 9);
    graphics.drawLine(76, 96, 164, 96);
    graphics.drawLine(76, 135, 164, 135);
    graphics.drawLine(56, 116, 56, 116);
    graphics.drawLine(183, 116, 183, 116);

    graphics.setColor(255, 234, 0);
    graphics.drawLine(76, 97, 164, 97);
    graphics.drawLine(76, 134, 164, 134);
    graphics.drawLine(57, 116, 57, 116);
    graphics.drawLine(182, 116, 182, 116);

    graphics.setColor(0, 0, 0);
    graphics.drawLine(76, 98, 164, 98);
    graphics.drawLine(76, 133, 164, 133);
    graphics.drawLine(58, 116, 58, 116);
    graphics.drawLine(181, 116, 181, 116);

    drawPanel(graphics, 90, 190, 60, 30);
    graphics.setColor(255, 255, 255);
    graphics.drawString(tab, 120, 196, 17);
  }

  private final void drawMenuItems(Graphics graphics) {
    drawPanel(graphics, 56, 96, 128, 128);
    // Centers the items in the 128 px panel: four items of 20 px leave 48, half of that is 24, so
    // the items sit at y 120, 140, 160 and 180.
    int i = 128 - (this.menuItems.length * 20);
    i = (i >> 1);
    for (int j = 0; j < this.menuItems.length; ++j) {
      if (j == this.selectedIndex) {
        drawOutlinedText(graphics, this.menuItems[j], 120, 96 + (j * 20) + i, 16771584, 5454110, 17);

        graphics.setColor(35064);
        // Dots either side of the selected label, placed by half its length times 16 px; for a
        // two-character label the left dot is at 120 - 16 - 9 = 95.
        graphics.fillArc(120 - ((this.menuItems[j].length() >> 1) * 16) - 9, 96 + (j * 20) + 5 + i, 5, 5, 0, 360);
        graphics.fillArc(120 + ((this.menuItems[j].length() >> 1) * 16) + 2, 96 + (j * 20) + 5 + i, 5, 5, 0, 360);
      } else {
        drawOutlinedText(graphics, this.menuItems[j], 120, 96 + (j * 20) + i, 13281413, 5454110, 17);
      }
    }

    if (this.confirmShowing)
      drawConfirmPrompt(graphics);
  }

  /**
   * Status panel: portrait, level, the current weapon with moving arrows when more than one is
   * owned, that weapon's label, level and damage, and the two counters skillProgress and
   * skillPoints.
   */
  private final void drawStatusPanel(Graphics graphics) {
    drawPanel(graphics, 56, 96, 128, 128);
    graphics.drawImage(this.actorHeadImage, 59, 100, 20);
    GameUtil.drawPart(graphics, this.frameNameImage, 144, 102, 6, 0, 20, 10, false);
    graphics.setColor(255, 234, 0);
    graphics.drawRect(131, 110, 44, 18);
    graphics.drawRect(131, 128, 44, 18);
    GameUtil.drawPart(graphics, this.statusIcons, 141, 113, 12, 0, 12, 12, false);
    drawNumber(graphics, actors[0].level, 156, 113);
    graphics.drawString("\u4e00\u5200", 153, 128, 17);
    graphics.setColor(255, 234, 0);
    graphics.drawRect(137, 149, 32, 32);
    graphics.setColor(255, 234, 0);
    graphics.drawLine(58, 184, 182, 184);
    graphics.setColor(0, 0, 0);
    graphics.drawLine(58, 185, 182, 185);
    GameUtil.drawPart(graphics, this.weaponIcons, 141, 153, actors[0].weaponIndex * 23, 0, 23, 25, false);
    if (actors[0].weaponCount > 1) {
      // currentTimeMillis % 3 gives a 0 to 2 pixel offset, so the arrows shake with the clock
      // rather than with frames.
      int i = (int)(System.currentTimeMillis() % 3L);
      GameUtil.drawPart(graphics, this.frameNameImage, 128 - i, 161, 0, 0, 6, 10, false);
      GameUtil.drawPart(graphics, this.frameNameImage, 173 + i, 161, 0, 0, 6, 10, true);
    }
    graphics.setColor(255, 255, 255);
    graphics.drawString(Actor.skillLabels[actors[0].weaponIndex], 60, 187, 20);
    GameUtil.drawPart(graphics, this.statusIcons, 94, 187, 12, 0, 12, 12, false);
    drawNumber(graphics, actors[0].skillLevels[actors[0].weaponIndex], 110, 189);
    GameUtil.drawPart(graphics, this.statusIcons, 94, 205, 0, 0, 12, 12, false);
    drawNumber(graphics, actors[0].skillDamages[actors[0].weaponIndex], 110, 207);
    graphics.setColor(255, 234, 0);
    graphics.drawLine(133, 186, 133, 221);
    GameUtil.drawPart(graphics, itemIcons, 136, 187, 0, 0, 15, 15, false);
    drawNumber(graphics, actors[0].skillProgress, 156, 189);
    GameUtil.drawPart(graphics, itemIcons, 136, 205, 15, 0, 16, 16, false);
    drawNumber(graphics, actors[0].skillPoints, 156, 207);
  }

  /**
   * Draws number with 9 x 11 digit cells from numberImage, digit d taken from x 9 * d. For each
   * digit value it draws every position holding it, so 105 puts 1 at x, 0 at x + 9 and 5 at x +
   * 18; a minus sign matches no digit and leaves a gap.
   */
  private static void drawNumber(Graphics draw, int number, int x, int y) {
    char[] digits = Integer.toString(number).toCharArray();
    for (int i = 0; i < 10; ++i) {
      for (int j = 0; j < digits.length; ++j) {
        if ((i + 48) != digits[j])
        continue;
        GameUtil.drawPart(draw, numberImage, x + (9 * j), y, i * 9, 0, 9, 11, false);
      }
    }
  }

  /**
   * Works like drawNumber but also draws '/' from the cell at x 90; used for the count/total task
   * progress.
   */
  private static void drawSlashText(Graphics graphics, String text, int x, int y) {
    char[] chars = text.toCharArray();
    for (int i = 0; i < 10; ++i)
      for (int j = 0; j < chars.length; ++j)
        if (chars[j] == '/')
          GameUtil.drawPart(graphics, numberImage, x + (9 * j), y, 90, 0, 9, 11, false);
        else
          if ((i + 48) != chars[j])
            continue;
          else
            GameUtil.drawPart(graphics, numberImage, x + (9 * j), y, i * 9, 0, 9, 11, false);
  }

  /**
   * Task panel: the chapter's task text in four-character lines, then either the done message or,
   * for a counted task, count/total.
   */
  private final void drawTaskPanel(Graphics draw) {
    drawPanel(draw, 56, 96, 128, 128);
    draw.setColor(255, 0, 0);
    draw.drawString("\u4efb\u52a1\u63d0\u793a", 120, 116, 17);
    draw.setColor(255, 255, 255);
    int line;
    for (line = 0; line < this.questTexts[Script.chapter].length() / 4; ++line) {
      draw.drawString(this.questTexts[Script.chapter].substring(line * 4, (line * 4) + 4), 120, 136 + (line * 20),
          17);
    }
    draw.drawString(this.questTexts[Script.chapter].substring((line * 4),
        this.questTexts[Script.chapter].length()), 120, 136 + (line * 20), 17);
    if (Script.questDone) {
      draw.drawString("\u4efb\u52a1\u5b8c\u6210", 120, 194, 17);
      return;
    } else if ((dialog.taskState == 1) && (dialog.taskTotal > 1)) {
      String strNum = dialog.taskCount + "/" + dialog.taskTotal;
      drawSlashText(draw, strNum, 120 - ((strNum.length() * 9) / 2), 208);
    }
  }

  /**
   * Fills the panel colour, draws the four 20 px frame corners using drawRegion's transform
   * arguments for the mirrored ones, then three-pixel borders of dark, yellow and black lines
   * between them; corners overlap when width or height is below 40.
   */
  private final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(177, 130, 81);
    graphics.fillRect(x, y, width, height);
    GameUtil.drawRegion(graphics, this.frameImage, x, y, 0, 0, 20, 20, 0, 0);
    GameUtil.drawRegion(graphics, this.frameImage, x + width - 20, y, 0, 0, 20, 20, 1, 0);
    GameUtil.drawRegion(graphics, this.frameImage, x, y + height - 20, 0, 0, 20, 20, 2, 0);
    GameUtil.drawRegion(graphics, this.frameImage, x + width - 20, y + height - 20, 0, 0, 20, 20, 1, 90);
    graphics.setColor(147, 117, 9);
    graphics.drawLine(x + 20, y, x + width - 20, y);
    graphics.drawLine(x + 20, y + height - 1, x + width - 20, y + height - 1);
    graphics.drawLine(x, y + 20, x, y + height - 20);
    graphics.drawLine(x + width - 1, y + 20, x + width - 1, y + height - 20);
    graphics.setColor(255, 234, 0);
    graphics.drawLine(x + 20, y + 1, x + width - 20, y + 1);
    graphics.drawLine(x + 20, y + height - 2, x + width - 20, y + height - 2);
    graphics.drawLine(x + 1, y + 20, x + 1, y + height - 20);
    graphics.drawLine(x + width - 2, y + 20, x + width - 2, y + height - 20);
    graphics.setColor(0, 0, 0);
    graphics.drawLine(x + 20, y + 2, x + width - 20, y + 2);
    graphics.drawLine(x + 20, y + height - 3, x + width - 20, y + height - 3);
    graphics.drawLine(x + 2, y + 20, x + 2, y + height - 20);
    graphics.drawLine(x + width - 3, y + 20, x + width - 3, y + height - 20);
  }

  /**
   * Draws the panel for menuMode, mirroring the routing in handleSubMenuKey.
   */
  private final void drawSubMenu(Graphics graphics) {
    switch (this.menuMode) {
      case 0:
        drawTabBar(graphics);
        return;
      case 1:
        drawStatusPanel(graphics);
        return;
      case 2:
        drawTaskPanel(graphics);
        return;
      case 3:
        drawMenuItems(graphics);
      default:
    }
  }

  /**
   * Panel width is 16 px per character plus 26, centred on x 120; 4 characters give width 90
   * starting at 120 - 32 - 13 = 75. On the eleventh paint the message is removed and nothing is
   * drawn that frame.
   */
  private void drawMessageBanner(Graphics graphics) {
    if (messageQueue.size() == 0)
      return;
    String str = messageQueue.elementAt(0).toString();
    int x = 120 - ((str.length() * 16) / 2) - 13;
    int width = str.length() * 16 + 26;
    if (this.messageTimer < 10) {
      drawPanel(graphics, x - 4, 278, width + 8, 30);
      graphics.setColor(255, 0, 0);
      this.messageTimer += 1;
      graphics.drawString(str, x + 12, 284, 20);
      return;
    }
    this.messageTimer = 0;
    messageQueue.removeElementAt(0);
  }

  private void drawLoadingScreen(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(255, 255, 255);
    graphics.drawString(loadingText, 120, 152, 17);
    graphics.setColor(0, 0, 0);
  }

  /**
   * Starting from boxX 100 and boxWidth 40, it takes 16 frames to open (boxX 4, width 232 + 4).
   * A confirm press jumps straight to the open size.
   */
  private void drawDialogBox(Graphics graphics) {
    if (!this.boxOpened) {
      // Grow the box until it reaches full size
      this.boxX -= 6;
      this.boxWidth += 12;
      if (this.boxX <= 8)
        this.boxOpened = true;
      graphics.setColor(186, 112, 59);
      drawPanel(graphics, this.boxX - 2, 268, this.boxWidth + 4, 44);
      graphics.setColor(0, 0, 0);
      return;
    }
    graphics.setColor(186, 112, 59);
    drawPanel(graphics, this.boxX - 2, 268, this.boxWidth + 4, 44);
    graphics.setColor(0, 0, 0);
    String first = "";
    String second = "";
    // Shows two lines starting at scrollIndex; lines past the end stay empty strings.
    if (dialog.scrollIndex < dialogLines.size())
      first = (String)dialogLines.elementAt(dialog.scrollIndex);
    if (dialog.scrollIndex + 1 < dialogLines.size()) {
      second = (String)dialogLines.elementAt(dialog.scrollIndex + 1);
    }
    graphics.drawString(first, 25, 271, 20);
    graphics.drawString(second, 25, 291, 20);
  }

  /**
   * Besides drawing, advances the intro animation on each paint: phase 1 lowers the title 2 px per
   * paint from -30 to 10 (20 paints), then moves the swords from 240 to 230 (5 paints), then
   * enters phase 3.
   */
  private final void drawCover(Graphics draw) {
    draw.drawImage(this.coverBackground, 0, 0, 20);
    draw.drawImage(this.coverTitle, 120, this.titleY, 17);
    // From phase 1 on, one sword per menu item is drawn at swordX; phases 2 and 3 draw the
    // selected one again at its shifted place.
    if (this.introPhase > 0) {
      for (int i = 0; i < this.titleItems.length; ++i)
        draw.drawImage(this.coverSword, this.swordX, 40 + (25 * i), 20);
    }
    switch (this.introPhase) {
      case 0:
        draw.setColor(255, 255, 255);
        draw.drawString("\u6309\u786e\u5b9a\u952e\u5f00\u59cb", 72, 290, 20);
        draw.setColor(0, 0, 0);
        break;
      case 1:
        if (this.titleY < 10) {
          this.titleY += 2;
        } else if (this.swordX > 230) {
          this.swordX -= 2;
        } else {
          this.introPhase = 3;
        }
        break;
      case 2:
        for (int i = 0; i < this.titleItems.length; ++i) {
          if (i == menuChoice) {
            draw.drawImage(this.coverSword, this.swordX - this.swordShift, 40 + (i * 25), 20);
            GameUtil.drawPart(draw, this.coverText, this.swordX - this.swordShift + 10, 54 + (i * 25), 0, i * 15, 53,
                15, false);
          } else {
            draw.drawImage(this.coverSword, this.swordX, 40 + (i * 25), 20);
          }
        }
        break;
      case 3:
        // Phase 3 moves the selected sword 20 px per paint; after drawing it at 0, 20, 40 and 60
        // the shift reaches 80 and phase 2 takes over, drawing it there with its label from row i
        // * 15 of coverText.
        for (int i = 0; i < this.titleItems.length; ++i) {
          if (i == menuChoice) {
            draw.drawImage(this.coverSword, this.swordX - this.swordShift, 40 + (i * 25), 20);
            this.swordShift += 20;
            if (this.swordShift < 80)
              continue;
            this.introPhase = 2;
          } else {
            draw.drawImage(this.coverSword, this.swordX, 40 + (i * 25), 20);
          }
        }
        break;
      default:
        break;
    }
  }

  private static void fillBlackScreen(Graphics draw) {
    draw.setColor(0, 0, 0);
    draw.fillRect(0, 0, 240, 320);
  }

  //界面：不知道师傅找我
  private static void drawStrangerNote(Graphics draw) {
    // Draws a black-edged box with two fixed lines over the map in state 13, without the frame
    // that drawPanel uses.
    draw.setColor(0, 0, 0);
    draw.fillRect(6, 268, 168, 44);
    draw.setColor(186, 112, 59);
    draw.fillRect(8, 270, 164, 40);
    draw.setColor(0, 0, 0);
    draw.setColor(255, 255, 255);
    draw.drawString("\u4e0d\u77e5\u9053\u5e08\u5085\u7a81\u7136\u627e\u6211", 15, 272, 20);
    draw.drawString("\u6709\u4ec0\u4e48\u4e8b\uff1f", 15, 292, 20);
    draw.setColor(0, 0, 0);
  }

  /**
   * Ending text on black; drawScrollText moves to state 15 when the scroll finishes.
   */
  private final void drawEndingText(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 240, 320);
    drawScrollText(graphics, endingLines, (byte)15);
  }

  /**
   * The strings drawn here are empty, so the screen shows only black.
   */
  private static void drawCredits(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 240, 320);

    graphics.setColor(255, 255, 255);
    graphics.drawString("", 72, 5, 20);
    graphics.drawString("", 24, 30, 20);

    graphics.drawString("", 88, 50, 20);
    graphics.drawString("", 88, 70, 20);
    graphics.drawString("", 88, 90, 20);

    graphics.setColor(0, 0, 0);
  }

  /**
   * Splash frame: white screen with loadingImages[loadStep]; updateGame keeps loadStep within 0 to
   * 2 while state 0 lasts.
   */
  private final void drawLoadingFrames(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, 240, 320);
    graphics.drawImage(this.loadingImages[this.loadStep], 0, 0, 20);
    graphics.setColor(255, 255, 255);
    graphics.drawString("\u8bfb\u53d6\u4e2d...\u8bf7\u7a0d\u7b49", 72, 290, 20);
  }

  /**
   * Draws the current state into the canvas graphics. Several draw routines also advance animation
   * counters, so a repaint requested by the system moves them on a step as well. The banner is
   * drawn over every state except the splash.
   */
  public final void paint(Graphics graphics) {
    graphics.setFont(this.font);
    switch (gameState) {
      case 0:
        drawLoadingFrames(graphics);
        break;
      case 1:
        drawCover(graphics);
        break;
      case 2:
        drawMap(graphics);
        break;
      case 3:
        drawMap(graphics);
        drawDialogBox(graphics);
        break;
      case 4:
        drawKeyHelp(graphics);
        break;
      case 5:
        drawMap(graphics);
        drawSubMenu(graphics);
        break;
      case 6:
        drawLoadingScreen(graphics);
        break;
      case 7:
        tickIdle(graphics);
        break;
      case 11:
        drawMap(graphics);
        drawSubMenu(graphics);
        break;
      case 12:
        fillBlackScreen(graphics);
        break;
      case 13:
        drawMap(graphics);
        drawStrangerNote(graphics);
        break;
      case 14:
        drawEndingText(graphics);
        break;
      case 15:
        drawCredits(graphics);
        break;
      case 16:
        drawHelpPage(graphics);
        break;
      case 19:
        drawMap(graphics);
        drawLetterbox(graphics);
        // Scene steps that need drawing: 6 a one-line subtitle, 8 a flash animation, 9 a portrait
        // with three text lines.
        switch (dialogStep) {
          case 6:
            graphics.setColor(255, 255, 255);
            if (dialog.scrollIndex < dialogLines.size()) {
              graphics.drawString((String)dialogLines.elementAt(dialog.scrollIndex), 120, 302, 17);
            }
            break;
          case 8:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            // Four sprite frames shown for two paints each; on the ninth paint animStep resets and
            // dialogStep 0 hands control back to the script.
            if (dialog.animStep < 2) {
              GameUtil.drawPart(graphics, Actor.lightImage, 95, 147, 0, 0, 49, 27, false);
              dialog.animStep += 1;
            } else if (dialog.animStep < 4) {
              GameUtil.drawPart(graphics, Actor.lightImage, 95, 147, 49, 0, 49, 27, true);
              dialog.animStep += 1;
            } else if (dialog.animStep < 6) {
              GameUtil.drawPart(graphics, Actor.lightImage, 110, 143, 0, 27, 22, 24, false);
              dialog.animStep += 1;
            } else if (dialog.animStep < 8) {
              GameUtil.drawPart(graphics, Actor.lightImage, 97, 145, 50, 23, 46, 29, false);
              dialog.animStep += 1;
            } else {
              dialog.animStep = 0;
              dialogStep = 0;
            }
              break;
          case 9:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(dialog.portrait, 24, 30, 20);
            graphics.setColor(255, 255, 255);
            if (dialog.scrollIndex < dialogLines.size())
              graphics.drawString((String)dialogLines.elementAt(dialog.scrollIndex), 120, 230, 17);
            if (dialog.scrollIndex + 1 < dialogLines.size())
              graphics.drawString((String)dialogLines.elementAt(dialog.scrollIndex + 1), 120, 255, 17);
            if (dialog.scrollIndex + 2 < dialogLines.size())
              graphics.drawString((String)dialogLines.elementAt(dialog.scrollIndex + 2), 120, 280, 17);
            break;
          default:
            break;
        }
        // A caption covers everything drawn above with black and shows its text only when
        // non-empty.
        if(dialog.hasCaption)
        {
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, 240, 320);
          if (dialog.caption.length() > 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawString(dialog.caption, 120, 160, 17);
          }
        }
        break;
      case 20:
        drawSoundPanel(graphics);
        break;
      case 21:
        drawMap(graphics);
        drawCraftPanel(graphics);
        break;
      case 22:
        drawMap(graphics);
        drawHealPanel(graphics);
        break;
      case 23:
        drawBlankScreen(graphics);
        break;
      default:
    }
    if (gameState != 0)
      drawMessageBanner(graphics);
  }

  /**
   * Upgrade panel for upgradeIndex: current level and damage, plus a cost of level * 10 of the
   * first item and 1 of the second; from level 10 the costs show 0 with the max-level text.
   */
  private final void drawCraftPanel(Graphics graphics) {
    drawPanel(graphics, 56, 96, 128, 128);
    GameUtil.drawPart(graphics, this.weaponIcons, 76, 106, upgradeIndex * 23, 0, 23, 25, false);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(75, 105, 25, 27);
    int i = (int)(System.currentTimeMillis() % 3L);
    GameUtil.drawPart(graphics, this.frameNameImage, 63 + i, 113, 0, 0, 6, 10, false);
    GameUtil.drawPart(graphics, this.frameNameImage, 107 - i, 113, 0, 0, 6, 10, true);
    GameUtil.drawPart(graphics, this.statusIcons, 118, 106, 12, 0, 12, 12, false);
    GameUtil.drawPart(graphics, this.statusIcons, 118, 126, 0, 0, 12, 12, false);
    drawNumber(graphics, actors[0].skillLevels[upgradeIndex], 148, 106);
    drawNumber(graphics, actors[0].skillDamages[upgradeIndex], 148, 126);
    GameUtil.drawPart(graphics, itemIcons, 118, 156, 0, 0, 15, 16, false);
    GameUtil.drawPart(graphics, itemIcons, 118, 181, 15, 0, 16, 16, false);
    graphics.drawString("\u6d88\u8017", 76, 156, 20);
    // Example: level 3 shows costs of 30 and 1; level 10 shows 0 and 0.
    if (actors[0].skillLevels[upgradeIndex] >= 10) {
      drawNumber(graphics, 0, 148, 156);
      drawNumber(graphics, 0, 148, 181);
      graphics.drawString("\u7b49\u7ea7\u5df2\u6ee1", 120, 201, 17);
    } else {
      drawNumber(graphics, actors[0].skillLevels[upgradeIndex] * 10, 148, 156);
      drawNumber(graphics, 1, 148, 181);
      graphics.drawString("\u6253\u9020\u5417\uff1f", 120, 201, 17);
    }
  }

  private final void drawHealPanel(Graphics draw) {
    drawPanel(draw, 56, 96, 128, 128);
    draw.setColor(255, 255, 255);
    draw.drawString("\u9700\u8981\u6cbb\u7597\u5417\uff1f", 120, 136, 17);
    if (yesNoIndex == 0) {
      draw.setColor(255, 0, 0);
    } else {
      draw.setColor(255, 255, 255);
    }
    draw.drawString("\u662f", 95, 176, 20);
    if (yesNoIndex == 1) {
      draw.setColor(255, 0, 0);
    } else {
      draw.setColor(255, 255, 255);
    }
    draw.drawString("\u5426", 120, 176, 20);
  }

  /**
   * Quit prompt over the system list; the option matching confirmChoice is red.
   */
  private final void drawConfirmPrompt(Graphics draw) {
    drawPanel(draw, 56, 96, 128, 128);
    draw.setColor(255, 255, 255);
    draw.drawString("\u786e\u5b9a\u5417", 120, 126, 17);
    if (this.confirmChoice == 0) {
      draw.setColor(255, 0, 0);
      draw.drawString("\u662f", 96, 166, 20);
      draw.setColor(255, 255, 255);
      draw.drawString("\u5426", 128, 166, 20);
      return;
    }
    draw.setColor(255, 255, 255);
    draw.drawString("\u662f", 96, 166, 20);
    draw.setColor(255, 0, 0);
    draw.drawString("\u5426", 128, 166, 20);
  }

  /**
   * Full-screen panel listing keyHelpLines at 20 px spacing.
   */
  private final void drawKeyHelp(Graphics graphics) {
    drawPanel(graphics, 0, 0, 240, 320);
    graphics.setColor(0, 0, 0);
    for (int i = 0; i < keyHelpLines.length; ++i)
      graphics.drawString(keyHelpLines[i], 18, 15 + (i * 20), 20);
  }

  private final void drawBlankScreen(Graphics graphics) {
    drawPanel(graphics, 0, 0, 240, 320);
    graphics.setColor(0, 0, 0);
  }

  /**
   * Purchase screen text: page 0 or 1 by helpPage, with its page number at the bottom.
   */
  private final void drawHelpPage(Graphics graphics) {
    drawPanel(graphics, 0, 0, 240, 320);
    graphics.setColor(0, 0, 0);
    if (this.helpPage == 0) {
      for (int i = 0; i < helpTextPage1.length; ++i)
        graphics.drawString(helpTextPage1[i], 18, 25 + (i * 20), 20);
      graphics.drawString("1/2", 108, 300, 20);
    } else {
      for (int j = 0; j < helpTextPage2.length; ++j)
        graphics.drawString(helpTextPage2[j], 18, 25 + (j * 20), 20);
      graphics.drawString("2/2", 108, 300, 20);
    }
  }

  /**
   * State 7 only checks idleTimer, which this method does not increase; past 100 it returns to
   * play and resets the counter.
   */
  private static void tickIdle(Graphics draw) {
    draw.setColor(0, 0, 0);
    if (idleTimer > 100) {
      gameState = 2;
      idleTimer = 0;
    }
  }

  /**
   * Runs every frame: a held direction moves the player 4 px per frame, about 40 px per second at
   * the 100 ms frame, and command 5 calls startAttack every frame until released. Nothing happens
   * while the player is in state 1.
   */
  private static void applyMoveCommand() {
    if (actors[0].state == 1)
      return;
    switch (moveCommand) {
      case 0:
        break;
      case 1:
        actors[0].move(0, -4, -1);
        break;
      case 2:
        actors[0].move(-4, 0, -1);
        break;
      case 3:
        actors[0].move(0, 4, -1);
        break;
      case 4:
        actors[0].move(4, 0, -1);
        break;
      case 5:
        actors[0].startAttack();
    }

  }

  /**
   * Queues a banner; several calls show one after another, each for ten paints.
   */
  public static final void showMessage(String text) {
    messageQueue.addElement(text);
  }

  /**
   * Stores the sound flag and volume as the only record of a fresh "music" store; deleting first
   * keeps it as record 1, which loadSettings reads. On the very first save the delete throws, and
   * the exception is only printed.
   */
  private static void saveSettings() {
    try {
      RecordStore.deleteRecordStore("music");
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }

    try {
      RecordStore store = RecordStore.openRecordStore("music", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream oStream = new DataOutputStream(byteStream);
      byte[] musicData = null;
      try {
        oStream.writeBoolean(soundOn);
        oStream.writeInt(MusicPlayer.volume);
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }

      musicData = byteStream.toByteArray();
      store.addRecord(musicData, 0, musicData.length);
      try {
        byteStream.close();
        oStream.close();
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Writes player, map, camera, script and task state as one record of a new "gamesave" store, so
   * it is always record 1. The success banner appears only when no record-store error occurred; a
   * stream IOException is printed and still reaches the banner.
   */
  private void saveGame() {
    try {
      RecordStore.deleteRecordStore("gamesave");
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }

    try {
      RecordStore store = RecordStore.openRecordStore("gamesave", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream oStream = new DataOutputStream(byteStream);
      byte[] saveData = null;
      try {
        oStream.writeInt(actors[0].level);
        oStream.writeInt(actors[0].health);
        oStream.writeInt(actors[0].maxHealth);
        oStream.writeInt(actors[0].energy);
        oStream.writeInt(actors[0].experience);
        oStream.writeInt(actors[0].experienceNeeded);
        oStream.writeInt(actors[0].skillPoints);
        oStream.writeInt(actors[0].skillProgress);
        oStream.writeInt(progress);

        oStream.writeInt(actors[0].posX);
        oStream.writeInt(actors[0].posY);

        oStream.writeInt(GameMap.scrollX);
        oStream.writeInt(GameMap.scrollY);
        oStream.writeInt(Script.chapter);
        oStream.writeBoolean(Script.questDone);
        oStream.writeInt(dialog.taskState);

        oStream.writeInt(dialog.taskArea[0]);
        oStream.writeInt(dialog.taskArea[1]);
        oStream.writeInt(dialog.taskArea[2]);
        oStream.writeInt(dialog.taskArea[3]);
        oStream.writeInt(dialog.taskTarget);
        oStream.writeInt(dialog.taskTotal);
        oStream.writeInt(dialog.taskCount);

        oStream.writeInt(actors[0].weaponIndex);
        oStream.writeInt(actors[0].weaponCount);
        // The record length depends on skillLevels.length; loadGame reads the same count, so
        // changing the array size makes older saves read out of step.
        for (int i = 0; i < actors[0].skillLevels.length; ++i) {
          oStream.writeInt(actors[0].skillLevels[i]);
          oStream.writeInt(actors[0].skillDamages[i]);
        }
        oStream.writeInt(Script.questStep);
        oStream.writeBoolean(Actor.active);
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }

      saveData = byteStream.toByteArray();
      store.addRecord(saveData, 0, saveData.length);
      try {
        byteStream.close();
        oStream.close();
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
      return;
    }
    showMessage("\u8bb0\u5f55\u6210\u529f");
  }

  /**
   * Returns true whenever any record store exists, even if reading the settings store failed.
   */
  private static boolean loadSettings() {
    DataInputStream iStream = null;
    // listRecordStores returns null when the MIDlet suite owns no stores, as before any save.
    String[] recordStores = RecordStore.listRecordStores();
    if (recordStores == null)
      return false;
    try {
      RecordStore store = RecordStore.openRecordStore("music", false);
      iStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      soundOn = iStream.readBoolean();
      MusicPlayer.volume = iStream.readInt();
      iStream.close();
      store.closeRecordStore();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    } catch (IOException ioException) {
      ioException.printStackTrace();
    }
    return true;
  }

  /**
   * Reads fields in exactly the order saveGame writes them. Returns false when there is no save
   * store, no record in it or a short record.
   */
  private boolean loadGame() {
    DataInputStream iStream = null;
    String[] recordStores = RecordStore.listRecordStores();
    if (recordStores == null)
      return false;
    try {
      RecordStore store = RecordStore.openRecordStore("gamesave", false);
      // Fields are assigned as they are read, so a record that ends early has already overwritten
      // the earlier fields when false is returned.
      iStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      actors[0].level = iStream.readInt();
      actors[0].health = iStream.readInt();
      actors[0].maxHealth = iStream.readInt();
      actors[0].energy = iStream.readInt();
      actors[0].experience = iStream.readInt();
      actors[0].experienceNeeded = iStream.readInt();
      actors[0].skillPoints = iStream.readInt();
      actors[0].skillProgress = iStream.readInt();
      progress = iStream.readInt();

      actors[0].posX = iStream.readInt();
      actors[0].posY = iStream.readInt();

      GameMap.scrollX = iStream.readInt();
      GameMap.scrollY = iStream.readInt();
      Script.chapter = iStream.readInt();
      Script.questDone = iStream.readBoolean();
      dialog.taskState = iStream.readInt();

      dialog.taskArea[0] = iStream.readInt();
      dialog.taskArea[1] = iStream.readInt();
      dialog.taskArea[2] = iStream.readInt();
      dialog.taskArea[3] = iStream.readInt();
      dialog.taskTarget = iStream.readInt();
      dialog.taskTotal = iStream.readInt();
      dialog.taskCount = iStream.readInt();
      actors[0].weaponIndex = iStream.readInt();
      actors[0].weaponCount = iStream.readInt();
      for (int i = 0; i < actors[0].skillLevels.length; ++i) {
        actors[0].skillLevels[i] = iStream.readInt();
        actors[0].skillDamages[i] = iStream.readInt();
      }
      Script.questStep = iStream.readInt();
      Actor.active = iStream.readBoolean();
      iStream.close();
      store.closeRecordStore();
    } catch (RecordStoreNotFoundException ex) {
      return false;
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
      return false;
    } catch (IOException ioException) {
      ioException.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Tries to place an enemy at the left (side 0) or right (side 1) edge of the view during play.
   * It gives up when three enemies are already spawned, on three of every four calls, when both
   * layers hold non-zero tiles at the spot, or when no enemy slot is in state -1.
   */
  public static final void spawnEnemy(int side) {
    int y;
    int x;
    if ((Actor.spawnCount >= 3) || (gameState != 2))
      return;
    if (spawnTimer < 3) {
      spawnTimer += 1;
      return;
    }
    spawnTimer = 0;
    // x and y stay 0 when the one-in-three roll fails; they are then clamped and tested like any
    // other position.
    x = 0;
    y = 0;
    switch (side) {
      case 0:
        // Math.abs of a remainder keeps the result in 0..n-1, so row picks one of overlayHeight
        // rows, 20 px apart.
        if (Math.abs(random.nextInt() % 3) == 0) {
          int row = Math.abs(random.nextInt() % GameMap.overlayHeight);
          x = GameMap.scrollX;
          y = GameMap.scrollY + (row * 20);
        }
        break;
      case 1:
        if (Math.abs(random.nextInt() % 3) == 0) {
          int row = Math.abs(random.nextInt() % GameMap.overlayHeight);
          x = GameMap.scrollX + 240;
          y = GameMap.scrollY + (row * 20);
        }
        break;
      default:
        break;
    }
    // Clamps to the last tile of the map; a map 30 tiles wide limits x to 580.
    if (x < 0)
      x = 0;
    else if (x > (GameMap.mapWidth - 1) * 20)
      x = (GameMap.mapWidth - 1) * 20;
    if (y < 0)
      y = 0;
    else if (y > (GameMap.mapHeight - 1) * 20)
      y = (GameMap.mapHeight - 1) * 20;
    if ((tileMap.tileAt(1, x, y) != 0) && (tileMap.tileAt(0, x, y) != 0)) {
      return;
    }
    // The first hidden slot among actors 1 to 3 takes the spawn.
    for (int slot = 0; slot < 3; ++slot) {
      if (actors[slot + 1].state != -1) {
        continue;
      }

      actors[slot + 1].spawnAt(x, y);
      break;
    }
  }

  /**
   * Tests the player's box against a 26 x 35 area starting 5 px left of each NPC and returns the
   * first hit, or -1; NPC 2 returns 2 + Script.chapter to select the chapter's story text, so
   * chapter 3 gives 5.
   */
  private int findTouchedSlot() {
    for (int i = 0; i < this.slotX.length; ++i) {
      if (GameMap.intersects(actors[0].posX, actors[0].posY, actors[0].width, actors[0].height, this.slotX[i]
          - 5, this.slotY[i], 26, 35)) {
        if (i == 2)
          return i + Script.chapter;
        return i;
      }
    }
    return -1;
  }

  /**
   * Per-frame world update for the states that need one: the splash timer, play (actors, map
   * exits, defeat) and the scripted scene steps.
   */
  private void updateGame() {
    switch (gameState) {
      case 0:
        // At about 100 ms per frame each splash image shows for 20 frames, roughly two seconds.
        this.loadTimer += 100;
        if (this.loadTimer >= 2000) {
          ++this.loadStep;
          this.loadTimer = 0;
          if (this.loadStep <= this.loadingImages.length - 1)
            break;
          releaseSplashImages();
          initObjects();
          this.loadStep = 0;
          loadCoverImages();
          loadUiImages();
          loadItemImages();
          loadSettings();
          gameState = 1;
          return;
        }
        break;
      case 2:
        // Null enemy slots are skipped here.
        for (int k = 0; k < actors.length; ++k) {
          if (actors[k] == null)
            continue;
          actors[k].update();
        }
        // Move the player to the linked map when standing in an exit zone
        for (int i = 0; i < GameMap.zoneEntries.length; ++i) {
          boolean hit = GameMap.intersects(actors[0].posX, actors[0].posY + (actors[0].height / 2), actors[0].width,
              actors[0].height / 2, GameMap.zoneEntries[i][0], GameMap.zoneEntries[i][1], GameMap.zoneEntries[i][2],
              GameMap.zoneEntries[i][3]);
          if (!hit)
            continue;
          // eventIds gives the arrival tile as row * mapWidth + column; mapWidth is read after
          // changeMap, so it is the new map's width. Example: width 30 and index 95 give column 5,
          // row 3, so position (100, 60).
          short target = GameMap.eventIds[i];
          changeMap(GameMap.spawnIds[i], false);
          actors[0].posX = (target % GameMap.mapWidth * 20);
          actors[0].posY = (target / GameMap.mapWidth * 20);
          // Centres the camera on the player, then clamps it to the map; posX 100 gives -20, which
          // is clamped to 0.
          GameMap.scrollX = actors[0].posX - 120;
          GameMap.scrollY = actors[0].posY - 160;
          if (GameMap.scrollX < 0)
            GameMap.scrollX = 0;
          if (GameMap.scrollY < 0)
            GameMap.scrollY = 0;
          if (GameMap.scrollX + 240 > GameMap.mapWidth * 20)
            GameMap.scrollX = GameMap.mapWidth * 20 - 240;
          if (GameMap.scrollY + 320 > GameMap.mapHeight * 20)
            GameMap.scrollY = GameMap.mapHeight * 20 - 320;
          break;
        }

        // Defeat: show a loading text, restore health, place the player at (200, 140) on stage 1
        // and continue play.
        if (actors[0].health > 0)
          break;
        setLoadingText("\u8d1f\u4f24\u4e86");
        refresh();
        actors[0].health = actors[0].maxHealth;
        moveCommand = 0;
        actors[0].posX = 200;
        actors[0].posY = 140;
        GameMap.scrollX = (actors[0].posX - 120);
        GameMap.scrollY = 0;
        tileMap.loadStage(1);
        gameState = 2;

        refresh();
        return;
      case 19:
        // Step 0 calls dialog.loadScript with the scene script path on each such frame; every
        // other step does one frame of work and sets dialogStep back to 0 when done.
        switch (dialogStep) {
          case 0:
            dialog.loadScript("/script/s1.txt");
            return;
          case 1:
            if (Script.fadeIn) {
              // Step 1 grows the letterbox by 2 px per frame up to 20, or shrinks it to 0 and then
              // returns to play.
              if (dialog.letterboxSize < 20) {
                dialog.letterboxSize += 2;
              } else {
                dialogStep = 0;
              }
            } else if (dialog.letterboxSize > 0)
              dialog.letterboxSize -= 2;
            else {
              dialogStep = 0;
              gameState = 2;
            }
            return;
          case 2:
            // Step 2 scrolls the map 2 px per frame until scrollPos reaches 0 from either side.
            if (dialog.scrollPos > 0) {
              tileMap.scroll(2, 0);
              dialog.scrollPos -= 2;
              if (dialog.scrollPos <= 0)
                dialogStep = 0;
            } else {
              tileMap.scroll(-2, 0);
              dialog.scrollPos += 2;
              if (dialog.scrollPos >= 0)
                dialogStep = 0;
            }
            break;
          case 3:
            // Step 3 replaces an actor slot with a new actor of spawnKind placed just outside the
            // left or right edge of the view.
            actors[dialog.spawnSlot] = null;
            actors[dialog.spawnSlot] = new Actor(1, dialog.spawnKind);
            if (dialog.spawnSide == 0)
              actors[dialog.spawnSlot].spawnAt(GameMap.scrollX - 20, dialog.spawnY);
            else {
              actors[dialog.spawnSlot].spawnAt(GameMap.scrollX + 240, dialog.spawnY);
            }
            dialogStep = 0;
            return;
          case 4:
            // Step 4 walks an actor 4 px per frame for moveSteps frames; directions are 0 up, 1
            // left, 2 down, 3 right, and left or right also set its facing.
            switch (dialog.moveDir) {
              case 1:
                actors[dialog.actorIndex].facing = 0;
                break;
              case 3:
                actors[dialog.actorIndex].facing = 1;
                break;
            }
            if (dialog.moveSteps > 0) {
              actors[dialog.actorIndex].setAnimation(1, false);
              switch (dialog.moveDir) {
                case 0:
                  actors[dialog.actorIndex].move(0, -4, -1);
                  break;
                case 1:
                  actors[dialog.actorIndex].move(-4, 0, -1);
                  break;
                case 2:
                  actors[dialog.actorIndex].move(0, 4, -1);
                  break;
                case 3:
                  actors[dialog.actorIndex].move(4, 0, -1);
                  break;
                }
              dialog.moveSteps -= 1;
            }
            else {
              actors[dialog.actorIndex].setAnimation(0, false);
              dialogStep = 0;
            }
            return;
          case 5:
            // Step 5 starts pendingAnim once, then waits for it to end; animMode 1 hides the actor
            // afterward and 0 returns it to animation 0.
            if (dialog.pendingAnim != -1) {
              actors[dialog.targetActor].setAnimation(dialog.pendingAnim, false);
              dialog.pendingAnim = -1;
              actors[dialog.targetActor].flipped = dialog.flipFlag;
            } else if (actors[dialog.targetActor].animationEnded) {
              switch (dialog.animMode) {
                case 0:
                  actors[dialog.targetActor].setAnimation(0, false);
                  break;
                case 1:
                  actors[dialog.targetActor].state = -1;
                  break;
                }
              dialogStep = 0;
            }
            return;
          case 6:
            return;
          case 7:
            // Step 7 waits waitTimer milliseconds, counting 100 per frame.
            dialog.waitTimer -= 100;
            if (dialog.waitTimer <= 0)
              dialogStep = 0;
            break;
          case 8:
            return;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Upgrade panel: right and left cycle upgradeIndex over the owned weapons, and confirm tries
   * upgradeSkill and reports the result. Index 4 cannot be upgraded and levels above 9 are
   * refused, so 10 is the highest level.
   */
  private final void handleForgeKey(int keyCode) {
    switch (keyCode) {
      case -7:
        gameState = 2;
        break;
      case -6:
      case -5:
      case KEY_NUM5:
        if (upgradeIndex == 4) {
          showMessage("\u6b64\u6b66\u5668\u4e0d\u80fd\u6253\u9020");
          return;
        }
        if (actors[0].skillLevels[upgradeIndex] > 9) {
          showMessage("\u7b49\u7ea7\u5df2\u6ee1");
          return;
        }
        if (actors[0].upgradeSkill(upgradeIndex)) {
          showMessage(Actor.skillLabels[upgradeIndex] + "\u7b49\u7ea7\u63d0\u5347");
          return;
        }
        showMessage("\u6599\u4e0d\u8db3");
        return;
      case -4:
      case KEY_NUM6:
        upgradeIndex += 1;
        if (upgradeIndex <= actors[0].weaponCount - 1)
          break;
        upgradeIndex = 0;
        return;
      case -3:
      case KEY_NUM4:
        upgradeIndex -= 1;
        if (upgradeIndex >= 0)
          break;
        upgradeIndex = (actors[0].weaponCount - 1);
        return;
    }
  }

  /**
   * Heal prompt: confirm with choice 0 refills health; both choices and back return to play.
   */
  private final void handleYesNoKey(int keyCode) {
    switch (keyCode) {
      case -7:
        yesNoIndex = 0;
        gameState = 2;
        return;
      case -6:
      case -5:
        if (yesNoIndex == 0) {
          actors[0].health = actors[0].maxHealth;
          gameState = 2;
        } else {
          yesNoIndex = 0;
          gameState = 2;
        }

        break;
      case -4:
        yesNoIndex += 1;
        if (yesNoIndex <= 1)
          break;
        yesNoIndex = 0;
        return;
      case -3:
        yesNoIndex -= 1;
        if (yesNoIndex >= 0)
          break;
        yesNoIndex = 1;
    }
  }

  /**
   * Handles at most one queued event per frame: a press goes to the handler for gameState, and a
   * release during play stops the held command. The queue then shifts left by one under the same
   * lock as queueKey, so an event queued meanwhile is kept.
   */
  private final void processInput() {
    if (keyCount <= 0) {
      return;
    }
    int keyCode = keyBuffer[0];
    if (keyStateBuffer[0] == 0) {
      switch (gameState) {
        case 0:
          handleSplashKey(keyCode);
          break;
        case 1:
          handleIntroKey(keyCode);
          break;
        case 2:
          handleGameKey(keyCode);
          break;
        case 3:
          handleDialogKey(keyCode);
          break;
        case 4:
          handleBackKey(keyCode);
          break;
        case 5:
          handleSubMenuKey(keyCode);
          break;
        case 12:
          handleCancelKey(keyCode);
          break;
        case 13:
          handleNoticeKey(keyCode);
          break;
        case 14:
          handleEndingKey(keyCode);
          break;
        case 15:
          handleCreditsKey(keyCode);
          break;
        case 16:
          handlePurchaseKey(keyCode);
          break;
        case 19:
          advanceDialog();
          break;
        case 20:
          handleSoundKey(keyCode);
          break;
        case 21:
          handleForgeKey(keyCode);
          break;
        case 22:
          handleYesNoKey(keyCode);
          break;
        case 23:
          handleRepairKey(keyCode);
          break;
      }
    } else if ((gameState == 2) && (actors[0].state != 1)) {
      moveCommand = 0;
      switch (keyCode) {
        case -4:
        case KEY_NUM6:
          actors[0].state = 0;
          break;
        case -3:
        case KEY_NUM4:
          actors[0].state = 0;
          break;
        case -2:
        case KEY_NUM8:
          actors[0].state = 0;

          break;
        case -1:
        case KEY_NUM2:
          actors[0].state = 0;

          break;
        case -5:
        case KEY_NUM5:
          actors[0].reset();

          break;
      }

    }

    synchronized (this) {
      // Example: with 3 queued events, entries 1 and 2 move to 0 and 1 and keyCount becomes 2.
      for (int j = 0; j < keyCount - 1; ++j) {
        keyBuffer[j] = keyBuffer[(j + 1)];
        keyStateBuffer[j] = keyStateBuffer[(j + 1)];
      }
      if (keyCount <= 0)
        return;
      keyCount -= 1;
    }
  }

  /**
   * Marks the loop for exit and stops the music; run calls closeMidlet at the end of the current
   * frame.
   */
  private final void releaseResources() {
    this.busy = true;
    this.exitRequested = true;
    this.musicPlayer.stop();
    this.musicPlayer = null;

    System.gc();
  }

  /**
   * Fixed-rate loop: each frame sleeps for what is left of 100 ms, so 30 ms of work gives a 70 ms
   * sleep, and a frame that takes over 100 ms starts the next one at once.
   */
  public final void run() {
    while (true) {
      long startTs = System.currentTimeMillis();
      processInput();
      applyMoveCommand();
      updateGame();
      refresh();
      long delay = 100 - (System.currentTimeMillis() - startTs);
      if (delay > 0)
        try {
          Thread.sleep(delay);
        } catch (InterruptedException interruptedException) {
          interruptedException.printStackTrace();
        }
      if (!this.busy || !this.exitRequested)
        continue;
      this.midlet.closeMidlet();
    }
  }

  /**
   * Loads stage id and returns to play; unless silent, the town name for id is painted as loading
   * text first, so id must then index townNames (0 to 7).
   */
  private void changeMap(int id, boolean silent) {
    if (!silent) {
      setLoadingText(this.townNames[id]);
      refresh();
    }
    tileMap.loadStage(id);
    refresh();
    gameState = 2;
  }

  /**
   * Draws text in outlineColor at four one-pixel offsets, then in fillColor on top.
   */
  private static void drawOutlinedText(Graphics draw, String text, int x, int y, int fillColor, int outlineColor,
      int anchor) {
    draw.setColor(outlineColor);
    draw.drawString(text, x + 1, y, anchor);
    draw.drawString(text, x - 1, y, anchor);
    draw.drawString(text, x, y + 1, anchor);
    draw.drawString(text, x, y - 1, anchor);
    draw.setColor(fillColor);
    draw.drawString(text, x, y, anchor);
  }

  /**
   * Scrolls lines up one pixel per paint with 18 px spacing, hiding lines whose y is 190 or more.
   * It ends when the start y equals -(lines + 1) * 16, then resets to 320 and enters nextState;
   * with the 32 ending lines that is -528, reached after 849 paints.
   */
  private final void drawScrollText(Graphics draw, String[] lines, byte nextState) {
    draw.setColor(-1);
    int startY = this.scrollOffset--;
    for (int i = 0; i < lines.length; ++i) {
      int lineY = startY + (i * 18);
      if (lineY >= 190)
        continue;
      draw.drawString(lines[i], 0, lineY, 20);
    }
    if (startY == -((lines.length + 1) * 16)) {
      this.scrollOffset = 320;
      gameState = nextState;
    }
  }

  /**
   * Black bars of height letterboxSize at the top and bottom.
   */
  private void drawLetterbox(Graphics draw) {
    draw.setColor(0, 0, 0);
    draw.fillRect(0, 0, 240, dialog.letterboxSize);
    draw.fillRect(0, 320 - dialog.letterboxSize, 240, dialog.letterboxSize);
  }

  /**
   * Sends text to number through the Wireless Messaging API. Returns true only when open, send and
   * close all succeed; any throwable while sending gives false, and a failed open leaves con null,
   * which also gives false.
   */
  private static boolean sendSms(String number, String text) {
    MessageConnection con = null;
    boolean sent = true;
    try {
      String address = "sms://" + number;
      con = (MessageConnection)Connector.open(address);
      TextMessage message = (TextMessage)con.newMessage("text");
      message.setAddress(address);
      message.setPayloadText(text);
      con.send(message);
    } catch (Throwable throwable) {
      sent = false;
    }
    if (con != null) {
      try {
        con.close();
        return sent;
      } catch (Exception exception) {
        return false;
      }
    }
    return false;
  }
}
