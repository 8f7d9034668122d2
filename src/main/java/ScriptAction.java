/*
 * One step of a level script: byte code, byte target (an index into Game.actors, 0 the player, -1
 * none), then its arguments as shorts. The constructor does the step's work. Codes 2, 4, 16, 17, 18,
 * 20, 21, 24 and 26 are then waited on by Game (done 0) until their condition holds; the others are
 * done at once (done 1); a negative code does the work of its positive twin while the script goes on
 * (done 2).
 */
public final class ScriptAction {
    public int code;
    public int[] args;
    public Mob target;
    public int done;
    public byte[][] script;
    public byte spawnIndex;
    public int id;
    public int index;

    /**
     * Message ids are this base ORed with a step argument; Host.runScript builds the same value to
     * wait for a script's message.
     */
    private static final int TEXT = 0x21ff0000;

    public ScriptAction(byte[] step, int index, int id) {
        this.index = index;
        this.id = id;
        this.code = step[0];
        // A target index outside Game.actors, such as -1, leaves target null; codes 2, 10 and 12,
        // and code 4 with argument 2, read the target and so need a valid index.
        int actor = step[1];
        this.target = actor >= 0 && actor < Game.actors.length ? Game.actors[actor] : null;
        this.args = new int[(step.length - 2) / 2];
        for (int i = 0; i < this.args.length; i++) {
            // Arguments are big-endian signed 16-bit values: the bytes 0xFF, 0x38 give (short)
            // 0xFF38 = -200. Masking the low byte stops its sign from spreading over the high
            // byte, and an odd trailing byte is dropped by the halving above.
            this.args[i] = (short) ((step[2 + i * 2] << 8) | (step[3 + i * 2] & 0xff));
        }
        // This default stands for every code; only the check at the end can lower a positive
        // waited code to 0.
        this.done = this.code < 0 ? 2 : 1;
        // The switch takes the absolute value, so -2 does the same walk as 2. Codes without a
        // case, such as 17, do no work here but can still be waited on.
        switch (this.code < 0 ? -this.code : this.code) {
            case 1:
                Game.pendingMessageId = TEXT | this.args[0];
                Screen.showMessage(Screen.getText(Game.pendingMessageId), Screen.menuFont);
                Screen.expireMessage(3000);
                break;
            case 2:
                walkTo(this.args[0], this.args[1]);
                break;
            case 3: {
                Mob mob = Game.spawnActor(this.args[0], this.args[1], this.args[2], this.args[3]);
                if (mob != null) {
                    Game.deferredSprites.addElement(mob);
                }
                break;
            }
            case 4:
                Game.player.lockedOn = true;
                if (this.args[0] == 2) {
                    // This centres the camera on the target, clamped at 0: with a screen width of
                    // 240 and posX 100, 100 - 120 = -20 becomes 0.
                    Game.pendingTargetX = Math.max(0, this.target.posX - Screen.screenWidth / 2);
                    Game.pendingTargetY = Math.max(0, this.target.posY - (Screen.screenHeight - 40) / 2);
                } else {
                    Game.pendingTargetX = this.args[1];
                    Game.pendingTargetY = this.args[2];
                }
                break;
            case 5:
                Game.spawnWave();
                break;
            case 6:
                Game.startFlash(this.args[0], this.args[1]);
                break;
            case 7:
                Game.minX = this.args[0];
                Game.minY = this.args[1];
                Game.maxX = this.args[2];
                Game.maxY = this.args[3];
                Game.cameraFollows = this.args[4] != 0;
                // Bounds count only when maxX is above minX, so a step with all four bounds 0
                // switches them off.
                Game.boundsEnabled = Game.maxX > Game.minX;
                break;
            case 8:
                Game.resetCamera();
                break;
            case 9:
                // With no target (index -1) the focus goes to the player.
                Game.setFocus(this.target != null ? this.target : Game.player);
                Game.player.lockedOn = false;
                break;
            case 10:
                this.target.initSpecial();
                this.target.setMode(0);
                break;
            case 11:
                Game.levelComplete = true;
                break;
            case 12:
                this.target.setMode(this.args[0]);
                break;
            case 13:
                ScreenShake.start(this.args[0]);
                break;
            case 16:
                Game.setTimerMode(this.args[0]);
                Game.maxTimer = this.args[1];
                Game.timerStep = this.args[2];
                Game.timerActive = true;
                break;
            case 18:
                Game.dialogueOpen = true;
                Screen.showMessage(Screen.getText(TEXT | this.args[0]), Screen.menuFont);
                Screen.scrollActive = true;
                Screen.setSoftkeys(9);
                break;
        }
        // A walk waits only while walkTo left the target moving; a walk to a tile already reached
        // ends at once.
        if (this.code > 0 && isWaited(this.code) && (this.code != 2 || this.target.frozen)) {
            this.done = 0;
        }
    }

    private static boolean isWaited(int code) {
        return code == 2 || code == 4 || code == 16 || code == 17 || code == 18 || code == 20 || code == 21 || code == 24 || code == 26;
    }

    /** Walks the target along X to tile tileX, or when it is there along Y to tileY. */
    private void walkTo(int tileX, int tileY) {
        // Pixels become 16-pixel tiles by integer division: posX 40 is tile 2.
        int x = this.target.posX / 16;
        int y = this.target.posY / 16;
        // Movement is one axis at a time, X first: at tile (2, 5) heading for (4, 1), moveX is 256
        // and moveY 0. Once at (4, 5), moveX is 0 and moveY -256.
        this.target.moveX = tileX == x ? 0 : tileX > x ? 256 : -256;
        this.target.moveY = tileX != x || tileY == y ? 0 : tileY > y ? 256 : -256;
        // frozen is true exactly while a move is set, and the constructor reads it to decide
        // whether the walk step waits.
        this.target.frozen = this.target.moveX != 0 || this.target.moveY != 0;
    }
}
