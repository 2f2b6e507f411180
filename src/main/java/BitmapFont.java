import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// SKELETON (issue 3)
final class BitmapFont {

    static int color;

    void load(InputStream in) throws java.io.IOException {
    }

    void drawChar(Graphics g, char c, int x, int y) {
    }
}
