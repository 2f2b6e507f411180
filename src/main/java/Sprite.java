import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: palettes, modules (flat rectangles or palette-indexed bitmaps), frames made of
 * module parts, and animations of timed frames. A sheet given a char map is also a font whose
 * frames are the glyphs of chars from ' ' on. The data build (BuildSheets) writes the binary form
 * that load reads:
 *
 * u8 palettes, u8 colours, palettes x colours RGB triples;
 * u16 modules, each u16 w, u16 h, u8 colour (0xFF: w x h colour bytes follow, 0xFF transparent);
 * u16 frames, each u8 parts, each u16 module, s16 x, s16 y;
 * u16 anims, each u8 steps, each u16 frame, u8 duration;
 * fonts only: u8 char spacing, u8 space width.
 * All numbers are big-endian.
 */
final class Sprite {

    // x where the last drawString ended
    static int lastTextX;

    // glyph height of the font drawn last; GameScreen spaces the menu tap areas by it
    private static int textRowHeight;

    // drawString draws only chars start..end-1 of its text while both are set
    private static int substringStart = -1;
    private static int substringEnd = -1;

    // Shared rings of module images made on demand for sheets that keep no cache of their own
    // (flag 1), so a big actor sheet holds only the images it drew lately. Buffer 0 serves fonts,
    // buffer 1 all other sheets.
    private static Sprite[][] bufferOwners;
    private static int[][] bufferKeys;
    private static Image[][] bufferImages;
    private static int[] bufferNext;

    // the bytes load read; GameScreen may drop them, the sheet does not need them after load
    byte[] rawData;

    private int[][] palettes;
    private int palette;
    private int flags;
    private int[] moduleW;
    private int[] moduleH;
    // flat colour index of a module, or -1 for a bitmap
    private int[] moduleColour;
    // bitmap colour indices; freeRawData drops them, the cached images stay
    private byte[][] modulePixels;
    private Image[][] cache;
    // per frame: module, x, y for each part
    private short[][] frames;
    // per animation: frame, duration for each step
    private short[][] anims;

    private short[] charMap;
    private int spacing;
    private int spaceW;
    private int lineSpacing;
    private int glyphHeight;

    void load(byte[] data, int offset) {
        rawData = data;
        int o = offset;
        int count = data[o++] & 0xFF;
        int colours = data[o++] & 0xFF;
        palettes = new int[count][colours];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = (data[o] & 0xFF) << 16 | (data[o + 1] & 0xFF) << 8 | data[o + 2] & 0xFF;
                o += 3;
            }
        }
        cache = new Image[count][];
        palette = 0;

        count = u16(data, o);
        o += 2;
        moduleW = new int[count];
        moduleH = new int[count];
        moduleColour = new int[count];
        modulePixels = new byte[count][];
        for (int m = 0; m < count; m++) {
            moduleW[m] = u16(data, o);
            moduleH[m] = u16(data, o + 2);
            moduleColour[m] = data[o + 4] & 0xFF;
            o += 5;
            if (moduleColour[m] == 0xFF) {
                moduleColour[m] = -1;
                int size = moduleW[m] * moduleH[m];
                modulePixels[m] = new byte[size];
                System.arraycopy(data, o, modulePixels[m], 0, size);
                o += size;
            }
        }

        count = u16(data, o);
        o += 2;
        frames = new short[count][];
        for (int f = 0; f < count; f++) {
            int parts = data[o++] & 0xFF;
            frames[f] = new short[parts * 3];
            for (int i = 0; i < parts * 3; i++) {
                frames[f][i] = (short) u16(data, o);
                o += 2;
            }
        }

        count = u16(data, o);
        o += 2;
        anims = new short[count][];
        for (int a = 0; a < count; a++) {
            int steps = data[o++] & 0xFF;
            anims[a] = new short[steps * 2];
            for (int i = 0; i < steps; i++) {
                anims[a][i * 2] = (short) u16(data, o);
                anims[a][i * 2 + 1] = (short) (data[o + 2] & 0xFF);
                o += 3;
            }
        }

        if (o + 1 < data.length) {
            spacing = data[o] & 0xFF;
            spaceW = data[o + 1] & 0xFF;
        }
    }

    private static int u16(byte[] data, int o) {
        return (data[o] & 0xFF) << 8 | data[o + 1] & 0xFF;
    }

    void unload() {
        rawData = null;
        palettes = null;
        modulePixels = null;
        cache = null;
        frames = null;
        anims = null;
        charMap = null;
    }

    /**
     * Flag 1: the sheet builds no cache of its own; the images it draws come and go through the
     * shared buffers.
     */
    void setFlags(int flags) {
        this.flags = flags;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    /**
     * Replaces the colours of palette from palette data (u8 count, then RGB triples), as built
     * from a palette-only sheet file; images cached for that palette are dropped.
     */
    void setPaletteData(int palette, byte[] data) {
        if (palette >= palettes.length) {
            int[][] grown = new int[palette + 1][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
            Image[][] grownCache = new Image[palette + 1][];
            System.arraycopy(cache, 0, grownCache, 0, cache.length);
            cache = grownCache;
        }
        int[] colours = new int[data[0] & 0xFF];
        for (int c = 0; c < colours.length; c++) {
            colours[c] = (data[1 + c * 3] & 0xFF) << 16 | (data[2 + c * 3] & 0xFF) << 8 | data[3 + c * 3] & 0xFF;
        }
        palettes[palette] = colours;
        cache[palette] = null;
    }

    /**
     * Makes the images of modules first..last (-1: to the end) in palette, and draws in that
     * palette from now on, so a sheet cached only in palette 1 shows palette 1's colours.
     */
    void buildCache(int palette, int firstModule, int lastModule, int unused) {
        if (lastModule < 0) {
            lastModule = moduleW.length - 1;
        }
        if (cache[palette] == null) {
            cache[palette] = new Image[moduleW.length];
        }
        for (int m = firstModule; m <= lastModule; m++) {
            if (moduleColour[m] < 0) {
                cache[palette][m] = makeImage(palette, m);
            }
        }
        this.palette = palette;
    }

    void freeCache(int palette, int module) {
        if (module < 0) {
            cache[palette] = null;
        } else if (cache[palette] != null) {
            cache[palette][module] = null;
        }
    }

    void freeRawData() {
        rawData = null;
        modulePixels = null;
    }

    private Image makeImage(int palette, int module) {
        byte[] pixels = modulePixels[module];
        int[] colours = palettes[palette];
        int[] argb = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i] & 0xFF;
            argb[i] = c == 0xFF ? 0 : 0xFF000000 | colours[c];
        }
        return Image.createRGBImage(argb, moduleW[module], moduleH[module], true);
    }

    /**
     * The image of a bitmap module in the current palette: from the cache, else made now and kept
     * in the cache, or in a shared buffer for flag-1 sheets.
     */
    private Image moduleImage(int module) {
        Image[] images = cache[palette];
        if ((images != null) && (images[module] != null)) {
            return images[module];
        }
        if ((flags & 1) != 0 && bufferImages != null) {
            int b = charMap != null ? 0 : 1;
            int key = palette << 16 | module;
            Sprite[] owners = bufferOwners[b];
            for (int i = 0; i < owners.length; i++) {
                if ((owners[i] == this) && (bufferKeys[b][i] == key)) {
                    return bufferImages[b][i];
                }
            }
            Image image = makeImage(palette, module);
            if (owners.length > 0) {
                int slot = bufferNext[b];
                owners[slot] = this;
                bufferKeys[b][slot] = key;
                bufferImages[b][slot] = image;
                bufferNext[b] = (slot + 1) % owners.length;
            }
            return image;
        }
        if (images == null) {
            images = cache[palette] = new Image[moduleW.length];
        }
        return images[module] = makeImage(palette, module);
    }

    /**
     * Anchor 0 puts the frame's own origin at x, y (its parts at their offsets); any other anchor
     * places the frame's bounding box by the MIDP anchor bits.
     */
    void paintFrame(Graphics g, int frame, int x, int y, int anchor) {
        short[] parts = frames[frame];
        if (anchor != 0) {
            int[] box = frameBox(frame);
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= (box[2] - box[0]) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= box[2] - box[0];
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= (box[3] - box[1]) >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= box[3] - box[1];
            }
            x -= box[0];
            y -= box[1];
        }
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i];
            int px = x + parts[i + 1];
            int py = y + parts[i + 2];
            if (moduleColour[m] >= 0) {
                g.setColor(palettes[palette][moduleColour[m]]);
                g.fillRect(px, py, moduleW[m], moduleH[m]);
            } else {
                g.drawImage(moduleImage(m), px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // left, top, right, bottom of the union of the frame's parts
    private int[] frameBox(int frame) {
        short[] parts = frames[frame];
        int[] box = {0, 0, 0, 0};
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i];
            if ((i == 0) || (parts[i + 1] < box[0])) {
                box[0] = parts[i + 1];
            }
            if ((i == 0) || (parts[i + 2] < box[1])) {
                box[1] = parts[i + 2];
            }
            if ((i == 0) || (parts[i + 1] + moduleW[m] > box[2])) {
                box[2] = parts[i + 1] + moduleW[m];
            }
            if ((i == 0) || (parts[i + 2] + moduleH[m] > box[3])) {
                box[3] = parts[i + 2] + moduleH[m];
            }
        }
        return box;
    }

    void paintAnim(Graphics g, int anim, int step, int x, int y, int anchor) {
        paintFrame(g, anims[anim][step << 1], x, y, anchor);
    }

    void paintAnimEx(Graphics g, int anim, int step, int x, int y, int anchor, int dx, int dy) {
        paintAnim(g, anim, step, x + dx, y + dy, anchor);
    }

    int animLength(int anim) {
        return anims[anim].length >> 1;
    }

    int animFrame(int anim, int step) {
        return anims[anim][step << 1];
    }

    int frameDuration(int anim, int step) {
        return anims[anim][(step << 1) + 1];
    }

    int frameWidth(int frame) {
        int[] box = frameBox(frame);
        return box[2] - box[0];
    }

    int moduleWidth(int frame, int part) {
        return moduleW[frames[frame][part * 3]];
    }

    int moduleHeight(int frame, int part) {
        return moduleH[frames[frame][part * 3]];
    }

    /**
     * map[c - 32] is the glyph frame of char c. All glyphs share one height, the font's row.
     */
    void setCharMap(short[] map) {
        charMap = map;
        int[] box = frameBox(map['A' - 32]);
        glyphHeight = box[3] - box[1];
    }

    /**
     * Width and height of text ('\n' starts a line) into size[0], size[1].
     */
    void measure(String text, int[] size) {
        int width = 0;
        int lines = 1;
        int x = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                x = 0;
                lines++;
            } else {
                x += advance(c);
                if (x > width) {
                    width = x;
                }
            }
        }
        if (size != null) {
            size[0] = width;
            size[1] = lines * glyphHeight + (lines - 1) * lineSpacing;
        }
    }

    // chars without a glyph take no room
    private int advance(char c) {
        if (c == ' ') {
            return spaceW;
        }
        if ((c < ' ') || (c - 32 >= charMap.length)) {
            return 0;
        }
        return charWidth(c - 32) + spacing;
    }

    int charWidth(int index) {
        return frameWidth(charMap[index]);
    }

    int charSpacing() {
        return spacing;
    }

    int spaceWidth() {
        return spaceW;
    }

    /**
     * The gap between the lines of a multi-line string (setLineSpacing).
     */
    int lineHeight() {
        return lineSpacing;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /**
     * Draws text in the current palette, placed by the MIDP anchor bits on its measured box;
     * only the chars setSubstring selects when it is set.
     */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((substringStart >= 0) && (substringEnd >= 0)) {
            text = text.substring(substringStart, substringEnd);
        }
        int[] size = new int[2];
        measure(text, size);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= size[0] >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= size[0];
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= size[1] >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= size[1];
        }
        int cx = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                cx = x;
                y += glyphHeight + lineSpacing;
            } else {
                if ((c > ' ') && (c - 32 < charMap.length)) {
                    paintFrame(g, charMap[c - 32], cx, y, 0);
                }
                cx += advance(c);
            }
        }
        lastTextX = cx;
        textRowHeight = glyphHeight;
    }

    static int rowHeight() {
        return textRowHeight;
    }

    static void setBufferCount(int count) {
        bufferOwners = new Sprite[count][0];
        bufferKeys = new int[count][0];
        bufferImages = new Image[count][0];
        bufferNext = new int[count];
    }

    static void setBufferSize(int buffer, int size) {
        bufferOwners[buffer] = new Sprite[size];
        bufferKeys[buffer] = new int[size];
        bufferImages[buffer] = new Image[size];
        bufferNext[buffer] = 0;
    }

    static void clearBuffer(int buffer) {
        setBufferSize(buffer, bufferOwners[buffer].length);
    }

    static void setSubstring(int start, int end) {
        substringStart = start;
        substringEnd = end;
    }
}
