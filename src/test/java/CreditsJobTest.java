/*
 * Enters the three credit-screen codes from the title menu and checks the flag each one sets. It
 * then plays a game to see two of them at work: power stays at 100 while firing, and an escaping
 * target leaves lives at 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsJobTest extends GameDriver {

    /** Opens the credits and keys in '#', digit, '5', which also leaves them. */
    static void enterCode(char digit) {
        choose(4);
        waitForTextScreen("the credits", () -> GameCanvas.creditsMode);
        tap(POUND);
        tap(digit);
        tap('5');
        waitFor("the title menu", () -> GameCanvas.menuScreen && GameUi.labels != null);
    }

    @Test
    public void theThreeCodesUnlockLevelSelectEndlessPowerAndNoPenalty() {
        reachTitleMenu(RIGHT_SOFT);
        enterCode('2');
        assertTrue(GameCanvas.levelSelectUnlocked);
        waitFor("level select in the title menu", () -> position(14) >= 0);
        enterCode('7');
        assertTrue(GameCanvas.endlessPower);
        enterCode('8');
        assertTrue(GameCanvas.noPenalty);

        startNewGame();
        GameCanvas game = canvas();
        game.keyPressed('5');
        waitFor("shooting", () -> game.shooting);
        // Holding fire for 800 ms would drain power if the endless-power flag were not set.
        sleep(800);
        assertEquals("power does not drain", 100, game.power);
        game.keyReleased('5');

        waitFor("a target escaping", () -> escaping(game) >= 0);
        int target = escaping(game);
        waitFor("it to be gone", () -> !game.active[target]);
        assertEquals("an escape costs no life", 4, game.lives);
    }

    /**
     * Returns the first of the four slots that is active with hitState -2, which this test treats
     * as escaping, or -1 if there is none.
     */
    private static int escaping(GameCanvas game) {
        for (int i = 0; i < 4; i++) {
            if (game.active[i] && game.hitState[i] == -2) {
                return i;
            }
        }
        return -1;
    }
}
