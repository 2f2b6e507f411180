import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// SKELETON (issue 2): every member GameScreen uses, to be filled in.
abstract class CanvasBase
        extends Canvas
        implements Runnable {

    static MIDlet context;

    static int state;
    static int frames;
    static int frameDelay;
    static long currentTime;
    static long gameTime;
    static boolean paused;
    static boolean needsRepaint;

    static Graphics canvasGraphics;

    static int heldKey = -1;
    static int[] keyStates = new int[20];
    static int[] pendingKeyStates = new int[20];

    CanvasBase(Object main, Object display) {
    }

    abstract void update();

    public void run() {
    }

    protected void pauseGame() {
    }

    protected void resumeGame() {
    }

    protected void cleanup() {
    }

    static long millis() {
        return System.currentTimeMillis();
    }

    static void refreshScreen() {
    }

    static void scrollTo(int x, int y) {
    }

    static void setColor(int color) {
    }

    static void fillScreenRect(int x, int y, int w, int h) {
    }

    static void drawImage(Image image, int x, int y, int anchor) {
    }

    static void translate(int x, int y) {
    }

    static void setClip(int x, int y, int w, int h) {
    }

    static void KEYPRESSED(int code) {
    }

    static void KEYRELEASED(int code) {
    }

    static int getKey() {
        return -1;
    }

    int getHeldKey() {
        return heldKey;
    }

    boolean isKeyDown(int key) {
        return keyStates[key] > 0;
    }

    static void clearKeys() {
    }

    static int toFixed(int n) {
        return n << 8;
    }

    static int toPixels(int f) {
        return f >> 8;
    }

    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    static void openPack(String name) {
    }

    static byte[] readEntry(int index) {
        return null;
    }

    static void closePack() {
    }

    static Object readObject(int index) {
        return null;
    }

    static short readShort(byte[] data, int offset) {
        return (short) (data[offset] & 0xFF | data[offset + 1] << 8);
    }

    static void loadPackIndex(String name) {
    }

    static void preloadPack(String name, int first, int last) {
    }

    static byte[] loadRecord(String name) {
        return null;
    }

    static void saveRecord(String name, byte[] data) {
    }

    protected void paint(Graphics g) {
    }
}
