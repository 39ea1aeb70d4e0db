/*
 * Loads one stage's tile map from the map script and draws it each frame with a weather effect and
 * a chest that can be opened for a reward. loadStage parses the stage's section into static
 * arrays. It then sets the weather, enemy-spawning and chest flags for that stage and loads the
 * tile sheet. scroll moves and clamps the shared static view offset, and a scroll that is not
 * clamped may spawn enemies and roll for a chest. paint reads that offset to draw the visible
 * tiles, then the weather, then the chest or its reward animation. The map arrays stay null until
 * parseMapScript has run, so loadStage must come before paint or tileAt.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
    /**
     * Top-left corner of the view in map pixels. scroll keeps scrollX within 0..mapWidth*20-240
     * and scrollY within 0..mapHeight*20-320.
     */
    public static int scrollX, scrollY;
    public Image mapImage;
    public Image npcImage;
    public Image chestImage;
    /**
     * Map size in 20-pixel tiles, read from the script's first section. Pixel bounds everywhere
     * are these values times 20.
     */
    public static byte mapWidth, mapHeight;
    /**
     * Only used to size overlayTiles while parsing. tileAt and paint index the overlay by row
     * times mapWidth, as they do the ground layer.
     */
    public static byte overlayWidth, overlayHeight;
    /**
     * One entry per cell, row by row. A value n is drawn from the sheet at source x (n-1)*20, so
     * tile 1 is the sheet's first column.
     */
    public static short[] groundTiles;
    /**
     * Same layout as groundTiles. A value of 0 means paint draws nothing over the ground tile.
     */
    public static short[] overlayTiles;
    /**
     * Rows of four values each, taken in file order from the script's fourth section.
     */
    public static short[][] zoneEntries;
    /**
     * Values from the fifth section, in file order.
     */
    public static short[] spawnIds;
    /**
     * Values from the sixth and last section.
     */
    public static short[] eventIds;
    /**
     * When false, paint draws nothing at all. loadStage sets it back to true.
     */
    public boolean drawEnabled = true;
    /**
     * Smallest map y that a weather drop or a chest can get. It is 120 in stage 1 and 60 in the
     * other stages.
     */
    public static int groundTop = 120;
    /**
     * When set, a horizontal scroll that is not clamped spawns an enemy on the side the view moves
     * toward.
     */
    public static boolean spawnOnScroll;
    /**
     * True while a chest may still be rolled. updateTarget clears it on placement, and the reward
     * stage in paint sets it again.
     */
    public static boolean targetPending;
    /**
     * While set and a chest is shown, each paint advances the chest's opening frame. paint clears
     * it once the last frame has been drawn.
     */
    public static boolean hitActive;
    /**
     * When set, paint calls drawWeather after the tiles.
     */
    public static boolean effectsOn;
    /**
     * 0 draws falling lines that splash, 1 draws dots that sway as they fall.
     */
    public static byte effectType;
    /**
     * Ten weather particle slots. A dropX of -1 marks a free slot, which drawWeather refills on
     * its next call.
     */
    private int[] dropX = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Current map y of each drop, starting at 0.
     */
    private int[] dropY = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Map y where a drop stops falling, chosen at random when its slot is refilled.
     */
    private int[] dropTargetY = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Line length for type 0 or dot diameter for type 1, 3..5 px.
     */
    private int[] dropSize = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Pixels a drop falls per drawWeather call.
     */
    private int[] dropSpeed = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Splash step 0..2 of a type 0 drop that has landed. It is reset to 0 whenever its slot is
     * freed.
     */
    private int[] dropStage = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Chest position in map pixels. A targetX of -1 means there is no chest.
     */
    private int targetX = -1, targetY = -1;
    /**
     * Source x of the chest frame, stepping 0, 16, 32, 48 through a 16-pixel-wide strip.
     */
    private int hitFrame;
    /**
     * Counts the four frames of the reward animation.
     */
    private int frameCounter;
    /**
     * Set when the chest's opening frames finish. While set, paint shows the rising reward icon in
     * place of the chest.
     */
    public boolean pendingHit;

    /**
     * Loads the chest and NPC images. If the chest load fails, the NPC image is not tried and both
     * fields stay null.
     */
    public GameMap(int i, int k) {
        try {
            chestImage = Image.createImage("/chest.png");
            npcImage = Image.createImage("/npc.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the map data of the given stage and sets up its weather effect,
     * enemy spawning and chest appearance.
     */
    public final void loadStage(int stage) {
        // Reset before the new stage's enemies are set up.
        Actor.spawnCount = 0;
        // Entries at the same index pair a color with its replacement. They are passed to
        // loadRecolored for stages 6 and 7.
        int[] fromColors = {10976817, 14263626, 15779954, 16308890, 11715891, 13952105};
        int[] toColors = {2845684, 4957681, 9877502, 13097212, 16777215, 13097212};

        // Parsing runs first so that mapWidth, mapHeight and the tile arrays fit the new stage
        // before scrolling, weather or chest rolls use them.
        parseMapScript(stage);
        GameCanvas.clearEnemies();
        GameCanvas.setEnemyType(stage);
        GameCanvas.progress = stage;
        drawEnabled = true;
        switch (stage) {
            case 1:

                // nextInt() % 2 is -1, 0 or 1, and abs maps that to 0 or 1. So stages 1 to 5 get
                // type 0 weather about half the time.
                if (Math.abs(GameCanvas.random.nextInt() % 2) == 0) {
                    effectsOn = false;
                } else {
                    effectsOn = true;
                    effectType = 0;
                }
                targetPending = false;
                spawnOnScroll = false;
                groundTop = 120;
                try {
                    // If the load fails, mapImage keeps the previous stage's sheet.
                    mapImage = Image.createImage("/map.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                if (Math.abs(GameCanvas.random.nextInt() % 2) == 0) {
                    effectsOn = false;
                } else {
                    effectsOn = true;
                    effectType = 0;
                }
                // In chapter 0, until its task is done, the chest is placed at once at 100,100.
                // updateTarget rolls no new one while targetX is set.
                if (Script.chapter == 0 && !Script.questDone) {
                    targetX = 100;
                    targetY = 100;
                }
                // Lets scroll roll for a chest in this stage, unless a chest was already placed
                // above.
                targetPending = true;
                spawnOnScroll = true;
                groundTop = 60;
                try {
                    mapImage = Image.createImage("/map.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                if (Math.abs(GameCanvas.random.nextInt() % 2) == 0) {
                    effectsOn = false;
                } else {
                    effectsOn = true;
                    effectType = 0;
                }
                // If the chapter is below 3, spawnOnScroll keeps whatever the previous stage set.
                if (Script.chapter == 3) {
                    // In chapter 3 a second actor is placed at 100,100 and no enemies spawn on
                    // scroll.
                    GameCanvas.actors[1].spawnAt(100, 100);
                    spawnOnScroll = false;
                } else if (Script.chapter > 3) {
                    spawnOnScroll = true;
                }
                targetPending = true;
                groundTop = 60;
                try {
                    mapImage = Image.createImage("/map.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                if (Math.abs(GameCanvas.random.nextInt() % 2) == 0) {
                    effectsOn = false;
                } else {
                    effectsOn = true;
                    effectType = 0;
                }
                targetPending = false;
                spawnOnScroll = true;
                groundTop = 60;
                try {
                    mapImage = Image.createImage("/map.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                if (Math.abs(GameCanvas.random.nextInt() % 2) == 0) {
                    effectsOn = false;
                } else {
                    effectsOn = true;
                    effectType = 0;
                }
                targetPending = true;
                spawnOnScroll = false;
                groundTop = 60;
                try {
                    mapImage = Image.createImage("/map.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 6:

                // Stages 6 and 7 always have type 1 weather, while stages 1 to 5 choose at random.
                effectsOn = true;
                effectType = 1;
                targetPending = true;
                spawnOnScroll = true;
                groundTop = 60;
                // Stages 6 and 7 use the same sheet file as the other stages, with its colors
                // swapped through fromColors and toColors.
                mapImage = GameCanvas.gameUtil.loadRecolored("/map.png", fromColors, toColors);
                break;
            case 7:
                effectsOn = true;
                effectType = 1;
                targetPending = false;
                spawnOnScroll = false;
                groundTop = 60;
                if (Script.chapter == 7) {
                    // In chapter 7 the second actor is placed at 100,100.
                    GameCanvas.actors[1].spawnAt(100, 100);
                }
                mapImage = GameCanvas.gameUtil.loadRecolored("/map.png", fromColors, toColors);
                break;
            // Any other stage keeps the previous flags and sheet, but its map data and enemies are
            // still reset above.
            default:
                break;
        }
    }

    /**
     * check the map data, based on the param x and y which are the location in the
     * origin map
     */
    public final int tileAt(int layer, int x, int y) {
        // A layer other than 0 or 1 returns 0.
        short tileType = 0;

        switch (layer) {
            case 0:
                // Converts a pixel position to a cell. For example x 45 and y 30 give column 2 and
                // row 1, which is index mapWidth+2. Any position outside the map reads as tile 1.
                if (!(x < 0 || x >= mapWidth * 20 || y < 0
                        || y >= mapHeight * 20)) {
                    tileType = groundTiles[((y / 20) * mapWidth)
                            + (x / 20)];
                    break;
                } else {
                    tileType = 1;
                }
                break;
            case 1:
                // The bounds check uses the map size, not overlayWidth and overlayHeight.
                if (!(x < 0 || x >= mapWidth * 20 || y < 0
                        || y >= mapHeight * 20)) {
                    tileType = overlayTiles[((y / 20) * mapWidth)
                            + (x / 20)];
                    break;
                } else {
                    tileType = 1;
                }
                break;
            default:
                break;
        }
        return tileType;
    }

    /**
     * draws the falling weather effect: lines with splashes for type 0, drifting
     * dots for type 1
     */
    private void drawWeather(Graphics g) {
        if (effectType == 0) {
            // Type 0 and type 1 use different colors. Only this setColor call applies, so every
            // drop of one frame shares a color.
            g.setColor(6151167);
        } else {
            g.setColor(16777215);
        }
        for (int i = 0; i < dropX.length; i++) {
            // A free slot restarts near the top of the map, at a random x inside the current
            // 240-pixel view in map coordinates.
            if (dropX[i] == -1) {
                dropX[i] = Math.abs(GameCanvas.random.nextInt() % 240) + scrollX;
                dropY[i] = 0;
                // Target y runs from groundTop to the map's last pixel row. For example, mapHeight
                // 16 with groundTop 60 gives 60..319. mapHeight * 20 must exceed groundTop or the
                // modulus divides by zero.
                dropTargetY[i] = (Math
                        .abs(GameCanvas.random.nextInt() % (mapHeight * 20 - groundTop)))
                        + groundTop;
                if (effectType == 0) {
                    // For type 0, length is 3..5 and speed is 7..14 px per call.
                    dropSize[i] = (Math.abs(GameCanvas.random.nextInt() % 3)) + 3;
                    dropSpeed[i] = (Math.abs(GameCanvas.random.nextInt() % 8)) + 7;
                } else {
                    // For type 1, diameter is 3..5 and speed is 3..5 px per call, so dots fall
                    // slower.
                    dropSize[i] = (Math.abs(GameCanvas.random.nextInt() % 3)) + 3;
                    dropSpeed[i] = (Math.abs(GameCanvas.random.nextInt() % 3)) + 3;
                }
            }
        }
        switch (effectType) {
            case 0:
                for (int i = 0; i < dropX.length; i++) {
                    if (dropX[i] != -1) {
                        // Draws a line from the drop's head upward by its length, in screen
                        // coordinates.
                        g.drawLine(dropX[i] - scrollX, dropY[i] - scrollY, dropX[i] - scrollX,
                                (dropY[i] - dropSize[i] - scrollY));
                        // A drop that has reached its target stops moving. It draws a 6x4 ring,
                        // then a 12x8 ring centered on that point, and is freed on the third call.
                        if (dropY[i] >= dropTargetY[i]) {
                            switch (dropStage[i]) {
                                case 0:
                                    g.drawArc(dropX[i] - scrollX - 3, dropY[i] - scrollY - 2, 6, 4,
                                            0, 360);
                                    dropStage[i]++;
                                    break;
                                case 1:
                                    g.drawArc(dropX[i] - scrollX - 6, dropY[i] - scrollY - 4, 12, 8,
                                            0, 360);
                                    dropStage[i]++;
                                    break;
                                case 2:
                                    // The slot is refilled at the top of the next drawWeather
                                    // call.
                                    dropX[i] = -1;
                                    dropStage[i] = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            dropY[i] += dropSpeed[i];
                        }
                    }
                }
                break;
            case 1:
                for (int i = 0; i < dropX.length; i++) {
                    if (dropX[i] != -1) {
                        // The dot's bounding box starts at its position, so it grows right and
                        // down from there.
                        g.fillArc(dropX[i] - scrollX, dropY[i] - scrollY, dropSize[i],
                                dropSize[i], 0, 360);
                        if (dropY[i] >= dropTargetY[i]) {
                            // Type 1 drops vanish on arrival with no splash.
                            dropX[i] = -1;
                            dropStage[i] = 0;
                        } else {
                            dropY[i] += dropSpeed[i];
                            // The roll is 0..99. Below 30 the dot moves 2 px left, 30..59 moves it
                            // right, and 60..99 leaves x alone, a 30/30/40 split.
                            int roll = Math.abs(GameCanvas.random.nextInt() % 100);
                            if (roll < 30) {
                                dropX[i] -= 2;
                            } else if (roll >= 30 && roll < 60) {
                                dropX[i] += 2;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * scrolls the view, clamped to the map; a real scroll may spawn enemies and
     * the chest
     */
    public final void scroll(int scrollXVal, int scrollYVal) {

        // Stays true only if neither axis hit a bound. Any clamp on either axis skips spawning and
        // the chest roll for this call.
        boolean unclamped = true;
        scrollX = scrollX + scrollXVal;
        scrollY = scrollY + scrollYVal;

        // For example mapWidth 24 gives a largest scrollX of 480-240 = 240.
        if (scrollX > mapWidth * 20 - 240) {
            scrollX = mapWidth * 20 - 240;
            unclamped = false;
        } else if (scrollX < 0) {
            scrollX = 0;
            unclamped = false;
        }

        if (scrollY > mapHeight * 20 - 320) {
            scrollY = mapHeight * 20 - 320;
            unclamped = false;
        } else if (scrollY < 0) {
            scrollY = 0;
            unclamped = false;
        }
        if (unclamped) {
            if (spawnOnScroll) {
                // A left move spawns with 0 and a right move with 1. A vertical-only scroll spawns
                // nothing.
                if (scrollXVal < 0) {
                    GameCanvas.spawnEnemy(0);
                } else if (scrollXVal > 0) {
                    GameCanvas.spawnEnemy(1);
                }
            }
            if (targetPending) {
                updateTarget();
            }
        }
    }

    /**
     * randomly lets the chest show up just outside the screen on the side the
     * player is facing.
     */
    private void updateTarget() {
        // No roll happens while a chest exists, when none is pending, or while
        // GameCanvas.gameState is 19.
        if (targetX != -1 || !targetPending || GameCanvas.gameState == 19) {
            return;
        }
        // abs(nextInt() % 1000) is 0..999, so about one call in a thousand places a chest.
        if (Math.abs(GameCanvas.random.nextInt() % 1000) == 100) {
            // The chest's y is chosen like a drop's target, in groundTop up to the map's last
            // pixel row.
            targetY = (Math
                    .abs(GameCanvas.random.nextInt() % (mapHeight * 20 - groundTop)))
                    + groundTop;
            // Facing 0 puts the chest 16 px left of the view, just off the left edge. Facing 1
            // puts it at the view's right edge.
            switch (GameCanvas.actors[0].facing) {
                case 0:
                    targetX = scrollX - 16;
                    break;
                case 1:
                    targetX = scrollX + 240;
                    break;
                default:

                    break;
            }
            // Cleared once a chest is rolled, so no second chest can appear until the reward stage
            // sets it again.
            targetPending = false;
        }
        // Keeps 16 px of chest inside the map. For example mapHeight 16 (320 px) with targetY 310
        // gives 304.
        if (targetY + 16 > mapHeight * 20) {
            targetY = (mapHeight * 20 - 16);
        }
    }

    /**
     * returns the chest's box on screen as x, y, width, height.
     */
    public final int[] getTargetBox() {
        // Converts the chest from map to screen pixels. The size matches the 16x23 frame paint
        // draws. With no chest, x is -1-scrollX.
        int[] box = new int[4];
        box[0] = targetX - scrollX;
        box[1] = targetY - scrollY;
        box[2] = 16;
        box[3] = 23;
        return box;
    }

    /**
     * draws the visible tiles, the weather effect and the chest.
     */
    public final void paint(Graphics g) {

        // endCol and endRow round up and act as exclusive bounds. For example scrollX 30 gives
        // columns 1..13, which cover pixels 20..279 and so the whole view 30..269.
        int startCol = scrollX / 20;
        int startRow = scrollY / 20;
        int endCol = (((scrollX + 240) + 20) - 1) / 20;
        int endRow = (((scrollY + 320) + 20) - 1) / 20;
        // Clamps a negative start column or row to 0.
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        int originX = 0;
        int originY = 0;
        /**
         * draw map and overlay on the game
         */
        if (drawEnabled) {
            for (int col = startCol; col < endCol; col++) {
                for (int row = startRow; row < endRow; row++) {
                    if (row >= 0 && col >= 0) {
                        // Tile position on screen, as map pixels minus the scroll offset.
                        int tileX = (col * 20) - scrollX;
                        int tileY = (row * 20) - scrollY;
                        // For example tile 3 is read from source x 40.
                        int srcX = (groundTiles[(row * mapWidth) + col] * 20)
                                - 20;
                        // Tiles go through GameCanvas.screenGraphics, not g. The back buffer is
                        // then copied to g.
                        GameUtil.drawPart(
                                GameCanvas.screenGraphics, mapImage, tileX, tileY, srcX, 0, 20,
                                20,
                                false);
                        // Overlay tiles are drawn over the ground tile from the same sheet. A
                        // value of 0 skips this step.
                        if (overlayTiles[(row * mapWidth) + col] != 0) {
                            int overlaySrcX = (overlayTiles[(row * mapWidth) + col] * 20)
                                    - 20;
                            GameUtil.drawPart(
                                    GameCanvas.screenGraphics, mapImage, tileX, tileY, overlaySrcX, 0, 20,
                                    20,
                                    false);
                        }
                    }
                }
            }
            // Anchor 20 is TOP|LEFT, so the buffer's corner is placed at 0,0.
            g.drawImage(GameCanvas.backBuffer, 0, 0, 20);
            if (effectsOn) {
                // Weather is drawn after the buffer is copied, so drops show on top of the tiles.
                drawWeather(g);
            }
            // Reward stage after the chest opens. The icon rises 2 px on each of four frames. Then
            // the chest state resets, targetPending allows the next chest, and skillPoints grows
            // by one up to 99. The early return keeps the chest itself from being drawn.
            if (pendingHit) {
                // Draws a 16x16 icon from GameCanvas.itemIcons in place of the chest.
                GameUtil.drawPart(
                        g, GameCanvas.itemIcons, targetX - scrollX, targetY - scrollY, 15, 0, 16,
                        16,
                        false);
                targetY -= 2;
                frameCounter++;
                // After four frames, rising 8 px in all, the chest is cleared and a new one may be
                // rolled.
                if (frameCounter > 3) {
                    targetY = -1;
                    targetX = -1;
                    hitFrame = 0;
                    frameCounter = 0;
                    pendingHit = false;
                    targetPending = true;
                    // skillPoints grows by one and is capped at 99.
                    GameCanvas.actors[0].skillPoints++;
                    if (GameCanvas.actors[0].skillPoints > 99) {
                        GameCanvas.actors[0].skillPoints = 99;
                    }
                    // The message is shown once, when the reward animation ends.
                    GameCanvas.showMessage("获得锻造卷轴");
                }
                return;
            }
            // hitFrame selects the chest frame, which stays at 0 until hitActive is set.
            if (targetX != -1) {
                GameUtil.drawPart(
                        g, chestImage, targetX - scrollX, targetY - scrollY, hitFrame, 0, 16, 23,
                        false);
                // Each paint draws one frame and then steps 16. The paint that draws frame 48
                // moves hitFrame to 64, which starts the reward stage on the next call.
                if (hitActive) {
                    hitFrame += 16;
                    if (hitFrame > 48) {
                        hitFrame = 0;
                        hitActive = false;
                        pendingHit = true;
                    }
                }
            }
        }
    }

    /**
     * checks whether two rectangles overlap
     */
    public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2,
            int h2) {
        // Strict comparisons mean rectangles that only share an edge do not overlap. For example
        // 0,0,10,10 and 10,0,5,5 give 10 < 10, which is false.
        return (y2 + h2 > y1) && (y2 < y1 + h1) && (x2 + w2 > x1) && (x2 < x1 + w1);
    }

    /**
     * reads the section "#stage" of /script/map1: size and ground tiles, size
     * and overlay tiles, zone entries, spawn ids and event ids
     */
    private void parseMapScript(int stageNum) {
        boolean reading = true;
        // Section order is 0 ground size, 1 ground tiles, 2 overlay size, 3 overlay tiles, 4 zone
        // values, 5 spawn ids and 6 event ids.
        byte section = 0;
        String header = "";
        int groundIndex = 0;
        int overlayIndex = 0;

        Vector values = new Vector();
        // The script is read as 16-bit big-endian chars through readChar, after two leading bytes
        // are skipped.
        InputStream in = getClass().getResourceAsStream("/script/map1");
        DataInputStream stream = new DataInputStream(in);
        try {
            stream.skip(2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        char c1 = 0;
        while (true) {
            try {
                c1 = stream.readChar();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Each stage section starts with '#' followed by its number, ending at '\r'.
            if (c1 == '#') {
                try {
                    for (c1 = stream.readChar(); c1 != '\r'; c1 = stream.readChar()) {
                        header += c1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A header for another stage is cleared below and the scan goes on to the next
                // '#'. After the wanted stage is read, the outer loop stops.
                if (stageNum == Integer.parseInt(header)) {
                    String token = "";
                    while (reading) {
                        try {
                            // Spaces, line breaks and '{' are skipped anywhere, and any other char
                            // adds to the current token.
                            switch (c1 = stream.readChar()) {
                                case '{':
                                case ' ':
                                case '\n':
                                case '\r':
                                    break;
                                // In sections 1 and 3 each value must be followed by a comma,
                                // because the token before ';' is dropped there. In sections 4 to
                                // 6 the last value goes without one.
                                case ',':
                                    switch (section) {
                                        case 1:
                                            groundTiles[(groundIndex)] = (short) Integer.parseInt(token);
                                            groundIndex++;
                                            break;
                                        case 3:
                                            overlayTiles[(overlayIndex)] = (short) Integer.parseInt(token);
                                            overlayIndex++;
                                            break;
                                        case 4:
                                            values.addElement(token);
                                            break;
                                        case 5:
                                            values.addElement(token);
                                            break;
                                        case 6:
                                            values.addElement(token);
                                            break;
                                    }

                                    token = "";
                                    break;
                                // '*' ends a width. For example "3*2;" gives mapWidth 3 and
                                // mapHeight 2, which sizes groundTiles at 6.
                                case '*':
                                    switch (section) {
                                        case 0:
                                            mapWidth = (byte) Integer.parseInt(token);
                                            token = "";
                                            break;
                                        case 2:
                                            overlayWidth = (byte) Integer.parseInt(token);
                                            token = "";
                                            break;
                                    }

                                    break;
                                case ';':
                                    switch (section) {
                                        case 0:
                                            mapHeight = (byte) Integer.parseInt(token);
                                            token = "";
                                            // The ground array is created only once the height is
                                            // known, so tile values can be stored by index as they
                                            // arrive.
                                            groundTiles = new short[mapWidth * mapHeight];
                                            section = 1;
                                            groundIndex = 0;
                                            break;
                                        case 1:
                                            section = 2;
                                            token = "";
                                            break;
                                        case 2:
                                            overlayHeight = (byte) Integer.parseInt(token);
                                            token = "";
                                            overlayTiles = new short[overlayWidth * overlayHeight];
                                            overlayIndex = 0;
                                            section = 3;
                                            break;
                                        case 3:
                                            section = 4;
                                            token = "";
                                            break;
                                        // The last value before ';' is added here, then the values
                                        // are grouped four per zone row. Any remainder past a
                                        // multiple of four is ignored.
                                        case 4:
                                            values.addElement(token);
                                            zoneEntries = new short[values.size() / 4][4];

                                            for (int j = 0; j < values.size() / 4;
                                                    j++) {
                                                zoneEntries[j][0] = (short) Integer
                                                        .parseInt((String) values
                                                                .elementAt(j * 4));
                                                zoneEntries[j][1] = (short) Integer
                                                        .parseInt((String) values
                                                                .elementAt((j * 4) + 1));
                                                zoneEntries[j][2] = (short) Integer
                                                        .parseInt((String) values
                                                                .elementAt((j * 4) + 2));
                                                zoneEntries[j][3] = (short) Integer
                                                        .parseInt((String) values
                                                                .elementAt((j * 4) + 3));
                                            }
                                            // The shared Vector is emptied so the next section
                                            // starts fresh.
                                            values.removeAllElements();
                                            token = "";
                                            section = 5;
                                            break;
                                        case 5:
                                            values.addElement(token);
                                            spawnIds = new short[values.size()];
                                            for (int j = 0; j < values.size(); j++) {
                                                spawnIds[j] = (short) Integer
                                                        .parseInt((String) values.elementAt(j));
                                            }
                                            values.removeAllElements();
                                            token = "";
                                            section = 6;
                                            break;
                                        case 6:
                                            values.addElement(token);
                                            eventIds = new short[values.size()];
                                            for (int j = 0; j < values.size(); j++) {
                                                eventIds[j] = (short) Integer
                                                        .parseInt((String) values.elementAt(j));
                                            }
                                            values.removeAllElements();
                                            token = "";
                                            section = 0;
                                            // The event list is the last section, so reading stops
                                            // once it is parsed.
                                            reading = false;
                                            break;
                                    }

                                    break;
                                default:
                                    token += c1;
                                    break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Leaves the header scan once the wanted stage has been parsed.
                    break;
                }
                header = "";
            }
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
