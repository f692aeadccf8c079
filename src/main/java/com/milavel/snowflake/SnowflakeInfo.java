/*
 * Pairs an identifier with the unique string it was derived from.
 */
package com.milavel.snowflake;

class SnowflakeInfo
{


    public SnowflakeInfo( String id, String unique )
    {
        this.identifier = id;
        this.uniqueString = unique;
    }


    public String identifier;
    public String uniqueString;
}
