/*
 * Builds identifiers by feeding a per-call unique string into one shared Md5 instance and
 * returning its string digest. The unique string joins the path of a temp file made at class load,
 * a GMT start time, a hex counter and the local host address. Both public methods hold the same
 * mutex while building the string and using the Md5 instance, and the debug variant also returns
 * the raw string. Time comes from ClockWorks, so a clock set there before class load shapes the
 * file name and start time.
 */
package com.milavel.snowflake;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class Snowflake
{
    public static String generateId()
    {
        String id = null;

        synchronized ( mutex )
        {
            String uniqueString = generateUniqueString();

            md5.setMessage( uniqueString );
            md5.processString();
            id = md5.getStringDigest();
        }

        return id;
    }


    public static SnowflakeInfo debugGenerateId()
    {
        String id = null;
        String uniqueString = null;

        synchronized ( mutex )
        {
            uniqueString = generateUniqueString();

            md5.setMessage( uniqueString );
            md5.processString();
            id = md5.getStringDigest();
        }

        return new SnowflakeInfo( id, uniqueString );
    }




    //
    // note:
    //   unique string is built from the process marker file,
    //   the start time, a running counter and the host address.
    //
    protected static String generateUniqueString()
    {
        long currentCount = 0;

        //
        // note:
        //    when the counter is about to overflow, take a new
        //    start time and restart the counter.
        //
        if ( Snowflake.count == Long.MAX_VALUE )
        {
            // At Long.MAX_VALUE the counter restarts at zero with a new start time instead of
            // wrapping to a negative value.
            startTime = getCurrentDateTime();
            Snowflake.count = 0;
        }

        // Post-increment gives this call the current value, e.g. a count of 10 appears as "a" and
        // leaves count at 11.
        currentCount = Snowflake.count++;

        String uniqueString =
            Snowflake.processID +
            "-" +
            Snowflake.startTime +
            "-" +
            Long.toString( currentCount, 16 ) +
            "-" +
            Snowflake.address;

        return uniqueString;
    }


    protected static String getCurrentDateTime()
    {
        try
        {
            Clock clock = ClockWorks.getClock();

            long time = clock.getTime();
            // The pattern gives the full month name, day, year, 24-hour time and zone, and the
            // calendar set below fixes the zone to GMT.
            SimpleDateFormat formater = new SimpleDateFormat( "MMMM dd, yyyy, HH:mm:ss z" );

            Calendar cal = Calendar.getInstance();
            cal.setTimeZone( TimeZone.getTimeZone( "GMT+00:00" ) );
            formater.setCalendar( cal );

            String timeStr = formater.format( new Date( time ) );

            return timeStr;
        }
        catch ( Exception ex )
        {
            // Any failure, including an IOException from a custom clock, is rethrown unchecked
            // carrying only the cause's text.
            throw new RuntimeException( ex.toString() );
        }
    }


    private static String getUniqueFilePath() throws IOException
    {
        long time = ClockWorks.getClock().getTime();

        Date date = new Date( time );
        SimpleDateFormat dateFormatter = new SimpleDateFormat( "MM-dd-yyyy_HH.mm.ss.SSS" );
        String formatedDate = dateFormatter.format( date );

        // The prefix is the clock time to the millisecond, createTempFile adds its own random part
        // before the suffix, and the file is deleted when the JVM exits.
        File unique = File.createTempFile( formatedDate + "_", ".jvm" );
        unique.deleteOnExit();

        FileOutputStream out = new FileOutputStream( unique );

        // hold the file open until the clock has moved on
        while ( System.currentTimeMillis() == time )
        {
        }

        out.close();

        return unique.getAbsolutePath();
    }




    private static Object mutex = new Object();

    private static Md5 md5 = new Md5();

    private static String processID = "";

    private static String startTime = "";
    private static long count = 0;

    private static String address = "";


    static
    {
        try
        {
            // A failure here aborts class initialisation, so no identifier can be generated.
            processID = getUniqueFilePath();
        }
        catch ( java.lang.Exception ex )
        {
            throw new RuntimeException( ex.toString() );
        }


        startTime = getCurrentDateTime();


        try
        {
            InetAddress inetaddr = InetAddress.getLocalHost();

            address = inetaddr.getHostAddress();
        }
        catch ( UnknownHostException ex )
        {
            throw new RuntimeException( "an IP address is required to generate unique identifiers" );
        }
    }
}
