/*
 * Answers the sound prompt with the left soft key, so hits play sounds, and plays level 1 with
 * seed 3 until ten points are scored. Checks that a hit opens a new Player, that shooting drains
 * power which then refills, and that level 2's intro follows with the saved score and the HUD
 * texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayLevelJobTest extends GameDriver {

    @Test
    public void hittingTenTargetsCompletesLevelOne() {
        reachTitleMenu(LEFT_SOFT);
        GameCanvas.random = new Random(3);
        startNewGame();
        GameCanvas game = canvas();
        Player before = SoundPlayer.player;
        scoreAHit();
        assertNotSame("a hit plays its sound", before, SoundPlayer.player);
        int lowestPower = game.power;
        waitFor("power to refill", () -> game.power > lowestPower);
        // Allows three minutes for the other nine hits, although each scoreAHit call may itself
        // wait up to a minute.
        long end = System.currentTimeMillis() + 180000;
        while (game.score < 10) {
            assertTrue("level 1 ends in time", System.currentTimeMillis() < end);
            scoreAHit();
        }
        assertTrue("shooting drains power", lowestPower < 100);
        waitFor("the next level's intro", () -> GameCanvas.levelIntro && game.level == 1);
        assertEquals(10, game.savedScore);
        assertEquals("the HUD score", "010", game.scoreText);
        assertEquals("the HUD points still needed", "000", game.leftText);
        waitFor("the level 2 intro", () -> game.showingLevelTitle);
        assertEquals(GameCanvas.textTable[30] + "2", game.levelTitle);
    }
}
