/*
 * An actor of the level: foes, bosses, shots, pick-ups and people (and, through Player, the hero).
 * Its type is Game.translateCode of its sheet code. advance runs one 60 ms step of its behaviour:
 * foes patrol their map steps, come at the player within their range and hurt it on contact,
 * shooters fire through Game.activateActor, shots fly by moveX/moveY and go back to the pool,
 * pick-ups pay through Game.applyStats. Positions are kept in fixX/fixY, pixels in 1/256.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Mob extends Sprite {
    public int type;
    public int hp;
    public int maxHp;
    /**
     * state: -1 sleeps until the player comes within range or the actor is hurt, 0 fights, 7 is a
     * boss exploding, 12 is a timed walk downward, 14 is gone and 17 is a charge. Any other value
     * also goes to fight.
     */
    public int state;
    /**
     * 0 up, 1 right, 2 down, 3 left, as face and STEP_X/STEP_Y use it; render also uses it as the
     * walking animation.
     */
    public int facing = 2;
    public boolean dying;
    public boolean frozen;
    public boolean fixedFlag;
    public int index;
    public int kind;
    public int[] extraIds;
    /**
     * Position in 1/256 px. posX/posY are refreshed as these shifted right by 8 after each move,
     * so a fixX of 0x1280 gives pixel 18.
     */
    public int fixX;
    public int fixY;
    /**
     * The launch point of a shot, in 1/256 px, from which fly measures how far the shot has
     * travelled.
     */
    public int subX;
    public int subY;
    public int offX;
    public int offY;
    /**
     * Velocity per step in 1/256 px, used while frozen, by a shot's flight and by the charge of
     * state 17.
     */
    public int moveX;
    public int moveY;
    public Mob owner;
    public Mob target;
    /**
     * Each patrol step has one slot: ticks done, ticks to take, direction. Slot 0 of stateCounts
     * and stateParams also serves the state-12 walk, and stateParams[0] is the homing flag of a
     * shot.
     */
    public int[] stateCounts = new int[1];
    public int[] stateTimers = new int[1];
    public int[] stateParams = new int[1];
    /**
     * Bounds in percent of walkSpeed, rolled anew on each chase step.
     */
    public int minSpeed = 50;
    public int maxSpeed = 100;
    /**
     * Move per step in 1/256 px: 256 is one pixel every 60 ms step.
     */
    public int walkSpeed = 256;
    public int flySpeed;
    public int lifeTimer;
    public int radius;
    public int hitBox;
    public int spawnArg;
    public int frameSpeed;
    public int shotInterval;
    public int dropScore;
    public int dropHp;
    /**
     * dropTotal is the sum of the drop weights. dropNone, dropScore, dropHp and dropMp are
     * cumulative bounds read in dropPickUp.
     */
    public int dropTotal;
    public int dropMp;
    public int bonusF;
    public int bonusG;
    public int scoreGain;
    public int hpGain;
    public int mpGain;
    public int fixedE;
    public int dropNone;
    public int fixedG;
    public int speedX;
    public int speedY;
    public int speedScale;
    /**
     * For foes this is both the contact damage and the damage of their shots. Player reuses it as
     * the selected skill slot.
     */
    public int equipped = 3;
    /**
     * Distance in 1/256 px: 96 << 8 is 96 pixels. It sets the wake-up and chase distance of foes
     * and the longest flight of a shot.
     */
    public int range = 96 << 8;
    public int rangeB;
    public int shotTimer;
    /**
     * Milliseconds until contact may hurt the player again. It starts below zero, so the first
     * touch hurts at once.
     */
    public int contactTimer = -1;
    public int timerStart;
    public int ammo;
    public int ammoMax;
    /**
     * hurtTime is the ms of blinking left after a hit. attackTime is the ms that the attack
     * animation 4 stays up.
     */
    protected int hurtTime;
    protected int attackTime;
    /**
     * The state seen on the previous step, so that lifeTimer restarts whenever state changes.
     */
    private int lastState;
    /**
     * Index of the patrol step, taken modulo the number of steps.
     */
    private int step;

    /**
     * Unit move per direction with y growing downward: 0 up, 1 right, 2 down, 3 left, 4 standing
     * still.
     */
    private static final int[] STEP_X = {0, 1, 0, -1, 0};
    private static final int[] STEP_Y = {-1, 0, 1, 0, 0};

    /**
     * hitBox is 3/8 of the sprite size. Size 16 gives 6, so two such actors touch when their
     * centres are under 12 px apart on both axes. Type 12 starts hidden until it is launched. For
     * type 18 the variant picks the gain: 0 score 50, 1 hp 25, 2 mp 25.
     */
    public Mob(int code, int variant) {
        super(code, variant);
        this.mobile = true;
        this.type = Game.translateCode(code, variant);
        this.hitBox = this.size * 3 / 8;
        this.hp = this.maxHp = isSpecialType(this.type) ? 300 : 30;
        this.shotInterval = 1500;
        if (this.type == 12) {
            this.visible = false;
        } else if (this.type == 18) {
            this.scoreGain = variant == 0 ? 50 : 0;
            this.hpGain = variant == 1 ? 25 : 0;
            this.mpGain = variant == 2 ? 25 : 0;
        }
        if (isSpecialType(this.type)) {
            initSpecial();
        }
    }

    /** Bosses: the foes that Game counts in eventCount and shows on the boss bar. */
    public static boolean isSpecialType(int type) {
        return type == 10 || type == 25;
    }

    /**
     * The boss registers itself with Game and sleeps (-1) until the player is in range. An unset
     * timerStart becomes 2000 ms, which type 25 uses as its shot interval.
     */
    public final void initSpecial() {
        Game.bossActor = this;
        Game.bossAlive = true;
        this.state = -1;
        this.lastState = -1;
        if (this.timerStart <= 0) {
            this.timerStart = 2000;
        }
    }

    public void setPos(int x, int y) {
        super.setPos(x, y);
        // The fixed-point copy must follow every teleport, or the next moveBy would snap back to
        // the old fixX/fixY.
        this.fixX = x << 8;
        this.fixY = y << 8;
    }

    public final void setMode(int mode) {
        // Only slot 0 is reset, the counter that the state-12 walk uses.
        this.state = mode;
        if (this.stateCounts.length > 0) {
            this.stateCounts[0] = 0;
        }
    }

    public final void initState(int frame, boolean loop, boolean still, int anim) {
        setAnim(anim, loop);
        this.frame = frame;
        this.still = still;
    }

    public final boolean isVisibleFlag() {
        // Blinks in 60 ms slices while hurt: hurtTime 300 gives 5 (odd, hidden) and 240 gives 4
        // (shown).
        return this.visible && (this.hurtTime / 60) % 2 == 0;
    }

    public void render(Graphics g, int dx, int dy) {
        if (this.type != 12 && this.type != 18) {
            // Gems and shots keep their own animation. Everything else shows animation 4 while
            // attacking or charging, else the facing's.
            setAnim(this.attackTime > 0 || this.state == 17 ? 4 : this.facing, true);
        }
        draw(g, dx, dy);
    }

    public void advance(int ms) {
        // Gone actors do nothing. Shots only fly. For the rest, the timers run first, then exactly
        // one behaviour branch in order of priority, then update advances the animation.
        if (this.state == 14) {
            return;
        }
        if (this.type == 12) {
            fly(ms);
            return;
        }
        // The charge and the explosion time themselves from lifeTimer, so it restarts on every
        // change of state.
        if (this.state != this.lastState) {
            this.lastState = this.state;
            this.lifeTimer = 0;
        }
        this.lifeTimer += ms;
        this.contactTimer -= ms;
        this.hurtTime = Math.max(0, this.hurtTime - ms);
        this.attackTime -= ms;
        Player player = Game.player;
        if (this.frozen) {
            moveBy(this.moveX, this.moveY, true);
        } else if (this.type == 18) {
            if (touches(player)) {
                Game.applyStats(player, this.scoreGain, this.hpGain, this.mpGain);
                gone();
            }
        } else if (this.type == 19 || this.type == 22) {
            patrol();
        } else if (this.state == 12) {
            // The state-12 walk moves down every step, through walls when fixedFlag is set. It
            // ends after 16 + 4 × stateParams[0] steps: 2 gives 24 steps (1.44 s), then mode 1.
            moveBy(0, this.walkSpeed, this.fixedFlag);
            if (++this.stateCounts[0] > 16 + this.stateParams[0] * 4) {
                setMode(1);
            }
        } else if (this.state == 7) {
            // The explosion lasts 2 s. Type 10 reaches bossBeaten only here, since hurt returns
            // early for it.
            if (this.lifeTimer > 2000) {
                gone();
                bossBeaten();
            }
        } else if (this.state != -1 || near(player)) {
            if (this.state == -1) {
                this.state = 0;
            }
            fight(ms, player);
        }
        update(ms);
    }

    private void fight(int ms, Player player) {
        int dx = player.posX - this.posX;
        int dy = player.posY - this.posY;
        // When the player is out of range or dying, the actor patrols but keeps its state, so it
        // fights again as soon as the player is near.
        if (player.dying || !near(player)) {
            patrol();
            return;
        }
        face(dx, dy);
        boolean shooter = this.type == 4 || this.type == 5 || this.type == 9 || this.type == 10 || this.type == 17 || this.type == 25;
        if (this.type == 17) {
            // Type 17 gains ms/10 ammo per step (6 at 60 ms), capped at ammoMax. A shot is taken
            // only with 100 or more, and it spends 100.
            this.ammo = Math.min(this.ammoMax, this.ammo + ms / 10);
        }
        // shotTimer restarts even when type 17 lacks ammo, so it then waits a whole interval
        // before trying again.
        if (shooter && (this.shotTimer -= ms) <= 0) {
            this.shotTimer = this.type == 25 ? this.timerStart : this.shotInterval > 0 ? this.shotInterval : 1500;
            if (this.type != 17 || this.ammo >= 100) {
                this.ammo -= 100;
                this.attackTime = 240;
                int angle = angleTo(dx, dy);
                // Type 25 fires three shots at angle -20, angle and angle +20, and the others fire
                // one. spawnArg carries each shot's angle for Game.activateActor.
                for (int spread = this.type == 25 ? -20 : 0; spread <= (this.type == 25 ? 20 : 0); spread += 20) {
                    this.spawnArg = angle + spread;
                    Game.activateActor(this, player);
                }
            }
        }
        // Type 10 starts a charge after 5 s of fighting in state 0.
        if (this.type == 10 && this.state == 0 && this.lifeTimer > 5000) {
            this.state = 17;
            this.lifeTimer = 0;
        }
        if (this.state == 17) {
            // Charging: stands and shakes for a second, then runs at where the player is.
            if (this.lifeTimer >= 1000 && this.lifeTimer < 1060) {
                // The direction is fixed once per charge. lifeTimer climbs in 60 ms steps from 60,
                // so only 1020 lands in [1000, 1060). At 3 × walkSpeed with walkSpeed 256 and
                // angle 0, moveX is 768, three pixels a step.
                int angle = angleTo(dx, dy);
                this.moveX = 3 * this.walkSpeed * Screen.cos(angle) >> 8;
                this.moveY = 3 * this.walkSpeed * Screen.sin(angle) >> 8;
            }
            if (this.lifeTimer >= 1000) {
                moveBy(this.moveX, this.moveY, false);
            }
            // The run lasts from 1 s to 2.2 s, then the boss goes back to state 0.
            if (this.lifeTimer > 2200) {
                this.state = 0;
            }
        } else if (this.type != 17 && (dx * dx + dy * dy) > 144) {
            // The actor chases only beyond 12 px (144 = 12²). The speed is walkSpeed times a
            // random percent, e.g. 256 × 75 / 100 = 192. Each axis gets the full speed once it is
            // more than 2 px off, so diagonal runs cover more ground. Type 17 never walks.
            int speed = this.walkSpeed * Screen.randomRange(this.minSpeed, this.maxSpeed) / 100;
            moveBy(dx > 2 ? speed : dx < -2 ? -speed : 0, dy > 2 ? speed : dy < -2 ? -speed : 0, false);
        }
        if (touches(player) && this.contactTimer <= 0) {
            // Contact takes off equipped, and then 800 ms must pass before the next hurt.
            player.hurt(this.equipped);
            this.contactTimer = 800;
        }
    }

    /** Walks the map's steps (dir 0..3, 4 waits; each for a number of ticks) in a loop. */
    private void patrol() {
        // With no steps, or a first step of zero ticks, there is no patrol.
        if (this.stateTimers.length == 0 || this.stateTimers[0] == 0) {
            return;
        }
        int i = this.step % this.stateTimers.length;
        // A step runs for its tick count, then one tick resets it and moves on without moving. A
        // timer of 3 gives three moves, then a pause tick.
        if (++this.stateCounts[i] > this.stateTimers[i]) {
            this.stateCounts[i] = 0;
            this.step = i + 1;
            return;
        }
        int dir = this.stateParams[i];
        // Only directions 0..3 turn the actor. Direction 4 passes zero to moveBy, so it waits
        // without turning. Other values do nothing.
        if (dir >= 0 && dir < 4) {
            this.facing = dir;
        }
        if (dir >= 0 && dir <= 4) {
            moveBy(STEP_X[dir] * this.walkSpeed, STEP_Y[dir] * this.walkSpeed, false);
        }
    }

    private void fly(int ms) {
        // An inactive shot sits in the pool. Unlike other actors, a shot's lifeTimer counts down
        // here.
        if (!this.active) {
            return;
        }
        this.lifeTimer -= ms;
        // With stateParams[0] set to 1 and a target, the shot re-aims at the target every step at
        // flySpeed.
        if (this.stateParams[0] == 1 && this.target != null) {
            int angle = angleTo(this.target.posX - this.posX, this.target.posY - this.posY);
            this.moveX = this.flySpeed * Screen.cos(angle) >> 8;
            this.moveY = this.flySpeed * Screen.sin(angle) >> 8;
        }
        // The shot moves without a wall test; walls and tiles are checked afterwards at the new
        // point.
        this.fixX += this.moveX;
        this.fixY += this.moveY;
        this.posX = this.fixX >> 8;
        this.posY = this.fixY >> 8;
        // Distance travelled from subX/subY in pixels, compared squared with range, so a range of
        // 96 << 8 ends the shot past 96 px.
        int dx = (this.fixX - this.subX) >> 8;
        int dy = (this.fixY - this.subY) >> 8;
        int range = this.range >> 8;
        boolean blocked = Game.hasTileValue(false, this.posX, this.posY, 1) || Game.hasTileValue(false, this.posX, this.posY, 0)
            || Game.isSolidTile(Game.toTileIndex(this.posX), Game.toTileCoord(this.posY));
        // With a target, only that target counts. Otherwise any foe within hitBox + 6 px counts,
        // through foeAt.
        Mob hit = this.target != null ? (touches(this.target) ? this.target : null) : foeAt(this.posX, this.posY, this.hitBox + 6);
        if (hit != null) {
            // The damage comes from the owner: Player gives its bolt value, a foe its equipped.
            hit.hurt(this.owner.shotDamage());
        }
        if (hit != null || blocked || this.lifeTimer <= 0 || dx * dx + dy * dy > range * range) {
            // A hit, a wall, an elapsed lifetime or a passed range returns the shot to the pool.
            this.active = false;
            this.visible = false;
        }
    }

    /** What one of this actor's shots takes off. */
    protected int shotDamage() {
        return this.equipped;
    }

    public void hurt(int damage) {
        // Gone, dying or exploding actors, shots, gems and the types 19 and 22 take no damage.
        if (this.dying || this.state == 14 || this.state == 7 || this.type == 12 || this.type == 18 || this.type == 19 || this.type == 22) {
            return;
        }
        this.hp -= damage;
        // A hit blinks for 300 ms and wakes a sleeping actor.
        this.hurtTime = 300;
        if (this.state == -1) {
            this.state = 0;
        }
        if (this.hp > 0) {
            return;
        }
        this.hp = 0;
        // A kill pays maxHp as score: 30 for a foe, 300 for a boss.
        Game.applyStats(Game.player, this.maxHp, 0, 0);
        if (this.type == 10) {
            // Explodes first: Game draws the shake, flash and particles of state 7.
            this.state = 7;
            Game.fadeStep = 0;
            Particles.spawnBurst(this.posX, this.posY);
            return;
        }
        // Every kill other than type 10 ends here, and a type-25 boss also counts as beaten here.
        gone();
        dropPickUp();
        if (isSpecialType(this.type)) {
            bossBeaten();
        }
    }

    private void bossBeaten() {
        // Each boss counts once in eventCount. The level is complete when the count reaches zero
        // or below.
        Game.bossAlive = false;
        if (--Game.eventCount <= 0) {
            Game.levelComplete = true;
        }
    }

    protected final void gone() {
        // State 14 stops advance and hurt, and hides the actor from foeAt and strike.
        this.dying = true;
        this.state = 14;
        this.visible = false;
    }

    /** Rolls the cumulative drop weights: under dropNone nothing, then score, hp and mp gems, from dropMp on nothing. */
    private void dropPickUp() {
        // Example with dropTotal 100, dropNone 40, dropScore 60, dropHp 80, dropMp 90. The roll is
        // 0..99: 0..39 gives nothing, 40..59 a score gem, 60..79 hp, 80..89 mp, 90..99 nothing.
        if (this.dropTotal <= 0) {
            return;
        }
        int roll = Screen.randomRange(0, this.dropTotal - 1);
        if (roll < this.dropNone || roll >= this.dropMp) {
            return;
        }
        Mob gem = Game.spawnActor(18, this.posX, this.posY, -1);
        if (gem == null) {
            return;
        }
        // Below dropScore the gem keeps the gains it was spawned with. From there up to dropHp it
        // gives 25 hp, and from dropHp up to dropMp it gives 25 mp.
        if (roll >= this.dropScore) {
            gem.scoreGain = 0;
            gem.hpGain = roll < this.dropHp ? 25 : 0;
            gem.mpGain = roll < this.dropHp ? 0 : 25;
        }
        // deferredSprites is one of the lists that strike scans, so the new gem counts at once.
        Game.deferredSprites.addElement(gem);
    }

    /** Moves by dx, dy (1/256 px); walls stop each axis unless ghost. */
    protected final void moveBy(int dx, int dy, boolean ghost) {
        // X is tested at the current row and Y at the new column, so a wall on one axis still lets
        // the actor slide along the other. ghost skips both tests.
        if (dx != 0 && (ghost || free((this.fixX + dx) >> 8, this.posY))) {
            this.fixX += dx;
        }
        if (dy != 0 && (ghost || free(this.fixX >> 8, (this.fixY + dy) >> 8))) {
            this.fixY += dy;
        }
        this.posX = this.fixX >> 8;
        this.posY = this.fixY >> 8;
        // Only real movement turns the actor; a zero move keeps its facing.
        if (dx != 0 || dy != 0) {
            face(dx, dy);
        }
    }

    private static boolean free(int x, int y) {
        // The four corners of a 10 × 10 box must be walkable. For (40, 40) they are (35,35),
        // (45,35), (35,45) and (45,45).
        return Game.isWalkable(false, x - 5, y - 5, 8) && Game.isWalkable(false, x + 5, y - 5, 8)
            && Game.isWalkable(false, x - 5, y + 5, 8) && Game.isWalkable(false, x + 5, y + 5, 8);
    }

    protected final void face(int dx, int dy) {
        // The larger axis wins and a tie faces vertically: (5, 5) faces down and (-6, 5) faces
        // left.
        if (Math.abs(dx) > Math.abs(dy)) {
            this.facing = dx > 0 ? 1 : 3;
        } else if (dy != 0) {
            this.facing = dy > 0 ? 2 : 0;
        }
    }

    private boolean near(Mob other) {
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        // range is in 1/256 px, so it is shifted to pixels and compared squared: 96 px gives 9216.
        int range = this.range >> 8;
        return dx * dx + dy * dy <= range * range;
    }

    protected final boolean touches(Mob other) {
        // Boxes overlap when the centres are closer than the sum of the hitBoxes on both axes. A
        // dying other never touches.
        return other != null && !other.dying && Math.abs(other.posX - this.posX) < other.hitBox + this.hitBox
            && Math.abs(other.posY - this.posY) < other.hitBox + this.hitBox;
    }

    /** The nearest of 24 directions (degrees, y down) from a vector; CLDC has no atan2. */
    static int angleTo(int dx, int dy) {
        // Picks the 15° step whose unit vector has the largest dot product. (10, 10) gives 45 and
        // (0, -5) gives 270. For (0, 0) every dot is 0, and since only a larger dot replaces, the
        // result is 0. long keeps large vectors from overflowing.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int angle = 0; angle < 360; angle += 15) {
            long dot = (long) dx * Screen.cos(angle) + (long) dy * Screen.sin(angle);
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    /** The first living foe within reach of a point, among the map's actors, waves and spawns. */
    static Mob foeAt(int x, int y, int reach) {
        return strike(x, y, reach, 0);
    }

    /** With damage 0 finds the first foe within reach; else hurts every one of them and gives null. */
    static Mob strike(int x, int y, int reach, int damage) {
        Vector foes = new Vector();
        // Index 0 of Game.actors is skipped.
        for (int i = 1; Game.actors != null && i < Game.actors.length; i++) {
            foes.addElement(Game.actors[i]);
        }
        // The queued and deferred spawns are scanned too, so actors added this step can be found
        // and hit.
        Vector[] lists = {Game.spawnQueue, Game.deferredSprites};
        for (int l = 0; l < 2; l++) {
            for (int i = 0; lists[l] != null && i < lists[l].size(); i++) {
                foes.addElement(lists[l].elementAt(i));
            }
        }
        // The order is actors, then spawnQueue, then deferredSprites, and foeAt returns the first
        // match in that order.
        for (int i = 0; i < foes.size(); i++) {
            Mob mob = (Mob) foes.elementAt(i);
            if (isFoeAt(mob, x, y, reach)) {
                if (damage == 0) {
                    return mob;
                }
                mob.hurt(damage);
            }
        }
        return null;
    }

    private static boolean isFoeAt(Mob mob, int x, int y, int reach) {
        // Types 0, 12, 18, 19 and 22 are not foes, nor are gone, exploding or hidden actors. reach
        // is added to the foe's hitBox on each axis.
        return mob != null && mob.type != 0 && mob.type != 12 && mob.type != 18 && mob.type != 19 && mob.type != 22
            && !mob.dying && mob.state != 14 && mob.state != 7 && mob.visible
            && Math.abs(mob.posX - x) < reach + mob.hitBox && Math.abs(mob.posY - y) < reach + mob.hitBox;
    }
}
