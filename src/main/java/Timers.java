/**
 * Counts down, once a play frame, the timed things Actor starts. A timer at 0 is off.
 */
final class Timers {

    // the player cannot be hurt again while this runs (after a hit)
    static final int SAFE = 0;
    // keeps the status bar redrawn while a popup shows: GameScreen only counts its popups down,
    // and draws them over the world, on frames that redraw the bar
    static final int POPUP = 1;
    // the next stone cannot be thrown before this ends
    static final int THROW = 2;

    static int[] left = new int[3];

    // a timer already running longer keeps its time
    static void start(int timer, int frames) {
        left[timer] = Math.max(left[timer], frames);
    }

    static void update() {
        for (int i = 0; i < left.length; i++) {
            if (left[i] > 0) {
                left[i]--;
            }
        }
    }
}
