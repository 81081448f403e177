package BrivaRa;

/**
 * This exception occurs when the Sender cannot start or
 * cannot go on, e.g. a serial port or socket that fails
 */
public class SenderException extends Exception {

   public SenderException(String msg) {
      super(msg);
   }

}
