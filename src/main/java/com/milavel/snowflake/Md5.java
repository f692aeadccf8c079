/*
 * Hashes the stored message's UTF-8 bytes with MD5 into 32 lowercase hex characters; call
 * setMessage, then processString, then getStringDigest, which returns null until processString has
 * run.
 */
package com.milavel.snowflake;

import java.security.MessageDigest;

/**
 * MD5 digest of a message, given as a hex string.
 */
public class Md5
{
    public void setMessage( String message )
    {
        this.message = message;
    }


    public void processString()
    {
        try
        {
            byte[] digest = MessageDigest.getInstance( "MD5" ).digest( this.message.getBytes( "UTF-8" ) );
            StringBuffer hex = new StringBuffer();

            for ( int i = 0; i < digest.length; i++ )
            {
                // The mask undoes sign extension: byte 0xA5 is -91, which shifts to -6 and masks
                // to 10, giving 'a'; its low nibble then gives '5'.
                hex.append( Character.forDigit( ( digest[i] >> 4 ) & 0xf, 16 ) );
                hex.append( Character.forDigit( digest[i] & 0xf, 16 ) );
            }

            this.stringDigest = hex.toString();
        }
        catch ( Exception ex )
        {
            throw new RuntimeException( ex.toString() );
        }
    }


    public String getStringDigest()
    {
        return this.stringDigest;
    }


    private String message = null;
    private String stringDigest = null;
}
