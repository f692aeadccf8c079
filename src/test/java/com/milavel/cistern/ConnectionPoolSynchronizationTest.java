package com.milavel.cistern;

import java.sql.SQLException;
import java.util.Stack;

import junit.framework.TestCase;

/**
 * Both tests need a live database: the base url comes from the cistern.test.url system property
 * and the database name is appended to it.
 */
public class ConnectionPoolSynchronizationTest extends TestCase {

  public ConnectionPoolSynchronizationTest(String name) {
    super(name);
  }

  //this test requires a connection pool built against an actual database

  public void testWithoutSynchronizedBlock() throws Exception {
    //connect to an actual database, initialize a pool
    String  driver    = "org.gjt.mm.mysql.Driver";
    String  url       = System.getProperty("cistern.test.url");
    String  databaseOne     = "xwalk";
    String  user      = "xwalk";
    String  password  = "YOUR_PASSWORD";
    ConnectionManager.getInstance().getConnectionPool(url + databaseOne, user, password).getIdleConnections();
    //fire up a connection thread, connection thread connection is fast
    GetConnectionThread thread = new GetConnectionThread(this);
    long time = 0;
    thread.start();

    //give the connection thread time to finish, then take the time
    Thread.sleep(1000);
    time = System.currentTimeMillis();

    Thread.sleep(10);

    thread.join();

    //the second thread should have fetched its connection before this
    //thread took the time
    assertTrue(time > thread.getTime());
  }

  //this test requires a connection pool built against an actual database

  public void testWithSynchronizedBlock() throws Exception {
    //connect to an actual database, initialize a pool
    String  driver    = "org.gjt.mm.mysql.Driver";
    String  url       = System.getProperty("cistern.test.url");
    String  databaseOne     = "xwalk";
    String  user      = "xwalk";
    String  password  = "YOUR_PASSWORD";
    Stack idleConnections = 
      ConnectionManager.getInstance().getConnectionPool(url + databaseOne, user, password).getIdleConnections();
    //fire up a connection thread, connection thread connection is fast
    GetConnectionThread thread = new GetConnectionThread(this);
    long time = 0;

    //holding the lock on the idle list should keep the connection thread waiting

    synchronized(idleConnections) {
      thread.start();

      // One second gives the worker time to start and block on the lock. The time is taken while
      // the lock is still held.
      Thread.sleep(1000);
      time = System.currentTimeMillis();

      // The worker can only stamp its time after this sleep ends and the lock is released, so its
      // time is at least 10 ms later even with a coarse clock.
      Thread.sleep(10);
    }

    thread.join();

    //the second thread should only have fetched its connection after this
    //thread released the lock on the list
    assertTrue(time + " " + thread.getTime(), time < thread.getTime());
  }

  static class GetConnectionThread extends Thread {

    public GetConnectionThread(ConnectionPoolSynchronizationTest owner) {
      this.owner = owner;
      time       = 0;
    }

    public void run() {
      try {
        String  driver    = "org.gjt.mm.mysql.Driver";
        String  url       = System.getProperty("cistern.test.url");
        String  databaseOne     = "xwalk";
        String  user      = "xwalk";
        String  password  = "YOUR_PASSWORD";
        Class.forName(driver);
        ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
        // The time is stamped only after getConnection returns. Both caught exceptions leave it at
        // 0.
        time = System.currentTimeMillis();
      } catch (ClassNotFoundException ignore) {
      } catch (SQLException e) {}
    }

    public long getTime() {
      return(time);
    }

    /**
     * Written by the worker and read only after join(), which makes the write visible to the test
     * thread.
     */
    private long time;

    private final ConnectionPoolSynchronizationTest owner;
  }

}
