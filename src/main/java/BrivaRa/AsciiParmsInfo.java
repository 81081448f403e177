package BrivaRa;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * AsciiParmsInfo.java
 * read in a list of parameters / units from a file
 */

public class AsciiParmsInfo {
	
	protected String infile;
    protected BufferedReader indata;
    protected Vector names = new Vector();
    protected Vector units = new Vector();
    protected Vector descriptions = new Vector();
    
    /**
     * Prevents construction without a file name.
     */
    private AsciiParmsInfo() {}

    public AsciiParmsInfo(String infile) {
        String data = null;
        BufferedReader indata = null;
        this.infile = infile;   
        try {
            indata = new BufferedReader(new FileReader(infile));
        } catch (FileNotFoundException e) {
            System.out.println("File not found " + infile);
            return;
        }

        // read items from input file and place in vector
        try {
            while ((data = indata.readLine()) != null) {
                // Fixed columns: name 0-10, units 12-18, description 20-78; columns 11 and 19 are
                // skipped, and each line needs at least 79 characters.
                names.add(data.substring(0,11).trim());
                units.add(data.substring(12,19).trim());
                descriptions.add(data.substring(20, 79).trim());
            }
        } catch (IOException e) {
            System.out.println("End of data in file");
        }
        try { indata.close(); } catch (IOException e) { }
    }

    /**
     * returns the size of the vectors
     */
    public int getSize() {
        return names.size();
    }

    /**
     * getName()
     * returns name at position 'pos'
     */
    public String getName(int pos) {
        return names.elementAt(pos).toString();
    }

    /**
     * getUnits()
     * returns units at position 'pos'
     */
    public String getUnits(int pos) {
        return units.elementAt(pos).toString();
    }

    /**
     * getDescription()
     * returns description of param
     */
    public String getDescription(int pos) {
        return descriptions.elementAt(pos).toString();
    }
}
