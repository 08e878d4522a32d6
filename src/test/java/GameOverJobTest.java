/*
 * With seed 11 and the aim at 0, lets every target escape. A key pressed in the first second of
 * game over is ignored, and a key pressed after it restarts level 0 with 4 lives and aim 8, taken
 * from the stored record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class GameOverJobTest extends GameDriver {

    @Test
    public void keysWaitASecondThenTheLevelRestartsFromTheStoredRecord() {
        reachTitleMenu(RIGHT_SOFT);
        GameCanvas.random = new Random(11);
        startNewGame();
        aim(0);
        waitFor("every target to escape", () -> canvas().lives <= 0);
        tap('5');
        sleep(500);
        assertTrue("a key in the first second is ignored", GameCanvas.inGame && canvas().lives <= 0);
        sleep(600);
        tap('5');
        waitFor("the level to restart", () -> GameCanvas.levelIntro);
        passLevelIntro();
        assertEquals(0, canvas().level);
        assertEquals("lives from the stored record", 4, canvas().lives);
        assertEquals(8, canvas().cursor);
    }
}
