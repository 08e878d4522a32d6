/*
 * Past the logo, the keys '1' and '9' leave the sound prompt showing, while the right soft key
 * answers it with sound off and opens the title menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SoundPromptJobTest extends GameDriver {

    @Test
    public void otherKeysKeepAskingAndTheRightSoftKeyAnswersOff() {
        startMidlet();
        waitFor("the logo in place", () -> canvas().logoY == 1);
        tap('5');
        waitFor("the sound prompt", () -> canvas().promptText != null);
        tap('1');
        tap('9');
        sleep(500);
        assertNotNull("still asking", canvas().promptText);
        tap(RIGHT_SOFT);
        waitFor("the title menu", () -> GameCanvas.menuScreen && GameUi.labels != null);
        assertFalse(GameCanvas.soundOn);
    }
}
