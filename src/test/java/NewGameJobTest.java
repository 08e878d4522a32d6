/*
 * New game (item 1) followed by Start (item 6) shows a level intro titled textTable[30] plus "1"
 * and, once the level loads, subtitled textTable[13]. A key then starts level 0 with 4 lives,
 * score 0 and power 100.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameJobTest extends GameDriver {

    @Test
    public void newGameStartShowsTheLevelIntroAndAKeyStartsPlay() {
        reachTitleMenu(RIGHT_SOFT);
        choose(1);
        choose(6);
        waitFor("the level intro's title", () -> GameCanvas.levelIntro && canvas().levelTitle != null);
        assertEquals(GameCanvas.textTable[30] + "1", canvas().levelTitle);
        waitFor("the level to load", () -> canvas().showingLevelTitle);
        assertEquals(GameCanvas.textTable[13], canvas().levelSubtitle);
        tap('5');
        waitFor("play", () -> GameCanvas.inGame);
        assertEquals(0, canvas().level);
        assertEquals(4, canvas().lives);
        assertEquals(0, canvas().score);
        assertEquals(100, canvas().power);
    }
}
