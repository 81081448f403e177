package BrivaRa;

import java.util.Random;

/**
 * Utility functions for use in BrivaRa package
 *
 */
public class Util {
   
   /**
    * If given a string in the form label:value,  returns the two parts.
    *   Otherwise returns empty strings in both parts.
    */
   public static String[] parsePair(String arg) {
      String[] s = new String[2];
      s[0] = "";
      s[1] = "";
      int colonAt = arg.indexOf(':');
      // A colon at index 0 (empty label) is treated like no colon at all.
      if (colonAt<1) return s;  // return empty strings if there's no colon
      s[0] = arg.substring(0,colonAt);
      // Splits at the first colon only, so "a:b:c" gives "a" and "b:c".
      s[1] = arg.substring(colonAt+1);
      return s;
   }
   
   /** Parse string for pair, return right value if it's an int, otherwise -1.
    * 
    * @param s
    *     String to parse
    * @return
    *     Right value as an int, or -1 if string isn't a pair or 
    *        right doesn't parse into an int.
    */
   public static int pairRightInt(String s) {
      String rightString = parsePair(s)[1];
      if (rightString.equals("")) return -1;
      try {
         // A right side of "-1" also returns -1, which callers cannot tell apart from failure.
         return Integer.parseInt(rightString);
      } catch (NumberFormatException e) {
         return -1;
      }
   }
   
   
   /** Return valid baud rate.
    *    If the given baud string is unacceptable, return -1;
    */
   public static int getBaud(String spec) {
      // For example "baud:9600" gives 9600, while "baud:300" or "9600" gives -1.
      int baud = pairRightInt(spec);
      switch (baud) {
      case 1200:
      case 2400:
      case 4800:
      case 9600:
      case 19200:
      case 38400:
         break;
      default:
         baud = -1;
      }
      return baud;
   }
   
   
   
   protected static Random random = new Random();
   
   /** Generate a random data point.
    *   This can be used to simulate incoming data so the code can be tested
    *   without a real analog stream of values.
    * @param min
    *   Lower end of range of values to generate
    * @param max
    *   Upper end of range of values to generate
    * @return
    *   Gaussian random value centered in the range
    */
   public static double randomData(double min, double max) {
      double range = max-min;
      double center = (min+max)/2;
      double spread = range * random.nextGaussian();
      // Standard deviation is range/5, e.g. min 0, max 10 gives center 5, sd 2; results are not
      // clamped and can fall outside the range.
      return center + spread / 5;
   }
}
