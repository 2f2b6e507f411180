import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the level packs /3../12 from the text maps levels/L0.txt..L9.txt.
 *
 * A map is a grid, one char per 16x16 tile: '.' empty, '#' ground, 'B' brick, '=' platform
 * (solid from above), 'H' ladder, '^' spikes; objects stand in the tile of their char: P player,
 * e walker, G gem, c coin, b bonus, C checkpoint, E exit, h heart, F friend. Lines "platform
 * x,y x,y ..." and "flyer x,y ..." give the looping path in pixels of a moving platform (type 18)
 * or a flying enemy (type 64); ';' starts a comment.
 *
 * Pack entries: 0..2 the back layer (u16 width, u16 height; one tile byte each; unused), 3..5 the
 * front layer, 6..8 the collision map (u16 width, u16 height; one collision byte each; unused),
 * 9 the object records. Tile byte t > 0 draws tile sheet frame t - 1.
 */
final class BuildLevels {

    // collision bytes, as Actor reads them
    static final int SOLID = 1, PLATFORM = 2, LADDER = 3, HAZARD = 4;

    // object chars and, for each, its record type, width, height and height above the floor
    static final String OBJECTS = "PeGcbCEhF";
    static final int[][] OBJECT_KINDS = {{1, 12, 28, 28}, {2, 14, 14, 14}, {3, 12, 12, 14}, {4, 10, 10, 13},
            {5, 14, 14, 15}, {6, 12, 28, 28}, {7, 24, 32, 32}, {9, 12, 12, 14}, {10, 12, 20, 20}};

    static List<int[]> records;

    static void build() throws Exception {
        for (int level = 0; level < 10; level++) {
            List<String> rows = new ArrayList<String>();
            List<String> paths = new ArrayList<String>();
            for (String line : Files.readAllLines(new File(BuildPacks.data, "levels/L" + level + ".txt").toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("platform ") || line.startsWith("flyer ")) {
                    paths.add(line);
                } else if (line.length() > 0 && !line.startsWith(";")) {
                    rows.add(line);
                }
            }
            int w = rows.get(0).length();
            int h = rows.size();
            byte[] back = new byte[w * h];
            byte[] front = new byte[w * h];
            byte[] collision = new byte[w * h];
            records = new ArrayList<int[]>();

            // the back layer scrolls at half speed, so only its top-left part is ever seen: hills
            // stand on the lowest row in view, clouds near the top
            int lowest = ((h * 16 - 288) / 2 + 288) / 16 - 1;
            int[] hills = {2, 3, 4, 4, 3, 2, 2, 3, 5, 5, 4, 3};
            for (int x = 0; x < w; x++) {
                int top = lowest - hills[x % hills.length] + 1;
                for (int y = 0; y < h; y++) {
                    back[y * w + x] = (byte) (y < top ? 1 : y == top ? 2 : 3);
                }
                if (x % 9 < 3) {
                    back[(2 + x / 9 % 2) * w + x] = 4;
                }
            }

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    char c = rows.get(y).charAt(x);
                    int i = y * w + x;
                    int px = x * 16 + 8;
                    int bottom = y * 16 + 16;
                    switch (c) {
                        case '#':
                            front[i] = (byte) (y > 0 && rows.get(y - 1).charAt(x) == '#' ? 2 : 1);
                            collision[i] = SOLID;
                            break;
                        case 'B':
                            front[i] = 3;
                            collision[i] = SOLID;
                            break;
                        case '=':
                            front[i] = 4;
                            collision[i] = PLATFORM;
                            break;
                        case '^':
                            front[i] = 5;
                            collision[i] = HAZARD;
                            break;
                        case 'H':
                            // one ladder record per run, drawn by its actor
                            collision[i] = LADDER;
                            if (y == 0 || rows.get(y - 1).charAt(x) != 'H') {
                                int run = 0;
                                while (y + run < h && rows.get(y + run).charAt(x) == 'H') {
                                    run++;
                                }
                                record(8, px, y * 16, 16, run * 16, 0, 0);
                            }
                            break;
                        default: {
                            // an object: its type and box (width, height) standing on the tile's floor
                            int o = OBJECTS.indexOf(c);
                            if (o >= 0) {
                                int[] k = OBJECT_KINDS[o];
                                record(k[0], px, bottom - k[3], k[1], k[2], 0, 0);
                            }
                            break;
                        }
                    }
                }
            }

            // a path's points are type 17 records linked through field 6, the last back to the
            // first; the mover names its first point in field 9 (platform) or 8 (flyer)
            for (String line : paths) {
                String[] parts = line.split(" ");
                int first = records.size() + 2;
                boolean platform = parts[0].equals("platform");
                int[] xy = point(parts[1]);
                record(platform ? 18 : 64, xy[0], xy[1], platform ? 48 : 16, platform ? 8 : 12, platform ? 0 : first, platform ? first : 0);
                for (int p = 1; p < parts.length; p++) {
                    xy = point(parts[p]);
                    record(17, xy[0], xy[1], 0, 0, 0, 0)[6] = p + 1 < parts.length ? records.size() + 1 : first;
                }
            }

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int[] f : records) {
                data.write(f.length);
                for (int i = 0; i < f.length; i++) {
                    BuildPacks.writeShort(data, f[i]);
                }
            }

            String pack = Integer.toString(3 + level);
            BuildPacks.put(pack, 0, size(w, h));
            BuildPacks.put(pack, 1, back);
            BuildPacks.put(pack, 2, new byte[0]);
            BuildPacks.put(pack, 3, size(w, h));
            BuildPacks.put(pack, 4, front);
            BuildPacks.put(pack, 5, new byte[0]);
            BuildPacks.put(pack, 6, size(w, h));
            BuildPacks.put(pack, 7, collision);
            BuildPacks.put(pack, 8, new byte[0]);
            BuildPacks.put(pack, 9, data.toByteArray());
        }
    }

    /** Adds a record of 14 fields (written as a count byte, then little-endian shorts); ids count from 1. */
    static int[] record(int type, int x, int y, int w, int h, int enemyPath, int platformPath) {
        int[] f = new int[14];
        f[0] = type;
        f[1] = records.size() + 1;
        f[2] = x;
        f[3] = y;
        f[4] = w;
        f[5] = h;
        f[8] = enemyPath;
        f[9] = platformPath;
        records.add(f);
        return f;
    }

    static int[] point(String s) {
        String[] xy = s.split(",");
        return new int[]{Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
    }

    static byte[] size(int w, int h) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        BuildPacks.writeShort(s, w);
        BuildPacks.writeShort(s, h);
        return s.toByteArray();
    }
}
