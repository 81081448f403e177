/*
 * Writes one synthetic ADS record per second to a serial port, each ending in CR LF. main takes
 * the port and baud from -s, the constructor opens the port, and simulate then loops until a write
 * fails.
 */
package BrivaRa;

import gnu.getopt.Getopt;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.OutputStream;

public class Simulator
{
    String
    serialPortName;

    OutputStream
    serialOut;

    CommPortIdentifier
    serialCommPortId;

    SerialPort
    serialPort;

    int
    serialBaud = -1;

    boolean
    verbose;

    int
    simTimeOffset;

    /**
     * The port must be opened before simulate, which writes through serialOut. The constructor
     * returns only by throwing.
     */
    public Simulator(String serialPort, int baud, boolean verbose)
        throws SimulatorException
    {
        this.verbose = verbose;
        serialPortName = serialPort;
        serialBaud = baud;

        initSerialPorts();

        if (verbose)
            System.out.println("serial port " + serialPortName +
                                ", baud " + serialBaud);
        simulate();
    }

    protected void simulate()
        throws SimulatorException
    {
        for(;;)
        {
            String s;
            AdsDataRecord r;
            
            r = new AdsDataRecord(24);	// always an ADS generated record
            
            // The record's raw text, ended with CR LF so that a line-based reader can split the
            // records.
            s = r.raw();
            s += "\r\n";

            try
            {
                // Encoded in the platform default charset.
                byte[] buf = s.getBytes();
                serialOut.write (buf, 0, buf.length);
                if (verbose) System.out.print(s);
            }
            catch (IOException e)
            {
                // A write failure ends the endless loop by throwing; an interrupted sleep is only
                // printed.
                throw new SimulatorException("error writing to port " + serialPort + ", " + e);
            }
            
            try { Thread.sleep(1000); }
            catch (InterruptedException e)
            { System.out.println(e); }
        }
    }

    /**
     * -s is required, because without it serialBaud stays -1 and usage exits. -h and unknown
     * options also exit with status 1.
     */
    public static void main(String[] args)
        throws SimulatorException
    {
        Getopt g = new Getopt("BrivaRa.simulator", args, "vs:h");
        int c;
        boolean verbose = false;
        String serialPort = new String("");
        int serialBaud = -1;

        while ((c = g.getopt()) != -1)
        {
            switch(c)
            {
            case 's':
                serialBaud = Util.getBaud(g.getOptarg());
                serialPort = Util.parsePair(g.getOptarg())[0];
                if (serialBaud < 0 || serialPort.equals(""))
                    usage();
                break;

            case 'v':
                verbose = true;
                break;

            case 'h':
            default:
                usage();
                break;
            }
        }

        if (serialBaud == -1)
            usage();

        new Simulator( serialPort, serialBaud, verbose);
    }

    protected static void usage()
    {
        System.err.println("usage: BrivaRa.simulator [-v] -s serial-port:baud}\n  baud - 1200, 2400, 4800, 9600, 19200, 38400}");
        System.exit(1);
    }

    /**
     * Looks up the port, opens it with a 2000 ms timeout, gets its output stream, and sets the
     * baud with 8 data bits, 1 stop bit and no parity. Each failure becomes a SimulatorException.
     */
    protected void initSerialPorts()
        throws SimulatorException
    {
        try
        {
            serialCommPortId = CommPortIdentifier.getPortIdentifier(serialPortName);
        }
        catch (NoSuchPortException e)
        {
            throw new SimulatorException("Unable to open the serial port " + serialPortName + ", " + e);
        }

        try
        {
            serialPort = (SerialPort)serialCommPortId.open("BrivaRa.sender", 2000);
        }
        catch (PortInUseException e)
        {
            throw new SimulatorException("Port already in use:" + serialPortName + ", " + e);
        }

        try
        {
            serialOut = serialPort.getOutputStream();
        }
        catch (IOException e)
        {
            throw new SimulatorException("Error accessing input stream for " + serialPortName + ", " + e);
        }

        try
        {
            serialPort.setSerialPortParams(serialBaud, 8, 1, 0);
        }
        catch (UnsupportedCommOperationException e)
        {
            throw new SimulatorException ("Error setting serial port parameters for " + serialPort + ", " + e);
        }
    }
}
