/*
 * Entry point of the MIDlet: the constructor hands itself to Screen and builds the game canvas,
 * startApp shows that canvas and starts the game, pauseApp flags a pause, and run is the body of a
 * worker thread that drives Screen.runLoop and then tidies up Screen's shared counters.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TITANS extends MIDlet implements Runnable {
    private static GameCanvas gameCanvas;
    private static Displayable currentDisplayable;

    public TITANS() {
        Screen.midlet = this;
        gameCanvas = Screen.createCanvas();
        currentDisplayable = gameCanvas;
    }

    @Override
    public void destroyApp(boolean unconditional) {
        Game.quitRequested = true;
    }

    @Override
    public void pauseApp() {
        Screen.setPaused(true);
    }

    @Override
    public void startApp() {
        if (currentDisplayable != null) {
            // Calls setCurrent only when the display is not already showing the canvas.
            if (Screen.display.getCurrent() != currentDisplayable) {
                Screen.display.setCurrent(currentDisplayable);
            }
        }
        if (currentDisplayable == gameCanvas) {
            Screen.startGame();
        }
    }

    @Override
    public void run() {
        Screen.busyCount++;
        // Exceptions are swallowed so the bookkeeping and Screen.finish below always run.
        try {
            Screen.runLoop();
        } catch (Exception ex) {
        }
        Screen.busyCount--;
        // Clears this thread's slot once the loop has ended.
        Screen.threads[0] = null;
        Screen.finish();
    }

    public final String getTrimmedProperty(String name) {
        String str = getAppProperty(name);
        // A missing property gives null rather than an empty string.
        if (str == null) {
            return null;
        }
        return str.trim();
    }
}
