/*
 * Runs against a MIDlet waiting at its logo. decodeData is checked against a buffer built by hand,
 * loadLines against /sp.txt and a small sample, parseText through the lineTable that setupLayout
 * fills, and drawText with its first width table cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameUi.decodeData, loadLines and parseText's line breaking and alignment. */
public class TextRulesTest extends GameDriver {

    @BeforeClass
    public static void start() {
        startMidlet();
        waitFor("the logo in place", () -> canvas().logoY == 1);
    }

    @Test
    public void decodeDataReadsABigEndianLengthAndUndoesTheRollingKey() {
        byte[] plain = new byte[258];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 7);
        }
        // The header is a big-endian length, 0x0102 = 258, then the key 0xfe. Byte i is XORed with
        // the low byte of 0xfe + i, so the key runs 0xfe, 0xff, 0x00 and wraps. The two spare
        // bytes at the end fall outside the length and are not returned.
        byte[] data = new byte[plain.length + 5];
        data[0] = 1;
        data[1] = 2;
        data[2] = (byte) 0xfe;
        for (int i = 0; i < plain.length; i++) {
            data[i + 3] = (byte) (plain[i] ^ (0xfe + i));
        }
        assertArrayEquals(plain, GameUi.decodeData(data));
        assertNull(GameUi.decodeData(null));
    }

    @Test
    public void loadLinesSplitsAtCrLfAndReadsWindows1251() {
        String[] table = GameUi.loadLines("/sp.txt");
        assertEquals(33, table.length);
        assertEquals("Выход", table[1]);
        assertEquals("Рекорды", table[32]);
        for (String line : table) {
            assertTrue(line.length() > 0 && line.indexOf('\r') < 0 && line.indexOf('\n') < 0);
        }
        // a leading '_' skips two bytes, bytes below 10 become spaces and a zero byte ends the text
        assertArrayEquals(new String[] {"one", "t o"}, GameUi.loadLines("/lines.txt"));
        assertNull(GameUi.loadLines("/missing.txt"));
    }

    @Test
    public void parseTextBreaksLinesAtSpacesAndKeepsTheirAlignment() {
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen";
        // '|' and ']' before a line make it centred (1) and right-aligned (2) in lineTable column
        // 3, while "left" has no mark and gets 0. '}' closes the first range, so "after" lies
        // beyond lineRanges[0][1].
        String text = "Head{left{|centre{]right{[" + words + "}after";
        GameUi.setupLayout(text, text.length(), 0, 0, 176, 220, false, true, false, null, 0, 0, 0);
        int[][] lines = GameUi.lineTable;
        int last = GameUi.lineRanges[0][1];
        assertEquals("Head", line(0));
        assertEquals("left", line(1));
        assertEquals(0, lines[1][3]);
        assertEquals("centre", line(2));
        assertEquals(1, lines[2][3]);
        assertEquals("right", line(3));
        assertEquals(2, lines[3][3]);
        StringBuffer joined = new StringBuffer();
        for (int i = 4; i <= last; i++) {
            assertTrue(line(i), lines[i][4] <= GameUi.textAreaWidth);
            if (i < last) {
                // A wrapped line keeps its breaking space as its last character, so joining the
                // lines gives back the words with their single spaces.
                assertEquals("a wrapped line ends at its space", ' ', GameUi.textChars[lines[i][2]]);
            }
            joined.append(line(i));
        }
        assertTrue("several lines", last > 5);
        assertEquals(words, joined.toString());
    }

    @Test
    public void textIsDrawnInFontBWhenTableAFailedToLoad() throws Exception {
        // fontWidthsA is private, so reflection clears it for one drawText call, and the finally
        // block restores it for the other tests.
        Field tableA = GameUi.class.getDeclaredField("fontWidthsA");
        tableA.setAccessible(true);
        Object loaded = tableA.get(null);
        Image image = Image.createImage(40, 20);
        int[] pixels = new int[40 * 20];
        try {
            tableA.set(null, null);
            GameUi.drawText(image.getGraphics(), "AB", 2, 2, 0);
        } finally {
            tableA.set(null, loaded);
        }
        image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        // A new mutable image starts all white, so any non-white pixel means the text was drawn.
        boolean drawn = false;
        for (int pixel : pixels) {
            drawn |= (pixel & 0xffffff) != 0xffffff;
        }
        assertTrue(drawn);
    }

    private static String line(int i) {
        int[] line = GameUi.lineTable[i];
        // Column 1 is the first character and column 2 the last, inclusive, hence the + 1.
        return new String(GameUi.textChars, line[1], line[2] - line[1] + 1);
    }
}
