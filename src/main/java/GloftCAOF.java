import javax.microedition.midlet.MIDlet;

// SKELETON (issue 2)
public class GloftCAOF
        extends MIDlet {

    static GloftCAOF instance;
    static GameScreen screen;

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
