/*
 * Leaves a seeded game through the pause menu to the title menu, then checks that Continue (item
 * 13), which shows only once progress is stored, brings back level, lives, score, aim, the trail
 * count and power. Seed 5 fixes the targets, so the hit that scoreAHit waits for comes the same
 * way on each run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class ContinueJobTest extends GameDriver {

    @Test
    public void continueRestoresTheStoredProgress() {
        reachTitleMenu(RIGHT_SOFT);
        assertEquals("no Continue without progress", -1, position(13));
        GameCanvas.random = new Random(5);
        startNewGame();
        GameCanvas game = canvas();
        scoreAHit();
        aim(12);
        pause(RIGHT_SOFT);
        int lives = game.lives;
        int score = game.score;
        int power = game.power;
        choose(5);
        waitFor("Continue in the title menu", () -> GameCanvas.menuScreen && position(13) >= 0);
        assertEquals("a new game would start from 0", 0, game.score);

        choose(13);
        passLevelIntro();
        assertEquals(0, game.level);
        assertEquals(lives, game.lives);
        assertEquals(score, game.score);
        assertEquals(12, game.cursor);
        assertEquals(4, game.trailCount);
        // Power refills during play, so the restored value may be up to 2 above the value read at
        // the pause, but it must stay below full.
        assertTrue(power + " restored, now " + game.power, power < 100 && game.power >= power && game.power <= power + 2);
    }
}
