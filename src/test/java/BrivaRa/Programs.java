package BrivaRa;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: starts BrivaRa programs as the README does, each in its own JVM, and socat
 * pseudo-terminal pairs that stand in for serial cables. close() ends them all.
 */
class Programs implements AutoCloseable {
    static final String CLASSPATH = System.getProperty("surefire.test.class.path",
                                                       System.getProperty("java.class.path"));
    final File dir;
    final List<Process> started = new ArrayList<>();
    final Map<Process, File> outputs = new HashMap<>();

    Programs() throws IOException {
        dir = Files.createTempDirectory("brivara").toFile();
    }

    /** Starts a program; serialPorts lists the ptys it may open, joined by ':'. */
    Process start(String serialPorts, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("java");
        cmd.add("-Dgnu.io.rxtx.SerialPorts=" + serialPorts);
        cmd.add("-cp");
        cmd.add(CLASSPATH);
        for (String a : args) cmd.add(a);
        File out = new File(dir, "out" + started.size());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(out).start();
        started.add(p);
        outputs.put(p, out);
        return p;
    }

    String output(Process p) throws IOException {
        return new String(Files.readAllBytes(outputs.get(p).toPath()));
    }

    /** Waits until the program has printed text, and returns all it printed. */
    String waitFor(Process p, String text) throws Exception {
        for (int i = 0; i < 200 && !output(p).contains(text); i++) Thread.sleep(100);
        return output(p);
    }

    /** Starts a pty pair in the temporary folder and returns the paths of its two ends. */
    String[] ptyPair() throws Exception {
        String a = new File(dir, "ttyA").getPath(), b = new File(dir, "ttyB").getPath();
        started.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a,
                                       "pty,raw,echo=0,link=" + b).start());
        for (int i = 0; i < 100 && !(new File(a).exists() && new File(b).exists()); i++)
            Thread.sleep(50);
        return new String[] { a, b };
    }

    /** Reads one line, up to and including its LF, from a pty. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            s.append((char) c);
            if (c == '\n') break;
        }
        return s.toString();
    }

    static DatagramSocket listener() throws IOException {
        DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        s.setSoTimeout(10000);
        return s;
    }

    static String receive(DatagramSocket s) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[1000], 1000);
        s.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }

    static void send(int port, String text) throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            byte[] b = text.getBytes();
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    static int freePort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits until some program has bound the UDP port, as Linux lists it in /proc. */
    static void waitForBind(int port) throws Exception {
        String local = String.format(":%04X ", port);
        for (int i = 0; i < 200; i++) {
            String bound = new String(Files.readAllBytes(Paths.get("/proc/net/udp")))
                         + new String(Files.readAllBytes(Paths.get("/proc/net/udp6")));
            if (bound.contains(local)) return;
            Thread.sleep(100);
        }
    }

    /** Runs a program that should end by itself. */
    Process finished(String... args) throws Exception {
        Process p = start("", args);
        p.waitFor();
        return p;
    }

    /** Ends every process started; the temporary folder goes when the JVM exits. */
    public void close() throws InterruptedException {
        for (Process p : started) p.destroyForcibly().waitFor();
        dir.deleteOnExit();
        for (File f : dir.listFiles()) f.deleteOnExit();
    }
}
