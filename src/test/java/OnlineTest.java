import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.jar.Manifest;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The online score board (GameScreen state 21) against the server stand-in
 * (stubs/ScoreServer.java, started here as the README starts it, on a free port).
 */
public class OnlineTest {

    private static final int FIRE = -5;
    private static final int SUBMIT = -7;

    private Process server;
    private Phone p;

    @After
    public void stop() {
        if (p != null) {
            p.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    /** Starts the stand-in and returns its URL. */
    private String startServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port)
                .redirectErrorStream(true).start();
        // it prints one line once it listens
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * The game with its Online-URL pointed at url, put in state 21. Its first login goes out
     * without a name; the stand-in refuses it (code 3), so the name entry follows.
     */
    private void openBoard(String url) throws Exception {
        p = Phone.start();
        // the loading asks about sound (no) and ends at the title with fonts and texts loaded
        while (p.getInt("GameScreen.loadStep") < 2) {
            p.frames(1);
        }
        p.tap(SUBMIT);
        p.waitState(7, 10000);
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("Online-URL", url);
        p.set("GameScreen.state", 21);
    }

    private void waitScreen(int screen, int step) {
        long end = System.currentTimeMillis() + 5000;
        while (p.getInt("GameScreen.onlineScreen") != screen || p.getInt("GameScreen.onlineStep") != step) {
            if (System.currentTimeMillis() > end) {
                fail("online screen " + p.get("GameScreen.onlineScreen") + " step " + p.get("GameScreen.onlineStep")
                        + ", waited for " + screen + " step " + step);
            }
            p.frames(1);
        }
    }

    /** Picks a row of the online menu (screen 3); a held key would move its cursor every frame. */
    private void choose(int row) throws Exception {
        Object screen = p.get("GloftCAOF.screen");
        Field cursor = screen.getClass().getDeclaredField("onlineCursor");
        cursor.setAccessible(true);
        cursor.set(screen, row);
        p.tap(FIRE);
    }

    /** Taps digit keys, then the submit key. */
    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            p.tap(c);
        }
        p.tap(SUBMIT);
    }

    /** Logs in as DANA: multi-tap D=3, A=2, N=66, A=2 (A pending), password 1005. */
    private void login() {
        waitScreen(30, 0);
        type("32662");
        type("1005");
    }

    /** A field of the game's client. */
    private Object client(String name) throws Exception {
        Object online = p.get("GameScreen.online");
        Field f = online.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(online);
    }

    private Object clientCall(String name, Object... args) throws Exception {
        Object online = p.get("GameScreen.online");
        for (java.lang.reflect.Method m : online.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(online, args);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Another user, NAME, sends score to the stand-in as the game would. */
    private void seed(String url, String name, int score) throws Exception {
        OnlineClient c = new OnlineClient((MIDlet) p.get("CanvasBase.context"));
        c.setPassword("111");
        assertTrue(post(url, c.sign("f|11|i|" + OnlineClient.gameId + "|n|" + name + "|u|" + name + "|")).contains("|s|"));
        assertTrue(post(url, c.sign("f|0|i|" + OnlineClient.gameId + "|u|" + name + "|l|0|t|1|s|" + score + "|")).contains("|s|"));
    }

    private static String post(String url, String request) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        return new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    @Test
    public void loginWithTypedNameAndPasswordIsAccepted() throws Exception {
        openBoard(startServer());
        login();
        waitScreen(20, 3);
        assertEquals(true, client("loggedIn"));
        assertEquals("DANA", client("userName"));
        // digits in the password are typed at once, a repeated 0 too
        assertEquals("1005", client("password"));
        p.tap(FIRE);
        waitScreen(3, 0);
        // the left soft key, held into the next frame, goes back one screen, not two
        p.tap(-6);
        p.frames(2);
        assertEquals(2, p.getInt("GameScreen.onlineScreen"));
    }

    @Test
    public void wrongPasswordAsksForNameAndPasswordAgain() throws Exception {
        String url = startServer();
        openBoard(url);
        seed(url, "DANA", 100);
        login();
        waitScreen(30, 0);
        assertEquals(2, client("status"));
        assertEquals(false, client("loggedIn"));
        assertEquals("", client("userName"));
    }

    @Test
    public void stoppedServerShowsTheErrorScreenWithItsStatus() throws Exception {
        openBoard(startServer());
        login();
        waitScreen(20, 3);
        server.destroy();
        server.waitFor();
        p.tap(FIRE);
        waitScreen(3, 0);
        choose(0);
        waitScreen(41, 0);
        assertEquals(-4, clientCall("getStatus"));
        // fire, held into the next frame, goes back to the menu without asking again
        p.tap(FIRE);
        p.frames(3);
        assertEquals(3, p.getInt("GameScreen.onlineScreen"));
    }

    @Test
    public void rankScoresAndRankingsShowTheStandInsBoard() throws Exception {
        String url = startServer();
        openBoard(url);
        // DANA's 500 comes sixth of ten; rankings show the three above and below
        int[] others = {1000, 900, 800, 700, 600, 400, 300, 200, 100};
        for (int i = 0; i < others.length; i++) {
            seed(url, "PLAYER" + i, others[i]);
        }
        login();
        waitScreen(20, 3);
        p.tap(FIRE);
        waitScreen(3, 0);
        choose(0);
        waitScreen(21, 3);
        assertEquals(6, client("rank"));

        p.tap(FIRE);
        waitScreen(3, 0);
        choose(1);
        waitScreen(23, 3);
        assertEquals(10, clientCall("scoreCount"));
        assertEquals("PLAYER0 1000", clientCall("scoreName", 0) + " " + clientCall("scoreValue", 0));
        assertEquals("DANA", clientCall("scoreName", 5));
        assertEquals(6, client("ownRank"));
        assertEquals(500, client("ownScore"));
        assertArrayEquals(new int[]{1}, (int[]) client("ownDetails"));

        p.tap(FIRE);
        waitScreen(3, 0);
        choose(2);
        waitScreen(24, 3);
        assertEquals(7, clientCall("scoreCount"));
        assertEquals(3, clientCall("scoreRank", 0));
        assertEquals(9, clientCall("scoreRank", 6));
    }

    @Test
    public void nameTheServerRefusesIsOfferedShortenedForEntryAgain() throws Exception {
        openBoard(startServer());
        waitScreen(30, 0);
        // twelve letters, D and A in turn; the stand-in takes names of up to ten (code 5)
        type("323232323232");
        type("123");
        waitScreen(31, 0);
        p.tap(SUBMIT);
        waitScreen(20, 3);
        assertEquals("DADADADADA", client("userName"));
    }

    @Test
    public void fieldsEndAtPipes() {
        String answer = "f|11|a|e|5|n||";
        assertEquals("f", OnlineClient.field(answer, 0));
        assertEquals("5", OnlineClient.field(answer, 4));
        assertEquals("", OnlineClient.field(answer, 6));
        assertNull(OnlineClient.field(answer, 7));
        assertNull(OnlineClient.field("f|11", 1));
    }

    @Test
    public void aListCountsOnlyFromAnAnswerOfItsKindAndOnce() throws Exception {
        p = Phone.start();
        OnlineClient c = new OnlineClient((MIDlet) p.get("CanvasBase.context"));
        c.status = -100;
        c.requestType = 2;
        c.connection.response = "f|13|a|s|1|1|ANN|900|2|";
        c.parseScores();
        assertEquals(0, c.scoreCount());
        // an answer that was not taken ends the wait with -4
        assertEquals(-4, c.getStatus());

        c.status = -100;
        c.connection.response = "f|12|a|e|25|d|not logged in|";
        c.parseScores();
        assertEquals(25, c.getStatus());

        c.status = -100;
        c.requestType = 2;
        c.connection.response = "f|12|a|s|1|1|ANN|900|2|4|500|1|";
        c.parseScores();
        assertEquals(0, c.getStatus());
        assertEquals("1 ANN 900 2", c.scoreRank(0) + " " + c.scoreName(0) + " " + c.scoreValue(0) + " " + c.scoreDetails(0)[0]);
        assertEquals("4 500 1", c.ownRank + " " + c.ownScore + " " + c.ownDetails[0]);
        c.connection.response = "f|12|a|s|0|";
        c.parseScores();
        assertEquals(1, c.scoreCount());
    }

    /** Reads the request "f|11|" from a socket, then writes the HTTP reply and closes it. */
    private static void reply(Socket socket, String reply) throws Exception {
        StringBuilder request = new StringBuilder();
        while (!request.toString().endsWith("f|11|")) {
            request.append((char) socket.getInputStream().read());
        }
        socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
        socket.close();
    }

    @Test
    public void aRequestIsPendingUntilItEndsAndCancelDropsItsAnswer() throws Exception {
        p = Phone.start();
        OnlineClient c = new OnlineClient((MIDlet) p.get("CanvasBase.context"));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
            c.status = -100;
            c.connection.send(url, "f|11|");
            Socket first = server.accept();
            assertEquals(-1, c.getStatus());
            reply(first, "HTTP/1.0 500 Error\r\n\r\n");
            while (c.connection.isBusy()) {
                Thread.sleep(10);
            }
            assertTrue(c.connection.failed);
            assertEquals(-4, c.getStatus());

            c.connection.send(url, "f|11|");
            Socket second = server.accept();
            c.connection.cancel();
            reply(second, "HTTP/1.0 200 OK\r\n\r\nf|11|a|s|n|ANN|");
            Thread.sleep(300);
            assertNull(c.connection.response);
            assertTrue(!c.connection.isBusy() && !c.connection.failed);
        }
    }
}
