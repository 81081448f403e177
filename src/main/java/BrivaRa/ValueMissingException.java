package BrivaRa;

/**
 * This exception occurs when a value expected in a config file
 * setting is missing
 */
public class ValueMissingException extends Exception {

   /**
    * Checked exception, so callers must catch or declare it.
    */
   public ValueMissingException() {
   }

   public ValueMissingException(String msg) {
      super(msg);
   }

}
