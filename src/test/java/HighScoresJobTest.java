/*
 * With no record stored, the high-score table (item 12) starts with heading textTable[32] and
 * shows ten entries reading "empty    0". A top10 record of ten zero scores is saved as soon as
 * the table opens, and a key returns to the title menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresJobTest extends GameDriver {

    @Test
    public void withoutARecordTheTableHoldsTenEmptyEntries() {
        reachTitleMenu(RIGHT_SOFT);
        choose(12);
        waitForTextScreen("the high-score table", () -> true);
        String text = new String(GameUi.textChars);
        assertTrue(text, text.startsWith(GameCanvas.textTable[32]));
        // The -1 limit keeps trailing empty pieces, so the number of pieces minus one equals the
        // number of matches.
        assertEquals(text, 10, text.split("empty    0", -1).length - 1);
        assertTrue(text.contains("{|10.empty    0"));

        assertTrue("stored at once", GameUi.loadRecord("top10", 100));
        assertArrayEquals(new int[10], GameUi.readShorts(10));

        tap('5');
        waitFor("the title menu", () -> GameCanvas.menuScreen);
    }
}
