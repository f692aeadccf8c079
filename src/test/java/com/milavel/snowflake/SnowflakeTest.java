/*
 * JUnit tests for Snowflake identifiers, the Md5 helper and the current date-time text. The test
 * class also acts as the Clock. testCurrentDateTime installs it through ClockWorks.setClock, so
 * Snowflake sees the fixed instant parsed from simTime. The test then expects Snowflake to format
 * that instant back into exactly the same text. The other tests check uniqueness: 10000 sequential
 * identifiers, then 10000 from each of four threads sharing one map.
 */
package com.milavel.snowflake;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import junit.framework.TestCase;

public class SnowflakeTest extends TestCase implements Clock
{


    public SnowflakeTest( String test )
    {
        super( test );
    }


    public void testCurrentDateTime()
        throws Exception
    {
        ClockWorks.setClock( this );

        String time = Snowflake.getCurrentDateTime();

        assertEquals( simTime, time );
    }




    public void testMd5()
        throws Exception
    {
        Md5 md5 = new Md5();

        md5.setMessage( "abc" );
        md5.processString();

        // The digest of "abc" must equal this fixed hex string.
        assertEquals( "900150983cd24fb0d6963f7d28e17f72", md5.getStringDigest() );
    }



    public void testUnique()
        throws Exception
    {
        // The initial capacity matches the 10000 identifiers the loop inserts.
        HashMap table = new HashMap( 10000 );

        for ( int i = 0; i < 10000; i++ )
        {
            String id = Snowflake.generateId();

            if ( table.containsKey( id ) )
            {
                throw new RuntimeException( "not unique" );
            }
            else
            {
                table.put( id, "" );
            }
        }
    }



    public void testThreadSafety()
        throws Exception
    {
        // Four consumers at 10000 identifiers each give 40000 entries.
        HashMap table = new HashMap( 40000 );

        SnowflakeConsumer one = new SnowflakeConsumer( table );
        SnowflakeConsumer two = new SnowflakeConsumer( table );
        SnowflakeConsumer three = new SnowflakeConsumer( table );
        SnowflakeConsumer four = new SnowflakeConsumer( table );

        one.start();
        two.start();
        three.start();
        four.start();
 
        // All threads are joined before the checks, because each consumer records its failure
        // instead of throwing. A null exception means all 10000 of its identifiers were new to the
        // shared map.
        one.join();

        two.join();

        three.join();

        four.join();

        assertEquals( null, one.getException() );
        assertEquals( null, two.getException() );
        assertEquals( null, three.getException() );
        assertEquals( null, four.getException() );
    }



    public long getTime()
    {
        SimpleDateFormat formater = new SimpleDateFormat( "MMMM dd, yyyy, HH:mm:ss z" );
        // Parsing with a ParsePosition returns null on failure instead of throwing. simTime
        // matches the pattern, with "GMT+00:00" read by the "z" field.
        Date simDate = formater.parse( simTime, new ParsePosition( 0 ) );

        return simDate.getTime();
    }


    /**
     * Fixed text that defines the single instant getTime always returns.
     */
    private String simTime = "January 29, 2004, 15:20:30 GMT+00:00";
}
