/*
 * Checks the start sequence: two splashes told apart by their centre pixel, the logo sliding in
 * until logoY reaches 1, and the logo staying until a key drops it and shows the sound prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartJobTest extends GameDriver {

    /**
     * Reads the overlay pixel at 88,110, the centre of a 176 by 220 screen, with the alpha byte
     * masked off.
     */
    private static int centrePixel() {
        int[] rgb = new int[1];
        canvas().overlayImage.getRGB(rgb, 0, 1, 88, 110, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void splashesThenTheLogoSlidesInAndWaitsForAKey() {
        startMidlet();
        waitFor("the first splash, decoded from /lz.png", () -> canvas().overlayImage != null);
        assertEquals(0x285aa0, centrePixel());
        waitFor("the second splash", () -> canvas().overlayImage != null && centrePixel() == 0xa03c28);
        waitFor("the logo in place", () -> canvas().logoY == 1);
        sleep(1000);
        assertNotNull("the logo still waits for a key", canvas().logoImage);
        tap('5');
        waitFor("the sound prompt", () -> canvas().promptText == GameCanvas.textTable[25]);
        assertNull(canvas().logoImage);
    }
}
