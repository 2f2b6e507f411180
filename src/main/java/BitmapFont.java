import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * One-colour glyphs for chars above 0xFF, which the sprite fonts do not hold. /FL12: u16 count,
 * then per glyph u16 char, u8 width, u8 height and width x height bits, row by row, high bit
 * first.
 */
final class BitmapFont {

    // the colour drawChar draws in; GameScreen sets it to the palette colour of the text
    static int color;

    // char to {width, height} and its bits
    private final Hashtable sizes = new Hashtable();
    private final Hashtable bits = new Hashtable();

    void load(InputStream in) throws java.io.IOException {
        DataInputStream data = new DataInputStream(in);
        int count = data.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            Character c = new Character(data.readChar());
            int w = data.readUnsignedByte();
            int h = data.readUnsignedByte();
            byte[] b = new byte[(w * h + 7) >> 3];
            data.readFully(b);
            sizes.put(c, new int[]{w, h});
            bits.put(c, b);
        }
    }

    /**
     * Draws c with its top-left at x, y; a char without a glyph draws nothing.
     */
    void drawChar(Graphics g, char c, int x, int y) {
        Character key = new Character(c);
        int[] size = (int[]) sizes.get(key);
        if (size == null) {
            return;
        }
        byte[] b = (byte[]) bits.get(key);
        g.setColor(color);
        for (int i = 0; i < size[0] * size[1]; i++) {
            if ((b[i >> 3] & 0x80 >> (i & 7)) != 0) {
                g.fillRect(x + i % size[0], y + i / size[0], 1, 1);
            }
        }
    }
}
