/*
 * Clock that reports the system time in milliseconds since the epoch.
 */
package com.milavel.snowflake;

public class SystemClock implements Clock
{
    public long getTime()
    {
        return System.currentTimeMillis();
    }
}
