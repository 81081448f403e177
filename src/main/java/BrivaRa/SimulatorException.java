package BrivaRa;

/**
 * This exception occurs when the Simulator cannot start or
 * cannot go on, e.g. a serial port or socket that fails
 */
public class SimulatorException extends Exception {

   public SimulatorException(String msg) {
      super(msg);
   }

}
