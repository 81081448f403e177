/*
 * Captures the output of TrackPacket.main and checks its three lines: a packet with twelve values,
 * the serialized size, and the length of the string form.
 */
package BrivaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackPacketTest {
    @Test
    public void mainPrintsPacketAndSizes() {
        String[] lines = AdsDataRecordTest.printed(() -> {
            try {
                TrackPacket.main(new String[0]);
            } catch (Exception e) {
                // main's checked exception is wrapped because Runnable cannot throw it.
                throw new RuntimeException(e);
            }
        });
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].matches("99;\\d{4};\\d+;\\d+;\\d+;(1.23455996E12;){12}"));
        assertTrue(lines[1], lines[1].matches("\\d+ bytes in serialized TrackPacket"));
        assertEquals(lines[0].length() + " bytes in string form", lines[2]);
    }
}
