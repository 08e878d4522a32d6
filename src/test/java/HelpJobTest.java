/*
 * Opens help (item 3), checks that its text is long enough to come from the resource, scrolls it
 * down with '8' and back up with '2', and leaves with the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpJobTest extends GameDriver {

    /** Scrolling takes a key only between scroll steps, so the key is pressed until it moves. */
    private static void scroll(int key, Condition moved) {
        long end = System.currentTimeMillis() + 10000;
        while (!moved.holds()) {
            // Fails once ten seconds of taps have not moved the text; the 50 ms wait after each
            // tap lets a scroll step finish.
            assertTrue("the text scrolls", System.currentTimeMillis() < end);
            tap(key);
            sleep(50);
        }
    }

    @Test
    public void helpScrollsAndASoftKeyLeaves() {
        reachTitleMenu(RIGHT_SOFT);
        choose(3);
        waitForTextScreen("the help text", () -> GameCanvas.helpRequested);
        assertTrue("read from /help.png", GameUi.textChars.length > 300);
        assertEquals(1, GameUi.selectedIndex);

        scroll('8', () -> GameUi.selectedIndex > 1);
        scroll('2', () -> GameUi.selectedIndex == 1);

        tap(LEFT_SOFT);
        waitFor("the title menu", () -> GameCanvas.menuScreen && !GameCanvas.overlayPending);
    }
}
