// SKELETON: the sound part belongs to issue 3, the tile layers and the touch button to issue 4.
final class Engine {

    // ---- sound (issue 3) ----

    static int volume;

    static void allocSounds(int count) {
    }

    static void loadSound(String pack, int index) {
    }

    static void play(int channel, int index, int loops, int vol, int priority) {
    }

    static boolean isPlaying(int channel) {
        return false;
    }

    static void stopAllSounds() {
    }

    static void suspend(int channel) {
    }

    static void resume(int channel) {
    }

    static void setVolume(int vol) {
    }

    static void unloadSound(int index) {
    }

    static void reset(int channel) {
    }

    static void release() {
    }

    static void tick() {
    }

    // ---- tile layers and the touch button (issue 4) ----

    Engine(Sprite sprite, int x, int y) {
    }

    static void setViewport(int width, int height, int tileWidth, int tileHeight) {
    }

    static void initLayer(int layer, byte[] map, byte[] attributes, byte[] extra, Sprite tiles, int first, int tileSize, int shiftX, int shiftY) {
    }

    static void setLayerPosition(int layer, int x, int y) {
    }

    static void freeLayer(int layer) {
    }
}
