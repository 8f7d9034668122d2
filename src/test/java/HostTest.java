/*
 * Tests for the host harness, which drives the game's static Screen and Game state from JUnit.
 * Each test first calls Host.start and then works through Host's helpers: load and play enter a
 * level, press and hold feed keys, tick advances the loop, and paint draws a frame.
 * Screen.screenState is the value the tests read to follow each step through screens and menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HostTest {

    @Before
    public void setUp() throws InterruptedException {
        Host.start();
    }

    @Test
    public void midletStartsItsLoopOnTheCanvas() {
        assertTrue(Host.loopWasRunning);
        // 176 is the canvas width the other tests rely on, for example when they check a centred
        // camera or a centred player.
        assertEquals(176, Screen.screenWidth);
    }

    @Test
    public void keysReachGameThroughTheCanvasBits() {
        // Starts from an empty key state, so pressCount counts only the two presses below.
        Screen.flushKeys();
        // Key code -6 sets bit 0x200000 and key code 35 sets bit 32768, as the asserts below
        // check.
        Screen.canvas.keyPressed(-6);
        Screen.canvas.keyPressed(35);
        assertTrue(Screen.isPressed(0x200000));
        assertTrue(Screen.isPressed(32768));
        assertTrue(Screen.anyKey);
        assertEquals(2, Screen.pressCount);
        // clearKey drops a single bit and leaves the other press in place.
        Screen.clearKey(0x200000);
        assertFalse(Screen.isPressed(0x200000));
        Screen.canvas.keyReleased(35);
        assertFalse(Screen.anyKey);
        // A press released before the tick still counts in that tick, then is gone.
        assertTrue(Screen.isPressed(32768));
        Screen.flushKeys();
        assertFalse(Screen.isPressed(32768));
        assertEquals(0, Screen.pressCount);
    }

    @Test
    public void readyScreenEndsAfterThreeSecondsOrAKey() throws InterruptedException {
        // The 100 state set by load lasts through 49 ticks and changes to 101 on the 50th tick.
        Host.load(1);
        assertEquals(100, Screen.screenState);
        Host.tick(49);
        assertEquals(100, Screen.screenState);
        Host.tick(1);
        assertEquals(101, Screen.screenState);
        Host.load(1);
        // Key -7 ends the 100 state at once, without waiting for ticks.
        Host.press(-7, 0);
        assertEquals(101, Screen.screenState);
    }

    @Test
    public void pauseMenuResumesAndABackgroundedGameComesBackToIt() throws InterruptedException {
        Host.play(1);
        Host.press(-6, 0);
        assertEquals(29, Screen.screenState);
        Host.paint();
        // The three presses move through the menu on state 29 and pick the entry that returns to
        // 101.
        Host.press(0, 6);
        Host.press(0, 1);
        Host.press(0, Host.FIRE);
        assertEquals(101, Screen.screenState);
        // startApp after pauseApp sets pauseRequested: play goes to the pause menu.
        Game.pauseRequested = true;
        Host.tick(1);
        assertEquals(29, Screen.screenState);
        Host.press(-6, 0);
        assertEquals(101, Screen.screenState);
        // Key -7 opens state 44, and pressing it again returns to 101.
        Host.press(-7, 0);
        assertEquals(44, Screen.screenState);
        Host.press(-7, 0);
        assertEquals(101, Screen.screenState);
    }

    @Test
    public void binarySearchKeepsLowExclusiveAndHighInclusive() {
        int[] values = {3, 5, 8};
        // Index 0 is found because low is exclusive: with low -1 and high 2 the range covers
        // indexes 0 to 2.
        assertEquals(0, Screen.binarySearch(values, 3, -1, 2));
        assertEquals(2, Screen.binarySearch(values, 8, -1, 2));
        // With low 0 the range starts at index 1, so the 3 at index 0 is not found.
        assertEquals(-1, Screen.binarySearch(values, 3, 0, 2));
        assertEquals(-1, Screen.binarySearch(values, 9, -1, 2));
        // With low equal to high the range is empty, so the result is -1.
        assertEquals(-1, Screen.binarySearch(values, 1, -1, -1));
    }
}
