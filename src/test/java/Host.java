/*
 * Starts the TITANS MIDlet once per test run in MicroEmulator's headless host (the real MIDP classes,
 * an in-memory record store), notes that its loop runs, then pauses that loop so that the tests drive
 * the 60 ms ticks themselves through Screen.tick.
 */
import javax.microedition.lcdui.Image;

final class Host {
    static final int FIRE = 8;
    static boolean loopWasRunning;
    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (started) {
            return;
        }
        started = true;
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "TITANS"});
        for (int i = 0; i < 200 && Game.initStep < 50; i++) {
            Thread.sleep(20);
        }
        loopWasRunning = Screen.busyCount == 1 && Screen.threads[0].isAlive() && Game.initStep >= 50
            && Screen.display.getCurrent() == Screen.canvas;
        Screen.setPaused(true);
        Thread.sleep(300);
        finishLoading();
    }

    static void tick(int count) {
        for (int i = 0; i < count; i++) {
            Screen.tick();
        }
    }

    static void finishLoading() {
        for (int i = 0; i < 100 && Screen.screenState == 27; i++) {
            Screen.tick();
        }
    }

    /** Loads a level through Game.enterState(100) as the loop does, up to its "ready" screen. */
    static void load(int level) throws InterruptedException {
        start();
        finishLoading();
        synchronized (Screen.class) {
            Screen.screenState = 27;
            Game.clearLevel();
            Game.level = level;
            Game.initStep = 0;
            Game.pendingMessageId = 0;
            Screen.flushKeys();
        }
        finishLoading();
    }

    /** Loads a level and leaves its "ready" screen with a key: the level is in play (101). */
    static void play(int level) throws InterruptedException {
        load(level);
        press(0, FIRE);
    }

    /** A key press and release (a key code and its game action), with one tick while held. */
    static void press(int keyCode, int gameAction) {
        Screen.keyEvent(keyCode, gameAction, true);
        Screen.tick();
        Screen.keyEvent(keyCode, gameAction, false);
    }

    static void hold(int keyCode, int gameAction, int ticks) {
        Screen.keyEvent(keyCode, gameAction, true);
        tick(ticks);
        Screen.keyEvent(keyCode, gameAction, false);
    }

    /** Paints the current state once, as the canvas does. */
    static void paint() {
        Screen.paint(Image.createImage(Screen.screenWidth, Screen.screenHeight).getGraphics());
    }

    /** Puts the player at x, y facing a way, and ticks until a script has set the given message. */
    static boolean runScript(int x, int y, int facing, int messageIndex) {
        Game.player.setPos(x, y);
        Game.player.facing = facing;
        Game.player.hp = 10000;
        for (int i = 0; i < 600 && Game.pendingMessageId != (0x21ff0000 | messageIndex); i++) {
            Screen.tick();
        }
        return Game.pendingMessageId == (0x21ff0000 | messageIndex);
    }
}
