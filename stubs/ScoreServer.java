// A plain stand-in for the game's online score server, so the online score board (GameScreen
// state 21) can be tried on this machine. It is not the game's server: it keeps users and scores
// in memory only and answers OnlineClient's requests in the form GameScreen reads.
// Start: java stubs/ScoreServer.java [port]   (listens on 127.0.0.1, port 8642 by default)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    // OnlineClient.KEY: the checksum that sign() adds is computed with it
    static final String KEY = "score-board-1";

    static final Map<String, String> passwords = new HashMap<>();
    // user id sent by the client -> the name it logged in as
    static final Map<String, String> sessions = new HashMap<>();
    // game id and level -> one entry per user, best first
    static final Map<String, List<Entry>> boards = new HashMap<>();

    static class Entry {
        String name;
        int score;
        int sent;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer(request).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server stand-in on http://127.0.0.1:" + port + "/");
    }

    static synchronized String answer(String request) {
        // f|KIND| then tag and value pairs; sign() ended it with w|PASSWORD|h|CHECKSUM|
        String[] fields = request.split("\\|");
        Map<String, String> tags = new HashMap<>();
        for (int i = 2; i + 1 < fields.length; i += 2) {
            tags.put(fields[i], fields[i + 1]);
        }
        String head = "f|" + fields[1] + "|a|";
        int signed = request.lastIndexOf("|h|") + 1;
        if (signed == 0 || !tags.get("h").equals("" + (request.substring(0, signed) + KEY).hashCode())) {
            return head + "e|25|d|request not signed|";
        }
        String name = tags.getOrDefault("n", "");
        String password = tags.getOrDefault("w", "");
        if (fields[1].equals("11")) {
            // a name's first login creates its user; refused: 3 no name or password, 5 a name
            // longer than ten (its first ten are offered), 2 another password than the first
            if (name.length() < 3 || password.length() < 3) {
                return head + "e|3|d|name and password needed|";
            }
            if (name.length() > 10) {
                return head + "e|5|n|" + name.substring(0, 10) + "|";
            }
            if (!password.equals(passwords.computeIfAbsent(name, n -> password))) {
                return head + "e|2|d|wrong password|";
            }
            sessions.put(tags.get("u"), name);
            return head + "s|n|" + name + "|";
        }
        // the other requests name their user by the id it logged in with
        String user = sessions.get(tags.get("u"));
        if (user == null) {
            return head + "e|25|d|not logged in|";
        }
        List<Entry> board = boards.computeIfAbsent(tags.get("i") + "/" + tags.get("l"), k -> new ArrayList<>());
        Entry own = board.stream().filter(e -> e.name.equals(user)).findFirst().orElse(null);
        switch (fields[1]) {
            case "0": {
                if (own == null) {
                    own = new Entry();
                    own.name = user;
                    board.add(own);
                }
                own.sent++;
                own.score = Math.max(own.score, Integer.parseInt(tags.get("s")));
                // stable: of equal scores the one sent first stays ahead
                board.sort((a, b) -> b.score - a.score);
                return head + "s|l|" + tags.get("l") + "|r|" + (board.indexOf(own) + 1) + "|";
            }
            case "12":
            case "13": {
                int size = Integer.parseInt(tags.get("p"));
                // scores: the top entries and the user's own; rankings: the entries around the user
                int from = 0;
                int to = Math.min(size, board.size());
                if (fields[1].equals("13")) {
                    int at = board.indexOf(own);
                    from = Math.max(0, at - size);
                    to = own == null ? 0 : Math.min(board.size(), at + size + 1);
                }
                StringBuilder list = new StringBuilder(head + "s|" + (to - from) + "|");
                for (int i = from; i < to; i++) {
                    Entry e = board.get(i);
                    list.append(i + 1).append('|').append(e.name).append('|').append(e.score).append('|').append(e.sent).append('|');
                }
                if (fields[1].equals("12") && own != null) {
                    list.append(board.indexOf(own) + 1).append('|').append(own.score).append('|').append(own.sent).append('|');
                }
                return list.toString();
            }
            default:
                return head + "e|1|d|unknown request|";
        }
    }
}
