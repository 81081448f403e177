/*
 * Reads newline-terminated records from an ADS serial port, or builds one synthetic record per
 * second when simulating. Each record becomes a TrackPacket carrying today's GMT date and the
 * record's time of day. The packet's text is sent as a UDP datagram, written to a second serial
 * line followed by CR LF, or both. main parses and checks the options, and the constructor stores
 * the settings, picks the outputs from them and hands over to send. send opens the ports and the
 * socket once and then loops forever. getPacket keeps a partial line in adsString between calls,
 * so a record split across reads is joined.
 */
package BrivaRa;

import gnu.getopt.Getopt;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Sender
{
    /**
     * Resolved by initSocket only when datagram output is enabled, and otherwise left null.
     */
    protected InetAddress destIPaddress;

    protected DatagramSocket
    outSocket;

    protected String
    adsPort,
        freewavePort,
        destHost;

    /**
     * A destPort of -1 means no datagram output; asciiparms is passed unchanged to every
     * AdsDataRecord.
     */
    protected int
    destPort,
        asciiparms;

    protected boolean
    verbose,
        simulate,
        doDatagram = false,
        doFreewave = false;

    /**
     * Reported by send every 60 packets; datagramCount counts only sends that did not throw.
     */
    protected int
    adsCount = 0,
        datagramCount = 0;

    protected InputStream
    adsIn;

    protected CommPortIdentifier
    adsCommPortId;

    protected SerialPort
    adsSerialPort;

    protected int
    adsBaud;

    protected OutputStream
    freewaveOut;

    protected CommPortIdentifier
    freewaveCommPortId;

    protected SerialPort
    freewaveSerialPort;

    protected int
    freewaveBaud;

    /**
     * Chunk buffer for each ADS read, so one read returns at most 400 bytes.
     */
    protected byte[]
    buffer = new byte[400];

    /**
     * Holds the line being assembled, including bytes left after the last newline of the previous
     * read.
     */
    protected String
    adsString = new String("");

    /**
     * Carriage return and line feed written after each packet on the freewave line.
     */
    protected byte[] crnl = { 13, 10 };

    /**
     * Seconds added by fixTime to every simulated timestamp; may be negative.
     */
    protected int
    simTimeOffset;

    /**
     * A destPort other than -1 enables datagrams, and a non-empty freewave port name enables
     * serial forwarding. Because send loops forever, the constructor returns only by throwing.
     */
    public Sender(String destHost, int destPort,
                  String adsSerialPort, int adsBaud,
                  String freewaveSerialPort, int freewaveBaud,
                  boolean simulate, boolean verbose, int simTimeOffset, int asciiparms)
	throws SenderException
    {
        this.destHost = destHost;
        this.destPort = destPort;
        adsPort = adsSerialPort;
        freewavePort = freewaveSerialPort;
        this.verbose = verbose;
        this.simulate = simulate;
        this.adsBaud = adsBaud;
        this.freewaveBaud = freewaveBaud;
        this.simTimeOffset = simTimeOffset;
        this.asciiparms = asciiparms;

        if (this.destPort != -1)
            doDatagram = true;

        if (! freewavePort.equals(""))
            doFreewave = true;

        send();
    }

    /**
     * GMT zone used by fixTime, so both the time of day and the current date are taken in UTC.
     */
    TimeZone tz = TimeZone.getTimeZone("GMT");

    /**
     * Ports and socket are opened before the loop because getPacket and both senders use their
     * streams. A ValueMissingException drops that record and the loop goes on to the next one.
     */
    protected void send()
        throws SenderException
    {
        initSerialPorts();

        if (doDatagram)
            initSocket();

        if (verbose)
        {
            System.out.println("Simulation time offset is " + simTimeOffset);
            System.out.println("destination IP address is " +
					destIPaddress.getHostAddress());
        }
        for (;;)
        {
            // Also prints once before the first packet, when both counts are still 0.
            if (adsCount % 60 == 0)
                System.out.println("ADS packets: " + adsCount +
                        ", datagrams: " + datagramCount);

            try
            {
                TrackPacket track = getPacket(asciiparms);

                if (doDatagram)
                    sendDatagram(track);

                if (doFreewave)
                    sendFreewave(track);

                if (verbose)
		    System.out.println(track);
            }
            catch(ValueMissingException e)
            {}
        }

    }
    
    /**
     * When simulating, it waits 1 s and builds a synthetic record; otherwise it reads until a '\n'
     * arrives. Example: a read of "12,3\n45" builds a record from "12,3", and "45" stays in
     * adsString for the next call.
     */
    protected TrackPacket getPacket(int asciiparms)
        throws ValueMissingException
    {
        int i = 0;
        int n = 0;

        AdsDataRecord ads = null;
        if (simulate)
        {
            try { Thread.sleep(1000); } catch(InterruptedException e) { }
            ads = new AdsDataRecord(asciiparms);
        }
        else
        {
            boolean gotRecord = false;
            while (!gotRecord)
            {
                // Blocks until bytes arrive. A read error is printed and treated as an empty read,
                // so the loop simply reads again.
                try { n = adsIn.read(buffer, 0, buffer.length); }
                catch (IOException e)
                { System.err.println("error: " + e); n = 0; }
                for(i=0; i < n; i++)
                {
                    // Control characters such as CR and LF are dropped here. Bytes of 0x80 and
                    // above are negative as Java bytes, so they are dropped too.
                    if (buffer[i] >= (byte)' ')
                    {
                        String c = new String(buffer, i, 1);
                        adsString += c;
                    }
                    if (buffer[i] == (byte)'\n')
                    {
                        ads = new AdsDataRecord(adsString,asciiparms);
                        gotRecord = true;
                        // Steps past the newline so that the copy of leftover bytes below starts
                        // at the next record.
                        i++;
                        break;
                    }
                }
            }
            // Bytes after the newline are copied into the new partial line as they are, without
            // the printable-character filter used above.
            adsString = "";
            for (; i < n; i++)
                adsString += (char) buffer[i];
        }
        adsCount++;
        // The record's seconds are replaced by fixTime's epoch seconds on the current date.
        TrackPacket packet = new TrackPacket(ads.getYear(),
                                        ads.getMonth(), ads.getDay(),
                                        fixTime(ads.getSeconds()), ads.getData());
	return packet;
    }

    protected void sendDatagram(TrackPacket track)
    {
	// The payload is the packet's text in the platform default charset. A failed send is dropped
	// silently and is not counted.
	byte[] buffer = track.toString().getBytes();

        DatagramPacket packet =
                new DatagramPacket(buffer, buffer.length,
                                   destIPaddress, destPort);
        try
        {
            outSocket.send(packet);
            datagramCount++;
        }
        catch (IOException e)
        {}
    }

    /**
     * Write errors are ignored, so a broken serial link does not stop the datagram output.
     */
    protected void sendFreewave(TrackPacket track)
    {
        byte[] bytes = track.toString().getBytes();

        try
        {
            freewaveOut.write(bytes, 0, bytes.length);
            freewaveOut.write(crnl, 0, crnl.length);
        }
        catch (IOException e)
        {
        }
    }

    protected void initSocket()
        throws SenderException
    {
        try
        {
            // An empty destHost resolves to the local host.
            if (destHost != "")
                destIPaddress = InetAddress.getByName(destHost);
            else
                destIPaddress = InetAddress.getLocalHost();
        }
        catch (UnknownHostException e)
        {
            // A failed lookup or a failed socket creation aborts startup. The socket binds to any
            // free local port.
            throw new SenderException("Unknown host " + destHost + "," + e);
        }
        try
        {
            outSocket = new DatagramSocket();
        }
        catch (SocketException e)
        {
            throw new SenderException("Problem creating DataGramSocket, " + e);
        }
    }

    /**
     * Prints option help to stderr and exits the JVM with exitVal, so it never returns.
     */
    protected static void usage(int exitVal)
    {
        System.err.println("usage: BrivaRa.sender \n" +
                "-a ADS-serial-port:baud | -s [-o offset (secs)]\n" +
                "-d destination-host:port\n" +
		"-j numberasciiparms\n" +
                "[-f freewave-serial-port:baud]\n" +
                "-v (verbose mode)\nBaud rates can be 1200, 2400, 4800, 9600, 19200, 38400\n" +
                "Under simulation (-s) mode, the -o argument provides an optional pos. or neg. time offset");
        System.exit(exitVal);
    }

    static CommPortIdentifier	portId;
    static Enumeration	portList;


    /**
     * The ADS port is opened only when not simulating, and the freewave port only when enabled.
     * Each port is opened with a 2000 ms timeout and set to the given baud with 8 data bits, 1
     * stop bit and no parity. Any failure becomes a SenderException naming the port.
     */
    public void initSerialPorts()
        throws SenderException
    {
        if (! simulate)
        {
            try
            {
                adsCommPortId = CommPortIdentifier.getPortIdentifier(adsPort);
            }
            catch (NoSuchPortException e)
            {
                throw new SenderException("Unable to open the ads serial port " +
						adsPort + ", " + e);
            }

            try
            {
                adsSerialPort = (SerialPort)adsCommPortId.open("BrivaRa.sender", 2000);
            }
            catch (PortInUseException e)
            {
                throw new SenderException("Port already in use:" + adsPort + ", " + e);
            }

            try
            {
                adsIn = adsSerialPort.getInputStream();
            }
            catch (IOException e)
            {
                throw new SenderException("Error accessing input stream for " + adsPort + ", " + e);
            }

            try
            {
                adsSerialPort.setSerialPortParams(adsBaud, 8, 1, 0);
            }
            catch (UnsupportedCommOperationException e)
            {
                throw new SenderException("Error setting serial port parameters for " + adsPort + ", " + e);
            }
        }

        if (doFreewave)
        {
            try
            {
                freewaveCommPortId = CommPortIdentifier.getPortIdentifier(freewavePort);
            }
            catch (NoSuchPortException e)
            {
                throw new SenderException("Unable to open the freewave serial port " + freewavePort + ", " +e);
            }

            try
            {
                freewaveSerialPort = (SerialPort)freewaveCommPortId.open("BrivaRa.sender", 2000);
            }
            catch (PortInUseException e)
            {
                throw new SenderException("Port already in use:" + freewavePort + ", " + e);
            }

            try
            {
                freewaveOut = freewaveSerialPort.getOutputStream();
            }
            catch (IOException e)
            {
                throw new SenderException("Error accessing input stream for " + freewavePort + ", " + e);
            }

            try
            {
                freewaveSerialPort.setSerialPortParams(freewaveBaud, 8, 1, 0);
            }
            catch (UnsupportedCommOperationException e)
            {
                throw new SenderException("Error setting serial port parameters for " + freewavePort + ", " + e);
            }
        }
    }
    /**
     * Keeps only the time of day from seconds, read as epoch seconds in GMT, and puts it on the
     * current GMT date. Example: 3725.4 rounds to 3725400 ms, which is 01:02:05 GMT, so the result
     * is today at 01:02:05.000 GMT in epoch seconds. A record timed 23:59:59 that is read just
     * after midnight GMT therefore lands on the new day.
     */
    protected long fixTime(double seconds)
    {
        Date current = new Date();
        long wrongMillis = Math.round(seconds * 1000.0);
        Date wrong = new Date ( wrongMillis);

        GregorianCalendar gwrong = new GregorianCalendar(tz);
        GregorianCalendar gcorrect = new GregorianCalendar(tz);
        gcorrect.setTime ( current );
        gwrong.setTime (wrong);
        gcorrect.set(Calendar.HOUR_OF_DAY, gwrong.get(Calendar.HOUR_OF_DAY));
        gcorrect.set(Calendar.MINUTE, gwrong.get(Calendar.MINUTE));
        gcorrect.set(Calendar.SECOND, gwrong.get(Calendar.SECOND));
        gcorrect.set(Calendar.MILLISECOND, 0);

        // With an offset of -30, the example above moves to 01:01:35.
        if (simulate)
        {
            long tt = gcorrect.getTimeInMillis();
            tt += simTimeOffset * 1000;
            gcorrect.setTimeInMillis( tt );
        }

        // Milliseconds are already 0, so dividing by 1000.0 and rounding gives exact whole
        // seconds.
        return (Math.round( gcorrect.getTime().getTime() / 1000.0));
    }

    /**
     * Collects the options into locals whose defaults mean "not given": -1 for port numbers and
     * bauds, empty strings for names. It then rejects a simulation run that also names an ADS
     * port, and a run without a destination host, before constructing the Sender.
     */
    public static void main(String[] args)
      throws SenderException
    {
        Getopt g = new Getopt("BrivaRa.sender", args, "a:d:f:j:hvso:");
        int c;
        // Stays -1, keeping datagram output off, unless -d supplies a port.
        int destPort = -1;
        String destHost = new String("");
        String adsPort = new String("");
        String freewavePort = new String("");
        boolean verbose = false;
        boolean simulate = false;
        int freewaveBaud = -1;
        int adsBaud = -1;
        int simTimeOffset = 0;
	int asciiparms = 0;

        while ((c = g.getopt()) != -1)
        {
            switch(c)
            {
            case 'a':
                adsBaud = Util.pairRightInt(g.getOptarg());
                adsPort = Util.parsePair(g.getOptarg())[0];
                // A negative baud or an empty port name exits through usage(1).
                if (adsBaud < 0 || adsPort.equals(""))
                    usage(1);
                break;

            case 'd':
                destHost = Util.parsePair(g.getOptarg())[0];
                destPort = Util.pairRightInt(g.getOptarg());
                break;

            case 'f':
                freewaveBaud = Util.getBaud(g.getOptarg());
                freewavePort = Util.parsePair(g.getOptarg())[0];
                if (freewaveBaud < 0 || freewavePort.equals(""))
                    usage(1);
                break;

            case 'h':
                usage(0);
                break;

            case 'j':
		 // DecimalFormat parses a leading number and ignores any text after it, and intValue
		 // truncates, so "2.7" gives 2. Unparsable input exits through usage(1).
		 DecimalFormat asciiFormat = new DecimalFormat();
		 try
		 {
		 asciiparms = asciiFormat.parse(g.getOptarg()).intValue();
		 }
		 catch (ParseException e)
		 {
		 usage(1);
		 }
                break;

            case 'o':
                DecimalFormat offsetFormat = new DecimalFormat();
                try
                {
                    simTimeOffset = offsetFormat.parse(g.getOptarg()).intValue();
                }
                catch (ParseException e)
                {
                    usage(1);
                }
                break;

            case 's':
                simulate = true;
                break;

            case 'v':
                verbose = true;
                break;

            default:
                usage(1);
                break;
            }
        }

        /* mode checks */
        if (simulate && ! adsPort.equals(""))
            usage(1);

        // A destination host is required. Resolving it here gives a plain message and exit status
        // 1, rather than a SenderException later.
        if ( ! destHost.equals(""))
        { 
            try
            {
                InetAddress.getByName(destHost);
            }
            catch ( UnknownHostException ex)
            {
                System.out.println ( "Unknown host: " + destHost);
                System.exit(1);
            }
        }
        else
            usage(1);

        /* Sender startup message */
        System.out.println(new Date() + ": Sender started with args: ");
        for (int i=0; i < args.length; i++)
            System.out.println(args[i]);

        // Never returns normally, because the Sender constructor runs the endless send loop.
        new Sender(destHost, destPort, adsPort, adsBaud,
                   freewavePort, freewaveBaud, simulate, verbose, simTimeOffset, asciiparms);
    }
}
