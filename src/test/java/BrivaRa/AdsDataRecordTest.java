/*
 * Checks AdsDataRecord through the lines its main prints, the text of its random values and how it
 * parses a date, a time and numbers. The printed helper is also used by TrackPacketTest to capture
 * another main's output.
 */
package BrivaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AdsDataRecordTest {
    /** Runs a main in this JVM and returns the lines it printed. */
    static String[] printed(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream autoflushes into the byte array, and the finally block puts the old
        // System.out back even if main throws, so later tests print normally.
        System.setOut(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString().split("\n");
    }

    @Test
    public void mainPrintsEachLineAndItsFields() {
        String[] lines = printed(() -> AdsDataRecord.main(new String[0]));
        assertEquals(4, lines.length);
        // Builds the expected field line from the date line by dropping each leading zero and
        // turning '/', ' ' and ':' into commas, so 2026/12/17 01:02:03 becomes 2026,12,17,1,2,3.
        String fields = lines[0].replaceAll("\\b0(\\d)", "$1").replaceAll("[/ :]", ",");
        assertTrue(lines[0], lines[0].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(fields, lines[1]);
        assertEquals(lines[0], lines[2]);
        assertEquals(fields, lines[3]);
    }

    @Test
    public void randomValuesHaveTheSignAfterTheE() {
        AdsDataRecord r = new AdsDataRecord(0);
        for (int i = 0; i < 200; i++) {
            for (String value : new String[] { r.makeRandomText(0f, 200f), r.makeRandomText(-200f, 0f) })
                assertTrue(value, value.matches(" -?0\\.\\d{6}E[+-]\\d\\d"));
        }
    }

    @Test
    public void parsesRecordsWithTheRightNumberCount() throws Exception {
        AdsDataRecord r = new AdsDataRecord("2026/12/17 01:02:03 0.1E+01 -0.25E+02", 2);
        assertEquals("2026,12,17,1,2,3,1.0,-25.0", r.toString());
        // 3723 is the time of day 01:02:03 in seconds: 1*3600 + 2*60 + 3.
        assertEquals(3723, r.getSeconds());
        // The record has one number where two are expected, so it is expected to print as an empty
        // string.
        assertEquals("", new AdsDataRecord("2026/12/17 01:02:03 0.1E+01", 2).toString());
    }
}
