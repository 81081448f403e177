/*
 * Receives track packets over UDP on a local port and, for each one, optionally stores its date,
 * time and parameter values through a TrackFileCycler, prints it, and forwards the datagram to
 * every configured relay. main turns command-line options into a port, relay list, parameter file
 * and file settings; the constructor then opens relay sockets and enters the receive loop, which
 * only ends through System.exit. Parameter names from the AsciiParmsInfo file are matched to
 * packet values by index. saveday carries the last written day between packets so the cycler hears
 * of each date change.
 */
package BrivaRa;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * a UDP consumer which gets data from a UDP stream and optionally
 * writes it to netcdf files.
 */
public class Consumer {

    DatagramSocket sourceSocket;
    protected int localPort;

	/**
	 * One forwarding target: main fills host and port from a -r option, and initRelays later
	 * resolves address and opens socket.
	 */
	protected static class Relay {
		protected int port;
		protected InetAddress address;
		protected DatagramSocket socket;
		protected String host;
	}
    
    protected boolean verbose = false;
    protected TrackFileCycler trackFileCycler = null;
    SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
    protected static int valueMissingCount = 0;
	protected Vector relays;
	protected int saveday;
	protected AsciiParmsInfo apinfo;
	protected boolean dc8;


	/**
	 * Consumer(): main sets up vars from command line,
	 * this does the work
	 */
    public Consumer(int localPort, boolean dc8, Vector relays, String filePrefix, int timeDelta, String asciiparmsFile, boolean verbose)
		throws UnknownHostException,SocketException {
		
		dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Zero matches no real day of month, so the first written packet always calls setDate.
		saveday=0;
        System.out.println("Consumer: started at "+new Date());

		this.dc8 = dc8;

		this.relays = relays;
		
        this.localPort = localPort;
        this.verbose = verbose;

        apinfo = new AsciiParmsInfo(asciiparmsFile);


		// A null or empty prefix leaves trackFileCycler null, which makes consume skip file
		// writing.
		if (filePrefix != null && !filePrefix.equals("")) {
			trackFileCycler = new TrackFileCycler(filePrefix, timeDelta, apinfo);
		}
		initRelays();
        // consume loops forever, so the constructor never returns normally.
        consume();
    }
    
    /**
     * consume() -- main loop
     * creates UDP consumer, loops for ever picking
     * up packets
     */
    protected void consume() {
        if (verbose) System.out.println("listening on port " + localPort);

        TrackUdp trackStream = new TrackUdp(localPort, verbose);
        
		// Each packet is written, printed, then relayed in that order; an IOException from any
		// step prints and exits with status 1.
		while (true) {
			TrackPacket t;
	    
			try {
				t = trackStream.getTrackPacket();
				if (trackFileCycler != null) writeTrackFile(t);
				if (verbose) verboseOutput(t);
				if (relays.size() > 0) sendRelays(trackStream.datagramPacket());
			} catch (IOException e) {
				System.out.println(e);
				System.exit(1);
			}
		}
    }
	
	/**
	 * One DatagramPacket is retargeted and resent for each relay; a failed send is ignored so
	 * later relays still get the data.
	 */
	protected void sendRelays(DatagramPacket dgpacket) {
		for (int i = 0; i < relays.size(); i++) {
			Relay r = (Relay) relays.get(i);
			dgpacket.setAddress(r.address);
			dgpacket.setPort(r.port);
			try {
				r.socket.send(dgpacket);
			} catch (IOException e) {
			}
		}
	}
	

    protected void writeTrackFile(TrackPacket packet) {

		int year = packet.getYear();
		int month = packet.getMonth();
		int day = packet.getDay();

			double fixedTime;
			if (!dc8) {
				fixedTime = packet.getTimeLong();
			}
			else {
				fixedTime = fixDate(packet.getTimeLong());
			}

			// month-1 converts the packet's 1-based month to Calendar's 0-based month.
			if (saveday != packet.getDay()) {
				trackFileCycler.setDate(year,month-1,day);
			}

			// Only the hour, minute and second of fixedTime are kept; the date is replaced by the
			// packet's own, e.g. 90061 s becomes 01:01:01 on the packet's year, month and day.
			Calendar adscal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			long timeMillis = ((long)fixedTime) * 1000;
			adscal.setTime(new Date(timeMillis));
			int adshour = adscal.get(Calendar.HOUR_OF_DAY);
			int adsminute = adscal.get(Calendar.MINUTE);
			int adssecond = adscal.get(Calendar.SECOND);
			adscal.set(year,month-1,day);
			fixedTime = adscal.getTimeInMillis() / 1000;

			trackFileCycler.bumpTime("time", fixedTime);	
			trackFileCycler.store("YEAR", year);
			trackFileCycler.store("MONTH", month);
			trackFileCycler.store("DAY", day);
			trackFileCycler.store("HOUR", adshour);
			trackFileCycler.store("MINUTE", adsminute);
			trackFileCycler.store("SECOND", adssecond);

			// The i-th name in the parameter file is stored with the packet's i-th value.
			for (int i=0; i < apinfo.getSize(); i++) {
				trackFileCycler.store(apinfo.getName(i),packet.getValue(i));
			}
		saveday = day;
    }

	/**
	 * Shifts the timestamp by a day when it is more than twelve hours
	 * away from the current time.
	 */
	protected double fixDate(long timeStamp) {
		Date current = new Date();
		long diff= timeStamp-(current.getTime()/1000);
		if (diff < -1*60*60*12) {
			System.out.println("date has been adjusted forward");
			return timeStamp + (60*60*24);
		} else if (diff > 60*60*12) {
			System.out.println("date has been adjusted backward");
			return timeStamp - (60*60*24);
		} else 
			return timeStamp;
	}

    protected void verboseOutput(TrackPacket packet) {
        // The 1000L factor makes the seconds-to-milliseconds product a long.
        Date packetTime = new Date(1000L * packet.time);
        System.out.print(dateFmt.format(packetTime) + ":");
		
        System.out.println(packet.toString());
    }


    protected void initRelays() throws UnknownHostException,SocketException {
		// i advances only after a socket is created; a failure is rethrown as a SocketException
		// naming the host, ending the loop.
		for (int i=0; i < relays.size(); ) {
			// per relay initialization
			Relay r = (Relay)relays.get(i); 
			r.address = InetAddress.getByName(r.host);
			try {
				r.socket = new DatagramSocket();
				i++;
				continue;  // if no exception occurs, go on to the next relay
			} catch (SocketException e) {
				throw new SocketException("Problem creating DataGramSocket for " + r.host + ", " + e);
			}
		}
    }

	protected static void usage() {
		System.err.println(
		"usage: BrivaRa.consumer\n" +
		"-p local port\n" +
		"-v (verbose)\n" +
		"-r relay-host:relay-port (multiple allowed)\n" + 
		"-j asciiparmsfile\n" +
		"-8 (data is from the DC8)\n" +
		"[-n netcdf-file-prefix -t time-delta(minutes)] (if netcdf is desired)");

		// usage always exits with status 0, even after bad input.
		System.exit(0);
	}

    public static void main(String[] args)
	throws UnknownHostException,SocketException  {
		// Options followed by a colon take an argument: p, j, n, t and r.
		Getopt g = new Getopt("BrivaRa.consumer", args, "p:j:hvn:t:r:8");
		int c;
		int localPort = -1;
		boolean verbose = false;
		String filePrefix = "";
		int timeDelta = -1;
		Vector relays = new Vector();
		boolean dc8 = false;
		String apFile = null;

		while ((c = g.getopt()) != -1) {
			switch(c) {
				case 'p':
					localPort = Integer.parseInt(g.getOptarg());
					break;
				case 'v':
					verbose = true;
					break;
				case '8':
					dc8 = true;
					break;
				case 'j':
					apFile = g.getOptarg();
					break;
				case 'n':
					filePrefix = g.getOptarg();
					break;
				case 't':
					DecimalFormat fmt = new DecimalFormat();
					try {
						// The -t value is parsed as a number and truncated to an int; unparsable
						// text ends in usage.
						timeDelta = fmt.parse(g.getOptarg()).intValue();
					} catch (ParseException e) {
						usage();
					}
					break;
				case 'r': {
					String argPair = g.getOptarg();
					String relayHost = Util.parsePair(argPair)[0];
					int relayPort = Util.pairRightInt(argPair);
					// An empty host or a port of -1 from the pair parser counts as a bad -r
					// argument.
					if (relayHost.equals("") || relayPort == -1) usage();

					Relay r = new Relay();
					r.host = relayHost;
					r.port = relayPort;
					relays.add(r); }
					break;
				case 'h':
				default:
					usage();
			}
		}

		// couple of checks
		if (localPort == -1) usage();
		// A file prefix requires a time delta of at least one minute.
		if ((!filePrefix.equals("")) && (timeDelta < 1)) usage();

        new Consumer(localPort,dc8, relays, filePrefix, timeDelta, apFile, verbose);
    }
}
