import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The unlock codes of GameUi.handleKey and the multi-tap name editor, with the game at its logo. */
public class InputRulesTest extends GameDriver {

    @BeforeClass
    public static void start() {
        startMidlet();
        waitFor("the logo in place", () -> canvas().logoY == 1);
    }

    private static void code(int... keys) {
        for (int key : keys) {
            GameUi.handleKey(key);
        }
    }

    @Test
    public void chordsSetTheirFlagOnlyWithinTwoSecondsAndNotWhilePaused() {
        GameUi.setupLayout("x}", 2, 0, 0, 176, 220, false, true, false, null, 0, 0, 0);
        code(POUND, '2', '5');
        code(POUND, '7', '5');
        code(POUND, '8', '5');
        code(POUND, '1', '5');
        assertArrayEquals(new boolean[] {true, true, true, true}, GameUi.unlockFlags);

        GameUi.unlockFlags = new boolean[4];
        code(POUND, '3', '5');
        assertEquals("an unknown code passes its keys on", '5', GameUi.pendingKey);
        code(POUND, '2');
        sleep(2100);
        code('5');
        GameUi.autoScrolling = true;
        code(POUND, '2', '5');
        GameUi.autoScrolling = false;
        assertArrayEquals(new boolean[4], GameUi.unlockFlags);
    }

    private static String edit(String text, int... keys) {
        String[] result = {"unset"};
        GameUi.pendingKey = 0;
        Thread editor = new Thread(() -> result[0] = GameUi.editText(text, 88, 110, 4, false));
        editor.start();
        waitFor("the editor", () -> GameUi.charRows != null);
        for (int key : keys) {
            GameUi.setKey(key);
            waitFor("the editor to take " + key, () -> GameUi.pendingKey == 0 || !editor.isAlive());
        }
        waitFor("the editor to close", () -> !editor.isAlive());
        return result[0];
    }

    @Test
    public void editTextMultiTapsStepsAcrossRowsAndWrapsTheCursor() {
        assertEquals("ED0P", edit("AB",
                '3', '3',         // cell 0: D, then E on the same key
                5, 1, 1, 1, 1,    // cell 1: B steps to C, 2, space, then into the next row: D
                5, 6, 6, 6, 1,    // cell 2: space steps back to _, 0, row 9's space, then on to row 0: 0
                2, 2, 2, '7',     // the cursor wraps from cell 0 to cell 3: P
                STAR));
        // the step keys start from the cell's own row, not from the row last typed in
        assertEquals("P.  ", edit(null, '7', 5, 1, STAR));
        assertEquals("PA  ", edit("AA", '7', 5, 6, 1, STAR));
        assertNull("cancel", edit("AB", '2', 22));
    }
}
