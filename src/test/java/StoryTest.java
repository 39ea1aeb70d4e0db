/*
 * Drives the story through the real canvas: the new game behind its purchase, the opening, chests,
 * kill tasks and chapter ends. Each test either starts from the title menu, setting
 * Connection.paid to let the purchase through, or continues a game at a chosen chapter and quest
 * step. It then waits for the cutscene state 19 and plays the scene out with playCutscene. The
 * assertions read chapter, task and screen state from the game's static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The story: the new game behind its purchase, the opening, the tasks and the ending. */
public class StoryTest extends GameHarness {
    /**
     * Four zeros for the four-value argument of continueFrom.
     */
    private static final int[] NO_PLACE = { 0, 0, 0, 0 };

    @Test
    public void newGameRunsTheStartPurchaseThenTheOpening() {
        toTitleMenu();
        // New game shows the purchase text (state 16) first. Right and left flip the help page
        // between 1 and 0, and back returns to the title menu.
        choose(0);
        waitFor("the purchase text", () -> GameCanvas.gameState == 16, 2000);
        press(RIGHT);
        assertEquals((byte) 1, get(canvas, "helpPage"));
        press(LEFT);
        assertEquals((byte) 0, get(canvas, "helpPage"));
        press(BACK);
        assertEquals(1, GameCanvas.gameState);

        choose(0);
        // The first fire is unpaid, so state 16 stays. Once paid, fire starts loading stage 6 with
        // the loading text and enters cutscene state 19.
        press(FIRE);
        assertEquals("unpaid, the purchase screen stays", 16, GameCanvas.gameState);
        Connection.paid = true;
        press(FIRE);
        assertEquals("\u52a0\u8f7d\u4e2d", GameCanvas.loadingText);
        assertEquals(6, GameCanvas.progress);
        assertEquals(19, GameCanvas.gameState);
    }

    @Test
    public void theOpeningPlaysEveryStepThenTheVillageAndItsNote() {
        toTitleMenu();
        Connection.paid = true;
        choose(0);
        press(FIRE);
        // Every cutscene step from -1 to 9 must appear. Afterwards come the black screen (12),
        // then the village with its note (13), then play (state 2).
        Set<Integer> steps = playCutscene(60000);
        assertEquals(Arrays.asList(-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9), Arrays.asList(
                steps.toArray()));
        assertEquals("the black screen", 12, GameCanvas.gameState);
        assertTrue(Actor.active);
        assertEquals(2, GameCanvas.dialog.taskState);
        press(FIRE);
        assertEquals(1, GameCanvas.progress);
        assertEquals("the note", 13, GameCanvas.gameState);
        press(FIRE);
        assertEquals(2, GameCanvas.gameState);
        int level = GameCanvas.actors[0].level;
        // paid is still set, so '*' then fire must raise the level and show the purchase text, not
        // restart the opening.
        press('*');
        press(FIRE);
        assertEquals("the level, not the opening again", level + 1, GameCanvas.actors[0].level);
        assertEquals(16, GameCanvas.gameState);
    }

    @Test
    public void theChestInTheWoodsGivesAScrollAndStartsChapterOne() throws Exception {
        // Striking the chest at quest step partStart(1) starts a cutscene. After it, the game is
        // in chapter 1 with a kill task of 20 and two weapons, and the scroll arrives shortly
        // after.
        continueFrom(2, 80, 90, 0, 2, 0, NO_PLACE, 0, 0, partStart(1));
        int scrolls = GameCanvas.actors[0].skillPoints;
        hold(FIRE, "the chest to be struck", () -> GameCanvas.gameState == 19, 5000);
        playCutscene(20000);
        assertEquals(1, Script.chapter);
        assertEquals(1, GameCanvas.dialog.taskState);
        assertEquals(20, GameCanvas.dialog.taskTotal);
        assertEquals(2, GameCanvas.actors[0].weaponCount);
        waitFor("the scroll", () -> GameCanvas.actors[0].skillPoints == scrolls + 1, 3000);
    }

    @Test
    public void aChestStruckDuringAWalkingTaskChangesNothing() throws Exception {
        int step = partStart(3);
        // Here the quest step is a walking task. Hitting the chest still opens it and pays the
        // scroll, but the game stays in play with the quest step unchanged and not done.
        continueFrom(2, 80, 90, 0, 0, 3, new int[] { 200, 160, 80, 80 }, 0, 0, step);
        hold(FIRE, "the chest to open", () -> GameMap.hitActive || GameCanvas.tileMap.pendingHit,
                5000);
        waitFor("the scroll", () -> !GameCanvas.tileMap.pendingHit, 3000);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(step, Script.questStep);
        assertTrue(!Script.questDone);
    }

    @Test
    public void theLastKillOfAKillTaskStartsTheNextPart() throws Exception {
        // In this continued game one more kill completes the task. The cutscene then moves to
        // chapter 2 with task state 0 and target 3.
        continueFrom(2, 100, 150, 1, 1, 0, NO_PLACE, 2, 1, partStart(2));
        GameCanvas.actors[1].spawnAt(150, 150);
        hold(FIRE, "the bandit to fall", () -> GameCanvas.gameState == 19, 10000);
        playCutscene(20000);
        assertEquals(2, Script.chapter);
        assertEquals(0, GameCanvas.dialog.taskState);
        assertEquals(3, GameCanvas.dialog.taskTarget);
        waitFor("the player to stand", () -> GameCanvas.actors[0].state == 0, 2000);
        // For five 100 ms frames the move command and the player's state must stay 0, so the fire
        // held during the fight does not turn into an attack after the cutscene.
        for (int frame = 0; frame < 5; frame++) {
            Thread.sleep(100);
            assertEquals("no attack after the cutscene", 0, GameCanvas.moveCommand);
            assertEquals(0, GameCanvas.actors[0].state);
        }
    }

    @Test
    public void aKillBelowTheTotalOnlyCounts() throws Exception {
        int step = partStart(2);
        // With a task total of 20, one kill only raises the count to 1. The game stays in play,
        // and the quest step is unchanged and not done.
        continueFrom(2, 100, 150, 1, 1, 0, NO_PLACE, 20, 0, step);
        GameCanvas.actors[1].spawnAt(150, 150);
        hold(FIRE, "the bandit to fall", () -> GameCanvas.dialog.taskCount == 1, 10000);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(step, Script.questStep);
        assertTrue(!Script.questDone);
    }

    @Test
    public void theVillageInChapterFiveEndsOnTheHealOffer() throws Exception {
        continueFrom(1, 100, 80, 5, 0, 1, new int[] { 140, 60, 60, 80 }, 0, 0, partStart(6));
        Object look = Actor.actorImage;
        // Walking right in the chapter 5 village starts its cutscene. The scene ends on the heal
        // offer (state 22) in chapter 6, with task target 7 and a new actor image.
        hold(RIGHT, "the village's cutscene", () -> GameCanvas.gameState == 19, 5000);
        playCutscene(20000);
        assertEquals("the heal offer", 22, GameCanvas.gameState);
        assertEquals(6, Script.chapter);
        assertEquals(7, GameCanvas.dialog.taskTarget);
        assertNotSame(look, Actor.actorImage);
        // Fire accepts the offer, which fills health to max and returns to play.
        press(FIRE);
        assertEquals(GameCanvas.actors[0].maxHealth, GameCanvas.actors[0].health);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void theLastBossFallsThenTheClosingTextAndTheCredits() throws Exception {
        continueFrom(7, 160, 100, 7, 1, 5, NO_PLACE, 1, 0, partStart(8));
        // Continuing at partStart(8) on stage 7 puts the boss, variant 5, live in slot 1. Left
        // turns the player toward it before the attack.
        assertEquals("the boss is there", 5, GameCanvas.actors[1].variant);
        assertNotEquals(-1, GameCanvas.actors[1].state);
        press(LEFT);
        hold(FIRE, "the boss to fall", () -> GameCanvas.gameState == 19, 30000);
        playCutscene(20000);
        // After the boss falls and its cutscene plays, the closing text (state 14) runs, then the
        // credits (state 15) within 150 seconds.
        assertEquals("the closing text", 14, GameCanvas.gameState);
        waitFor("the credits", () -> GameCanvas.gameState == 15, 150000);
    }
}
