import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound channels, played through MIDI players, and the level's tile layers; an instance is
 * the touch button that GameScreen makes in state 6.
 */
final class Engine {

    // master volume 0..100; each play scales it by its own volume. Saved with the progress.
    static int volume;

    // per sound: its MIDI bytes and the player made from them. A player that played to its end
    // closes itself on this phone, so play makes a new one from the bytes then.
    private static byte[][] soundData;
    private static Player[] players;

    // per channel: the sound it plays (-1: none), that play's priority and volume, and whether
    // suspend stopped it
    private static int[] channelSound = {-1, -1, -1, -1};
    private static int[] channelPriority = new int[4];
    private static int[] channelVolume = new int[4];
    private static boolean[] suspended = new boolean[4];

    static void allocSounds(int count) {
        soundData = new byte[count][];
        players = new Player[count];
    }

    /**
     * Reads entry index of pack into sound slot index and makes its MIDI player.
     */
    static void loadSound(String pack, int index) {
        CanvasBase.openPack(pack);
        soundData[index] = CanvasBase.readEntry(index);
        CanvasBase.closePack();
        players[index] = createPlayer(index);
    }

    private static Player createPlayer(int index) {
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/midi");
            p.realize();
            p.prefetch();
            return p;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts sound index on channel, loops times (-1: for ever), at vol percent of the master
     * volume. A sound still playing there with a higher priority is not cut off.
     */
    static void play(int channel, int index, int loops, int vol, int priority) {
        if (isPlaying(channel) && (priority < channelPriority[channel])) {
            return;
        }
        reset(channel);
        Player p = players[index];
        if ((p == null) || (p.getState() == Player.CLOSED)) {
            p = players[index] = createPlayer(index);
            if (p == null) {
                return;
            }
        }
        channelSound[channel] = index;
        channelPriority[channel] = priority;
        channelVolume[channel] = vol;
        try {
            p.setLoopCount(loops);
            p.setMediaTime(0);
            applyVolume(channel);
            p.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void applyVolume(int channel) {
        VolumeControl control = (VolumeControl) players[channelSound[channel]].getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * channelVolume[channel] / 100);
        }
    }

    static boolean isPlaying(int channel) {
        int s = channelSound[channel];
        return (s >= 0) && (players[s] != null) && (players[s].getState() == Player.STARTED);
    }

    static void stopAllSounds() {
        for (int c = 0; c < channelSound.length; c++) {
            reset(c);
        }
    }

    /**
     * Stops the channel's sound so that resume can start it again where it was.
     */
    static void suspend(int channel) {
        if (isPlaying(channel)) {
            try {
                players[channelSound[channel]].stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            suspended[channel] = true;
        }
    }

    static void resume(int channel) {
        if (suspended[channel]) {
            suspended[channel] = false;
            try {
                players[channelSound[channel]].start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void setVolume(int vol) {
        volume = vol;
        for (int c = 0; c < channelSound.length; c++) {
            if (isPlaying(c)) {
                applyVolume(c);
            }
        }
    }

    static void unloadSound(int index) {
        for (int c = 0; c < channelSound.length; c++) {
            if (channelSound[c] == index) {
                reset(c);
            }
        }
        if (players[index] != null) {
            players[index].close();
        }
        players[index] = null;
        soundData[index] = null;
    }

    /**
     * Stops the channel and frees it for any priority.
     */
    static void reset(int channel) {
        int s = channelSound[channel];
        if ((s >= 0) && (players[s] != null)) {
            try {
                players[s].stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        channelSound[channel] = -1;
        channelPriority[channel] = 0;
        suspended[channel] = false;
    }

    static void release() {
        stopAllSounds();
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].close();
                }
            }
        }
        players = null;
        soundData = null;
    }

    /**
     * Once a frame: a channel whose sound has ended is freed, so isPlaying turns false and any
     * priority may play there again.
     */
    static void tick() {
        for (int c = 0; c < channelSound.length; c++) {
            if ((channelSound[c] >= 0) && (!suspended[c]) && (!isPlaying(c))) {
                channelSound[c] = -1;
                channelPriority[c] = 0;
            }
        }
    }

    // the touch button that state 6 makes: the sheet it is drawn from and its place
    Sprite sprite;
    int x;
    int y;

    Engine(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    // the view the layers fill, in pixels
    private static int viewWidth;
    private static int viewHeight;

    // Per layer: size in tiles, tile bytes (0 empty, t draws frame first + t - 1 of the sheet),
    // tile size, scroll shift and the top-left pixel shown. A shift of 1 moves the layer at half
    // the camera's speed, which makes the back layer look far away.
    private static int[] layerWidth = new int[3];
    private static int[] layerHeight = new int[3];
    private static byte[][] layerTiles = new byte[3][];
    private static Sprite[] layerSheet = new Sprite[3];
    private static int[] layerFirst = new int[3];
    private static int[] layerTileSize = new int[3];
    private static int[] layerShiftX = new int[3];
    private static int[] layerShiftY = new int[3];
    private static int[] layerX = new int[3];
    private static int[] layerY = new int[3];

    // the tiles are drawn by each layer's own tile size (initLayer)
    static void setViewport(int width, int height, int tileWidth, int tileHeight) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * size holds the layer's u16 width and height in tiles, tileBytes its tile bytes (the level
     * pack's entries 0, 1 or 3, 4); extra is unused.
     */
    static void initLayer(int layer, byte[] size, byte[] tileBytes, byte[] extra, Sprite sheet, int first, int tileSize, int shiftX, int shiftY) {
        layerWidth[layer] = CanvasBase.readShort(size, 0);
        layerHeight[layer] = CanvasBase.readShort(size, 2);
        layerTiles[layer] = tileBytes;
        layerSheet[layer] = sheet;
        layerFirst[layer] = first;
        layerTileSize[layer] = tileSize;
        layerShiftX[layer] = shiftX;
        layerShiftY[layer] = shiftY;
    }

    /** x, y: the camera's top-left pixel; the layer shows it scaled down by its shift. */
    static void setLayerPosition(int layer, int x, int y) {
        layerX[layer] = x >> layerShiftX[layer];
        layerY[layer] = y >> layerShiftY[layer];
    }

    static void freeLayer(int layer) {
        layerTiles[layer] = null;
        layerSheet[layer] = null;
    }

    /** Draws the tiles of layer that fall in the view, the view's top-left at 0, 0 of g. */
    static void paintLayer(int layer, Graphics g) {
        byte[] tiles = layerTiles[layer];
        if (tiles == null) {
            return;
        }
        int size = layerTileSize[layer];
        int width = layerWidth[layer];
        int left = layerX[layer];
        int top = layerY[layer];
        int lastRow = Math.min((top + viewHeight - 1) / size, layerHeight[layer] - 1);
        int lastCol = Math.min((left + viewWidth - 1) / size, width - 1);
        for (int row = top / size; row <= lastRow; row++) {
            for (int col = left / size; col <= lastCol; col++) {
                int t = tiles[row * width + col] & 0xFF;
                if (t != 0) {
                    layerSheet[layer].paintFrame(g, layerFirst[layer] + t - 1, col * size - left, row * size - top, 0);
                }
            }
        }
    }
}
