import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first startApp makes the game screen and starts its loop; later ones resume
 * it.
 */
public class GloftCAOF
        extends MIDlet {

    static GloftCAOF instance;
    static GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            instance = this;
            screen = new GameScreen(this, Display.getDisplay(this));
            new Thread(screen).start();
        } else {
            screen.resumeGame();
        }
    }

    protected void pauseApp() {
        screen.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        screen.cleanup();
    }
}
