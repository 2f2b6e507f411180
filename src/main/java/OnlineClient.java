import javax.microedition.midlet.MIDlet;

// SKELETON (issue 5)
final class OnlineClient {

    static String gameId = "";

    String url;
    String userName = "";
    String userId = "";
    boolean loggedIn;
    int status;
    int rank;
    int requestType;
    int ownRank;
    int ownScore;
    int[] ownDetails;
    Connection connection = new Connection();

    OnlineClient(MIDlet context) {
    }

    String sign(String request) {
        return request;
    }

    void setUserName(String name) {
    }

    void setPassword(String password) {
    }

    int getStatus() {
        return status;
    }

    static String field(String response, int index) {
        return null;
    }

    void clearScores() {
    }

    void parseScores() {
    }

    void parseRankings() {
    }

    int scoreCount() {
        return 0;
    }

    int scoreRank(int i) {
        return 0;
    }

    String scoreName(int i) {
        return "";
    }

    int scoreValue(int i) {
        return 0;
    }

    int[] scoreDetails(int i) {
        return null;
    }

    static final class Connection {

        boolean failed;
        String response;

        void send(String url, String request) {
        }

        void cancel() {
        }

        void close() {
        }

        boolean isBusy() {
            return false;
        }
    }
}
