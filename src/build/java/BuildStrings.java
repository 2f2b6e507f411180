import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;

/**
 * Pack /18 from strings.txt ("id text" per line, ids from 1, '#' comments): entry 0 the UTF-8
 * texts back to back, each followed by a "\0" separator; entry 1 a u16 LE count (texts + 1) and
 * then count - 1 u16 LE offsets, offset k the start of text id k + 1, as GameScreen.loadStrings
 * and getText read them. Ids the file leaves out are empty texts.
 */
final class BuildStrings {

    static void run() throws Exception {
        TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
        for (String line : Files.readAllLines(new File(BuildPacks.data, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            if (id < 1 || texts.put(id, line.substring(space + 1)) != null) {
                throw new IllegalArgumentException("strings.txt: bad or repeated id " + id);
            }
        }
        int last = texts.lastKey();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        BuildPacks.writeShort(index, last + 1);
        for (int id = 1; id <= last; id++) {
            BuildPacks.writeShort(index, body.size());
            String text = texts.containsKey(id) ? texts.get(id) : "";
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            body.write(bytes, 0, bytes.length);
            body.write(0);
        }
        if (body.size() > 0xFFFF) {
            throw new IllegalArgumentException("strings.txt: more than 65535 bytes");
        }
        BuildPacks.put("18", 0, body.toByteArray());
        BuildPacks.put("18", 1, index.toByteArray());
    }
}
