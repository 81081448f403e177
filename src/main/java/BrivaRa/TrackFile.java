/*
 * Wraps a netCDF file whose records run along an unlimited time dimension. The constructor opens
 * the named file; if that throws an IOException, it defines a new file with a time variable, six
 * date and time fields and one float variable per AsciiParmsInfo entry, all with fill values.
 * Either way, the record index starts at the current length of time. For each record, bumpTime
 * appends a time value and store then writes fields at the same index; flush and close pass
 * through to the file.
 */
package BrivaRa;

import java.io.IOException;

import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

/**
 * A class to store aircraft data values.
 */
public class TrackFile
{
protected String
    fileName;

/**
 * The time variable; its length along the unlimited dimension gives the index of the next record.
 */
protected Variable
    timeVar;

/**
 * One-element arrays reused for every write, so store and bumpTime allocate nothing per value.
 */
protected ArrayFloat.D1
    f1 = new ArrayFloat.D1(1);

protected ArrayDouble.D1
    d1 = new ArrayDouble.D1(1);

protected NetcdfFileWriteable
    ncFile;

/**
 * Written as the global history attribute of newly created files.
 */
protected String
    cvsId = "$Id: TrackFile.java,v 1.19 2002/05/24 16:30:34 jdoe Exp $";

/**
 * Set only when a new file is defined, and addVariable depends on it.
 */
protected Dimension
    timeDim;

protected AsciiParmsInfo apInfo;
/**
 * Record index shared by store and bumpTime, passed as the write origin to ncFile.write.
 */
protected int []
    currentIndex = new int[1];

 /**
  * Used as _FillValue and missing_value for every variable, so cells that were never written read
  * back as this value.
  */
 public static final double MISSING_VALUE = -9.999e9;

public TrackFile (String fileName, AsciiParmsInfo apInfo)
{
    this.fileName = fileName;
    this.apInfo = apInfo;

    try
    {
        /* create file if necessary */
        ncFile = new NetcdfFileWriteable(fileName);
    }
    catch (IOException e)
    {
        Float floatFill = new Float(MISSING_VALUE);
        Double doubleFill = new Double(MISSING_VALUE);
        
        ncFile = new NetcdfFileWriteable();
        ncFile.setName(fileName);
        // With fill on, a record cell that is not written, such as a parameter missing from a
        // packet, holds the fill value.
        ncFile.setFill(true);

        // time is the unlimited dimension, so records can be appended.
        timeDim = ncFile.addUnlimitedDimension("time");

        String timeName = "time";
        addVariable (timeName, double.class);
        ncFile.addVariableAttribute (timeName, "units", "seconds since 1970-1-1 0:00:00 0:00");
        ncFile.addVariableAttribute (timeName, "_FillValue", doubleFill);
        ncFile.addVariableAttribute (timeName, "missing_value", doubleFill);

        //   add variables which come from the ADS header record
        String hourName = "HOUR";
        addVariable (hourName, float.class);
        ncFile.addVariableAttribute (hourName, "units", "hours");
        ncFile.addVariableAttribute (hourName, "_FillValue", floatFill);
        ncFile.addVariableAttribute (hourName, "missing_value", floatFill);

        String minuteName = "MINUTE";
        addVariable (minuteName, float.class);
        ncFile.addVariableAttribute (minuteName, "units", "minutes");
        ncFile.addVariableAttribute (minuteName, "_FillValue", floatFill);
        ncFile.addVariableAttribute (minuteName, "missing_value", floatFill);

        String secondName = "SECOND";
        addVariable (secondName, float.class);
        ncFile.addVariableAttribute (secondName, "units", "seconds");
        ncFile.addVariableAttribute (secondName, "_FillValue", floatFill);
        ncFile.addVariableAttribute (secondName, "missing_value", floatFill);

        String yearName = "YEAR";
        addVariable (yearName, float.class);
        ncFile.addVariableAttribute (yearName, "units", "year");
        ncFile.addVariableAttribute (yearName, "_FillValue", floatFill);
        ncFile.addVariableAttribute (yearName, "missing_value", floatFill);

        String monthName = "MONTH";
        addVariable (monthName, float.class);
        ncFile.addVariableAttribute (monthName, "units", "month");
        ncFile.addVariableAttribute (monthName, "_FillValue", floatFill);
        ncFile.addVariableAttribute (monthName, "missing_value", floatFill);

        String dayName = "DAY";
        addVariable (dayName, float.class);
        ncFile.addVariableAttribute (dayName, "units", "day");
        ncFile.addVariableAttribute (dayName, "_FillValue", floatFill);
        ncFile.addVariableAttribute (dayName, "missing_value", floatFill);

        //  add variables which come from the AsciiParm array
        for (int i = 0; i < apInfo.getSize(); i++)
        {
            // One float variable per AsciiParmsInfo entry, with that entry's units and
            // description.
            String parmName = apInfo.getName(i);
            addVariable (parmName, float.class);
            ncFile.addVariableAttribute (parmName, "units", apInfo.getUnits(i));
            ncFile.addVariableAttribute (parmName, "long_name", apInfo.getDescription(i));
            ncFile.addVariableAttribute (parmName, "_FillValue", floatFill);
            ncFile.addVariableAttribute (parmName, "missing_value", floatFill);
        }
        
        ncFile.addGlobalAttribute ("history", cvsId);
        
        // Writes the defined header to disk; a failure exits the JVM with status 1.
        try { ncFile.create(); }
        catch(IOException createError)
        {
            System.err.println
                ("can't create ncFile(" + fileName + "): " + createError);
            System.exit(1);
        }
    }
    timeVar = ncFile.findVariable ("time");
    // 0 for a new file. For a reopened file with 120 records it is 120, so writes append rather
    // than overwrite.
    currentIndex[0] = timeVar.getShape()[0];
}
/* Add a variable under the unlimited time dimension */
protected void addVariable(String name, Class componentType)
{
    ncFile.addVariable(name, componentType, new Dimension[] {timeDim});
}

/**
 * Writes value into variable name at the current record. Errors are printed, not thrown. Call it
 * after bumpTime for the same record.
 */
public void store (String name, float value)
{
    try
    { f1.set(0, value); ncFile.write(name, currentIndex, f1); }
    catch (IOException | InvalidRangeException e)
    { System.err.println("error writing to ncFile: " + e); }
}

/**
 * Moves the index to the current time length and writes value there, which grows the unlimited
 * dimension by one. Example: with 5 records, the time goes to index 5, and later store calls for
 * the same packet also write index 5.
 */
public void bumpTime(String name, double value)
{
    currentIndex[0] = timeVar.getShape() [0];
    try
    { d1.set(0, value); ncFile.write(name, currentIndex, d1); }
    catch (IOException | InvalidRangeException e)
    { System.err.println("error writing to ncFile: " + e); }
}

public void close()
{
    try {ncFile.close(); }
    catch (IOException e)
    { System.err.println("error closing ncFile: "); }
}

public void flush()
{
    try { ncFile.flush(); }
    catch (IOException e)
    { System.err.println("error flushing ncFile: " + e); }
}

}
