/*
 * Unlocks level select with credits code 2, opens it as item 14 and picks item 20. That shows the
 * title for level 5 and starts at level index 4 with score 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectJobTest extends GameDriver {

    @Test
    public void levelFiveStartsAtLevelFive() {
        reachTitleMenu(RIGHT_SOFT);
        CreditsJobTest.enterCode('2');
        choose(14);
        choose(20);
        waitFor("the level intro", () -> GameCanvas.levelIntro && canvas().showingLevelTitle);
        assertEquals(GameCanvas.textTable[30] + "5", canvas().levelTitle);
        passLevelIntro();
        assertEquals(4, canvas().level);
        assertEquals(0, canvas().score);
    }
}
