/*
 * Keeps a fixed static pool of 50 particles, each with a life counter, a position offset, a
 * velocity and a colour. initPool must be called first; reset then fills the pool and marks every
 * slot free. The spawn methods give slots a random offset and life, update moves and ages live
 * particles, and render draws each live particle as a thin triangle that points from a shared
 * origin.
 */
import javax.microedition.lcdui.Graphics;

public final class Particles {
    private int life = 100;
    private int[] velocity = new int[]{0, 0};
    private int[] position = new int[]{0, 0};
    private int color = 16777215;
    private static int freeIndex = 0;
    private static int count = 0;
    private static int[] randomOffset;
    private static int[] randomVelocity;
    private static Particles[] particles;

    public static void initPool() {
        particles = new Particles[50];
        randomOffset = new int[2];
        randomVelocity = new int[2];
    }

    public static void reset() {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null) {
                particles[i] = new Particles();
            }
            // A life of -1 marks a slot as free; only the first count slots are ever scanned.
            particles[i].life = -1;
        }
        count = 0;
        freeIndex = 0;
    }

    public static void spawnBurst(int baseX, int baseY) {
        randomVelocity[0] = 0;
        randomVelocity[1] = 0;
        reset();
        for (int i = 0; i < 20; i++) {
            randomOffset[0] = Screen.randomRange(-30, 30);
            randomOffset[1] = Screen.randomRange(-40, 40);
            particles[i].life = Screen.randomRange(2, 4);
            particles[i].setPosition(randomOffset);
            particles[i].setVelocity(randomVelocity);
        }
        // Sets the pool state directly, leaving 40 slots to be scanned by update and render.
        freeIndex = 20;
        count = 40;
    }

    public static void spawn(int maxWidthRange, int maxHeightRange, int minLife, int maxLife) {
        randomVelocity[0] = 0;
        randomVelocity[1] = 0;
        randomOffset[0] = Screen.randomRange(-maxWidthRange, maxWidthRange);
        randomOffset[1] = Screen.randomRange(-maxHeightRange, maxHeightRange);
        // Does nothing when no free slot has been recorded below count.
        if (freeIndex == count) {
            return;
        }
        particles[freeIndex].life = Screen.randomRange(minLife, maxLife);
        particles[freeIndex].setPosition(randomOffset);
        particles[freeIndex].setVelocity(randomVelocity);
        // Looks for any other slot with life -1 and spawns again into it, so one call keeps
        // filling slots as long as the scan finds one.
        for (int i = 0; i < count; i++) {
            if (particles[i].life == -1) {
                freeIndex = i;
                spawn(maxWidthRange, maxHeightRange, minLife, maxLife);
                return;
            }
        }
    }

    public static void update() {
        for (int i = 0; i < count; i++) {
            // Live particles move by their velocity and lose one life per update.
            if (particles[i].life > 0) {
                particles[i].position[0] += particles[i].velocity[0];
                particles[i].position[1] += particles[i].velocity[1];
                particles[i].life--;
            } else if (particles[i].life == 0) {
                freeIndex = i;
                particles[i].life--;
            }
        }
    }

    public static void render(Graphics g, int x, int y) {
        for (int i = 0; i < count; i++) {
            if (particles[i].life > 0) {
                g.setColor(particles[i].color);
                // The first vertex is always (x, y). The other two lie at the particle's offset
                // and 2 pixels right and 8 pixels down from it; offset (10, -5) from (100, 100)
                // gives (110, 95) and (112, 103).
                g.fillTriangle(x, y, x + particles[i].position[0], y + particles[i].position[1], (x + particles[i].position[0]) + 2, (y + particles[i].position[1]) + 8);
            }
        }
    }

    private void setVelocity(int[] velocity) {
        // Copies only as many values as this particle's two-element array holds.
        System.arraycopy(velocity, 0, this.velocity, 0, this.velocity.length);
    }

    private void setPosition(int[] position) {
        System.arraycopy(position, 0, this.position, 0, this.position.length);
    }
}
