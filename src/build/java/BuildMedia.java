import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Placeholder pictures and sounds: flat-colour PNGs of their screen sizes (the ones shown before
 * the string table is loaded carry their own words, drawn from DejaVu Sans), silent MIDI tunes,
 * and the small packs /0 and /1 that the start opens.
 */
final class BuildMedia {

    static final int W = 240;
    static final int H = 320;

    static Font font;

    static void run() throws Exception {
        font = Font.createFont(Font.TRUETYPE_FONT, BuildFonts.FONT);

        // the sound question, shown before the strings load: left soft key on, right key off
        BufferedImage image = screen(0x102040);
        text(image, "ENABLE SOUND?", W / 2, 150, 18, 0xFFFFFF, 0);
        text(image, "YES", 4, H - 8, 14, 0xFFC040, -1);
        text(image, "NO", W - 4, H - 8, 14, 0xFFC040, 1);
        BuildPacks.writeFile("sound.png", png(image));

        // behind the intro animation: sky and ground
        image = screen(0x4080C0);
        fill(image, 0, 240, W, 80, 0x3C8C3C);
        BuildPacks.writeFile("bg.png", png(image));

        // the exit screen: left soft key opens the link and quits, right key quits
        image = screen(0x102040);
        text(image, "THANKS FOR PLAYING!", W / 2, 120, 16, 0xFFFFFF, 0);
        text(image, "MORE GAMES AT", W / 2, 160, 14, 0xFFFFFF, 0);
        text(image, "GAMES.EXAMPLE", W / 2, 182, 14, 0xFFC040, 0);
        text(image, "VISIT", 4, H - 8, 14, 0xFFC040, -1);
        text(image, "QUIT", W - 4, H - 8, 14, 0xFFC040, 1);
        BuildPacks.writeFile("ex.png", png(image));

        // the more-games banner of the main menu
        image = new BufferedImage(W, 24, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, W, 24, 0xC03030);
        BuildPacks.writeFile("n.png", png(image));

        // the two logos of the logo screen
        image = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, 160, 80, 0x2060A0);
        BuildPacks.writeFile("net", png(image));
        image = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, 160, 80, 0xA06020);
        BuildPacks.writeFile("wsht", png(image));

        // /15: 0 the splash, 1 the title word (220 wide, drawn at x 10), 2 the menu background
        image = screen(0x203060);
        text(image, "PLATFORMER", W / 2, 170, 24, 0xFFD040, 0);
        BuildPacks.put("15", 0, png(image));
        image = new BufferedImage(220, 56, BufferedImage.TYPE_INT_ARGB);
        fill(image, 0, 0, 220, 56, 0x203060);
        fill(image, 2, 2, 216, 52, 0x305090);
        text(image, "PLATFORMER", 110, 42, 30, 0xFFD040, 0);
        BuildPacks.put("15", 1, png(image));
        image = screen(0x18203C);
        fill(image, 10, 30, W - 20, H - 60, 0x24345C);
        BuildPacks.put("15", 2, png(image));

        // /14 entries 0..9: the tracks playSound starts (4 menu, 5 level select, 6..9 levels,
        // 3 results); long enough that a track is not restarted every frame
        for (int i = 0; i < 10; i++) {
            BuildPacks.put("14", i, silentMidi(30));
        }
        // the intro tune
        BuildPacks.writeFile("sound1.mid", silentMidi(4));

        // /0 is only indexed and /1 only preloaded, entries 2 and 3 read at the start
        BuildPacks.put("0", 0, new byte[1]);
        for (int i = 0; i < 4; i++) {
            BuildPacks.put("1", i, new byte[4]);
        }
    }

    static BufferedImage screen(int rgb) {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, W, H, rgb);
        return image;
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, int rgb) {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    /** Text with its baseline at y, centred on x (align 0), starting at x (-1) or ending at x (1). */
    static void text(BufferedImage image, String s, int x, int y, int size, int rgb, int align) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font.deriveFont((float) size));
        FontMetrics m = g.getFontMetrics();
        int width = m.stringWidth(s);
        x -= (align + 1) * width / 2;
        g.setColor(Color.BLACK);
        g.drawString(s, x + 1, y + 1);
        g.setColor(new Color(rgb));
        g.drawString(s, x, y);
        g.dispose();
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A format-0 MIDI file of one track that sets the tempo (120 bpm, 96 ticks a beat) and ends
     * after the given seconds of silence.
     */
    static byte[] silentMidi(int seconds) {
        int ticks = seconds * 2 * 96;
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}, 0, 7);
        // the end-of-track delta as a variable-length number
        int[] vlq = {ticks >> 14 & 0x7F | 0x80, ticks >> 7 & 0x7F | 0x80, ticks & 0x7F};
        for (int v : vlq) {
            track.write(v);
        }
        track.write(new byte[]{(byte) 0xFF, 0x2F, 0}, 0, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96}, 0, 14);
        out.write(new byte[]{'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.size()}, 0, 8);
        byte[] t = track.toByteArray();
        out.write(t, 0, t.length);
        return out.toByteArray();
    }
}
