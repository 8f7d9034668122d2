/*
 * An animated picture at posX, posY (world pixels, its centre) cut from a loaded sprite sheet: square
 * frames, four to a row, one row per animation. A world pixel is drawn on screen at
 * (x - cameraX, y - cameraY + 20 + shake): draw is given -cameraX and -cameraY.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    public int posX;
    public int posY;
    public boolean visible = true;
    public boolean mobile;
    public boolean active;
    public int depth;
    public int animId;
    protected Screen sheet;
    protected int size = 16;
    protected int frame;
    protected boolean looping = true;
    protected boolean still;
    private int frameTime;

    public Sprite(int code, int variant) {
        this.sheet = Screen.sheet(code, variant);
        // Frames are square and four to a row, so a 64-pixel-wide sheet gives 16-pixel frames.
        this.size = this.sheet.getWidth() / 4;
    }

    public void setPos(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setState(int anim, boolean loop, int depth) {
        setAnim(anim, loop);
        this.depth = depth;
    }

    public final void setAnim(int anim, boolean loop) {
        // Setting the running animation again keeps its frame and timing; only a different
        // animation, or leaving the still state, restarts at frame 0.
        if (anim != this.animId || this.still) {
            this.frame = 0;
            this.frameTime = 0;
        }
        this.animId = anim;
        this.looping = loop;
        this.still = false;
    }

    public final boolean isFinished() {
        return !this.looping && this.frame == 3;
    }

    public void update(int ms) {
        if (this.still) {
            return;
        }
        this.frameTime += ms;
        // Each frame shows for 120 ms. The surplus carries over, but one call advances at most one
        // frame, even for 300 ms.
        if (this.frameTime >= 120) {
            this.frameTime -= 120;
            // A non-looping animation stops on frame 3, which isFinished reports.
            if (this.frame < 3) {
                this.frame++;
            } else if (this.looping) {
                this.frame = 0;
            }
        }
    }

    public void draw(Graphics g, int dx, int dy) {
        if (!this.visible || this.sheet == null) {
            return;
        }
        // The cell wraps over all cells in the sheet: a 64×128 sheet at size 16 has 32, so
        // animation 9, frame 1 gives 37 % 32 = 5, drawn from column 1 of row 1.
        int cell = (this.animId * 4 + this.frame) % (this.sheet.getHeight() / this.size * 4);
        // posX and posY are the centre, so half a frame is taken off to reach the top-left corner.
        int x = this.posX + dx - this.size / 2;
        int y = this.posY + dy + Game.hudHeight + ScreenShake.shakeOffset - this.size / 2;
        this.sheet.drawRegion(g, (cell & 3) * this.size, (cell >> 2) * this.size, this.size, this.size, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        this.sheet = null;
    }

    public final boolean isVisibleNow() {
        int half = this.size / 2;
        // The vertical test leaves out the hudHeight strip, so a sprite hidden behind the HUD
        // counts as off screen.
        return this.posX + half >= Game.cameraX && this.posX - half < Game.cameraX + Screen.screenWidth
            && this.posY + half >= Game.cameraY && this.posY - half < Game.cameraY + Screen.screenHeight - Game.hudHeight;
    }
}
