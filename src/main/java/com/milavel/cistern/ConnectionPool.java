package com.milavel.cistern;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * For a given JDBC URL, holds 0 or more JDBC connections in pool storage, for
 * <i>user</i>s <code>ConnectionPool</code> @see com.milavel.cistern.ConnectionManager
 * and @see com.milavel.cistern.ConnectionReaper
 */
public class ConnectionPool {

  //create a pool using the given factory

  public ConnectionPool(ConnectionFactory connectionFactory) {
    this.connectionFactory = connectionFactory;
    // A stack hands out the most recently returned connection first. That connection has the
    // shortest idle time, so it is the likeliest to skip the test query.
    idleConnections = new Stack();
    // Keyed by the underlying connection, not the delegate. returnConnection looks it up through
    // delegate.getConnection().
    activeConnections = Collections.synchronizedMap(new HashMap());
  }

   //fetch a connection from the pool or create and return a new one

  public ConnectionDelegate borrowConnection(String borrower)
  throws SQLException {
    Connection   connection = null;
    ConnectionHolder connectionHolder = null;
    //loop through until a valid connection is found or we know
    //there are none to try
    boolean found = false;
    // Connections popped here that are closed or fail the test are never pushed back, so they
    // leave the pool for good.
    while (!found && !idleConnections.isEmpty()) {
      connectionHolder = (ConnectionHolder)idleConnections.pop();
      connection = connectionHolder.getConnection();
      // testConnection closes the connection when its query fails, so a rejected candidate is both
      // closed and dropped.
      if (!connection.isClosed()) {
        //connections idle for less than ten seconds are trusted without a test query
        if (connectionHolder.getIdleTime() < 10000L
        || testConnection(connection)) {
          found = true;
          connectionHolder.setActive(true);
          connectionHolder.setBorrower(borrower);
        }
      }
    }
    //nothing in the pool or nothing valid, so create a new one
    if (!found) {
      connection = connectionFactory.makeConnection();
      connectionHolder = new ConnectionHolder(connection, borrower);
    }
    //put the connection on the active list
    activeConnections.put(connection, connectionHolder);
    // Each loan gets a fresh delegate, so closing the delegate of an earlier loan cannot affect
    // this one.
    ConnectionDelegate connectionDelegate =
      new ConnectionDelegate(connection, this);
    return(connectionDelegate);
  }

  /**
   * Attempt to ascertain the viability of the given connection.
   * There is not a JDBC approved method of checking the viability
   * of an established connection, so I currently attempt to issue
   * an API method call ustilizing the connection. The most reliable
   * call certainly would be some sort of Connection.isValid(),
   * >sigh< 
   *
   * @return    true     the connection likely provides the functionality it once promised !
   *            false    the connection is most likely trash
   */
  private boolean testConnection(Connection connection) {
    //a mock connection will always be considered valid !
    if (connection instanceof TesterConnection) {
      return(true);
    }
    //else determine if this is a real connection !! ??
    boolean     isGoodConnection = false;
    Statement   statement   = null;
    ResultSet   rs          = null;
    try {
      String driverName = connection.getMetaData().getDriverName();
      statement         = connection.createStatement();
      isGoodConnection  = false;
      String testSql    = null;
      // Any driver whose name lacks "Oracle" runs the table query. If that table is missing, the
      // test fails and the connection is closed.
      if (driverName.indexOf("Oracle") != -1) {
        testSql = ORACLE_TEST_QUERY;
      } else {
        testSql = MYSQL_TEST_QUERY;
      }
      rs        = statement.executeQuery(testSql);
      if (rs.next()) {
        isGoodConnection = true;
      }
      rs.close();
      statement.close();
    } catch (Exception e) {
      try {connection.close();} catch (Exception ignore) {}
    }
    return(isGoodConnection);
  }

  //return a connection to being available ! ! !

  protected void returnConnection(ConnectionDelegate delegate) {
    Connection  connection  = delegate.getConnection();
    if (null != connection) {
      ConnectionHolder pooledConnection =
        (ConnectionHolder)activeConnections.remove(connection);
      if (null != pooledConnection) {
        pooledConnection.setActive(false);
        idleConnections.push(pooledConnection);
      } else {
        try {if (!connection.isClosed()) {connection.close();}} catch (Exception ignore) {}
      }
    }
  }

  /**
   * @return the number of connections currently active (on loan)
   */

  public int countActive() {
    return(activeConnections.size());
  }

  /**
   * @return the number of connections currently idle (potentially available)
   */ 

  public int countIdle() {
    return(idleConnections.size());
  }

  /**
   * Produces a list containing wrappers for all currently active and idle
   * connections in the pool.
   * @return a list of <code>ConnectionView</code>s, active connections first
   */

  public List getConnectionViews() {
    ArrayList connectionViewList  = new ArrayList();
    Iterator iterator             = null;

    List currentActiveConnections = new ArrayList();
    // A synchronized map must be locked by hand while iterating. The copy keeps the isClosed calls
    // below outside the lock.
    synchronized(activeConnections) {
      iterator = activeConnections.values().iterator();
      while(iterator.hasNext()) {
        currentActiveConnections.add(iterator.next());
      }
    }
    ConnectionHolder  connectionHolder  = null;
    iterator                            = currentActiveConnections.iterator();
    boolean isOpen                      = false;
    while (iterator.hasNext()) {
      connectionHolder = (ConnectionHolder)iterator.next();
      try {
        isOpen = !connectionHolder.getConnection().isClosed();
      } catch (SQLException e) {
        isOpen = false;
      }
      connectionViewList.add(
        new ConnectionView(
          true,
          isOpen,
          connectionHolder.getIdleTime(),
          connectionHolder.getBorrower(),
          connectionHolder.getBorrowerTrace()
        )
      );
    }

    List currentIdleConnections = new ArrayList();
    // Stack methods lock on the stack itself, so holding its lock blocks push and pop while the
    // copy is made.
    synchronized(idleConnections) {
      iterator = idleConnections.iterator();
      while(iterator.hasNext()) {
        currentIdleConnections.add(iterator.next());
      }
    }
    iterator = currentIdleConnections.iterator();
    while (iterator.hasNext()) {
      connectionHolder = (ConnectionHolder)iterator.next();
      try {
        isOpen = !connectionHolder.getConnection().isClosed();
      } catch (SQLException e) {
        isOpen = false;
      }
      connectionViewList.add(
        new ConnectionView(
          false,
          isOpen,
          connectionHolder.getIdleTime(),
          connectionHolder.getBorrower(),
          connectionHolder.getBorrowerTrace()
        )
      );
    }
    return(connectionViewList);
  }

  /**
   * Empty the activeConnections and idleConnections containers held by 
   * this connection pool instance, rolling back connections that are not
   * in auto commit mode and closing every connection.
   */

  public void clear() {
    //empty the list of idle connections
    Stack currentIdleConnections = null;
    synchronized(idleConnections) {
      // Swapping the reference under the lock sends later returns to a fresh stack while the old
      // one is drained without the lock.
      currentIdleConnections = idleConnections;
      idleConnections = new Stack();
    }
    //roll back uncommitted work and close each idle connection
    ConnectionHolder  connectionHolder = null;
    Iterator          iterator         = currentIdleConnections.iterator();
    while(iterator.hasNext()) {
      connectionHolder = (ConnectionHolder)iterator.next();
      try {
        if (!connectionHolder.getConnection().getAutoCommit()) {
          connectionHolder.getConnection().rollback();
        }
      } catch (SQLException ignore) {}
      try {
        connectionHolder.getConnection().close();
      } catch (SQLException ignore) {}
    }
    //The current active connections must have their auto commit checked
    //and not cause breakage of these structures in the process
    Map currentActiveConnections = null;
    synchronized(activeConnections) {
      // After this swap, connections still on loan find no holder when returned, so
      // returnConnection closes them.
      currentActiveConnections = activeConnections;
      activeConnections = Collections.synchronizedMap(new HashMap());
    }
    iterator = currentActiveConnections.values().iterator();
    while (iterator.hasNext()) {
      connectionHolder = (ConnectionHolder)iterator.next();
      try {
        if (!connectionHolder.getConnection().getAutoCommit()) {
          connectionHolder.getConnection().rollback();
        }
      } catch (Exception ignore) {}
      try {
        connectionHolder.getConnection().close();
      } catch (Exception ignore) {}
    }
  }


  /**
   * close off idle connections older than maxIdle
   */ 

  public long clean(long maxIdleTime) {
    // Returns the largest idle time among survivors, or 0 if none survive. With maxIdleTime 60000
    // and survivors idle 15000 and 40000, it returns 40000.
    long      maxUnexpiredIdleTime  = 0;
    Iterator  iterator              = null;

    List currentIdleConnections = new ArrayList();
    synchronized(idleConnections) {
      iterator = idleConnections.iterator();
      while(iterator.hasNext()) {
        currentIdleConnections.add(iterator.next());
      }
    }

    iterator = currentIdleConnections.iterator();
    ConnectionHolder  connectionHolder  = null;
    long              idleTime          = 0;

    List toRemove = new ArrayList();
    while (iterator.hasNext()) {
      connectionHolder = (ConnectionHolder)iterator.next();
      idleTime = connectionHolder.getIdleTime();
      // Because the check is >=, a maxIdleTime of 0 removes every idle connection.
      if (idleTime >= maxIdleTime) { 
        toRemove.add(connectionHolder);
      } else {
        maxUnexpiredIdleTime = Math.max(maxUnexpiredIdleTime, idleTime);
      }
    }
    iterator = toRemove.iterator();
    List toClose = new ArrayList();
    while (iterator.hasNext()) {
      connectionHolder = (ConnectionHolder)iterator.next();
      // The removal re-checks the live stack. A connection borrowed since the snapshot is no
      // longer there, so it is not closed.
      if (idleConnections.remove(connectionHolder)) {
        toClose.add(connectionHolder);
      }
    }
    iterator = toClose.iterator();
    while	(iterator.hasNext()) {
      connectionHolder = (ConnectionHolder)iterator.next();
      try {
        // JDBC leaves it to the driver whether close commits pending work, so uncommitted work is
        // rolled back first.
        if (!connectionHolder.getConnection().getAutoCommit()) {
          connectionHolder.getConnection().rollback();
        }
      } catch (Exception ignore) {}
      try {
        connectionHolder.getConnection().close();
      } catch (Exception ignore) {}
    }
    return(maxUnexpiredIdleTime);
  }

  /**
   * This is the live stack, so callers share it with the pool.
   */
  protected java.util.Stack getIdleConnections() {
    return(idleConnections);
  }

  private ConnectionFactory   connectionFactory;

  private Map                 activeConnections;

  private Stack               idleConnections;

  private static String ORACLE_TEST_QUERY = "select * from dual";

  private static String MYSQL_TEST_QUERY  = "select count(*) from xwalk.cistern_test_connection";

}
