/*
 * Runs Simulator in its own JVM on one end of a socat pty pair, reads the ADS records it writes
 * from the other end, and checks that bad options end it with usage.
 */
package BrivaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class SimulatorTest {
    @Test(timeout = 60000)
    public void writesAnAdsRecordEachSecond() throws Exception {
        try (Programs run = new Programs()) {
            String[] pty = run.ptyPair();
            run.start(pty[0], "BrivaRa.Simulator", "-s", pty[0] + ":9600");
            InputStream in = new FileInputStream(pty[1]);
            String value = " -?0\\.\\d{6}E[+-]\\d\\d";
            // A record is a date, a time, 24 values in the random value form and a CRLF.
            String record = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d(" + value + "){24}\r\n";
            String line = Programs.readLine(in);
            assertTrue(line, line.matches(record));
            long first = System.currentTimeMillis();
            line = Programs.readLine(in);
            assertTrue(line, line.matches(record));
            // The clock starts only after the first line has been read, so the 900 ms bound allows
            // for timing jitter against the expected one second.
            assertTrue(System.currentTimeMillis() - first >= 900);
            in.close();
        }
    }

    @Test
    public void badOrMissingPortPrintsUsage() throws Exception {
        try (Programs run = new Programs()) {
            // A 300 baud port, and options without -s, must each exit with code 1 and print usage.
            Process p = run.finished("BrivaRa.Simulator", "-s", "/dev/ttyS0:300");
            assertEquals(1, p.exitValue());
            assertTrue(run.output(p).contains("usage"));
            p = run.finished("BrivaRa.Simulator", "-v");
            assertEquals(1, p.exitValue());
            assertTrue(run.output(p).contains("usage"));
        }
    }
}
