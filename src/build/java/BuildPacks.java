import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data build: reads the text data under src/main/data and writes the packs and files the game
 * opens into the class output folder, so they land in the jar. Each part adds its entries with
 * put(); packs are written last.
 *
 * Pack form (CanvasBase.openPack reads it): entry count as a little-endian u16, then count + 1
 * little-endian u32 offsets from the start of the data block, then the data block. Entries that no
 * part fills are empty.
 */
public final class BuildPacks {

    static File data;
    static File out;

    // pack name ("16") to its entries by index
    private static final Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<String, TreeMap<Integer, byte[]>>();

    public static void main(String[] args) throws Exception {
        // fonts and images are drawn with AWT, which needs no screen
        System.setProperty("java.awt.headless", "true");
        data = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();

        // each part reads its own text files and puts its entries and files
        BuildStrings.run();
        BuildFonts.run();
        BuildSheets.run();
        BuildMedia.run();
        BuildLevels.build();

        for (Iterator<Map.Entry<String, TreeMap<Integer, byte[]>>> it = packs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, TreeMap<Integer, byte[]>> pack = it.next();
            writeFile(pack.getKey(), pack(pack.getValue()));
        }
    }

    /** Sets entry index of pack name ("16" for /16). */
    static void put(String name, int index, byte[] bytes) {
        TreeMap<Integer, byte[]> entries = packs.get(name);
        if (entries == null) {
            entries = new TreeMap<Integer, byte[]>();
            packs.put(name, entries);
        }
        entries.put(index, bytes);
    }

    /** Writes a plain file at the jar's root ("sound.png" for /sound.png). */
    static void writeFile(String name, byte[] bytes) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(out, name));
        try {
            file.write(bytes);
        } finally {
            file.close();
        }
    }

    private static byte[] pack(TreeMap<Integer, byte[]> entries) {
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        writeShort(head, count);
        for (int i = 0; i < count; i++) {
            writeInt(head, body.size());
            byte[] entry = entries.get(i);
            if (entry != null) {
                body.write(entry, 0, entry.length);
            }
        }
        writeInt(head, body.size());
        byte[] b = body.toByteArray();
        head.write(b, 0, b.length);
        return head.toByteArray();
    }

    static void writeShort(ByteArrayOutputStream s, int v) {
        s.write(v & 0xFF);
        s.write(v >> 8 & 0xFF);
    }

    static void writeInt(ByteArrayOutputStream s, int v) {
        writeShort(s, v & 0xFFFF);
        writeShort(s, v >>> 16);
    }
}
