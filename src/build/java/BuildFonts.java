import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pack /2 (entry 0 the char map, 1 the small font, 2 the large font) and /FL12, with glyphs
 * rendered from DejaVu Sans. The sprite fonts hold chars ' '..']' (GameScreen upper-cases its
 * texts); each glyph is a bitmap module in colour 0 with an outline in colour 1, so it reads on
 * dark and on coloured backgrounds. All glyphs of a font share one height.
 */
final class BuildFonts {

    static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    static final int FIRST = ' ';
    static final int LAST = ']';

    // fill colours by GameScreen's palette numbers: 0 plain, 1 and 2 the second colour, 3 the
    // highlight, 4 locked, 5 links; every palette has a black outline
    static final int[] FILLS = {0xFFFFFF, 0x9CD4FF, 0x9CD4FF, 0xFFC040, 0x8C8C8C, 0xFF6060};

    // chars above 0xFF that /FL12 holds: the English texts use none, these few common ones give
    // drawChar something to draw
    static final String WIDE = "\u2013\u2014\u2026\u20AC";

    static void run() throws Exception {
        Font base = Font.createFont(Font.TRUETYPE_FONT, FONT);
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        BuildPacks.writeShort(map, LAST - FIRST + 1);
        for (int c = FIRST; c <= LAST; c++) {
            BuildPacks.writeShort(map, c - FIRST);
        }
        BuildPacks.put("2", 0, map.toByteArray());
        BuildPacks.put("2", 1, font(base.deriveFont(12f), 6, 4));
        BuildPacks.put("2", 2, font(base.deriveFont(14f), 3, 5));
        BuildPacks.writeFile("FL12", wideGlyphs(base.deriveFont(12f)));
    }

    /** A font sheet: one frame per char from ' ', each one module; palettes 0..count-1. */
    static byte[] font(Font font, int paletteCount, int spaceWidth) {
        int cell = font.getSize() * 2;
        boolean[][] glyphs = new boolean[LAST - FIRST + 1][];
        int top = cell;
        int bottom = 0;
        for (int c = FIRST + 1; c <= LAST; c++) {
            glyphs[c - FIRST] = render(font, (char) c, cell);
            for (int y = 0; y < cell; y++) {
                for (int x = 0; x < cell; x++) {
                    if (glyphs[c - FIRST][y * cell + x]) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        // one row of outline above and below the tallest glyphs
        top -= 1;
        int height = bottom + 2 - top;

        List<BuildSheets.Module> modules = new ArrayList<BuildSheets.Module>();
        List<int[]> frames = new ArrayList<int[]>();
        int spacing = 1;
        byte[] space = new byte[(spaceWidth - spacing) * height];
        Arrays.fill(space, (byte) 0xFF);
        modules.add(new BuildSheets.Module(spaceWidth - spacing, height, 0xFF, space));
        frames.add(new int[]{0, 0, 0});
        for (int c = FIRST + 1; c <= LAST; c++) {
            boolean[] g = glyphs[c - FIRST];
            int left = cell;
            int right = 0;
            for (int y = 0; y < cell; y++) {
                for (int x = 0; x < cell; x++) {
                    if (g[y * cell + x]) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            left -= 1;
            int width = right + 2 - left;
            byte[] pixels = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int gx = x + left;
                    int gy = y + top;
                    pixels[y * width + x] = (byte) (at(g, cell, gx, gy) ? 0 : near(g, cell, gx, gy) ? 1 : 0xFF);
                }
            }
            frames.add(new int[]{modules.size(), 0, 0});
            modules.add(new BuildSheets.Module(width, height, 0xFF, pixels));
        }
        List<int[]> palettes = new ArrayList<int[]>();
        for (int p = 0; p < paletteCount; p++) {
            palettes.add(new int[]{FILLS[p], 0x000000});
        }
        return BuildSheets.sheet(palettes, modules, frames, new ArrayList<int[]>(), new int[]{spacing, spaceWidth});
    }

    /** The char's pixels in a cell x cell square, baseline at 3/4 of the cell, 4 px from the left. */
    static boolean[] render(Font font, char c, int cell) {
        BufferedImage image = new BufferedImage(cell, cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.drawString(String.valueOf(c), 4, cell * 3 / 4);
        g.dispose();
        boolean[] on = new boolean[cell * cell];
        for (int i = 0; i < on.length; i++) {
            on[i] = (image.getRGB(i % cell, i / cell) >>> 24) >= 100;
        }
        return on;
    }

    private static boolean at(boolean[] g, int cell, int x, int y) {
        return x >= 0 && y >= 0 && x < cell && y < cell && g[y * cell + x];
    }

    private static boolean near(boolean[] g, int cell, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (at(g, cell, x + dx, y + dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** /FL12 as BitmapFont.load reads it: u16 count, then char, width, height and the bits. */
    static byte[] wideGlyphs(Font font) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BuildSheets.u16(out, WIDE.length());
        int cell = 14;
        // render puts the baseline at 3/4 of its square; the glyph's cell ends 3 px below it
        int top = cell * 2 * 3 / 4 + 3 - cell;
        for (char c : WIDE.toCharArray()) {
            boolean[] g = render(font, c, cell * 2);
            BuildSheets.u16(out, c);
            out.write(cell);
            out.write(cell);
            byte[] bits = new byte[(cell * cell + 7) / 8];
            for (int i = 0; i < cell * cell; i++) {
                if (g[(top + i / cell) * cell * 2 + 4 + i % cell]) {
                    bits[i >> 3] |= 0x80 >> (i & 7);
                }
            }
            out.write(bits, 0, bits.length);
        }
        return out.toByteArray();
    }
}
