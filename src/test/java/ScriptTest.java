/*
 * Script and scene checks: exit pads, signs, cut scenes, ambushes, the boss arena, waves inside
 * camera bounds, dialogue, the last level's end scene, and the save and load of progress between
 * levels. Host.runScript starts a script with a position, a numeric argument and a script id, and
 * returns true in every call made here. The tests then follow the results through Game's static
 * fields, its action list, deferredSprites and pendingMessageId.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ScriptTest {

    @Test
    public void theExitPadRunsItsChainToTheLevelEnd() throws InterruptedException {
        Host.play(1);
        Game.player.setPos(72, 318);
        Game.player.facing = 2;
        // The pad at (72, 318), approached facing 2, starts one action within two ticks. The level
        // completes 7 ticks later, and one more tick moves the screen to 103.
        Host.tick(2);
        assertTrue(Game.activeActions.size() == 1);
        assertFalse(Game.levelComplete);
        Host.tick(7);
        assertTrue(Game.levelComplete);
        Host.tick(1);
        assertEquals(103, Screen.screenState);
    }

    @Test
    public void aSignWhoseScriptEndsAtOnceStaysFinished() throws Exception {
        Host.play(1);
        assertTrue(Host.runScript(190, 88, 1, 550));
        // objectState is read by reflection; slot 0 holds 2 once the sign's script has finished.
        Field objectState = Game.class.getDeclaredField("objectState");
        objectState.setAccessible(true);
        assertEquals(2, ((int[]) objectState.get(null))[0]);
    }

    @Test
    public void aCutSceneWaitsOnTimerCameraOffsetAndWalk() throws InterruptedException {
        Host.play(3);
        Mob scout = Game.actors[1];
        assertTrue(Host.runScript(248, 96, 1, 560));
        // When script 560 returns, the scout stands in tile column 28 (posX / 16). Its freeze, the
        // lock-on, the timer, the camera offset and pendingTargetX are all cleared again.
        assertEquals(28, scout.posX / 16);
        assertFalse(scout.frozen);
        assertFalse(Game.player.lockedOn);
        assertFalse(Game.timerActive);
        assertEquals(0, Game.offsetY);
        assertEquals(Game.pendingTargetX, -1);
    }

    @Test
    public void anAmbushWaitsUntilItsSpawnedGroupIsGone() throws InterruptedException {
        Host.play(3);
        assertTrue(Host.runScript(448, 262, 2, 561));
        // Script 561 spawns a group of two. While both live, the pending message stays on id 561
        // even after 20 ticks.
        assertEquals(2, Game.deferredSprites.size());
        Host.tick(20);
        assertEquals(0x21ff0000 | 561, Game.pendingMessageId);
        ((Mob) Game.deferredSprites.elementAt(0)).hurt(1000);
        ((Mob) Game.deferredSprites.elementAt(1)).hurt(1000);
        Host.tick(2);
        // Once both are dead, the message moves on to the next id, 562, within two ticks.
        assertEquals(0x21ff0000 | 562, Game.pendingMessageId);
    }

    @Test
    public void theArenaWakesTheBossAndWaitsOnItsHp() throws InterruptedException {
        Host.play(4);
        Mob boss = Game.bossActor;
        assertTrue(Host.runScript(336, 262, 2, 566));
        Host.tick(3);
        assertEquals(0, boss.state);
        // Three ticks after script 566, the boss has woken from state -1 to state 0 and the screen
        // is shaking.
        assertTrue(ScreenShake.active);
        boss.hp = 150;
        Host.tick(2);
        // Lowering the boss's HP to 150 moves the script on to message 567.
        assertEquals(0x21ff0000 | 567, Game.pendingMessageId);
    }

    @Test
    public void aWaveRunsInsideBoundsThatTheScriptLiftsAgain() throws InterruptedException {
        Host.play(2);
        assertTrue(Host.runScript(232, 96, 1, 555));
        assertTrue(Game.boundsEnabled);
        // Script 555 turns on the camera bounds and queues 14 spawns; script 556, run at the
        // player's position, turns the bounds off again.
        assertEquals(14, Game.spawnQueue.size());
        assertTrue(Host.runScript(Game.player.posX, Game.player.posY, 1, 556));
        assertFalse(Game.boundsEnabled);
    }

    @Test
    public void aTalkOpensADialogueThatFreezesTheWorldUntilRead() throws InterruptedException {
        Host.play(1);
        // Facing 0 at (56, 76), FIRE starts a talk, which opens the dialogue and turns on
        // scrolling.
        Game.player.setPos(56, 76);
        Game.player.facing = 0;
        Host.press(0, Host.FIRE);
        assertTrue(Game.dialogueOpen);
        assertTrue(Screen.scrollActive);
        int foeX = Game.actors[2].posX;
        Host.tick(30);
        // Foe 2 does not move for 30 ticks, which shows the world is frozen while the dialogue is
        // open.
        assertEquals(foeX, Game.actors[2].posX);
        // Each FIRE moves the dialogue on; 10 presses is the upper limit for closing it.
        for (int i = 0; i < 10 && Game.dialogueOpen; i++) {
            Host.press(0, Host.FIRE);
        }
        assertFalse(Game.dialogueOpen);
        assertFalse(Screen.scrollActive);
    }

    @Test
    public void theLastSceneHoldsThePlayerThenEndsTheLevel() throws InterruptedException {
        Host.play(6);
        Game.player.setPos(72, 574);
        Game.player.facing = 2;
        Host.tick(2);
        assertEquals(9, Game.player.state);
        // The end scene holds the player in state 9 at x 88, half the 176-pixel width. The player
        // is released to state 0 after 25 ticks, and the level completes 8 ticks after that.
        assertEquals(Screen.screenWidth / 2, Game.player.posX);
        Host.tick(25);
        assertEquals(0, Game.player.state);
        assertFalse(Game.levelComplete);
        Host.tick(8);
        assertTrue(Game.levelComplete);
    }

    @Test
    public void theLevelEndSavesARaisedStatAndLoadsTheNextLevel() throws InterruptedException {
        Host.play(1);
        Game.player.score = 1234;
        Game.levelComplete = true;
        Host.tick(1);
        assertEquals(103, Screen.screenState);
        Host.press(0, Host.FIRE);
        assertEquals(44, Screen.screenState);
        // One press(0, 6) before FIRE picks the stat that the asserts below find raised: stat 1
        // goes to 2 while stat 0 stays at 1.
        Host.press(0, 6);
        Host.press(0, Host.FIRE);
        assertEquals(27, Screen.screenState);
        Host.finishLoading();
        assertEquals(2, Game.level);
        assertEquals(100, Screen.screenState);
        // Record 1 holds the next level, 2, in byte 0 and the 1234 score; record 0 also has 2 in
        // byte 0.
        byte[] record = Screen.readRecord(1, 1);
        assertEquals(2, record[0]);
        assertEquals(1234, Screen.readScore(record));
        assertEquals(2, Screen.readRecord(0, 1)[0]);
        // The next level and every reload read the record back.
        assertEquals(1234, Game.player.score);
        assertEquals(2, Game.stats.getLevel((byte) 1));
        assertEquals(1, Game.stats.getLevel((byte) 0));
        // Loading level 2 again restores the same score and stat level from the record.
        Host.load(2);
        assertEquals(1234, Game.player.score);
        assertEquals(2, Game.stats.getLevel((byte) 1));
    }

    @Test
    public void afterLevelSixTheEndingQuitsAndTheLoopEnds() throws InterruptedException {
        Host.play(6);
        Game.levelComplete = true;
        Host.tick(1);
        Host.press(0, Host.FIRE);
        // After level 6, FIRE leads to state 105, and a second FIRE sets quitRequested.
        assertEquals(105, Screen.screenState);
        Host.paint();
        Host.press(0, Host.FIRE);
        assertTrue(Game.quitRequested);
        // Polls for up to 50 × 20 ms for the loop thread to clear its slot, then checks that no
        // work is still counted as busy.
        for (int i = 0; i < 50 && Screen.threads[0] != null; i++) {
            Thread.sleep(20);
        }
        assertNull(Screen.threads[0]);
        assertEquals(0, Screen.busyCount);
    }
}
