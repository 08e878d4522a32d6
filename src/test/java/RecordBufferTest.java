/*
 * Each test fills GameUi's buffer with appendBytes, stores it with saveRecord and reads it back
 * after loadRecord, whose size argument sets the buffer's capacity. Reads take values from the end
 * of the buffer backwards, so they come out in the reverse of the order they were appended. A
 * short or byte read with nothing left returns the argument it is given.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameUi's record buffer and its "blonde" and "top10" layouts in the MIDlet's record store. */
public class RecordBufferTest extends GameDriver {

    @BeforeClass
    public static void start() {
        startMidlet();
        waitFor("the logo in place", () -> canvas().logoY == 1);
    }

    @Test
    public void blondeAndTop10LayoutsRoundTrip() {
        GameUi.allocBuffer(10);
        GameUi.appendBytes(GameUi.byteToArray((byte) 7));
        GameUi.appendBytes(GameUi.byteToArray((byte) 2));
        GameUi.appendBytes(GameUi.shortToBytes(640));
        GameUi.appendBytes(GameUi.shortToBytes(4));
        GameUi.appendBytes(GameUi.shortToBytes(-5));
        GameUi.appendBytes(GameUi.shortToBytes(16));
        assertTrue(GameUi.saveRecord("blonde"));
        GameUi.clearBuffer();
        assertTrue(GameUi.loadRecord("blonde", 10));
        assertEquals(16, GameUi.readShort(0));
        assertEquals(-5, GameUi.readShort(0));
        assertEquals(4, GameUi.readShort(0));
        assertEquals(640, GameUi.readShort(0));
        assertEquals(2, GameUi.readByte((byte) 0));
        assertEquals(7, GameUi.readByte((byte) 0));
        // All 10 bytes have been read by now, so each further read returns its argument: 99, then
        // 9.
        assertEquals("empty", 99, GameUi.readShort(99));
        assertEquals(9, GameUi.readByte((byte) 9));

        int[] scores = {900, 800, 700, 600, 500, 400, 300, 200, 100, 0};
        GameUi.allocBuffer(100);
        for (int i = 0; i < 10; i++) {
            // "PLAYER i" is exactly eight bytes, the width of one name.
            GameUi.appendBytes(("PLAYER " + i).getBytes());
        }
        GameUi.appendBytes(GameUi.shortsToBytes(scores));
        GameUi.saveRecord("top10");
        assertTrue(GameUi.loadRecord("top10", 100));
        assertArrayEquals(scores, GameUi.readShorts(10));
        // After the scores, the names come out from the last one written to the first.
        for (int i = 9; i >= 0; i--) {
            assertEquals("PLAYER " + i, new String(GameUi.readBytes(8)));
        }
    }

    @Test
    public void savingAgainReplacesTheOneRecord() throws Exception {
        GameUi.allocBuffer(1);
        GameUi.appendBytes(new byte[] {1});
        GameUi.saveRecord("again");
        GameUi.allocBuffer(1);
        GameUi.appendBytes(new byte[] {2});
        // Saving to the same store a second time must leave one record, holding the newer byte 2.
        GameUi.saveRecord("again");
        RecordStore store = RecordStore.openRecordStore("again", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertTrue(GameUi.loadRecord("again", 1));
        assertEquals(2, GameUi.readByte((byte) 0));

        // The failed load also drops the buffer left by the load before it.
        assertFalse("a missing store", GameUi.loadRecord("missing", 10));
        assertNull(GameUi.buffer);
    }

    @Test
    public void appendAndReadsRefuseWhatDoesNotFit() {
        GameUi.allocBuffer(3);
        assertTrue(GameUi.appendBytes(new byte[2]));
        // A refused append writes nothing, so bufferPos stays at 2 of the capacity of 3.
        assertFalse(GameUi.appendBytes(new byte[2]));
        assertEquals(2, GameUi.bufferPos);
        // readShorts(2) needs 4 bytes and readBytes(3) needs 3, but only 2 are held, so both
        // return null.
        assertNull(GameUi.readShorts(2));
        assertNull(GameUi.readBytes(3));
    }
}
