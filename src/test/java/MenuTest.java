/*
 * Drives the game MIDlet under MicroEmulator and checks what it draws and the state it keeps:
 * tests step frames and keys, then compare back-buffer pixels, state numbers and fields read by
 * name with expected values. Pixel checks count one RGB colour in a box, or find the horizontal
 * span of a colour in a row band. Other tests build Sprite sheets straight from the built packs in
 * target/classes, read the same way the game reads them, and call Sprite methods by reflection. A
 * proxy around the emulator records the URLs passed to platformRequest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The start, the menus, help, about, exit and music through the MIDlet, then the rules
 * under them: the string table, wrapping, palettes and number drawing.
 */
public class MenuTest {

    private Phone p;

    /**
     * Runs after every test, failed ones too; tests that never started anything leave the field
     * null and skip the stop.
     */
    @After
    public void stop() {
        if (p != null) {
            p.stop();
        }
    }

    /**
     * The argument is the key used to answer the opening sound question; tests pass -6 or -7.
     */
    private void toMainMenu(int soundKey) {
        p = Phone.start();
        p.toMenu(soundKey);
    }

    // moves the main-menu cursor down n entries and selects
    private void choose(int n) {
        for (int i = 0; i < n; i++) {
            p.tap(-2);
        }
        // choose(0) selects the current entry without moving the cursor.
        p.tap(-5);
        // Two frames are stepped before the caller reads state or pixels.
        p.frames(2);
    }

    // a key pressed and released between two frames that ends the MIDlet
    private void quitWith(int code) {
        p.press(code);
        p.release(code);
        // Waits up to 3000 ms, yielding, for closed() to turn true; if it has not, the assertion
        // below fails instead of the test hanging.
        long end = System.currentTimeMillis() + 3000;
        while (!p.closed() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue(p.closed());
    }

    // pixels of colour rgb in the back buffer's box
    private int count(int x, int y, int w, int h, int rgb) {
        int[] px = box(x, y, w, h);
        int n = 0;
        for (int c : px) {
            // Alpha is masked off, so 0xFF102040 and 0x00102040 both match rgb 0x102040.
            n += (c & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    private int[] box(int x, int y, int w, int h) {
        // getRGB with scanlength w fills px row by row, so index i is pixel (x + i % w, y + i /
        // w).
        int[] px = new int[w * h];
        ((Image) p.get("CanvasBase.backBuffer")).getRGB(px, 0, w, x, y, w, h);
        return px;
    }

    // the leftmost and rightmost x of text in colour rgb in a row band
    private int[] textSpan(int y, int h, int rgb) {
        int[] px = box(0, y, 240, h);
        // The full 240 px row width makes i % 240 the x; the start {240, -1} survives an empty
        // band, where the width span[1] - span[0] comes out negative.
        int[] span = {240, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == rgb) {
                // Example: text lit from x 90 to x 149 gives {90, 149}, a span width of 59.
                span[0] = Math.min(span[0], i % 240);
                span[1] = Math.max(span[1], i % 240);
            }
        }
        return span;
    }

    // records the URLs the game asks the phone to open
    private String[] watchRequests() {
        // A one-element array lets the lambda store into it; only the last request is kept.
        String[] url = {null};
        // The real emulator is captured before it is replaced, so the proxy can forward to it.
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, (proxy, m, args) -> {
                    if (m.getName().equals("platformRequest")) {
                        url[0] = (String) args[0];
                    }
                    // Every call, platformRequest included, still reaches the real emulator, so
                    // the game behaves the same while watched.
                    return m.invoke(real, args);
                }));
        return url;
    }

    @Test
    public void startShowsSoundQuestionIntroBlinkingTitleAndMenu() {
        p = Phone.start();
        p.frames(3);
        // the question image with its soft-key labels, waiting for an answer
        assertEquals(0x102040, p.pixel(120, 60));
        assertTrue(count(0, 300, 40, 20, 0xFFC040) > 10);
        assertTrue(count(200, 300, 40, 20, 0xFFC040) > 10);
        p.frames(3);
        assertEquals(0, p.getInt("CanvasBase.state"));

        p.tap(-6);
        p.frames(2);
        // the intro animation, centred on the sky
        assertEquals(0x4080C0, p.pixel(10, 10));
        assertTrue(p.pixel(120, 160) == 0xFFE060 || p.pixel(120, 160) == 0xFFFFFF);

        // Waits up to 10 s for state 7, then samples the prompt band for 14 frames: it must be
        // seen once with over 20 white pixels and once with none.
        p.waitState(7, 10000);
        boolean shown = false;
        boolean hidden = false;
        for (int i = 0; i < 14; i++) {
            p.frames(1);
            int white = count(0, 255, 240, 25, 0xFFFFFF);
            shown |= white > 20;
            hidden |= white == 0;
        }
        assertTrue("the prompt blinks", shown && hidden);

        p.tap(-5);
        p.waitState(8, 5000);
        p.frames(2);
        // PLAY, the first entry, with the cursor beside it, and the left soft key label
        assertTrue(count(90, 132, 60, 16, 0xFFC040) > 20);
        // The cursor may be in either of two colours on a given frame, so both are summed.
        assertTrue(count(0, 132, 120, 16, 0xFFA020) + count(0, 132, 120, 16, 0xFFE060) > 0);
        assertTrue(count(0, 296, 60, 16, 0xFFFFFF) > 20);
    }

    @Test
    public void musicStartsThroughPlayers() throws Exception {
        p = Phone.start();
        p.frames(3);
        p.tap(-6);
        p.frames(6);
        // the intro tune
        Object intro = p.get("GameScreen.bgmPlayer");
        assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) intro).getState());
        p.waitState(7, 10000);
        p.tap(-5);
        p.waitState(8, 5000);
        p.frames(3);
        // the menu track, still playing, not restarted
        assertEquals(4, p.getInt("GameScreen.currentSound"));
        assertEquals(true, p.call("Engine.isPlaying", 0));
    }

    @Test
    public void optionsToggleSoundAndResetProgress() {
        toMainMenu(-6);
        choose(2);
        assertEquals(18, p.getInt("CanvasBase.state"));
        // The SOUND label's span is measured before toggling; a wider span after confirms the
        // drawn text changed.
        int[] on = textSpan(173, 14, 0xFFC040);
        p.tap(-5);
        p.frames(2);
        assertEquals(false, p.get("GameScreen.musicOn"));
        assertEquals(false, p.call("Engine.isPlaying", 0));
        int[] off = textSpan(173, 14, 0xFFC040);
        assertTrue("SOUND:OFF is wider than SOUND:ON", off[1] - off[0] > on[1] - on[0]);

        // Progress is written through reflection so the reset has something to clear.
        Array.setShort(p.get("GameScreen.bestScores"), 0, (short) 500);
        Array.setByte(p.get("GameScreen.unlocked"), 1, (byte) 1);
        // One entry down from the options cursor opens the reset confirmation, state 25.
        choose(1);
        assertEquals(25, p.getInt("CanvasBase.state"));
        // NO first, then YES
        choose(1);
        assertEquals(0, Array.getShort(p.get("GameScreen.bestScores"), 0));
        assertEquals(0, Array.getByte(p.get("GameScreen.unlocked"), 1));
        assertEquals(18, p.getInt("CanvasBase.state"));
    }

    @Test
    public void newGameOverASaveAsksThenTellsTheStory() {
        toMainMenu(-7);
        // Cleared so the new-game path goes through the confirmation shown later.
        p.set("GameScreen.firstRun", false);
        // a NO to reset progress leaves its confirm rows on the menu path
        choose(3);
        choose(1);
        choose(0);
        assertEquals(18, p.getInt("CanvasBase.state"));
        p.tap(-7);
        p.tap(-1);
        p.tap(-1);
        p.tap(-1);
        p.tap(-5);
        // This key sequence on the options screen must lead to state 9; choosing the entry below
        // then reaches state 51 within 3 s.
        assertEquals(9, p.getInt("CanvasBase.state"));
        choose(1);
        p.waitState(51, 3000);
    }

    @Test
    public void helpPagesWithCounter() {
        toMainMenu(-7);
        choose(3);
        assertEquals(22, p.getInt("CanvasBase.state"));
        p.frames(1);
        // The counter area is copied before paging so its pixels can be compared after.
        int[] first = box(100, 278, 40, 14);
        assertTrue(count(100, 278, 40, 14, 0x9CD4FF) > 10);
        p.tap(-6);
        p.frames(2);
        assertEquals(1, p.getInt("GameScreen.page"));
        assertFalse("the counter changed", java.util.Arrays.equals(first, box(100, 278, 40, 14)));
        p.tap(-6);
        p.tap(-6);
        // Page 0 after three taps in all means paging wraps round.
        assertEquals(0, p.getInt("GameScreen.page"));
    }

    @Test
    public void aboutScrollsWithVersion() throws Exception {
        toMainMenu(-7);
        choose(4);
        assertEquals(23, p.getInt("CanvasBase.state"));
        String version = null;
        // The test needs a built .jad in target; the version is read from its MIDlet-Version line,
        // whose 16-character prefix substring(16) skips.
        java.io.File[] jad = new java.io.File("target").listFiles((dir, name) -> name.endsWith(".jad"));
        for (String line : Files.readAllLines(jad[0].toPath())) {
            if (line.startsWith("MIDlet-Version: ")) {
                version = line.substring(16).trim();
            }
        }
        String about = (String) p.get("GameScreen.aboutText");
        // The placeholder X.X.X must have been replaced by the real version.
        assertTrue(about, about.contains("VERSION " + version) && !about.contains("X.X.X"));
        int scroll = p.getInt("GameScreen.scrollY");
        p.frames(40);
        // Forty frames must move scrollY past where it started.
        assertTrue(p.getInt("GameScreen.scrollY") > scroll);
        assertTrue(count(0, 200, 240, 100, 0x9CD4FF) > 50);
    }

    @Test
    public void exitAsksThenExitScreenQuitsAfterOpeningTheLink() {
        toMainMenu(-7);
        choose(5);
        assertEquals(24, p.getInt("CanvasBase.state"));
        // NO first, then YES
        choose(1);
        p.waitState(52, 3000);
        p.frames(2);
        assertEquals(0x102040, p.pixel(120, 60));
        assertTrue(count(0, 300, 60, 20, 0xFFC040) > 10);
        // The watch is installed only once the exit screen shows, so only the quitting key's
        // request is recorded.
        String[] url = watchRequests();
        quitWith(-6);
        assertEquals("http://games.example", url[0]);
    }

    @Test
    public void exitScreenRightKeyQuits() {
        toMainMenu(-7);
        choose(5);
        choose(1);
        p.waitState(52, 3000);
        p.frames(2);
        String[] url = watchRequests();
        quitWith(-7);
        // Quitting with -7 must open nothing.
        assertEquals(null, url[0]);
    }

    @Test
    public void moreGamesOpensLinkAndQuits() {
        toMainMenu(-7);
        String[] url = watchRequests();
        // One entry below the first, then select, must both open the link and quit.
        p.tap(-2);
        quitWith(-5);
        assertEquals("http://games.example", url[0]);
    }

    @Test
    public void getTextReadsIdsFromOneUpToTheLast() {
        toMainMenu(-7);
        assertEquals("SELECT", p.call("GameScreen.getText", 1));
        assertEquals("BACK", p.call("GameScreen.getText", 3));
        // the last text runs to the end of the block, less its separator
        assertTrue(((String) p.call("GameScreen.getText", 151)).endsWith("PAUSES THE GAME."));
        // Ids 0 and 152 fall outside 1 to 151 and give an empty string.
        assertEquals("", p.call("GameScreen.getText", 0));
        assertEquals("", p.call("GameScreen.getText", 152));
    }

    @Test
    public void wrappingKeepsTheTextsBreaksAndBreaksAtTheWidth() throws Exception {
        toMainMenu(-7);
        choose(3);
        p.frames(1);
        // every '^' line of the help text fits the 210 px width
        assertEquals(18, p.getInt("GameScreen.lineBreakCount") / 2);

        Object font = p.get("GameScreen.smallFont");
        // Per-char advance as Sprite.advance computes it for a non-space glyph: glyph width plus
        // spacing.
        int advance = (Integer) method(font, "charWidth").invoke(font, 'W' - 32) + (Integer) method(font, "charSpacing").invoke(font);
        int perLine = 210 / advance;
        p.set("GameScreen.helpText", "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
        p.frames(2);
        short[] breaks = (short[]) p.get("GameScreen.lineBreaks");
        assertEquals(0, breaks[0]);
        assertEquals(perLine, breaks[1]);
        assertEquals(perLine, breaks[2]);
        // Example: with an advance of 12, perLine is 210 / 12 = 17, breaks run 0, 17, 17, and 30
        // Ws take (30 + 16) / 17 = 2 lines.
        assertEquals((30 + perLine - 1) / perLine, p.getInt("GameScreen.lineBreakCount") / 2);
    }

    @Test
    public void paletteChoosesTheColours() throws Exception {
        toMainMenu(-7);
        // menu text: the cursor's entry in palette 3, the link in 5, the others in 1
        assertTrue(count(90, 132, 60, 16, 0xFFC040) > 20);
        assertTrue(count(60, 160, 120, 16, 0xFF6060) > 20);
        assertTrue(count(60, 188, 120, 16, 0x9CD4FF) > 20);
        assertEquals(0, count(60, 160, 120, 44, 0xFFC040));

        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        // Entry 3 of pack 16 is loaded as a sheet whose frame 8 is the digit 8.
        Object sheet = sprite("16", 3);
        // digit 8 lights its top segment white, red in palette 1
        call(sheet, "paintFrame", g, 8, 0, 0, 0);
        assertEquals(0xFFFFFF, rgb(image, 3, 1));
        call(sheet, "setPalette", 1);
        call(sheet, "paintFrame", g, 8, 0, 0, 0);
        assertEquals(0xFF4040, rgb(image, 3, 1));

        // a font cached in palette 1 draws palette 1's colour, its raw data gone
        Object font = sprite("2", 1);
        byte[] map = entry("2", 0);
        // The map entry's first two bytes are skipped; each char then takes a low byte and a high
        // byte, hence length / 2 - 1 entries.
        short[] chars = new short[map.length / 2 - 1];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (short) (map[2 + i * 2] & 0xFF | map[3 + i * 2] << 8);
        }
        call(font, "setCharMap", chars);
        // buildCache over all modules (-1 as last) also switches the sheet to palette 1; after
        // freeRawData drops the pixel data, drawString can only draw from that cache.
        call(font, "buildCache", 1, 0, -1, -1);
        call(font, "freeRawData");
        // The image is cleared to black so leftover white from the digit cannot count.
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
        call(font, "drawString", g, "H", 2, 2, 20);
        int blue = 0;
        int white = 0;
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                blue += rgb(image, x, y) == 0x9CD4FF ? 1 : 0;
                white += rgb(image, x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue(blue > 10);
        assertEquals(0, white);
    }

    @Test
    public void numbersDrawRightAlignedDigitsFromTheSheet() {
        toMainMenu(-7);
        // an unused state draws nothing, so the test owns the drawing
        p.set("CanvasBase.state", 3);
        p.frames(2);
        Image image = Image.createImage(60, 20);
        Object screen = p.get("CanvasBase.canvasGraphics");
        // Drawing is redirected to an off-screen image; the finally block restores the screen
        // graphics even if a call throws, so later frames draw normally.
        p.set("CanvasBase.canvasGraphics", image.getGraphics());
        try {
            // 123 in two digits shows "23"; -5 shows "00", centred on x 50
            p.call("GameScreen.drawNumber", 123, 0, 0, 2, 0);
            p.call("GameScreen.drawNumber", -5, 50, 0, 2, 1);
        } finally {
            p.set("CanvasBase.canvasGraphics", screen);
        }
        // segment e (lower left) is lit in 2 and not in 3; 0 lights e but not g (the middle)
        assertEquals(0xFFFFFF, rgb(image, 1, 8));
        assertEquals(0x102030, rgb(image, 10, 8));
        assertEquals(0xFFFFFF, rgb(image, 41 + 1, 8));
        assertEquals(0x102030, rgb(image, 41 + 4, 6));
    }

    private static int rgb(Image image, int x, int y) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    // entry i of a built pack, read as CanvasBase reads it
    private static byte[] entry(String pack, int i) throws Exception {
        byte[] d = Files.readAllBytes(Paths.get("target/classes", pack));
        // Pack header: a little-endian u16 entry count, then count + 1 little-endian int offsets
        // counted from the end of that table.
        int count = d[0] & 0xFF | (d[1] & 0xFF) << 8;
        // Example: count 3 gives base 2 + 4 * 4 = 18, and entry 0 spans 18 + offset 0 up to 18 +
        // offset 1.
        int base = 2 + 4 * (count + 1);
        int from = base + readInt(d, 2 + 4 * i);
        int to = base + readInt(d, 6 + 4 * i);
        return java.util.Arrays.copyOfRange(d, from, to);
    }

    private static int readInt(byte[] d, int o) {
        return d[o] & 0xFF | (d[o + 1] & 0xFF) << 8 | (d[o + 2] & 0xFF) << 16 | (d[o + 3] & 0xFF) << 24;
    }

    private Object sprite(String pack, int i) throws Exception {
        java.lang.reflect.Constructor<?> c = p.cls("Sprite").getDeclaredConstructor();
        // Sprite and its default constructor are package-private, so the constructor is made
        // accessible before use.
        c.setAccessible(true);
        Object sprite = c.newInstance();
        call(sprite, "load", entry(pack, i), 0);
        return sprite;
    }

    private static Method method(Object o, String name) {
        // Only declared methods are searched, and the first one with a matching name is returned,
        // so an overloaded name resolves to whichever overload getDeclaredMethods lists first.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        return method(o, name).invoke(o, args);
    }
}
