/*
 * Test case that empties every pool held by the shared ConnectionManager instance and then asserts
 * that its list of pooled connections has size zero.
 */
package com.milavel.cistern.testhelper;

import com.milavel.cistern.ConnectionManager;

import java.util.List;

import junit.framework.TestCase;

public class AllConnectionsReturnedSetup extends TestCase
{


    public AllConnectionsReturnedSetup( String test )
    {
        super( test );
    }


    public void testEmptyAllPools()
        throws Exception
    {
        ConnectionManager.getInstance().emptyPools();

        List pooledConnections = ConnectionManager.getInstance().getPooledConnections();
        assertEquals( 0,  pooledConnections.size() );
    }
}
