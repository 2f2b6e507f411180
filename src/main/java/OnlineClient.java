import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The online score board's link to the game's server (GameScreen state 21). Requests and answers
 * are fields each ending in '|'. GameScreen writes the requests; sign() adds the password and a
 * checksum. An answer repeats "f" and the request kind, then "a", then "s" with the result or "e"
 * with an error code:
 *   login    f|11|a|s|n|NAME|               f|11|a|e|3|d|TEXT|   f|11|a|e|5|n|NAME TO OFFER|
 *   rank     f|0|a|s|l|LEVEL|r|RANK|
 *   scores   f|12|a|s|COUNT|RANK|NAME|SCORE|SENT|...|OWN RANK|OWN SCORE|OWN SENT|
 *   rankings f|13|a|s|COUNT|RANK|NAME|SCORE|SENT|...|
 * SENT, the number of scores that user has sent, is each entry's one detail.
 */
final class OnlineClient {

    // The server computes the same checksum with the same key; a request without it is refused.
    static final String KEY = "score-board-1";

    static String gameId = "";

    String url;
    String userName = "";
    // Made here and sent with every request: the server ties it to the user at login, so later
    // requests name the user through it.
    String userId = "" + (new Random().nextInt() & 0x7fffffff);
    private String password = "";
    boolean loggedIn;
    // -100 while a request is out, then 0 or the server's error code.
    int status;
    int rank;
    // 2 while a score list is awaited, so the answer is parsed once.
    int requestType;
    int ownRank;
    int ownScore;
    int[] ownDetails;
    private int[] ranks = new int[0];
    private String[] names;
    private int[] values;
    private int[][] details;
    Connection connection = new Connection();

    OnlineClient(MIDlet context) {
        url = context.getAppProperty("Online-URL");
        gameId = context.getAppProperty("MIDlet-Name");
    }

    String sign(String request) {
        request += "w|" + password + "|";
        return request + "h|" + (request + KEY).hashCode() + "|";
    }

    void setUserName(String name) {
        userName = name;
    }

    void setPassword(String password) {
        this.password = password;
    }

    /** -1 while the request is out; a request that ended with no answer taken gives -4. */
    int getStatus() {
        if (status == -100) {
            if (connection.isBusy()) {
                return -1;
            }
            status = -4;
        }
        return status;
    }

    /** Field index of a response, or null when it has fewer fields. */
    static String field(String response, int index) {
        int start = 0;
        for (; index > 0; index--) {
            start = response.indexOf('|', start) + 1;
            if (start == 0) {
                return null;
            }
        }
        int end = response.indexOf('|', start);
        return end < 0 ? null : response.substring(start, end);
    }

    void clearScores() {
        ranks = new int[0];
        ownRank = 0;
        ownScore = 0;
        ownDetails = null;
    }

    void parseScores() {
        parseList(12);
    }

    void parseRankings() {
        parseList(13);
    }

    private void parseList(int kind) {
        String answer = connection.response;
        if (requestType != 2 || connection.isBusy() || connection.failed || answer == null
                || !"f".equals(field(answer, 0)) || !("" + kind).equals(field(answer, 1))) {
            return;
        }
        requestType = 0;
        String result = field(answer, 3);
        if ("e".equals(result)) {
            status = Integer.parseInt(field(answer, 4));
        } else if ("s".equals(result)) {
            int count = Integer.parseInt(field(answer, 4));
            ranks = new int[count];
            names = new String[count];
            values = new int[count];
            details = new int[count][];
            int at = 5;
            for (int i = 0; i < count; i++, at += 4) {
                ranks[i] = Integer.parseInt(field(answer, at));
                names[i] = field(answer, at + 1);
                values[i] = Integer.parseInt(field(answer, at + 2));
                details[i] = new int[]{Integer.parseInt(field(answer, at + 3))};
            }
            // The own entry follows the list when the user has a score on this board.
            if (field(answer, at) != null) {
                ownRank = Integer.parseInt(field(answer, at));
                ownScore = Integer.parseInt(field(answer, at + 1));
                ownDetails = new int[]{Integer.parseInt(field(answer, at + 2))};
            }
            status = 0;
        }
    }

    int scoreCount() {
        return ranks.length;
    }

    int scoreRank(int i) {
        return ranks[i];
    }

    String scoreName(int i) {
        return names[i];
    }

    int scoreValue(int i) {
        return values[i];
    }

    int[] scoreDetails(int i) {
        return details[i];
    }

    /**
     * One HTTP POST at a time, made on its own thread so the game loop never waits. response is
     * the answer's body once the thread is done; failed is set when no answer came.
     */
    static final class Connection implements Runnable {

        boolean failed;
        String response;
        private boolean busy;
        private String url;
        private String request;
        // The thread whose answer is awaited. cancel and close forget it, so a late answer from
        // an abandoned request is dropped.
        private Thread current;

        synchronized void send(String url, String request) {
            this.url = url;
            this.request = request;
            response = null;
            failed = false;
            busy = true;
            current = new Thread(this);
            current.start();
        }

        public void run() {
            String answer = null;
            HttpConnection http = null;
            try {
                http = (HttpConnection) Connector.open(url);
                http.setRequestMethod(HttpConnection.POST);
                byte[] body = request.getBytes("UTF-8");
                http.setRequestProperty("Content-Length", "" + body.length);
                OutputStream out = http.openOutputStream();
                out.write(body);
                out.close();
                if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                    InputStream in = http.openInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) >= 0; ) {
                        bytes.write(b);
                    }
                    in.close();
                    answer = new String(bytes.toByteArray(), "UTF-8");
                }
            } catch (Exception e) {
            }
            try {
                http.close();
            } catch (Exception e) {
            }
            synchronized (this) {
                if (current == Thread.currentThread()) {
                    response = answer;
                    failed = answer == null;
                    busy = false;
                }
            }
        }

        /** Abandons the request that is out, if any. */
        void cancel() {
            close();
        }

        /** Forgets the answer once it has been read, so no later screen takes it for its own. */
        synchronized void close() {
            current = null;
            busy = false;
            failed = false;
            response = null;
        }

        synchronized boolean isBusy() {
            return busy;
        }
    }
}
