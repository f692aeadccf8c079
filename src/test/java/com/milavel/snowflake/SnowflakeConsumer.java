/*
 * Worker thread that calls Snowflake.debugGenerateId 10000 times and records each identifier with
 * its uniqueString in a map shared with other consumers. A repeated identifier throws an exception
 * naming both strings. Any exception ends the loop and is kept for the caller.
 */
package com.milavel.snowflake;

import java.util.HashMap;

class SnowflakeConsumer extends Thread
{


    public SnowflakeConsumer( HashMap table )
    {
        this.table = table;
    }


    public void run()
    {
        try
        {
            for ( int i = 0; i < 10000; i++ )
            {
                SnowflakeInfo info = Snowflake.debugGenerateId();

                if ( this.table.containsKey( info.identifier ) )
                {
                    throw new RuntimeException( "\nexisting: " + this.table.get( info.identifier ) + "\nnew     : " + info.uniqueString );
                }
                else
                {
                    this.table.put( info.identifier, info.uniqueString );
                }
            }
        }
        catch ( Exception ex )
        {
            // The exception is stored rather than rethrown, so it stays null unless run fails.
            // Callers should read it only after join.
            this.exception = ex;
        }
    }


    public Exception getException()
    {
        return this.exception;
    }


    private HashMap table = null;
    private Exception exception = null;
}
