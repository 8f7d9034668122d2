/*
 * The full-screen Canvas that shows the game: it paints through Screen and hands every key press and
 * release to Screen's key state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    GameCanvas() {
        setFullScreenMode(true);
    }

    @Override
    protected void paint(Graphics g) {
        Screen.paint(g);
    }

    @Override
    protected void keyPressed(int keyCode) {
        Screen.keyEvent(keyCode, getGameAction(keyCode), true);
    }

    @Override
    protected void keyReleased(int keyCode) {
        Screen.keyEvent(keyCode, getGameAction(keyCode), false);
    }
}
