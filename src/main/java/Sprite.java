import javax.microedition.lcdui.Graphics;

// SKELETON (issue 3): sprite sheets and sprite fonts.
final class Sprite {

    static int lastTextX;

    byte[] rawData;

    void load(byte[] data, int offset) {
    }

    void unload() {
    }

    void setFlags(int flags) {
    }

    void setPalette(int palette) {
    }

    void setPaletteData(int palette, byte[] data) {
    }

    void buildCache(int palette, int firstModule, int lastModule, int unused) {
    }

    void freeCache(int palette, int module) {
    }

    void freeRawData() {
    }

    void paintFrame(Graphics g, int frame, int x, int y, int anchor) {
    }

    void paintAnim(Graphics g, int anim, int step, int x, int y, int anchor) {
    }

    void paintAnimEx(Graphics g, int anim, int step, int x, int y, int anchor, int dx, int dy) {
    }

    int animLength(int anim) {
        return 1;
    }

    int animFrame(int anim, int step) {
        return 0;
    }

    int frameDuration(int anim, int step) {
        return 1;
    }

    int frameWidth(int frame) {
        return 0;
    }

    int moduleWidth(int frame, int part) {
        return 0;
    }

    int moduleHeight(int frame, int part) {
        return 0;
    }

    void setCharMap(short[] map) {
    }

    void measure(String text, int[] size) {
    }

    int charWidth(int index) {
        return 0;
    }

    int charSpacing() {
        return 0;
    }

    int spaceWidth() {
        return 0;
    }

    int lineHeight() {
        return 0;
    }

    void setLineSpacing(int spacing) {
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
    }

    static int rowHeight() {
        return 0;
    }

    static void setBufferCount(int count) {
    }

    static void setBufferSize(int buffer, int size) {
    }

    static void clearBuffer(int buffer) {
    }

    static void setSubstring(int start, int end) {
    }
}
