/*
 * Source of the current time in milliseconds, which may throw IOException.
 */
package com.milavel.snowflake;

import java.io.IOException;

public interface Clock
{
    public long getTime()
        throws IOException;
}
