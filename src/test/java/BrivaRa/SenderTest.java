/*
 * Runs Sender in its own JVM against socat pty pairs and a UDP listener. ADS records written to
 * one pty end must arrive as track packets, simulated packets must carry the -o offset, packets
 * must also reach a Freewave pty, and bad options must end the program with exit code 1.
 */
package BrivaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class SenderTest {
    /**
     * Ends one digit short, so each record supplies its own last seconds digit: DATE + "3" is
     * 01:02:03.
     */
    static final String DATE = "2026/12/17 01:02:0";

    /** Today's epoch seconds, GMT, at 01:02:0s. */
    static long today(int s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 2);
        c.set(Calendar.SECOND, s);
        return c.getTimeInMillis() / 1000;
    }

    @Test(timeout = 60000)
    public void forwardsSerialRecordsWholeAndDropsBadOnes() throws Exception {
        try (Programs run = new Programs(); DatagramSocket udp = Programs.listener()) {
            String[] pty = run.ptyPair();
            Process p = run.start(pty[1], "BrivaRa.Sender", "-a", pty[1] + ":9600",
                                  "-d", "localhost:" + udp.getLocalPort(), "-j", "2");
            // Writing starts only once the Sender has reported zero ADS packets, which shows it is
            // up.
            run.waitFor(p, "ADS packets: 0");
            FileOutputStream ads = new FileOutputStream(pty[0]);
            // a record and the start of the next in one read, the rest of it in another
            ads.write((DATE + "3 0.1E+01 -0.2E+02\r\n" + DATE + "4 0.3E").getBytes());
            Thread.sleep(500);
            ads.write("+01 0.4E+01\r\n".getBytes());
            Thread.sleep(500);
            ads.write((DATE + "5 0.5E+01\r\n").getBytes());
            Thread.sleep(500);
            ads.write((DATE + "6 0.6E+01 0.7E-01\r\n").getBytes());
            // Values are expected as 1, -20 and 0.07, with no trailing .0.
            assertEquals("99;2026;12;17;" + today(3) + ";1;-20;", Programs.receive(udp));
            assertEquals("99;2026;12;17;" + today(4) + ";3;4;", Programs.receive(udp));
            assertEquals("99;2026;12;17;" + today(6) + ";6;0.07;", Programs.receive(udp));
            ads.close();
        }
    }

    @Test(timeout = 60000)
    public void simulatesWithTimeOffset() throws Exception {
        try (Programs run = new Programs(); DatagramSocket udp = Programs.listener()) {
            run.start("", "BrivaRa.Sender", "-s", "-o", "-3600",
                      "-d", "localhost:" + udp.getLocalPort(), "-j", "24");
            String[] f = Programs.receive(udp).split(";");
            long now = System.currentTimeMillis() / 1000;
            // The 29 fields are 99, year, month, day, epoch time and the 24 values asked for by -j
            // 24.
            assertEquals(29, f.length);
            assertEquals("99", f[0]);
            long time = Long.parseLong(f[4]);
            // now is read after the packet arrives, so the time is at most now - 3600, with three
            // seconds allowed for delay.
            assertTrue(f[4], time <= now - 3600 && time >= now - 3603);
        }
    }

    @Test(timeout = 60000)
    public void writesPacketsToFreewave() throws Exception {
        try (Programs run = new Programs(); DatagramSocket udp = Programs.listener()) {
            String[] pty = run.ptyPair();
            run.start(pty[0], "BrivaRa.Sender", "-s", "-f", pty[0] + ":9600",
                      "-d", "localhost:" + udp.getLocalPort(), "-j", "3");
            InputStream in = new FileInputStream(pty[1]);
            String line = Programs.readLine(in);
            // The line on the Freewave pty must equal the UDP datagram plus CRLF.
            assertEquals(Programs.receive(udp) + "\r\n", line);
            in.close();
        }
    }

    @Test
    public void startChecks() throws Exception {
        try (Programs run = new Programs()) {
            Process p = run.finished("BrivaRa.Sender", "-h");
            assertEquals(0, p.exitValue());
            assertTrue(run.output(p).contains("usage"));
            // An unknown host, -s together with -a, a missing -d and a 300 baud Freewave port must
            // each give exit code 1.
            p = run.finished("BrivaRa.Sender", "-s", "-d", "nosuchhost.invalid:5555", "-j", "2");
            assertEquals(1, p.exitValue());
            assertTrue(run.output(p).contains("Unknown host: nosuchhost.invalid"));
            p = run.finished("BrivaRa.Sender", "-s", "-a", "/dev/ttyS0:9600",
                             "-d", "localhost:5555", "-j", "2");
            assertEquals(1, p.exitValue());
            p = run.finished("BrivaRa.Sender", "-s", "-j", "2");
            assertEquals(1, p.exitValue());
            p = run.finished("BrivaRa.Sender", "-s", "-f", "/dev/ttyS0:300",
                             "-d", "localhost:5555", "-j", "2");
            assertEquals(1, p.exitValue());
            assertTrue(run.output(p).contains("usage"));
        }
    }
}
