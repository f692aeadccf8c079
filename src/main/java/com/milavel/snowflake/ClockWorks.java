/*
 * Holds the process-wide Clock, a SystemClock by default, which setClock can replace.
 */
package com.milavel.snowflake;

public class ClockWorks
{
    public static Clock getClock()
    {
        return clock;
    }


    public static void setClock( Clock customClock )
    {
        clock = customClock;
    }


    private static Clock clock = new SystemClock();
}
