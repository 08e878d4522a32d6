/*
 * Writes a ten-entry top10 record whose scores end in two ties at 1 and a 0, scores one point in a
 * seeded game, and cancels name entry with the right soft key. The new 1 goes in before the
 * existing 1s, so NAME7 and NAME8 move down a place and NAME9, which had 0, drops off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** Where a new high score goes in a stored table, and the name a cancelled entry keeps. */
public class HighScoreOrderTest extends GameDriver {

    @Test
    public void aScoreGoesBeforeTheFirstEntryItEqualsAndTheLastDrops() {
        reachTitleMenu(RIGHT_SOFT);
        int[] scores = {30, 25, 20, 15, 10, 5, 3, 1, 1, 0};
        GameUi.allocBuffer(100);
        for (int i = 0; i < 10; i++) {
            // Each name is eight bytes, and the ten scores follow all ten names.
            GameUi.appendBytes(("NAME" + i + "   ").getBytes());
        }
        GameUi.appendBytes(GameUi.shortsToBytes(scores));
        GameUi.saveRecord("top10");
        GameUi.clearBuffer();

        GameCanvas.random = new Random(5);
        startNewGame();
        scoreAHit();
        assertEquals(1, canvas().score);
        gameOverToNameEntry();
        tap(RIGHT_SOFT);
        waitForTextScreen("the high-score table", () -> true);

        GameUi.loadRecord("top10", 100);
        assertArrayEquals(new int[] {30, 25, 20, 15, 10, 5, 3, 1, 1, 1}, GameUi.readShorts(10));
        String[] names = new String[10];
        // Reads take the buffer from its end backwards, so the scores come out first and the names
        // come out from entry 9 down to entry 0.
        for (int i = 9; i >= 0; i--) {
            names[i] = new String(GameUi.readBytes(8));
        }
        assertArrayEquals(new String[] {"NAME0   ", "NAME1   ", "NAME2   ", "NAME3   ", "NAME4   ",
            "NAME5   ", "NAME6   ", "EMPTY   ", "NAME7   ", "NAME8   "}, names);
    }
}
