/*
 * JUnit check that every pooled connection has been given back. It calls cleanPools with 0L, then
 * reads the list of ConnectionView entries. It prints each entry's borrower and stack trace before
 * asserting that the list is empty.
 */
package com.milavel.cistern.testhelper;

import com.milavel.cistern.ConnectionManager;
import com.milavel.cistern.ConnectionView;

import java.util.List;

import junit.framework.TestCase;

public class AllConnectionsReturnedTest extends TestCase
{


    public AllConnectionsReturnedTest( String test )
    {
        super( test );
    }


    public void testAllConnectionsReturned()
        throws Exception
    {
        ConnectionManager.getInstance().cleanPools( 0L );

        List pooledConnections = ConnectionManager.getInstance().getPooledConnections();

        // Printing comes before the assertion, so a failing run still shows who borrowed each
        // leftover connection and from where.
        for ( int i = 0; i < pooledConnections.size(); i++ )
        {
            ConnectionView cmv = ( ConnectionView ) pooledConnections.get( i );
            System.out.println( cmv.borrower );
            System.out.println( cmv.stackTrace );
            System.out.println( "" );
        }

        assertEquals( 0,  pooledConnections.size() );
    }
}
