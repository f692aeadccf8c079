package com.milavel.cistern;

import java.sql.Connection;

import junit.framework.TestCase;

public class ConnectionPoolTest extends TestCase {

  public ConnectionPoolTest(String name) {
    super(name);
  }

  public void testClear() throws Exception {
    //create the connection pool
    ConnectionPool pool = new ConnectionPool(new TesterConnectionFactory());
    String borrowerOne = "borrower one";

    //fetch the connections from the pool
    Connection connectionOne = pool.borrowConnection(borrowerOne);
    // The casts work only because borrowConnection returns a ConnectionDelegate and this factory
    // makes TesterConnections.
    TesterConnection underlyingConnectionOne = (TesterConnection)((ConnectionDelegate)connectionOne).getConnection();
    connectionOne.setAutoCommit(false);
    Connection connectionTwo = pool.borrowConnection(borrowerOne);
    TesterConnection underlyingConnectionTwo = (TesterConnection)((ConnectionDelegate)connectionTwo).getConnection();
    connectionTwo.setAutoCommit(false);
    Connection connectionThree = pool.borrowConnection(borrowerOne);
    TesterConnection underlyingConnectionThree = (TesterConnection)((ConnectionDelegate)connectionThree).getConnection();
    // After this, one is idle with auto commit off, two is on loan with it off, and three is on
    // loan with it on.
    connectionThree.setAutoCommit(true);

    //close the 1st connection, which returns it to the pool
    connectionOne.close();

    //clear the pool, calls close on all connections regardless
    pool.clear();

    // clear closes idle and active connections alike.
    assertTrue(underlyingConnectionOne.isClosed());
    assertTrue(underlyingConnectionTwo.isClosed());
    assertTrue(underlyingConnectionThree.isClosed());

    //one and two should have been rolled back, as they had auto commit off

    assertTrue(underlyingConnectionOne.isRollback());
    assertTrue(underlyingConnectionTwo.isRollback());
    // Three had auto commit on, so clear skips its rollback.
    assertFalse(underlyingConnectionThree.isRollback());
  }

  public void testClean() throws Exception {
    //create the connection pool
    ConnectionPool pool = new ConnectionPool(new TesterConnectionFactory());
    String borrowerOne = "borrower one";

    //fetch the connections
    Connection connectionOne = pool.borrowConnection(borrowerOne);
    TesterConnection underlyingConnectionOne = (TesterConnection)((ConnectionDelegate)connectionOne).getConnection();
    connectionOne.setAutoCommit(false);
    Connection connectionTwo = pool.borrowConnection(borrowerOne);
    TesterConnection underlyingConnectionTwo = (TesterConnection)((ConnectionDelegate)connectionTwo).getConnection();
    connectionTwo.setAutoCommit(false);
    Connection connectionThree = pool.borrowConnection(borrowerOne);
    TesterConnection underlyingConnectionThree = (TesterConnection)((ConnectionDelegate)connectionThree).getConnection();
    connectionThree.setAutoCommit(true);

    //close the 1st and 3rd connections, which returns them to the pool
    connectionOne.close();
    // Two stays on loan, so only one and three are idle when clean runs.
    connectionThree.close();

    //clean the pool, should close one and three
    pool.clean(0);

    // clean(0) removes every idle connection, since any idle time is >= 0. Two is on loan and
    // untouched.
    assertTrue(underlyingConnectionOne.isClosed());
    assertFalse(underlyingConnectionTwo.isClosed());
    assertTrue(underlyingConnectionThree.isClosed());

    //only one should have been rolled back, as it was idle with auto commit off;
    //two is still on loan and three has auto commit on

    assertTrue(underlyingConnectionOne.isRollback());
    assertFalse(underlyingConnectionTwo.isRollback());
    assertFalse(underlyingConnectionThree.isRollback());
  }

  public void testPool() throws Exception {
    //create the connection pool
    ConnectionPool pool = new ConnectionPool(new TesterConnectionFactory());

    String  borrowerOne = "borrower one";
    String  borrowerTwo = "borrower two";

    //fetch a connection from the pool
    Connection  connectionOne           = pool.borrowConnection(borrowerOne);
    Connection  underlyingConnectionOne = ((ConnectionDelegate)connectionOne).getConnection();
    //close the connection, which should return it to the pool
    connectionOne.close();

    //fetch another connection from the pool
    Connection  connectionTwo           = pool.borrowConnection(borrowerTwo);
    Connection  underlyingConnectionTwo = ((ConnectionDelegate)connectionTwo).getConnection();

    assertTrue(connectionOne != connectionTwo);
    // The returned connection is the only idle one, so it is reused behind a new delegate.
    assertTrue(underlyingConnectionOne == underlyingConnectionTwo);
    // The first delegate stays closed even though its connection is back in use.
    assertTrue(connectionOne.isClosed());
    assertTrue(!connectionTwo.isClosed());
  } 

  public void testDeadConnectionInPool() throws Exception {
    //create the connection pool
    ConnectionPool pool = new ConnectionPool(new TesterConnectionFactory());

    String  borrowerOne = "borrower one";
    String  borrowerTwo = "borrower two";

    //fetch a connection from the pool
    Connection  connectionOne           = pool.borrowConnection(borrowerOne);
    Connection  underlyingConnectionOne = ((ConnectionDelegate)connectionOne).getConnection();
    //close the underlying connection
    underlyingConnectionOne.close();
    //close the connection, which should return it to the pool
    connectionOne.close();

    //fetch another connection from the pool
    Connection  connectionTwo           = pool.borrowConnection(borrowerTwo);
    Connection  underlyingConnectionTwo = ((ConnectionDelegate)connectionTwo).getConnection();

    assertTrue(connectionOne != connectionTwo);
    // The pooled connection was closed underneath, so borrow drops it and makes a new one.
    assertTrue(underlyingConnectionOne != underlyingConnectionTwo);
    assertTrue(connectionOne.isClosed());
    assertTrue(!connectionTwo.isClosed());
  }

	public void testCleanConnectionPool() throws Exception {
		//create the connection pool
    ConnectionPool pool = new ConnectionPool(new TesterConnectionFactory());
    
    String  borrowerOne = "borrower one";
    
		//Fetch out a connection
		Connection  connectionOne           = pool.borrowConnection(borrowerOne);
		Connection  underlyingConnectionOne = ((ConnectionDelegate)connectionOne).getConnection();
		connectionOne.close();
    // The sleep makes the idle time at least 1 ms, so clean(1) is sure to remove it.
    Thread.sleep(100);
    //clean the pool, closing connections idle for 1 millisecond or more.
		pool.clean(1);
		//Fetch out another connection
		String borrowerTwo = "borrower two";
		// After clean the idle stack is empty, so this borrow must create a new connection.
		Connection  connectionTwo           = pool.borrowConnection(borrowerTwo);
		Connection  underlyingConnectionTwo = ((ConnectionDelegate)connectionTwo).getConnection();
		//make sure it is not the same as the first connection
		assertTrue(underlyingConnectionOne != underlyingConnectionTwo);
	}

}
