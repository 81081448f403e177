package BrivaRa;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A TrackFileCycler is a set of TrackFiles.
 *
 * The TrackFile objects contained in the TrackFileCycler object
 * get replaced in time. Information from a time band gets
 * stored in a single TrackFile.
 *
 * The TrackFileCycler object is initialized with a string
 * fileName prefix and a time intervel (minutes).
 *
 * A new TrackFile object is created whenever a time value
 * greater than the specified time interval is recieved in a bumpTime call.
 *
 * At that point the current TrackFile object is closed.
 *
 * The filename of the created TrackFile object is:
 *
 * fileNamePrefix-yyyy-MM-dd-HHmmss.nc
 */
public class TrackFileCycler
{
protected TrackFile
    trackFile = null;

protected String
    fileNamePrefix;

protected double
    lastTime = 0.0,
    timeDelta;
    
protected AsciiParmsInfo 
    apInfo;

protected int
    year,
    month,
    day;

protected TimeZone
    tz = TimeZone.getTimeZone("GMT");

protected SimpleDateFormat
    dateFmt = new SimpleDateFormat ("yyyy-MM-dd-HHmmss");

public TrackFileCycler(String fileNamePrefix, double timeDeltaMinutes, AsciiParmsInfo apInfo)
{
    dateFmt.setTimeZone(tz);
    this.fileNamePrefix = fileNamePrefix;
    this.timeDelta = timeDeltaMinutes * 60.0;
    this.apInfo = apInfo;
}

/**
 * Starts a new file on the first call, or once at least timeDelta seconds have passed since the
 * previous time. A time earlier than the previous one is treated as a day wrap and gets 86400
 * added. Example: with 60 minutes, or 3600 s, a last time of 86000 and a time of 200 give 86600, a
 * gap of 600, so the same file is kept.
 */
protected void checkTime(double time)
{
    double newTime = time;
    
    if (lastTime > time)
    	newTime += 86400.0;	/* 24hrs * 3600 secs/hr */
    	
    if (trackFile == null || ((newTime - lastTime) >= timeDelta))
    {
        if (trackFile != null)
        {
            trackFile.close();
        }
    
        String fileName = fileNamePrefix;

        /* calculate filename from the given time */
        Calendar cal = Calendar.getInstance(tz);
        // The filename uses the unadjusted time in GMT, so time 0 gives
        // prefix-1970-01-01-000000.nc.
        cal.setTimeInMillis( (long)(time*1000.0) );

        fileName += "-" + dateFmt.format( cal.getTime())+ ".nc"; 
        trackFile = new TrackFile (fileName, apInfo);
        System.out.println("Consumer: created " + fileName + " at " + new Date());
    }
    
    // Stores the raw time, not the wrapped value.
    lastTime = time;
}

public void setDate(int year, int month, int day)
{
    this.year = year;
    this.month = month;
    this.day = day;
}

/**
 * Must run before store for each record, since it may switch files and it opens the record. It
 * flushes after every write.
 */
public void bumpTime(String name, double value)
{
    checkTime(value);
    trackFile.bumpTime(name, value);
    trackFile.flush();
}

/**
 * trackFile is null until the first bumpTime, so store must not be called before it.
 */
public void store(String name, float value)
{ trackFile.store(name, value); trackFile.flush(); }

}
