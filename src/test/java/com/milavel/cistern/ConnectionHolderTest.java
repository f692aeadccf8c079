package com.milavel.cistern;

import junit.framework.TestCase;

public class ConnectionHolderTest
    extends TestCase {

    public ConnectionHolderTest (String name) {
        super (name);
    }

    /**
     * Tests that the idle time stays zero while the connection is active.
     */
    public void testIdleTimeIsZeroWhenActive () 
        throws Exception {
        // test that idle time is reset for active connections
        ConnectionHolder connectionHolder = new ConnectionHolder(null, "me");
        // this will cause the activity time to be reset
        connectionHolder.setActive(true);
        // 1100 ms is more than a second, so a timer still running while active would report at
        // least 1000.
        Thread.sleep(1100);
        assertEquals(0, connectionHolder.getIdleTime());
    }

    public void testIdleTimeWhenIdle ()
        throws Exception {
        // test the timer when the connection is idle
        // ensures that the timer is started and returns after inactivity
        ConnectionHolder connectionHolder = new ConnectionHolder(null, "me");
        connectionHolder.setActive(false);
        Thread.sleep(1100);
        // The window from 1000 to 1500 ms covers the 1100 ms sleep plus up to 400 ms of scheduling
        // delay.
        assertTrue("expected idleTime > 1000 but was " + connectionHolder.getIdleTime(),
                   connectionHolder.getIdleTime() >= 1000);
        assertTrue("expected idleTime < 1500 but was " + connectionHolder.getIdleTime(),
                   connectionHolder.getIdleTime() < 1500);
    }

    /**
     * Tests that <code>setActive(true)</code> resets the
     * activity timer.
     */
    public void testIdleTimeWhenActivityReset ()
        throws Exception {
        ConnectionHolder connectionHolder = new ConnectionHolder(null, "me");
        // check that going inactive sets the start idle calculates an idle time
        connectionHolder.setActive(false);
        Thread.sleep(1100);
        // check that active resets the time
        connectionHolder.setActive(true);
        // This is checked right after setActive(true), so the time must drop to zero rather than
        // merely stop growing.
        assertEquals(0, connectionHolder.getIdleTime());
        // ensure that going inactive again restarts the timer
        connectionHolder.setActive(false);
        Thread.sleep(1100);
        // If the first 1100 ms were carried over, the idle time would be at least 2200. Staying
        // under 1500 shows the timer restarted.
        assertTrue("expected idleTime > 1000 but was " + connectionHolder.getIdleTime(),
                   connectionHolder.getIdleTime() >= 1000);
        assertTrue("expected idleTime < 1500 but was " + connectionHolder.getIdleTime(),
                   connectionHolder.getIdleTime() < 1500);
    }

}
