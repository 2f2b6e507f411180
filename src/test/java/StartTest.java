import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Start, the loop's keys, quitting and the saved record, through the real MIDlet. */
public class StartTest {

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    private int cursor() {
        return ((int[]) phone.get("GameScreen.menuCursor"))[0];
    }

    @Test
    public void pressAndReleaseBetweenFramesCountOnce() {
        phone = Phone.start();
        phone.toMenu(-7);
        assertEquals(0, cursor());
        // up from the first row wraps to the last (exit); counted twice it would reach the one above
        phone.press(-1);
        phone.release(-1);
        phone.frames(2);
        assertEquals(7, cursor());
        assertEquals(-1, phone.call("CanvasBase.getKey"));
        assertEquals(-1, phone.getInt("CanvasBase.heldKey"));
    }

    @Test
    public void clickOnTheRightSoftKeyCornerActsAsThatKey() {
        phone = Phone.start();
        phone.soundQuestion();
        phone.pointer(220, 305);
        assertEquals(false, phone.get("GameScreen.musicOn"));
        assertEquals(3, phone.getInt("GameScreen.loadStep"));
    }

    @Test
    public void skippedStoryStaysSkippedAfterRestart() {
        Phone first = Phone.start();
        phone = first;
        first.toMenu(-7);
        // the first new game tells the story (state 51); the right soft key skips it for good
        first.tap(-5);
        first.waitState(51, 3000);
        first.tap(-7);
        first.waitState(14, 3000);

        phone = Phone.start(first);
        assertEquals(0, ((byte[]) phone.call("CanvasBase.loadRecord", "SampleApp"))[3]);
        phone.toMenu(-7);
        assertEquals(false, phone.get("GameScreen.firstRun"));
        // the continue row, hidden on a first run, now follows new game and opens level selection
        phone.tap(-2);
        assertEquals(1, cursor());
        phone.tap(-5);
        phone.waitState(13, 2000);
    }
}
