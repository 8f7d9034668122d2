/*
 * The hero (type 0): the arrow keys walk it, fire attacks in the facing direction or talks to a person
 * beside it, # picks the next skill slot and 0 uses it. Skills are the stats 2..5 (bolt, mend, quake,
 * and in boss levels the blast: states 31 then 32 at posX2, posY2); each costs mp and cools down in
 * statPoints. At 0 hp it dies and, after its fall, Game shows the game-over screen.
 */
import javax.microedition.lcdui.Graphics;

public final class Player extends Mob {
    public int mp;
    public int maxMp;
    /**
     * The hp and mp before the first loss of a run. hurt and useSkill set them only while they are
     * zero.
     */
    public int hpLag;
    public int mpLag;
    public int mpStart;
    public int score;
    public int posX2;
    public int posY2;
    public boolean lockedOn;
    /**
     * Cooldown of each stat in ms: negative while it cools, 0 when ready, which is what hasStat
     * tests.
     */
    public int[] statPoints = new int[6];
    private int shownState;

    /**
     * Degrees for each facing with y down: up 270, right 0, down 90, left 180.
     */
    private static final int[] FACING_ANGLE = {270, 0, 90, 180};

    public Player() {
        super(12, 0);
        // walkSpeed 512 is two pixels per 60 ms step. equipped starts on skill slot 2.
        this.hp = this.maxHp = 100;
        this.mp = this.maxMp = 100;
        this.state = 0;
        this.equipped = 2;
        this.walkSpeed = 512;
        this.active = true;
    }

    public boolean hasStat(int stat) {
        return this.statPoints[stat] >= 0;
    }

    public int statMax(int stat) {
        // Reads column 1, the cool-down in ms, e.g. 5000 for stat 3.
        return LevelData.statRows[stat][1];
    }

    private int statValue(int stat) {
        // Levels 1..3 read index level - 1, so stat 0 at level 2 gives 15.
        return Game.stats.getValue((byte) stat, (byte) (Game.stats.getLevel((byte) stat) - 1));
    }

    public void advance(int ms) {
        if (this.state != this.shownState) {
            this.shownState = this.state;
            this.lifeTimer = 0;
        }
        this.lifeTimer += ms;
        this.hurtTime = Math.max(0, this.hurtTime - ms);
        this.attackTime -= ms;
        for (int i = 2; i < 6; i++) {
            // The cooldowns recover by ms each step and stop at 0. The 5000 ms of mend take 84
            // steps of 60 ms.
            this.statPoints[i] = Math.min(0, this.statPoints[i] + ms);
        }
        if (this.mpLag == 0) {
            this.mpStart = 0;
        }
        // While a blast runs, the player cannot move or act.
        if (this.state == 31 || this.state == 32) {
            blast();
        } else if (this.frozen) {
            moveBy(this.moveX, this.moveY, true);
        } else if (this.state != 9 && !this.lockedOn && !Game.dialogueOpen) {
            control();
        }
        update(ms);
    }

    private void control() {
        int speed = this.walkSpeed;
        // Horizontal and vertical keys work together, so two held arrows give a diagonal of 512 on
        // each axis.
        int dx = Screen.isPressed(128) ? -speed : Screen.isPressed(256) ? speed : 0;
        int dy = Screen.isPressed(32) ? -speed : Screen.isPressed(64) ? speed : 0;
        moveBy(dx, dy, false);
        if (Screen.isPressed(0x1000000)) {
            // The key is consumed, so a held key gives one attack per press.
            Screen.clearKey(0x1000000);
            attack();
        }
        if (Screen.isPressed(32768)) {
            Screen.clearKey(32768);
            // Cycles through slots 2..4, or 2..5 in boss levels: from 4 it goes to 2, or to 5 in a
            // boss level.
            this.equipped = this.equipped >= (Game.bossLevel ? 5 : 4) ? 2 : this.equipped + 1;
        }
        if (Screen.isPressed(512)) {
            Screen.clearKey(512);
            useSkill(this.equipped);
        }
    }

    /** Talks to a person beside the player, or strikes the first foe in front of it. */
    private void attack() {
        // A person within 24 px who has extraIds takes the press instead of an attack.
        for (int i = 0; i < Game.interactables.size(); i++) {
            Mob person = (Mob) Game.interactables.elementAt(i);
            if (person.visible && Math.abs(person.posX - this.posX) < 24 && Math.abs(person.posY - this.posY) < 24 && person.extraIds != null) {
                Game.spawnFromData(person.extraIds[0], -1);
                return;
            }
        }
        this.attackTime = 240;
        // The probe point is 8 px ahead with a reach of 10: facing right at (100, 50) it probes
        // (108, 50).
        int angle = FACING_ANGLE[this.facing];
        Mob foe = foeAt(this.posX + Screen.cos(angle) * 8 / 256, this.posY + Screen.sin(angle) * 8 / 256, 10);
        if (foe != null) {
            foe.hurt(statValue(0));
        }
    }

    private void useSkill(int stat) {
        int cost = LevelData.statRows[stat][0];
        // The skill needs its cooldown done and enough mp. Column 0 is the cost, e.g. 10 for the
        // bolt.
        if (!hasStat(stat) || this.mp < cost) {
            return;
        }
        if (this.mpLag == 0) {
            this.mpLag = this.mp;
        }
        this.mp -= cost;
        // Sets the cooldown to minus the cool-down time, e.g. -1000 for the bolt.
        this.statPoints[stat] = -statMax(stat);
        Game.stats.setCount((byte) stat, Game.stats.getCount((byte) stat) + 1);
        int value = statValue(stat);
        // The flash needs screen coordinates: world position minus camera, shifted down by the
        // HUD.
        int screenX = this.posX - Game.cameraX;
        int screenY = this.posY - Game.cameraY + Game.hudHeight;
        if (stat == 2) {
            this.spawnArg = FACING_ANGLE[this.facing];
            // With a null target the bolt hits the first foe in its path.
            Game.activateActor(this, null);
        } else if (stat == 3) {
            Game.applyStats(this, 0, value, 0);
            Game.startFlash(screenX, screenY);
        } else if (stat == 4) {
            ScreenShake.start(2);
            Game.startFlash(screenX, screenY);
            // The quake hurts every foe within screenWidth px on both axes of the player.
            strike(this.posX, this.posY, Screen.screenWidth, value);
        } else {
            // Any slot other than 2..4, which the # cycle reaches only as 5 in boss levels. The
            // blast aims at a living, visible boss, else 48 px ahead along the facing.
            this.state = 31;
            Mob boss = Game.bossActor;
            boolean aimAtBoss = boss != null && Game.bossAlive && boss.state != 14 && boss.isVisibleNow();
            this.posX2 = aimAtBoss ? boss.posX : this.posX + Screen.cos(this.spawnArg = FACING_ANGLE[this.facing]) * 48 / 256;
            this.posY2 = aimAtBoss ? boss.posY : this.posY + Screen.sin(this.spawnArg) * 48 / 256;
        }
    }

    /** State 31 gathers for 0.8 s; state 32 bursts at posX2, posY2 and ends after 1.5 s. */
    private void blast() {
        // The blast gathers until 0.8 s, then one burst hurts every foe within 64 px of posX2,
        // posY2, and state 32 ends at 1.5 s.
        if (this.state == 31 && this.lifeTimer > 800) {
            this.state = 32;
            Game.fadeStep = 0;
            Particles.spawnBurst(this.posX2, this.posY2);
            strike(this.posX2, this.posY2, 64, statValue(5));
        } else if (this.state == 32 && this.lifeTimer > 1500) {
            this.state = 0;
        }
    }

    protected int shotDamage() {
        return statValue(2);
    }

    public void hurt(int damage) {
        // Blinking after a hit, and while blasting, nothing hurts.
        if (this.dying || this.hurtTime > 0 || this.state == 31 || this.state == 32) {
            return;
        }
        // Defence (stat 1) is taken off, but at least 1 always gets through: 3 against 1 gives 2,
        // 1 against 2 gives 1.
        damage = Math.max(1, damage - statValue(1));
        if (this.hpLag == 0) {
            this.hpLag = this.hp;
        }
        this.hp -= damage;
        // 600 ms of blinking, ten steps in which nothing hurts.
        this.hurtTime = 600;
        if (this.hp <= 0) {
            this.hp = 0;
            this.dying = true;
            // lifeTimer restarts so that update can time the 1500 ms fall.
            this.lifeTimer = 0;
            setAnim(5, false);
        }
    }

    /** While dying, Game only updates the player: after its fall, the game-over screen. */
    public void update(int ms) {
        super.update(ms);
        // While dying, lifeTimer grows here. The switch happens only in play state 101, so
        // entering 102 ends it after one call.
        if (this.dying && (this.lifeTimer += ms) > 1500 && Screen.screenState == 101) {
            Screen.flushKeys();
            Game.enterState(102);
        }
    }

    public void render(Graphics g, int dx, int dy) {
        if (!this.dying) {
            super.render(g, dx, dy);
            return;
        }
        // A dying player keeps the non-looping death animation set in hurt, instead of render's
        // choice.
        draw(g, dx, dy);
    }

    public void drawPlayer(Graphics g) {
        // The offset puts the player at the centre of the screen, raised by hudHeight.
        draw(g, Screen.screenWidth / 2 - this.posX, Screen.screenHeight / 2 - Game.hudHeight - this.posY);
    }
}
