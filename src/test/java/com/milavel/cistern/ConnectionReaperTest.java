/*
 * Starts a ConnectionReaper and checks that stopReaper ends its thread. It then uses a live
 * database, named by the cistern.test.url system property, with pooling on and a one-millisecond
 * max idle time, and checks that a connection idle for about 100 ms is not handed out again.
 */
package com.milavel.cistern;

import java.sql.Connection;

import junit.framework.TestCase;

public class ConnectionReaperTest extends TestCase {

  public ConnectionReaperTest(String name) {
    super(name);
  }

  public void testStopReaper() throws Exception {
    ConnectionReaper reaper =
      new ConnectionReaper(ConnectionManager.getInstance(), (30 * 60 * 1000));

    //start up the reaper first
    reaper.start();
    Thread.sleep(1000);

    //stop the reaper, which should break the wait
    reaper.stopReaper();
    // The second pause gives the woken thread time to see the cleared flag and leave run before
    // isAlive is checked.
    Thread.sleep(1000);

    assertFalse(reaper.isAlive());
  }

  public void testReaper() throws Exception {
    //start from scratch
    ConnectionManager.getInstance().emptyPools();

    String driver   = "org.gjt.mm.mysql.Driver";
    String url      = System.getProperty("cistern.test.url");
    String databaseOne    = "xwalk";
    String user     = "xwalk";
    String password = "YOUR_PASSWORD";

    ConnectionManager.getInstance().setMaxIdleTime(1);

      //create a pooled connection
    Class.forName(driver);
    ConnectionManager.getInstance().setPooling(true);

    Connection connectionOne =
      ConnectionManager.getInstance()
        .getConnection(url + databaseOne,
          user, password, this.getClass().getName()
        );
    assertTrue(connectionOne != null);
    Connection underlyingConnectionOne =
      ((ConnectionDelegate)connectionOne).getConnection();
    // Closing the delegate is expected to put the underlying connection back on the pool's idle
    // stack.
    connectionOne.close();
    Thread.sleep(100);

    Connection connectionTwo =
      ConnectionManager.getInstance()
        .getConnection(url + databaseOne,
          user, password, this.getClass().getName()
        );
    assertTrue(connectionTwo != null);
    Connection underlyingConnectionTwo =
      ((ConnectionDelegate)connectionTwo).getConnection();
    // The test expects a new underlying connection, because the first one has been idle far longer
    // than the one-millisecond limit.
    assertTrue(underlyingConnectionOne != underlyingConnectionTwo);
    connectionTwo.close();
  }

}
