import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Compiles every sheets/P-E.txt into entry E of pack P, in the binary form Sprite.load reads (see
 * Sprite). The text form:
 *
 *     # comment
 *     palette RRGGBB RRGGBB ...   one line per palette, palette 0 first, same colour count each
 *     module W H C                flat W x H rectangle in palette colour C
 *     frame M:X:Y M:X:Y ...       parts: module M with its top-left at X,Y
 *     anim F:D F:D ...            frame F shown D ticks
 *
 * A file of palette lines only builds palette data for Sprite.setPaletteData: u8 colour count,
 * then the RGB triples of its first palette.
 */
final class BuildSheets {

    /** A module: flat in colour, or a bitmap (colour 0xFF) of colour indices, 0xFF transparent. */
    static final class Module {
        final int w;
        final int h;
        final int colour;
        final byte[] pixels;

        Module(int w, int h, int colour, byte[] pixels) {
            this.w = w;
            this.h = h;
            this.colour = colour;
            this.pixels = pixels;
        }
    }

    static void run() throws IOException {
        File[] files = new File(BuildPacks.data, "sheets").listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".txt")) {
                continue;
            }
            String[] key = name.substring(0, name.length() - 4).split("-");
            try {
                BuildPacks.put(key[0], Integer.parseInt(key[1]), compile(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                throw new IOException(file + ": " + e, e);
            }
        }
    }

    static byte[] compile(List<String> lines) {
        List<int[]> palettes = new ArrayList<int[]>();
        List<Module> modules = new ArrayList<Module>();
        List<int[]> frames = new ArrayList<int[]>();
        List<int[]> anims = new ArrayList<int[]>();
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("palette")) {
                int[] p = new int[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    p[i - 1] = Integer.parseInt(words[i], 16);
                }
                palettes.add(p);
            } else if (words[0].equals("module")) {
                modules.add(new Module(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), null));
            } else if (words[0].equals("frame") || words[0].equals("anim")) {
                int[] values = new int[(words.length - 1) * (words[0].equals("frame") ? 3 : 2)];
                int n = 0;
                for (int i = 1; i < words.length; i++) {
                    for (String v : words[i].split(":")) {
                        values[n++] = Integer.parseInt(v);
                    }
                }
                if (n != values.length) {
                    throw new IllegalArgumentException("bad line: " + line);
                }
                (words[0].equals("frame") ? frames : anims).add(values);
            } else {
                throw new IllegalArgumentException("bad line: " + line);
            }
        }
        if (modules.isEmpty() && frames.isEmpty() && anims.isEmpty()) {
            int[] p = palettes.get(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(p.length);
            for (int c : p) {
                rgb(out, c);
            }
            return out.toByteArray();
        }
        return sheet(palettes, modules, frames, anims, null);
    }

    /** The binary sheet; font is {char spacing, space width} for fonts, else null. */
    static byte[] sheet(List<int[]> palettes, List<Module> modules, List<int[]> frames, List<int[]> anims, int[] font) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(palettes.size());
        out.write(palettes.get(0).length);
        for (int[] p : palettes) {
            if (p.length != palettes.get(0).length) {
                throw new IllegalArgumentException("palettes differ in size");
            }
            for (int c : p) {
                rgb(out, c);
            }
        }
        u16(out, modules.size());
        for (Module m : modules) {
            u16(out, m.w);
            u16(out, m.h);
            if (m.pixels == null) {
                if (m.colour < 0 || m.colour >= palettes.get(0).length) {
                    throw new IllegalArgumentException("no colour " + m.colour);
                }
                out.write(m.colour);
            } else {
                out.write(0xFF);
                out.write(m.pixels, 0, m.pixels.length);
            }
        }
        u16(out, frames.size());
        for (int[] f : frames) {
            out.write(f.length / 3);
            for (int i = 0; i < f.length; i++) {
                if (i % 3 == 0 && f[i] >= modules.size()) {
                    throw new IllegalArgumentException("no module " + f[i]);
                }
                u16(out, f[i]);
            }
        }
        u16(out, anims.size());
        for (int[] a : anims) {
            out.write(a.length / 2);
            for (int i = 0; i < a.length; i += 2) {
                if (a[i] >= frames.size()) {
                    throw new IllegalArgumentException("no frame " + a[i]);
                }
                u16(out, a[i]);
                out.write(a[i + 1]);
            }
        }
        if (font != null) {
            out.write(font[0]);
            out.write(font[1]);
        }
        return out.toByteArray();
    }

    static void u16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8 & 0xFF);
        out.write(v & 0xFF);
    }

    private static void rgb(ByteArrayOutputStream out, int c) {
        out.write(c >> 16 & 0xFF);
        out.write(c >> 8 & 0xFF);
        out.write(c & 0xFF);
    }
}
