/*
 * Scores a hit with seed 5, types a name at game over in the multi-tap editor, confirms it with
 * '*', and finds the score and the name in the first entry of top10.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class NameEntryJobTest extends GameDriver {

    /**
     * Waiting until pendingKey drops back to 0 means the editor has taken the key, so the next tap
     * arrives as a key of its own.
     */
    private static void nameKey(int code) {
        tap(code);
        waitFor("the editor to take the key", () -> GameUi.pendingKey == 0);
    }

    @Test
    public void aNewHighScoreTakesANameAndShowsTheTable() {
        reachTitleMenu(RIGHT_SOFT);
        GameCanvas.random = new Random(5);
        startNewGame();
        scoreAHit();
        int score = canvas().score;
        gameOverToNameEntry();

        nameKey('3');
        nameKey('3');
        waitFor("the cursor to move on", () -> GameUi.cursorPos == 1);
        nameKey('2');
        nameKey(-3);
        nameKey(-1);
        nameKey(STAR);
        waitForTextScreen("the high-score table", () -> true);

        GameUi.loadRecord("top10", 100);
        int[] scores = GameUi.readShorts(10);
        // Skips the names of entries 9 down to 1 (72 bytes), because names are read from the last
        // entry to the first.
        GameUi.readBytes(72);
        assertEquals("FA      ", new String(GameUi.readBytes(8)));
        assertEquals(score, scores[0]);
    }
}
