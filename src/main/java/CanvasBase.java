import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The phone side of GameScreen: a full-screen Canvas whose own thread runs update() once a frame
 * on a 240 x 320 back buffer and then shows it. It also turns key events into per-frame states,
 * and reads the packs and the record store.
 */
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

    // refreshScreen() and resumeGame() ask here; the next frame's needsRepaint carries it
    private static boolean repaintPending;
    // cleanup() clears it when the MIDlet is being destroyed from outside
    private static boolean running = true;

    private static Image backBuffer;
    static Graphics canvasGraphics;

    // MIDP key code of each key index; 0 is no key
    private static final int[] keyCodes = {0, -1, -2, -3, -4, -5, KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3,
            KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, -8, KEY_STAR, -6, -7};

    static int heldKey = -1;
    static int[] keyStates = new int[20];
    static int[] pendingKeyStates = new int[20];
    // the first key pressed since the last frame start, and the one this frame sees
    private static int pendingKey = -1;
    private static int frameKey = -1;

    // the open pack: its name, its bytes, its entry count and where its data block starts
    private static String packName;
    private static byte[] pack;
    private static int packCount;
    private static int packData;
    // the entry offsets of the pack loadPackIndex read last
    static int[] packIndex;
    // preloadPack's entries, keyed by pack name and entry; readEntry gives them out first
    private static Hashtable preloaded = new Hashtable();

    CanvasBase(MIDlet main, Display display) {
        context = main;
        // In full-screen mode the large device gives the Canvas all of its 240 x 320.
        setFullScreenMode(true);
        backBuffer = Image.createImage(Screen.width, Screen.height);
        canvasGraphics = backBuffer.getGraphics();
        display.setCurrent(this);
    }

    abstract void update();

    /**
     * One update per frameDelay ms. States -1 and 39 quit, but only after the update that runs in
     * them (it releases the engine or stops the sound), so the state is read before the update.
     */
    public void run() {
        long last = millis();
        boolean quit = false;
        while (running && !quit) {
            currentTime = millis();
            if (!paused) {
                gameTime += currentTime - last;
            }
            last = currentTime;
            quit = (state == -1) || (state == 39);
            nextFrameKeys();
            needsRepaint = repaintPending;
            repaintPending = false;
            update();
            frames++;
            repaint();
            serviceRepaints();
            long wait = frameDelay - (millis() - currentTime);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (quit) {
            context.notifyDestroyed();
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void pauseGame() {
        paused = true;
    }

    protected void resumeGame() {
        paused = false;
        refreshScreen();
    }

    // The MIDlet is being destroyed: the loop ends after its frame, without quitting again.
    protected void cleanup() {
        running = false;
    }

    static long millis() {
        return System.currentTimeMillis();
    }

    static void refreshScreen() {
        repaintPending = true;
    }

    // Places the back buffer's origin at -x, -y, whatever translation it had before.
    static void scrollTo(int x, int y) {
        canvasGraphics.translate(-x - canvasGraphics.getTranslateX(), -y - canvasGraphics.getTranslateY());
    }

    static void setColor(int color) {
        canvasGraphics.setColor(color);
    }

    static void fillScreenRect(int x, int y, int w, int h) {
        canvasGraphics.fillRect(x, y, w, h);
    }

    static void drawImage(Image image, int x, int y, int anchor) {
        canvasGraphics.drawImage(image, x, y, anchor);
    }

    static void translate(int x, int y) {
        canvasGraphics.translate(x, y);
    }

    static void setClip(int x, int y, int w, int h) {
        canvasGraphics.setClip(x, y, w, h);
    }

    protected void keyPressed(int code) {
        KEYPRESSED(code);
    }

    protected void keyReleased(int code) {
        KEYRELEASED(code);
    }

    private static int keyIndex(int code) {
        for (int k = 1; k < keyCodes.length; k++) {
            if (keyCodes[k] == code) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Events come from the phone's event thread and from update itself (touch), and are kept
     * apart from keyStates until the next frame start, so a frame sees one steady set of states.
     * A key already down is not pressed again: touch zones press theirs on every frame they are
     * held.
     */
    static synchronized void KEYPRESSED(int code) {
        int k = keyIndex(code);
        if (k > 0) {
            if ((pendingKeyStates[k] <= 0) && (pendingKey == -1)) {
                pendingKey = k;
            }
            pendingKeyStates[k] = 1;
            heldKey = k;
        }
    }

    static synchronized void KEYRELEASED(int code) {
        int k = keyIndex(code);
        if (k > 0) {
            pendingKeyStates[k] = -1;
            if (heldKey == k) {
                heldKey = -1;
            }
        }
    }

    // A release shows in keyStates for one frame; a press remembered in pendingKey still counts
    // when its release came before this frame too.
    private static synchronized void nextFrameKeys() {
        for (int k = 0; k < keyStates.length; k++) {
            keyStates[k] = pendingKeyStates[k];
            if (pendingKeyStates[k] < 0) {
                pendingKeyStates[k] = 0;
            }
        }
        frameKey = pendingKey;
        pendingKey = -1;
    }

    static int getKey() {
        return frameKey;
    }

    int getHeldKey() {
        return heldKey;
    }

    boolean isKeyDown(int key) {
        return keyStates[key] > 0;
    }

    /**
     * A press not yet seen by any frame is kept: pointerReleased clears the keys, and the soft
     * key that handleTouch pressed for that tap in the last update must still reach the next
     * frame.
     */
    static synchronized void clearKeys() {
        for (int k = 0; k < keyStates.length; k++) {
            keyStates[k] = 0;
            pendingKeyStates[k] = 0;
        }
        frameKey = -1;
        heldKey = -1;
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

    // The game's resources are jar entries, found through the phone's own getResourceAsStream.
    private static byte[] readResource(String name) {
        try {
            InputStream in = "".getClass().getResourceAsStream(name);
            byte[] data = new byte[in.available() + 1];
            int length = 0;
            int n;
            while ((n = in.read(data, length, data.length - length)) >= 0) {
                length += n;
                if (length == data.length) {
                    byte[] bigger = new byte[length * 2];
                    System.arraycopy(data, 0, bigger, 0, length);
                    data = bigger;
                }
            }
            in.close();
            byte[] exact = new byte[length];
            System.arraycopy(data, 0, exact, 0, length);
            return exact;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /**
     * A pack: u16 entry count, count + 1 u32 offsets into the data block, the data block. All
     * little-endian.
     */
    static void openPack(String name) {
        packName = name;
        pack = readResource(name);
        packCount = readShort(pack, 0) & 0xFFFF;
        packData = 2 + 4 * (packCount + 1);
    }

    static byte[] readEntry(int index) {
        byte[] kept = (byte[]) preloaded.get(packName + "#" + index);
        if (kept != null) {
            return kept;
        }
        int start = readInt(pack, 2 + 4 * index);
        int end = readInt(pack, 2 + 4 * (index + 1));
        byte[] entry = new byte[end - start];
        System.arraycopy(pack, packData + start, entry, 0, entry.length);
        return entry;
    }

    static void closePack() {
        pack = null;
    }

    // An entry that is a u16 count and that many shorts, such as the font char map.
    static short[] readObject(int index) {
        byte[] entry = readEntry(index);
        short[] values = new short[readShort(entry, 0) & 0xFFFF];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort(entry, 2 + 2 * i);
        }
        return values;
    }

    static short readShort(byte[] data, int offset) {
        return (short) (data[offset] & 0xFF | data[offset + 1] << 8);
    }

    // Keeps the pack's entry offsets, the count being packIndex.length - 1.
    static void loadPackIndex(String name) {
        openPack(name);
        packIndex = new int[packCount + 1];
        for (int i = 0; i <= packCount; i++) {
            packIndex[i] = readInt(pack, 2 + 4 * i);
        }
        closePack();
    }

    // Reads entries first to last now, so a later openPack of the same pack has them at hand.
    static void preloadPack(String name, int first, int last) {
        openPack(name);
        for (int i = first; i <= last; i++) {
            preloaded.put(name + "#" + i, readEntry(i));
        }
        closePack();
    }

    // Record 1 of the store, or null where there is no store or no record.
    static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
