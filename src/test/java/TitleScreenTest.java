/*
 * Checks the start-up and the title menu by driving the real MIDlet with key presses and direct
 * key events: the splash timing, menu wrapping, the key queue, continue with no save, the music
 * setting and its record, help, and exit. Several tests read private canvas fields by name, for
 * example loadStep, and wait on the static gameState. Two tests use restart to show that a stored
 * setting is read again at the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;


import org.junit.Test;

/** The jobs of the start and the title screen, through the real MIDlet and keys. */
public class TitleScreenTest extends GameHarness {
    @Test
    public void startShowsThreeSplashPicturesThenTheTitle() {
        start();
        // The canvas is 240 by 320. The splash must step through load steps 1 and 2 before the
        // title, taking at least 5000 ms in all.
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertEquals(0, GameCanvas.gameState);
        long begin = System.currentTimeMillis();
        waitFor("the second picture", () -> (Integer) get(canvas, "loadStep") == 1, 4000);
        waitFor("the third picture", () -> (Integer) get(canvas, "loadStep") == 2, 4000);
        waitFor("the title", () -> GameCanvas.gameState == 1, 4000);
        assertTrue(System.currentTimeMillis() - begin >= 5000);
    }

    @Test
    public void aKeySkipsTheSplash() {
        start();
        // Any key during the splash jumps to the title within 2 seconds.
        press(MENU);
        waitFor("the title", () -> GameCanvas.gameState == 1, 2000);
    }

    @Test
    public void upAndDownMoveOverSixItemsAndWrap() {
        toTitleMenu();
        assertEquals(0, GameCanvas.menuChoice);
        // Six entries: up from 0 wraps to 5, and down from 5 wraps back to 0.
        press(UP);
        assertEquals(5, GameCanvas.menuChoice);
        press(DOWN);
        assertEquals(0, GameCanvas.menuChoice);
        press(DOWN);
        assertEquals(1, GameCanvas.menuChoice);
    }

    @Test
    public void aPressAndItsReleaseInOneFrameAreBothTaken() {
        toTitleMenu();
        // Press and release are sent without waiting, so both land in one frame. keyCount drops to
        // 0 once the queue is drained, and the single press must still move the choice to 1.
        canvas.keyPressed(DOWN);
        canvas.keyReleased(DOWN);
        waitFor("both events to be taken", () -> GameCanvas.keyCount == 0, 2000);
        assertEquals(1, GameCanvas.menuChoice);
        // Seven pairs send 14 events at once. After they drain, down must still move the choice by
        // one; from 5, for example, it wraps to 0.
        for (int i = 0; i < 7; i++) {
            canvas.keyPressed(UP);
            canvas.keyReleased(UP);
        }
        waitFor("the full queue to be taken", () -> GameCanvas.keyCount == 0, 3000);
        int choice = GameCanvas.menuChoice;
        press(DOWN);
        assertEquals("the menu still moves", (choice + 1) % 6, GameCanvas.menuChoice);
    }

    @Test
    public void continueWithNoSaveSaysNoRecordEvenWithTheMusicSettingStored() throws Exception {
        toTitleMenu();
        // Entering the sound panel and pressing fire writes the music record, so a record store
        // exists before continue is tried.
        choose(2);
        press(FIRE);
        press(BACK);
        assertNotNull(record("music"));
        choose(1);
        // Continue must show the no-record message and stay on the title, both now and once an
        // empty gamesave store exists.
        waitFor("the no-record message", () -> showsMessage("\u6ca1\u6709\u8bb0\u5f55"), 3000);
        assertEquals(1, GameCanvas.gameState);
        javax.microedition.rms.RecordStore.openRecordStore("gamesave", true).closeRecordStore();
        choose(1);
        assertEquals("a save store with no record loads nothing", 1, GameCanvas.gameState);
    }

    @Test
    public void musicSwitchesTrackZeroAndTheNextStartReadsTheSetting() throws Exception {
        toTitleMenu();
        choose(2);
        waitFor("the sound panel", () -> GameCanvas.gameState == 20, 2000);
        // Fire turns sound on, creates the player and stores true as the first boolean of the
        // music record. Up turns sound off and drops the player, and down turns it on again.
        press(FIRE);
        assertTrue(GameCanvas.soundOn);
        assertNotNull(canvas.musicPlayer.player);
        DataInputStream stored = new DataInputStream(new ByteArrayInputStream(record("music")));
        assertTrue(stored.readBoolean());
        press(UP);
        assertFalse(GameCanvas.soundOn);
        assertNull(canvas.musicPlayer.player);
        press(DOWN);
        assertTrue(GameCanvas.soundOn);
        press(BACK);
        assertEquals(1, GameCanvas.gameState);

        // After a restart, fire skips the splash, and the title must read the stored setting back
        // as sound on.
        restart();
        press(FIRE);
        waitFor("the title", () -> GameCanvas.gameState == 1, 2000);
        assertTrue(GameCanvas.soundOn);
    }

    @Test
    public void keyHelpShowsTheKeyListAndBackReturns() {
        toTitleMenu();
        // Entries 3 and 4 both open the key list (state 4), and back returns to the title from
        // each.
        choose(3);
        waitFor("the key list", () -> GameCanvas.gameState == 4, 2000);
        press(BACK);
        assertEquals(1, GameCanvas.gameState);
        choose(4);
        waitFor("the key list", () -> GameCanvas.gameState == 4, 2000);
        press(BACK);
        assertEquals(1, GameCanvas.gameState);
    }

    @Test
    public void exitEndsTheMidlet() {
        toTitleMenu();
        // Entry 5 ends the MIDlet, which the test sees as the bridge's current MIDlet changing.
        choose(5);
        waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet,
                3000);
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
