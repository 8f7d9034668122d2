/*
 * Static helpers: the screen shake that Game's play loop runs (active, elapsed, remaining, limit,
 * amount give shakeOffset), the 24-way direction of an angle, the rectangle helpers of the view and
 * the loader of a map actor's behaviour steps.
 */
public final class ScreenShake {
    public static boolean active;
    public static int elapsed;
    public static int remaining;
    public static int limit;
    public static int amount;
    public static int shakeOffset;
    private static int strength;

    /** Shakes for strength * 600 ms, strength * 3 pixels, every (3 - strength) ticks. */
    public static void start(int level) {
        strength = level;
        active = true;
        elapsed = 0;
        remaining = level * 600;
        limit = level >= 2 ? 60 : 120;
        amount = level * 3;
    }

    public static void shake() {
        start(1);
    }

    /** The strength of the running shake, 0 when still. */
    public static int state() {
        return active ? strength : 0;
    }

    /** The nearest of 24 directions (0..23, 15 degrees each) to an angle in degrees. */
    public static int direction(int angle) {
        return ((angle % 360 + 360) % 360 + 7) / 15 % 24;
    }

    /** Steps are byte pairs: a direction (0..3, 4 waits) and how many ticks it lasts. */
    public static void loadBehavior(Mob mob, byte[] script) {
        int count = script.length / 2;
        mob.stateParams = new int[count];
        mob.stateTimers = new int[count];
        mob.stateCounts = new int[count];
        for (int i = 0; i < count; i++) {
            mob.stateParams[i] = script[i * 2];
            mob.stateTimers[i] = script[i * 2 + 1] & 0xff;
        }
    }

    /** rect becomes x1, y1, x2, y2 in view pixels: the sprite's square around world point x, y. */
    public static void fitRect(int[] rect, Sprite sprite, int x, int y) {
        rect[0] = x - Game.cameraX - sprite.size;
        rect[1] = y - Game.cameraY - sprite.size;
        rect[2] = x - Game.cameraX + sprite.size;
        rect[3] = y - Game.cameraY + sprite.size;
    }

    /** Writes the overlap of rectangles a and b (x1, y1, x2, y2) at out[offset]; true when not empty. */
    public static boolean intersects(int[] a, int[] b, int[] out, int offset) {
        out[offset] = Math.max(a[0], b[0]);
        out[offset + 1] = Math.max(a[1], b[1]);
        out[offset + 2] = Math.min(a[2], b[2]);
        out[offset + 3] = Math.min(a[3], b[3]);
        return out[offset] < out[offset + 2] && out[offset + 1] < out[offset + 3];
    }

    public static boolean inBounds(int x, int y, int[] rects, int offset) {
        return x >= rects[offset] && x < rects[offset + 2] && y >= rects[offset + 1] && y < rects[offset + 3];
    }
}
