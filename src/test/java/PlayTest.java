/*
 * Drives play through the real canvas with key presses and checks the game's static state after
 * each step: walking, stage exits, enemies, combat, skills, the village people, the forge, the
 * pause menu, saving and the paid extras. Most tests start with play, which continues a chapter 1
 * game on a chosen stage. They then read the player from actor slot 0 and an enemy from slot 1.
 * The expected numbers depend on the fixed figures that continued game starts with, such as level
 * 3, so changing play's arguments shifts many assertions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.cldc.sms.Connection;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The jobs of play: walking, fighting, the village, the forge, the menu, save and extras. */
public class PlayTest extends GameHarness {
    /**
     * The player is slot 0 of the static actor array; enemies use slots 1 to 3, as the spawn
     * checks below show.
     */
    private static Actor player() {
        return GameCanvas.actors[0];
    }

    /** From the start, continues a game in chapter 1 (twenty bandits) on stage at x, y. */
    private static void play(int stage, int x, int y) throws Exception {
        // The fixed arguments set the starting figures the assertions rely on, e.g. level 3 before
        // any level-up and 20 as the kill total that the save test later sees restored.
        continueFrom(stage, x, y, 1, 1, 0, new int[4], 20, 0, partStart(2));
    }

    /** Talks to the village person beside the player until the words end. */
    private static void talk() {
        press(FIRE);
        // State 3 is the talk screen, so the loop ends once the words end. A person whose first
        // press opens a different screen, such as the smith's forge (state 21), ends the loop
        // after that one press.
        while (GameCanvas.gameState == 3) {
            press(FIRE);
        }
    }

    /** Puts an enemy in slot 1 at x, y, where it chases the player. */
    private static Actor enemyAt(int x, int y) {
        // Each call uses slot 1, so two calls do not give two enemies.
        GameCanvas.actors[1].spawnAt(x, y);
        return GameCanvas.actors[1];
    }

    @Test
    public void walkingTakesFourPixelsAFrameStopsAtWallsAndTheViewFollows() throws Exception {
        // Each press of a direction key moves 4 pixels, so from 60, 100 one right press gives x 64
        // and one down press gives y 104.
        play(1, 60, 100);
        press('6');
        assertEquals(64, player().posX);
        press(DOWN);
        assertEquals(104, player().posY);
        // Holding left runs until x reaches 16, where the wall is; one more press must leave x at
        // 16.
        hold('4', "the wall", () -> player().posX == 16, 3000);
        press(LEFT);
        assertEquals("the wall stops the player", 16, player().posX);
        // The point at x = mapWidth * 20 lies just past the map's right edge, and the layer-1
        // lookup must answer 1 for it rather than failing.
        assertEquals("the right edge is outside", 1,
                GameCanvas.tileMap.tileAt(1, GameMap.mapWidth * 20, GameMap.mapHeight * 20 - 1));
        // Once the view has scrolled, the player's centre must stay within 4 pixels of x 120, half
        // the 240-pixel canvas width checked at start-up.
        hold(RIGHT, "the view to follow", () -> GameMap.scrollX > 0, 5000);
        assertEquals(120, player().posX + player().width / 2 - GameMap.scrollX, 4);
    }

    @Test
    public void anExitLoadsTheLinkedStageWithItsNameAndPlacesThePlayer() throws Exception {
        // Walking left from 60, 220 reaches the exit to stage 6. The loader sets that stage's name
        // as the loading text and places the player at 400, 220.
        play(1, 60, 220);
        hold(LEFT, "the mountain path", () -> GameCanvas.progress == 6, 3000);
        assertEquals("\u534e\u5c71\u5c0f\u9053", GameCanvas.loadingText);
        assertEquals(400, player().posX);
        assertEquals(220, player().posY);
        // Stage 6 turns on screen effect type 1, and the layer-1 tile 35 pixels below the player's
        // position must read 0.
        assertTrue("snow", GameMap.effectsOn && GameMap.effectType == 1);
        assertEquals(0, GameCanvas.tileMap.tileAt(1, player().posX, player().posY + 35));
        // Walking back right takes the linked exit and lands the player at x 60 on stage 1.
        hold(RIGHT, "the village again", () -> GameCanvas.progress == 1, 5000);
        assertEquals(60, player().posX);
    }

    @Test
    public void enemiesAppearAsTheViewScrollsThenChaseAndStrike() throws Exception {
        play(2, 100, 150);
        // A slot whose state is -1 is empty, so the hold ends as soon as any of slots 1 to 3 holds
        // an enemy.
        hold(RIGHT, "an enemy", () -> GameCanvas.actors[1].state != -1
                || GameCanvas.actors[2].state != -1 || GameCanvas.actors[3].state != -1, 20000);
        int health = player().health;
        // With no further input, the enemy must reach the player and take health within 20
        // seconds.
        waitFor("a strike", () -> player().health < health, 20000);
    }

    @Test
    public void theComboRunsFiveStepsAndWraps() throws Exception {
        play(2, 100, 150);
        // Collects each attack step seen while fire is held. The hold ends once all six values 0
        // to 5 have appeared and the step is back at 1, which shows the combo wrapped after step
        // 5.
        Set<Integer> steps = new TreeSet<>();
        hold(FIRE, "the combo to wrap", () -> {
            steps.add(player().attackStep);
            return steps.size() == 6 && player().attackStep == 1;
        }, 10000);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), Arrays.asList(steps.toArray()));
    }

    @Test
    public void aSkillCostsFiftyEnergyAndNeedsThem() throws Exception {
        play(2, 100, 150);
        // Key 7 starts a skill (state 1) and leaves 10 energy. Once it ends, key 9 finds only
        // those 10, so energy and state stay unchanged.
        press('7');
        assertEquals(10, player().energy);
        assertEquals(1, player().state);
        waitFor("the skill to end", () -> player().state == 0, 3000);
        press('9');
        assertEquals(10, player().energy);
        assertEquals(0, player().state);
    }

    @Test
    public void skillsInTheVillageKeepTheGameRunning() throws Exception {
        play(1, 100, 100);
        // A skill used on the village stage must end as it does elsewhere. Afterwards walking
        // still moves 4 pixels and the game thread is still running.
        press('9');
        waitFor("the skill to end", () -> player().state == 0, 3000);
        int x = player().posX;
        press(RIGHT);
        assertEquals(x + 4, player().posX);
        assertTrue(canvas.gameThread.isAlive());
    }

    @Test
    public void aFallenEnemyGivesEnergyExperienceAndALevelUp() throws Exception {
        play(2, 100, 150);
        // Starting at 295 experience, the bandit's reward reaches level 4. Experience goes back to
        // 0, the next need becomes 400 + 400 / 3 = 533 in integer maths, and health and max health
        // both become 5020.
        player().experience = 295;
        Actor bandit = enemyAt(150, 150);
        int energy = player().energy;
        // State 3 marks a falling enemy and -1 an empty slot; either one ends the hold.
        hold(FIRE, "the bandit to fall", () -> bandit.state == 3 || bandit.state == -1, 10000);
        assertTrue(player().energy > energy);
        assertEquals(4, player().level);
        assertEquals(0, player().experience);
        assertEquals(400 + 400 / 3, player().experienceNeeded);
        assertEquals(5020, player().maxHealth);
        assertEquals(5020, player().health);
        assertTrue(showsMessage("\u7b49\u7ea7\u63d0\u5347"));
        waitFor("the bandit to go", () -> bandit.state == -1, 5000);
        // i % 3 + 1 spawns into slots 1, 2, 3, then 1 again. The spawn counter stays at 3, so the
        // fourth call is refused.
        for (int i = 0; i < 4; i++) {
            GameCanvas.actors[i % 3 + 1].spawnAt(150, 150);
        }
        assertEquals("a fourth spawn is turned away", 3, Actor.spawnCount);
    }

    @Test
    public void restingHealsAndAKnockedOutPlayerWakesInTheVillage() throws Exception {
        play(2, 100, 150);
        // Key 0 starts resting (state 7), and resting heals up to 2750 health; a second press
        // stands the player up again.
        press('0');
        assertEquals(7, player().state);
        waitFor("healing", () -> player().health == 2750, 3000);
        press('0');
        assertEquals(0, player().state);
        // With 5 health left, the enemy's strikes knock the player out. The game must return to
        // stage 1 in play state 2, with the given loading text, at 200, 140 and with full health.
        player().health = 5;
        enemyAt(150, 150);
        waitFor("the village", () -> GameCanvas.progress == 1 && GameCanvas.gameState == 2, 20000);
        assertEquals("\u8d1f\u4f24\u4e86", GameCanvas.loadingText);
        assertEquals(200, player().posX);
        assertEquals(140, player().posY);
        assertEquals(player().maxHealth, player().health);
    }

    @Test
    public void theSmithLeadsToTheForgeAndTheHealerHeals() throws Exception {
        // At 40, 100 the smith stands beside the player, and talking there opens the forge, state
        // 21.
        play(1, 40, 100);
        talk();
        assertEquals("the forge", 21, GameCanvas.gameState);
        press(BACK);
        // At x 270 or more the player reaches the healer. Talking sets health to 5000 and energy
        // to 0, then returns to play.
        hold(RIGHT, "the healer", () -> player().posX >= 270, 15000);
        talk();
        assertEquals(5000, player().health);
        assertEquals(0, player().energy);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void theEldersWordsFollowTheChapter() throws Exception {
        play(1, 160, 80);
        // The elder's first dialog line must equal the first 8 characters of story text 3, the
        // text for the chapter this game is in.
        press(FIRE);
        assertEquals(canvas.storyTexts[3].substring(0, 8), GameCanvas.dialogLines.elementAt(0));
    }

    @Test
    public void theForgeCostsScrollsAndCrystalsAndSaysWhyNot() throws Exception {
        play(1, 40, 100);
        talk();
        // The forge opens on index 4, the weapon in hand, which cannot be forged. Right wraps from
        // 4 to 0 and left wraps from 0 back to 4, so 4 is the last entry.
        assertEquals("the weapon in hand is shown", 4, get(canvas, "upgradeIndex"));
        press(FIRE);
        assertTrue(showsMessage("\u6b64\u6b66\u5668\u4e0d\u80fd\u6253\u9020"));
        press(RIGHT);
        assertEquals(0, get(canvas, "upgradeIndex"));
        // Forging entry 0 raises skill 0 to level 2 with damage 11 and leaves 1 scroll and 5
        // crystals. The next fire fails for lack of material, and the level stays at 2.
        press(FIRE);
        assertEquals(2, player().skillLevels[0]);
        assertEquals(11, player().skillDamages[0]);
        assertEquals(1, player().skillPoints);
        assertEquals(5, player().skillProgress);
        press(FIRE);
        assertTrue(showsMessage("\u6599\u4e0d\u8db3"));
        assertEquals(2, player().skillLevels[0]);
        press(LEFT);
        assertEquals(4, get(canvas, "upgradeIndex"));
        press(LEFT);
        // Two lefts from 0 reach index 3. With skill 3 already at level 10, the forge refuses with
        // the full-level message.
        player().skillLevels[3] = 10;
        press(FIRE);
        assertTrue(showsMessage("\u7b49\u7ea7\u5df2\u6ee1"));
    }

    @Test
    public void theMenuShowsStatusTaskAndSystemAndBackReturns() throws Exception {
        play(2, 100, 150);
        // The menu is driven by fixed key counts, so adding or reordering its entries breaks this
        // path. Fire on the first entry opens the status page, where right moves the weapon to
        // index 0.
        press(MENU);
        assertEquals(5, GameCanvas.gameState);
        press(FIRE);
        press(RIGHT);
        assertEquals("the next weapon", 0, player().weaponIndex);
        press(BACK);
        // The second entry opens the task view, menuMode 2.
        press(RIGHT);
        press(FIRE);
        assertEquals("the task", 2, get(canvas, "menuMode"));
        press(BACK);
        // Two more rights reach the system page. Its second item is music (state 20) and its third
        // is help (state 4). Its fourth asks for confirmation, and right then fire there must keep
        // the game.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("music", 20, GameCanvas.gameState);
        press(BACK);
        press(DOWN);
        press(FIRE);
        assertEquals("help", 4, GameCanvas.gameState);
        press(BACK);
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertFalse("no keeps the game", (Boolean) get(canvas, "confirmShowing"));
        press(BACK);
        press(BACK);
        assertEquals(2, GameCanvas.gameState);
        // Left from the first entry wraps to the system page. Up wraps to its last item, the
        // confirmation one, and left then fire there ends the MIDlet.
        press(MENU);
        press(LEFT);
        press(FIRE);
        press(UP);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet,
                3000);
    }

    @Test
    public void aPaidSaveIsStoredAndContinueRestoresIt() throws Exception {
        play(2, 100, 150);
        // The stored save is copied first, so the test can show that the unpaid attempt leaves it
        // byte for byte the same.
        byte[] before = record("gamesave");
        // One right press puts the player at x 104, and the task count is set to 7, so the
        // restored game can be told apart from the starting one.
        press(RIGHT);
        GameCanvas.dialog.taskCount = 7;
        // Left wraps to the system page. Fire on its first item opens saving, which shows the
        // purchase text first (state 16).
        press(MENU);
        press(LEFT);
        press(FIRE);
        press(FIRE);
        assertEquals("the purchase text", 16, GameCanvas.gameState);
        press(FIRE);
        assertTrue(Arrays.equals(before, record("gamesave")));
        // With paid set, a record store manager that reports no free space makes the write fail,
        // and the success message must not show. The device's own manager is put back before the
        // next try.
        Connection.paid = true;
        Common device = (Common) get(Common.class, "instance");
        RecordStoreManager stores = device.getRecordStoreManager();
        device.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        press(FIRE);
        assertFalse("a full store is no success", showsMessage("\u8bb0\u5f55\u6210\u529f"));
        device.setRecordStoreManager(stores);
        press(FIRE);
        // With the real manager restored, the save is written and the success message appears.
        waitFor("saved", () -> showsMessage("\u8bb0\u5f55\u6210\u529f"), 2000);
        // Back from the message returns to the menu. Leaving it and reopening it checks that the
        // menu still opens after a save.
        press(BACK);
        assertEquals("back to the menu", 5, GameCanvas.gameState);
        press(BACK);
        press(BACK);
        press(MENU);
        assertEquals("the menu opens again", 5, GameCanvas.gameState);

        // A fresh start followed by continue must restore stage 2, x 104, chapter 1, the task
        // figures 7 of 20, the quest step and the weapon count.
        restart();
        titleMenu();
        continueGame();
        assertEquals(2, GameCanvas.progress);
        assertEquals(104, player().posX);
        assertEquals(1, Script.chapter);
        assertEquals(7, GameCanvas.dialog.taskCount);
        assertEquals(20, GameCanvas.dialog.taskTotal);
        assertEquals(partStart(2), Script.questStep);
        assertEquals(5, player().weaponCount);
    }

    @Test
    public void starGivesALevelAndHashAScrollAndTenCrystals() throws Exception {
        play(2, 100, 150);
        // '*' opens the purchase text. Unpaid, fire leaves the level at 3; once paid, it raises it
        // to 4, and back returns to play.
        press('*');
        assertEquals(16, GameCanvas.gameState);
        press(FIRE);
        assertEquals("unpaid", 3, player().level);
        Connection.paid = true;
        press(FIRE);
        assertEquals(4, player().level);
        press(BACK);
        assertEquals(2, GameCanvas.gameState);
        // '#' then fire leaves the level at 4 and the player with 3 scrolls and 35 crystals.
        press('#');
        press(FIRE);
        assertEquals(4, player().level);
        assertEquals(3, player().skillPoints);
        assertEquals(35, player().skillProgress);
        press(BACK);
        assertEquals(2, GameCanvas.gameState);
    }
}
