/*
 * Starts Consumer in its own JVM through Programs, sends it track packets over UDP and checks what
 * it prints, what it relays and the NetCDF files it writes with -n and -t. Each test waits until
 * the port is bound before sending, because a datagram sent earlier would be lost. Closing
 * Programs ends every started process.
 */
package BrivaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;

import org.junit.Test;

import ucar.ma2.DataType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class ConsumerTest {
    /**
     * Parameter file passed with -j; printsWithoutTheParameterFile shows that a missing one is not
     * fatal.
     */
    static final String PARMS = "asciiparms.txt";

    /** A packet at the given epoch seconds with 24 values, LAT (the first) set to lat. */
    static String packet(long time, int lat) {
        // packet(1797550233, 7) gives 99;2026;12;17;1797550233;7;1.5;2.5;...;23.5; and the date
        // fields stay fixed whatever the time is.
        String s = "99;2026;12;17;" + time + ";" + lat + ";";
        for (int i = 1; i < 24; i++) s += i + ".5;";
        return s;
    }

    @Test(timeout = 60000)
    public void printsAndRelaysEachDatagram() throws Exception {
        try (Programs run = new Programs();
             DatagramSocket relay1 = Programs.listener(); DatagramSocket relay2 = Programs.listener()) {
            int port = Programs.freePort();
            Process p = run.start("", "BrivaRa.Consumer", "-p", "" + port, "-j", PARMS, "-v",
                                  "-r", "localhost:" + relay1.getLocalPort(),
                                  "-r", "127.0.0.1:" + relay2.getLocalPort());
            Programs.waitForBind(port);
            String text = packet(1797550233, 7);
            Programs.send(port, text);
            // One relay is named by host name and one by address, and both must get the datagram
            // text unchanged.
            assertEquals(text, Programs.receive(relay1));
            assertEquals(text, Programs.receive(relay2));
            String out = run.waitFor(p, "2026-12-17,23:30:33:");
            // With -v the raw packet is expected in angle brackets, followed by a line giving the
            // packet's time as 2026-12-17,23:30:33 and then the packet text.
            assertTrue(out, out.contains("<" + text + ">\n2026-12-17,23:30:33:" + text + "\n"));
        }
    }

    @Test(timeout = 60000)
    public void printsWithoutTheParameterFile() throws Exception {
        try (Programs run = new Programs()) {
            int port = Programs.freePort();
            Process p = run.start("", "BrivaRa.Consumer", "-p", "" + port, "-j", "nosuch.txt", "-v");
            Programs.waitForBind(port);
            Programs.send(port, packet(1797550233, 7));
            String out = run.waitFor(p, "2026-12-17,23:30:33:");
            assertTrue(out, out.contains("2026-12-17,23:30:33:99;"));
        }
    }

    @Test
    public void missingOptionsPrintUsage() throws Exception {
        try (Programs run = new Programs()) {
            // finished waits for the JVM to exit, so the output is complete. Leaving out -p,
            // giving a relay without a port, and giving -n without -t must each print usage.
            assertTrue(run.output(run.finished("BrivaRa.Consumer", "-j", PARMS)).contains("usage"));
            assertTrue(run.output(run.finished("BrivaRa.Consumer", "-p", "5555", "-j", PARMS,
                                               "-r", "localhost")).contains("usage"));
            assertTrue(run.output(run.finished("BrivaRa.Consumer", "-p", "5555", "-j", PARMS,
                                               "-n", "x")).contains("usage"));
        }
    }

    /**
     * Checks the LAT attributes, that the time dimension holds the given number of records, and
     * that HOUR starts at 23 with a float fill value, then returns the LAT column. The file is
     * closed even when a check fails.
     */
    static float[] lat(File f, int records) throws Exception {
        NetcdfFile nc = NetcdfFile.open(f.getPath());
        try {
            Variable lat = nc.findVariable("LAT");
            assertEquals("deg", lat.findAttribute("units").getStringValue());
            assertEquals("Latitude", lat.findAttribute("long_name").getStringValue());
            assertEquals(records, nc.findVariable("time").getShape()[0]);
            assertEquals(23f, nc.findVariable("HOUR").read().getFloat(0), 0f);
            assertEquals(DataType.FLOAT, nc.findVariable("HOUR").findAttribute("_FillValue").getDataType());
            return (float[]) lat.read().copyTo1DJavaArray();
        } finally {
            nc.close();
        }
    }

    @Test(timeout = 60000)
    public void writesNetcdfFilesThatCycleAndAppend() throws Exception {
        try (Programs run = new Programs()) {
            String prefix = new File(run.dir, "trk").getPath();
            int port = Programs.freePort();
            // With -t 1, the packet 10 s after the first is expected in the file named after the
            // first packet's time. The packet 70 s after the first starts a second file named
            // after its own time.
            run.start("", "BrivaRa.Consumer", "-p", "" + port, "-j", PARMS, "-n", prefix, "-t", "1");
            Programs.waitForBind(port);
            Programs.send(port, packet(1797550233, 1));
            Thread.sleep(300);
            Programs.send(port, packet(1797550243, 2));
            Thread.sleep(300);
            Programs.send(port, packet(1797550303, 3));
            File first = new File(prefix + "-2026-12-17-233033.nc");
            File second = new File(prefix + "-2026-12-17-233143.nc");
            // Polls for up to ten seconds for the second file, then waits half a second more for
            // its record to be written before close kills the Consumer.
            for (int i = 0; i < 100 && !second.exists(); i++) Thread.sleep(100);
            Thread.sleep(500);
            run.close();
            assertEquals(3f, lat(second, 1)[0], 0f);

            // a new Consumer whose first packet names the same file appends to it
            port = Programs.freePort();
            // This Consumer's first packet carries the first file's time, so it names the existing
            // file and must be appended after LAT 1 and 2.
            Process p = run.start("", "BrivaRa.Consumer", "-p", "" + port, "-j", PARMS, "-n", prefix, "-t", "1");
            Programs.waitForBind(port);
            Programs.send(port, packet(1797550233, 4));
            run.waitFor(p, "created");
            Thread.sleep(500);
            run.close();
            float[] values = lat(first, 3);
            assertEquals(1f, values[0], 0f);
            assertEquals(2f, values[1], 0f);
            assertEquals(4f, values[2], 0f);
        }
    }

    @Test(timeout = 60000)
    public void movesDc8TimesFarFromNowByADay() throws Exception {
        try (Programs run = new Programs()) {
            int port = Programs.freePort();
            Process p = run.start("", "BrivaRa.Consumer", "-p", "" + port, "-j", PARMS, "-8",
                                  "-n", new File(run.dir, "dc8").getPath(), "-t", "1");
            Programs.waitForBind(port);
            long now = System.currentTimeMillis() / 1000;
            // A packet 13 hours behind now must be moved forward, one at now must be left alone,
            // and one 13 hours ahead must be moved backward, so "adjusted" appears exactly twice.
            Programs.send(port, packet(now - 13 * 3600, 1));
            assertTrue(run.waitFor(p, "adjusted").contains("date has been adjusted forward"));
            Programs.send(port, packet(now, 1));
            Programs.send(port, packet(now + 13 * 3600, 1));
            String out = run.waitFor(p, "adjusted backward");
            assertTrue(out, out.contains("date has been adjusted backward"));
            assertEquals(out, 2, out.split("adjusted").length - 1);
        }
    }
}
