// SKELETON (issue 4)
final class Timers {

    static void update() {
    }
}
