import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start, the loop's keys, quitting and the saved record, through the real MIDlet (issue 2). */
public class StartTest {

    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    // the first screen: the sound question waits in state 0, load step 2
    private static void waitSoundQuestion(Phone p) {
        for (int i = 0; p.getInt("GameScreen.state") != 0 || p.getInt("GameScreen.loadStep") != 2; i++) {
            assertTrue("no sound question", i < 100);
            p.frames(1);
        }
    }

    // sound off, through the intro to the title, then 5 opens the main menu (state 8)
    private static void toMenu(Phone p) {
        waitSoundQuestion(p);
        p.tap(-7);
        p.waitState(7, 20000);
        p.tap(-5);
        p.waitState(8, 3000);
        p.frames(1);
    }

    private int cursor() {
        return ((int[]) phone.get("GameScreen.menuCursor"))[0];
    }

    @Test
    public void pressAndReleaseBetweenFramesCountOnce() {
        phone = Phone.start();
        toMenu(phone);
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
        waitSoundQuestion(phone);
        phone.pointer(220, 305);
        assertEquals(false, phone.get("GameScreen.musicOn"));
        assertEquals(3, phone.getInt("GameScreen.loadStep"));
    }

    @Test
    public void skippedStoryStaysSkippedAfterRestart() {
        Phone first = Phone.start();
        phone = first;
        toMenu(first);
        // the first new game tells the story (state 51); the right soft key skips it for good
        first.tap(-5);
        first.waitState(51, 3000);
        first.tap(-7);
        first.waitState(14, 3000);

        phone = Phone.start(first);
        assertEquals(0, ((byte[]) phone.call("CanvasBase.loadRecord", "SampleApp"))[3]);
        toMenu(phone);
        assertEquals(false, phone.get("GameScreen.firstRun"));
        // the continue row, hidden on a first run, now follows new game and opens level selection
        phone.tap(-2);
        assertEquals(1, cursor());
        phone.tap(-5);
        phone.waitState(13, 2000);
    }
}
