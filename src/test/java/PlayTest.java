/*
 * Gameplay checks on a running level: walking and walls, melee hits and scoring, foe and player
 * shots, skills with MP cost and cooldown, pick-ups, and the two boss fights, including the area
 * blast. Each test calls Host.play, then steers state either through Host.press and Host.hold or
 * by setting fields on Game.player and Game.actors directly, and advances with Host.tick. Actor
 * slots are fixed by the level data, so particular indexes such as 2, 4, 8 and 9 stand for
 * particular actors in level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class PlayTest {
    private static final int LEFT = 2;
    private static final int RIGHT = 5;

    /**
     * Returns the first active actor of type 12, or null if there is none. The tests use it to
     * find the shot that was just fired.
     */
    private static Mob freeShot() {
        for (int i = 0; i < Game.actors.length; i++) {
            if (Game.actors[i] != null && Game.actors[i].type == 12 && Game.actors[i].active) {
                return Game.actors[i];
            }
        }
        return null;
    }

    @Test
    public void wallsStopTheWalkAndTheCameraFollows() throws InterruptedException {
        Host.play(1);
        Player player = Game.player;
        // Forty ticks of holding left run the player into a wall at x 38, facing 3.
        Host.hold(0, LEFT, 40);
        assertEquals(38, player.posX);
        assertEquals(3, player.facing);
        Host.hold(0, RIGHT, 40);
        assertEquals(118, player.posX);
        assertEquals(1, player.facing);
        Host.tick(1);
        // After one more tick the camera centres on the player: with x 118 and a width of 176,
        // cameraX is 118 - 88 = 30.
        assertEquals(player.posX - Screen.screenWidth / 2, Game.cameraX);
    }

    @Test
    public void aStrikeKillsAFoeAndPaysItsScore() throws InterruptedException {
        Host.play(1);
        Player player = Game.player;
        Mob foe = Game.actors[2];
        player.facing = 1;
        // Placing the foe 12 pixels in front of a player facing 1 puts it inside strike range.
        foe.setPos(player.posX + 12, player.posY);
        foe.hp = 25;
        Host.press(0, Host.FIRE);
        // Each strike takes 10 HP, so three strikes take 25 to 15, then 5, then a kill. The 5-tick
        // waits between presses let each new press register as a strike.
        assertEquals(25 - 10, foe.hp);
        Host.tick(5);
        Host.press(0, Host.FIRE);
        Host.tick(5);
        Host.press(0, Host.FIRE);
        assertEquals(14, foe.state);
        assertTrue(foe.dying);
        // A kill pays the foe's maxHp as score, and the player started this level with 0.
        assertEquals(foe.maxHp, player.score);
    }

    @Test
    public void aFoeShotHurtsThePlayerAndGoesBackToThePool() throws InterruptedException {
        Host.play(1);
        Player player = Game.player;
        Mob foe = Game.actors[4];
        foe.setPos(player.posX + 30, player.posY);
        // The spawnArg of 180 and activateActor make the foe fire at once; the shot flies left
        // with no vertical move, toward the player 30 pixels away.
        foe.spawnArg = 180;
        Game.activateActor(foe, player);
        Mob shot = freeShot();
        assertTrue(shot.moveX < 0 && shot.moveY == 0);
        // The loop stops as soon as the shot is inactive, and 20 ticks is the upper limit for
        // that.
        for (int i = 0; i < 20 && shot.active; i++) {
            Host.tick(1);
        }
        assertFalse(shot.active);
        assertTrue(player.hp < 100);
        // hpLag stays at 100 while hp drops below it.
        assertEquals(100, player.hpLag);
    }

    @Test
    public void aBoltSkillCostsMpFliesAndCoolsDown() throws InterruptedException {
        Host.play(1);
        Player player = Game.player;
        player.facing = 1;
        // Key 48 fires a bolt that costs 10 MP and clears stat 2 until the cooldown ends. A second
        // press during the cooldown spends nothing.
        Host.press(48, 0);
        Mob shot = freeShot();
        assertEquals(90, player.mp);
        assertFalse(player.hasStat(2));
        assertTrue(shot.moveX > 0);
        Host.press(48, 0);
        assertEquals(90, player.mp);
        for (int i = 0; i < 100 && shot.active; i++) {
            Host.tick(1);
        }
        assertFalse(shot.active);
        // Once the bolt is gone, 16 more ticks bring stat 2 back.
        Host.tick(16);
        assertTrue(player.hasStat(2));
        // Key 35 moves equipped from 2 to 3; with 3 equipped, key 48 heals 20 HP, from 50 to 70.
        Host.press(35, 0);
        assertEquals(3, player.equipped);
        player.hp = 50;
        Host.press(48, 0);
        assertEquals(70, player.hp);
        Host.press(35, 0);
        Host.press(35, 0);
        // Two more presses of key 35 return equipped to 2.
        assertEquals(2, player.equipped);
    }

    @Test
    public void pickUpsPayScoreAndHp() throws InterruptedException {
        Host.play(1);
        Player player = Game.player;
        player.hp = 50;
        Game.actors[8].setPos(player.posX, player.posY);
        Game.actors[9].setPos(player.posX, player.posY + 2);
        Host.tick(1);
        // The two overlapping pick-ups, actors 8 and 9, pay 50 score and 25 HP in one tick, and
        // both end in state 14.
        assertEquals(50, player.score);
        assertEquals(75, player.hp);
        assertEquals(14, Game.actors[8].state);
        assertEquals(14, Game.actors[9].state);
    }

    @Test
    public void theChargingTitanExplodesAndEndsTheLevel() throws InterruptedException {
        Host.play(5);
        Player player = Game.player;
        Mob boss = Game.bossActor;
        assertEquals(10, boss.type);
        assertEquals(-1, boss.state);
        boss.setPos(player.posX + 14, player.posY);
        // The large HP keeps the player alive through the charge, so the test measures only the
        // boss's timing.
        player.hp = 10000;
        int ticks = 0;
        for (; ticks < 120 && boss.state != 17; ticks++) {
            Host.tick(1);
        }
        assertEquals(17, boss.state);
        // The boss needs more than 5000 / 60 = 83 ticks to reach state 17, and no more than 120.
        assertTrue(ticks > 5000 / 60);
        int standX = boss.posX;
        Host.tick(16);
        assertEquals(17, boss.state);
        // In state 17 the boss stays in place for 16 ticks and then moves left within 3 more
        // ticks. After 20 further ticks it is back in state 0.
        assertEquals(standX, boss.posX);
        Host.tick(3);
        assertTrue(boss.posX < standX);
        Host.tick(20);
        assertEquals(0, boss.state);
        boss.setPos(player.posX + 14, player.posY);
        boss.hp = 5;
        player.facing = 1;
        Host.press(0, Host.FIRE);
        // With only 5 HP, one strike puts the boss into state 7. It reaches state 14 after 34
        // ticks, which clears bossAlive, and the next tick moves the screen to state 103.
        assertEquals(7, boss.state);
        Host.paint();
        Host.tick(34);
        Host.paint();
        assertEquals(14, boss.state);
        assertFalse(Game.bossAlive);
        Host.tick(1);
        assertEquals(103, Screen.screenState);
    }

    @Test
    public void theBlastHitsTheBossInBossLevelsOnly() throws InterruptedException {
        Host.play(4);
        Player player = Game.player;
        Mob boss = Game.bossActor;
        assertEquals(25, boss.type);
        boss.setPos(player.posX + 40, player.posY);
        Host.press(35, 0);
        Host.press(35, 0);
        Host.press(35, 0);
        // In this level, three presses of key 35 give equipped 5.
        assertEquals(5, player.equipped);
        Host.press(48, 0);
        assertEquals(31, player.state);
        // Key 48 with equipped 5 puts the player in state 31 and aims posX2 at the boss's x. After
        // 14 ticks the player is in state 32.
        assertEquals(boss.posX, player.posX2);
        Host.tick(14);
        assertEquals(32, player.state);
        final int[] triangles = {0};
        // The burst is spawned and drawn under the Screen.class lock with a stub Graphics that
        // only counts fillTriangle calls. The count of 20 includes every live particle the render
        // draws.
        synchronized (Screen.class) {
            Particles.spawnBurst(player.posX2, player.posY2);
            Particles.render(new Graphics() {
                public void setColor(int rgb) {
                }

                public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
                    triangles[0]++;
                }
            }, 0, 0);
        }
        assertEquals(20, triangles[0]);
        Host.paint();
        // The blast takes 60 of the boss's 300 HP, and after 26 more ticks the player is back in
        // state 0.
        assertEquals(300 - 60, boss.hp);
        Host.tick(26);
        assertEquals(0, player.state);
    }

    @Test
    public void deathLeadsToGameOverAndFireRetriesTheLevel() throws InterruptedException {
        Host.play(1);
        Game.player.hurt(500);
        assertTrue(Game.player.dying);
        // After 26 ticks of dying the screen is state 102, and FIRE moves it to 27 for loading.
        Host.tick(26);
        assertEquals(102, Screen.screenState);
        Host.paint();
        Host.press(0, Host.FIRE);
        assertEquals(27, Screen.screenState);
        Host.finishLoading();
        assertEquals(100, Screen.screenState);
        // The retry reloads the level, so the player is back at 100 HP and no longer dying.
        assertEquals(100, Game.player.hp);
        assertFalse(Game.player.dying);
    }
}
