/*
 * Walks the pause menu: item 1 resumes, items 3 and 4 toggle vibration and sound, item 2 restarts
 * the level, item 5 saves and returns to the title menu, and item 6 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseMenuJobTest extends GameDriver {

    @Test
    public void resumeTogglesRestartSaveToTitleMenuAndExit() {
        reachTitleMenu(RIGHT_SOFT);
        startNewGame();
        pause(RIGHT_SOFT);
        choose(1);
        waitFor("play again", () -> GameCanvas.inGame);

        aim(3);
        pause(POUND);
        choose(3);
        waitFor("vibration off", () -> GameUi.menuData[3][2] == 1);
        choose(4);
        waitFor("sound on", () -> GameCanvas.soundOn);
        choose(2);
        waitFor("the level intro", () -> GameCanvas.levelIntro);
        assertFalse(GameCanvas.vibrationOn);
        passLevelIntro();
        // The aim of 3 set before the restart is not kept; the restarted level aims at 9.
        assertEquals("restart aims at 9", 9, canvas().cursor);
        assertEquals(4, canvas().lives);

        pause(RIGHT_SOFT);
        choose(5);
        waitFor("the title menu", () -> GameCanvas.menuScreen && GameUi.labels != null);
        GameUi.loadRecord("blonde", 10);
        // The first short read is the last one appended to blonde, and it holds the saved aim; -1
        // would come back only if nothing were left to read.
        assertEquals("saved aim", 9, GameUi.readShort(-1));

        choose(1);
        choose(6);
        passLevelIntro();
        pause(RIGHT_SOFT);
        choose(6);
        waitFor("the MIDlet to end", GameDriver::midletEnded);
    }
}
