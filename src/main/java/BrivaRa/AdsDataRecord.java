package BrivaRa;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/*
 * Data record parsed from a line of ADS text.  Assumes precision is
 * unknown/variable and there is a date time field at the beginning of the
 * data.
 */

public class AdsDataRecord {
	String text;
    /**
     * Order matters: parse() stores the first six numbers of a line under these keys by position.
     */
    static String[] datetime = {"YYYY","MN","DD","HH","MM","SS"};
    HashMap        map = new HashMap();
    Vector         vars = new Vector();
    /**
     * Shared by all records, so the latest constructor call sets the field count that every
     * record's parse() and toString() use.
     */
    static int     asciiparms;
    int			   staticparms = 6;
    TimeZone       tzGMT = TimeZone.getTimeZone("GMT");
    static DecimalFormat decFmt = new DecimalFormat();

	static {
		decFmt.applyPattern("0.######E00");
		
	}
    public AdsDataRecord(String t, int p) {
        text = t;
        // Must be set before parse(), which checks the number count against it.
        asciiparms=p;
        parse();
    }

    public AdsDataRecord(int p) {
        asciiparms = p;
        Calendar gdt = Calendar.getInstance();
        gdt.setTimeZone(tzGMT);

        // invent a date/time
        fmt.applyPattern("00");
        text = new String("");
        text += fmt.format(gdt.get(Calendar.YEAR)) + "/";
        text += fmt.format(1+gdt.get(Calendar.MONTH)) + "/";
        text += fmt.format(gdt.get(Calendar.DATE)) + " ";
        text += fmt.format(gdt.get(Calendar.HOUR_OF_DAY)) + ":";
        text += fmt.format(gdt.get(Calendar.MINUTE)) + ":";
        text += fmt.format(gdt.get(Calendar.SECOND));

        // now throw in text - hopefully parsable - data
        for (int i = 0; i < p; i++) {
            text += makeRandomText(0f, 200f);
        }
        parse();
    }

    /**
     * produces a random value formatted like an ADS field, e.g. " 0.123456E+02".
     */
    protected String makeRandomText( float lowend, float highend ){
        // A pattern with no integer digit gives ".123456E02" for 12.3456; the lines below add the
        // leading "0", move any minus sign and prefix a space to separate fields.
        fmt.applyPattern(".000000E00");
        String str = fmt.format(Util.randomData(lowend,highend));
        if (str.charAt(0) == '.') {
            str = " 0" + str;
        } else {
            str = " -0" + str.substring(1);
        }
        // insert plus sign after the E, unless the exponent is negative
        int e = str.indexOf('E') + 1;
        if (str.charAt(e) != '-') {
            str = str.substring(0,e) + "+" + str.substring(e);
        }
        return str;
    }

    
    protected void parse() {
    
        DecimalFormat   psrFmt = new DecimalFormat();
        ParsePosition   pos = new ParsePosition(0);
        Number          num;
        Vector          tmpvars = new Vector();

        // at the moment, just clumsily parse a line returning numbers, but
        // not yet prepared to obtain all info from the line, nor to keep track
        // of mixed data types

        String ltext = new String(text);

	// DecimalFormat only recognises an upper-case "E" as the exponent.
	ltext = ltext.replace('e','E');
	// strip plus signs, which the parser does not accept
	int i = 0;
	do {
		if ((i = ltext.indexOf("+")) > -1) {
			ltext = ltext.substring(0,i) + ltext.substring(i+1);
		}
	}  while (i > -1);
	
	// parse() returns null when no number starts at pos, which ends the loop.
	while ((num = psrFmt.parse(ltext, pos)) != null){
		int idx = pos.getIndex();
		if (pos.getErrorIndex() != -1) break;
		tmpvars.add( num);
		// Skips exactly one separator ("/", ":" or a space); two separators in a row stop parsing
		// at the second one.
		pos.setIndex(idx + 1); // otherwise, hangs on reading the space
	}

		// if size isn't what it is supposed to be, someone forgot a field.
		if (tmpvars.size() == asciiparms + staticparms) {
		    // first 6 of these are actually date/time variables
			// map these into a map object
			for ( i = 0; i < staticparms; i++ ) {
				map.put(datetime[i], tmpvars.get(i));
			}
			
			// Values are kept only when the count matches exactly; otherwise map and vars stay
			// empty and every getValue() reports the value as missing.
			for (i = staticparms; i < asciiparms+staticparms; i++) {
				vars.add(tmpvars.get(i));
			}
		}
		return;
	}
    public String raw() {
        return text;
    }

    /**
     * Shared by all instances and used by both the constructor and makeRandomText().
     */
    static protected DecimalFormat fmt;

    static {
        fmt = new DecimalFormat();
    };

    public String toString() {
        // A line that failed to parse prints as an empty string.
        if (map.isEmpty()) {
            return "";
        }

        String returnVal = "";

        // missing values leave their field empty
        try {
			returnVal = returnVal.concat(String.valueOf(getValue(datetime[0])));
		} catch (ValueMissingException e) {}
        for (int i = 1; i < staticparms; i++) {
        	returnVal = returnVal.concat(",");
        	try {
				returnVal = returnVal.concat(String.valueOf(getValue( datetime[i])));
			} catch (ValueMissingException e) {}
        }
        

        for(int i = staticparms; i < asciiparms+staticparms; i++) {
            returnVal = returnVal.concat(",");
            try {
                // Data values are indexed from 0, after the six date/time fields.
                returnVal = returnVal.concat(String.valueOf(getValue(i - staticparms)));
            } catch ( ValueMissingException e ) {
                // don't do anything
            }
        }
        return returnVal;
    }

    /**
     * data is returned as float, because it was the lowest common denominator.  Int is more space
     * efficient, but without the logic to tell the former from the latter, float is just as good.
     *
     * @return float		the value from the defined object; cast this to anything you want.
     * @exception ValueMissingException the thing you've asked for doesn't exist
     */
    protected float getValue( int i ) throws ValueMissingException {
        // A non-empty record holds exactly asciiparms values, so i must be below that.
        if (vars.isEmpty()) {
            throw new ValueMissingException("adsDataPacket:getValue() value missing for " + i);
        }
        Number n = (Number) vars.get(i);
        return n.floatValue();
    }

    protected int getValue( String s ) throws ValueMissingException {
        if (map.isEmpty()) {
            throw new ValueMissingException("adsDataPacket:getValue() value missing for " + s);
        }
        // s must be one of the datetime keys.
        Number n = (Number)map.get(s);
        return n.intValue();
    }


	/**
	 * return the time as seconds available in the datafile.  Time of
	 * original ADS plug-in version is HH:MM:SS with no date.  This converts the
	 * time to seconds.
	 */
    public long getSeconds() throws ValueMissingException {
		// Only the time of day counts; e.g. 12:34:56 gives 12*3600 + 34*60 + 56 = 45296.
		long rslt = getValue("HH") * 60 * 60;
		rslt += getValue("MM") * 60;
		rslt += getValue("SS");

		return rslt;
    }

	/**
	 * returns the date associated with the input file.
	 */
    public int getYear() throws ValueMissingException {
        return getValue("YYYY");
    }
    public int getMonth() throws ValueMissingException {
        return getValue("MN");
    }
    public int getDay() throws ValueMissingException {
        return getValue("DD");
    }


	public Vector getData() throws ValueMissingException {
        return vars;
    }


    // ***************************************************************************

    /**
     * for testing purposes only
     */
    public static void main(String[] args) {
        // asciiparms is still 0 here, so the record holds only the invented date/time.
        AdsDataRecord r = new AdsDataRecord(AdsDataRecord.asciiparms);
        System.out.println(r.raw());
        System.out.println(r);

        // Parses the generated text back, to show that formatting and parsing agree.
        r = new AdsDataRecord(r.raw(),AdsDataRecord.asciiparms);
        System.out.println(r.raw());
        System.out.println(r);
    }
}
