/*
 * Drives the title menu through the GameDriver harness: moves the cursor, opens Settings, toggles
 * sound and vibration, then backs out twice so that the game ends. The static menu and sound state
 * carries from step to step, so the steps must run in this order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class TitleMenuJobTest extends GameDriver {

    @Test
    public void movesEntersSubmenusTogglesSettingsAndBackAtTheTopEndsTheGame() {
        reachTitleMenu(LEFT_SOFT);
        assertTrue(GameCanvas.soundOn);
        assertEquals("the title sound plays", Player.STARTED, SoundPlayer.player.getState());

        // '8' moves the selection down to 1, and '2' moves it back to 0.
        menuKey('8');
        assertEquals(1, GameUi.menuSelect);
        menuKey('2');
        assertEquals(0, GameUi.menuSelect);

        choose(2);
        waitFor("Settings", () -> GameUi.menuLevel == 9);
        choose(10);
        waitFor("the title sound to stop", () -> !GameCanvas.soundOn
                && SoundPlayer.player.getState() == Player.PREFETCHED);
        // Choosing option 10 a second time should restart the title sound.
        choose(10);
        waitFor("the title sound again", () -> GameCanvas.soundOn
                && SoundPlayer.player.getState() == Player.STARTED);
        choose(11);
        waitFor("vibration off", () -> GameUi.menuData[11][2] == 1);
        // The right soft key steps back from Settings to the top level.
        menuKey(RIGHT_SOFT);
        assertEquals(0, GameUi.menuLevel);

        // Pressed at level 0, the right soft key ends the MIDlet.
        menuKey(RIGHT_SOFT);
        waitFor("the MIDlet to end", GameDriver::midletEnded);
        assertFalse(GameCanvas.vibrationOn);
    }
}
