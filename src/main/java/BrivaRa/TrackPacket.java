package BrivaRa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Vector;

/**
 * The TrackPacket class contains a single, complete packet of data from a sensor or data source.
 * It can be built from a delimited string of the form
 *    filler;year;month;day;time;value;value;...
 * where the values after the time become the vars vector.
 * 
 * The strings can arrive in several ways, for example over UDP.
 * Once the string sits in a buffer, it can easily be passed to the TrackPacket class
 * to be turned into a series of datapoints for further work.
 * 
 */
public class TrackPacket implements Serializable {
   /**
    * Calendar fields as received; when built by main, month is Calendar.MONTH, so January is 0.
    */
   public int year, month, day;
   public long time;
   public Vector vars;
   /**
    * Always 99 after either constructor; parse reads the first field but never stores it.
    */
   public int filler;
   

   public TrackPacket(byte[] buf, int length) {
      vars = new Vector();
      filler = 99;
      // Decodes with the platform default charset and only up to length, so stale bytes past the
      // datagram are ignored.
      String dataLine = new String(buf,0,length);
      parse(dataLine);
   }
   
   public TrackPacket(int year, int month, int day, long time, Vector vars) {
      this.vars = new Vector();
      filler = 99;
      this.year = year;
      this.month = month;
      this.day = day;
      this.time = time;
      // Copies the elements into a new Vector, so later changes to the caller's list do not alter
      // this packet.
      for (int i=0; i<vars.size(); ++i) {
         this.vars.add(vars.get(i));
      }
   }
   
   protected void parse(String dataLine) {
      // Numbers are read using the default locale's decimal and grouping symbols.
      DecimalFormat df = new DecimalFormat();
      ParsePosition p = new ParsePosition(0);
      Vector numbers = new Vector();
      
      int i=0;
      for (; ;) {
         Number d = df.parse(dataLine, p);
         // Stops at the first field that is not a number, so an empty field or two delimiters in a
         // row end the list early.
         if (p.getErrorIndex()==-1) {
             numbers.add(d);
             // skip the single delimiter character after each number
             p.setIndex(p.getIndex()+1);
         } else {
            break;
         }
      }
      // Index 0 is the filler field. Fewer than five numbers makes get throw
      // ArrayIndexOutOfBoundsException.
      year = ((Number)numbers.get(1)).intValue();
      month = ((Number)numbers.get(2)).intValue();
      day = ((Number)numbers.get(3)).intValue();
      time = ((Number)numbers.get(4)).longValue();
      // Every number after the time becomes a var, e.g. "99;2024;5;1;1000;3.5;7;" gives vars [3.5,
      // 7].
      for (i=5; i<numbers.size(); ++i) {
         vars.add(numbers.get(i));
      }
   }

   public double getTime() { 
      return time;
   }
   
   public int getYear() { return year; }
   public int getMonth() { return month; }
   public int getDay() { return day; }

   public float getValue(int pos) { 
      return ((Number)vars.get(pos)).floatValue();
   }
   
   public long getTimeLong() { return time; }

   public String toString() {
      String dataLine = "";
      // Every field, including the last var, is followed by ';'.
      dataLine = filler + ";" + year + ";" + month + ";" + day + ";"
            + time + ";";
      for (int i=0; i<vars.size(); ++i) {
         dataLine = dataLine + vars.get(i) + ";";
      }
      return dataLine;
   }
   
   public static void main(String[] args) throws IOException {
      Vector vars = new Vector();
      Float f = new Float(1234.56e9f);
      for (int i=0; i<12; ++i) vars.add(f);
      Calendar now = Calendar.getInstance();
      // Shows how the serialized size compares with the string form for twelve float values.
      TrackPacket t = new TrackPacket(now.get(Calendar.YEAR),
            now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
            now.getTimeInMillis(), vars);
      
      ByteArrayOutputStream d = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(d);
      
      out.writeObject(t);
      System.out.println(t);
      System.out.println(d.size() + " bytes in serialized TrackPacket");
      System.out.println(t.toString().length() + " bytes in string form");
   }
}
