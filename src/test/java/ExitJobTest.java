/*
 * Selecting item 5 in the title menu ends the MIDlet, and its game thread stops as well.
 */
import org.junit.Test;

public class ExitJobTest extends GameDriver {

    @Test
    public void exitInTheTitleMenuEndsTheMidlet() {
        reachTitleMenu(RIGHT_SOFT);
        choose(5);
        waitFor("the MIDlet to end", GameDriver::midletEnded);
    }
}
