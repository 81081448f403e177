/*
 * Binds a UDP socket to a local port once, then each getTrackPacket call blocks for one datagram
 * and parses its bytes into a TrackPacket. Every receive reuses the same buffer, so the packet
 * returned by datagramPacket() holds only the latest datagram.
 */
package BrivaRa;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Receives TrackPackets over UDP
 */
public class TrackUdp {

   protected DatagramSocket sourceSocket;

   protected int localPort;

   /**
    * Datagrams longer than this are truncated to fit the buffer.
    */
   protected static int buffersize = 400;

   protected byte[] buffer;

   protected DatagramPacket datagramPacket;

   protected boolean verbose;

   TrackUdp(int portNumber, boolean verbose) {
      this.buffer = new byte[buffersize];
      localPort = portNumber;
      this.verbose = verbose;

      try {
         // The socket is created unbound so address reuse can be set before bind.
         sourceSocket = new DatagramSocket(null);
         sourceSocket.setReuseAddress(true);
         sourceSocket.bind(new InetSocketAddress(localPort));

      } catch (SocketException e) {
         System.out.println("Error creating or binding incoming socket:");
         System.out.println(e);
         // Exiting here means the constructor never returns with a null socket.
         System.exit(1);
      }
   }

   /**
    * Read from datagramPacket and turn into usable form
    * 
    * @return
    *     the packet parsed from the received datagram
    * @throws IOException
    *     if receiving from the socket fails
    */
   public TrackPacket getTrackPacket() throws IOException {
      datagramPacket = new DatagramPacket(buffer, buffersize);
      sourceSocket.receive(datagramPacket);

      if (verbose) {
         byte[] dataBytes = datagramPacket.getData();
         // The length limits decoding to this datagram, ignoring stale bytes left in the shared
         // buffer.
         String dataLine = new String(dataBytes, 0, datagramPacket.getLength(), "US-ASCII");

         System.out.println("<" + dataLine + ">");
      }
      TrackPacket packet = new TrackPacket(datagramPacket.getData(),
            datagramPacket.getLength());
      return packet;
   }

   public DatagramPacket datagramPacket() {
      return datagramPacket;
   }
}
