import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** keyPressed folds the soft-key codes into 21 and 22 and maps the other keys to game actions. */
public class KeyFoldingTest extends GameDriver {

    @Test
    public void softKeysFoldAndOtherKeysBecomeGameActions() {
        startMidlet();
        // During the first splash nothing takes the key, so pendingKey shows what it became.
        waitFor("the first splash", () -> canvas().overlayImage != null);
        int[][] cases = {{-6, 21}, {-21, 21}, {-202, 21}, {-7, 22}, {-22, 22}, {-203, 22},
            {-1, 1}, {-4, 5}, {-5, 20}, {-2, 6}, {-3, 2}, {'5', '5'}, {'0', '0'}, {STAR, STAR},
            {POUND, POUND}};
        for (int[] c : cases) {
            canvas().keyPressed(c[0]);
            assertEquals("key " + c[0], c[1], canvas().pendingKey);
        }
    }
}
