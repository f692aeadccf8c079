package com.milavel.cistern;

import com.milavel.snowflake.Snowflake;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

/**
 * <p>
 * <code>ConnectionManager</code> is a singleton that manages the
 * <code>java.sql.Connection</code> in a datasource like manner.
 * Though <code>ConnectionManager</code> is not a datasource.
 * The <code>ConnectionManager.getConnection()</code>
 * method has a specific signature highlighting that it is not a datasource.
 * <code>ConnectionManager</code> does, however, provide a datasource like interface
 * to connections that opens and expands a <code>java.sql.Connection</code> pool
 * as needed.
 */
public class ConnectionManager {
    
    /**
     * Get the instance of the <code>ConnectionManager</code>.
     * @return instance of the <code>ConnectionManager</code>
     */
    public static ConnectionManager getInstance () {
        // The instance is created by the static initializer when the class loads, so this getter
        // needs no locking.
        return instance;
    }
       
    /**
     * Private constructor. Use <code>getInstance()</code>
     * to obtain the instance of <code>ConnectionManager</code>.
     */
    private ConnectionManager () {
        // Collections.synchronizedMap locks on the map itself. The synchronized
        // (connectionPoolMap) blocks below therefore share that monitor, which makes each
        // get-then-put a single step.
        this.connectionPoolMap = Collections.synchronizedMap(new HashMap());
        // Field initializers have already run, so isPooling is false and the mutexes exist.
        // Switching to true is a change of state and starts the reaper with the default
        // maxIdleTime of 300000 ms.
        setPooling (true);
    }

    /**
     * Get the value of the isPooling switch. Providing
     * a more casual JavaBean means of getting info.
     * @return the boolean state of the isPooling switch
     */
    public boolean getPoolingState () {
        return isPooling();
    }
    
    /**
     * Set the value of the isPooling switch. Providing
     * a more casual JavaBean means of manipulating state.
     * @param isPooling the boolean state of the isPooling switch
     */
    public void setPoolingState (boolean isPooling) {
        setPooling (isPooling);
    }

    /**
     * Get the isPooling switch. When true pooled <code>Connection</code>
     * are acquired when <code>getConnection()</code> is called.
     * @return the boolean value of the isPooling switch
     */
    public boolean isPooling () {
        synchronized (isPoolingMutex) {
            return isPooling;
        }
    }

    /**
     * Set the isPooling switch. When true pooled <code>Connection</code>
     * are acquired when <code>getConnection()</code> is called
     * @param isPooling when true, setup a new connection pool for each newly
     * encountered user database name pair
     */
    public void setPooling (boolean isPooling) {
        boolean                         oldPoolingState;
        synchronized (isPoolingMutex) {
            oldPoolingState = this.isPooling;
            this.isPooling = isPooling;
        }
        // The reaper is touched only when the value changes, so repeated calls with the same value
        // neither start a second reaper nor stop the running one. The start or stop happens
        // outside isPoolingMutex.
        if (oldPoolingState!=isPooling) {
            if (isPooling) {
                startConnectionReaper ();
            }
            else {
                stopConnectionReaper ();
            }
        }
    }
  
    /**
     * Get the flag that says if connections can be obtained from this
     * connection manager.
     * @return false if connections can still be obtained from this connection manager
     * true if the close method was called
     */
    protected boolean isClosed () {
        synchronized (isClosedMutex) {
            return this.isClosed;
        }
    }
    
    /**
     * Set the flag that says if connections can be obtained from this
     * connection manager.
     * @param isClosed set to true to close this connection manager, set to false to
     * reactivate this connection manager.
     */
    public void setClosed (boolean isClosed) {
        synchronized (isClosedMutex) {
            this.isClosed = isClosed;
        }       
    }
    
    protected void startConnectionReaper () {
        synchronized (connectionReaperMutex) {
            // Any earlier reaper is stopped first, so a restart does not leave the previous reaper
            // running beside the new one.
            if (null != connectionReaper) {
                connectionReaper.stopReaper();
            }
            // The idle time is handed over when the reaper is built, which is why setMaxIdleTime
            // has to restart it for a new value to apply.
            connectionReaper = new ConnectionReaper (this, this.maxIdleTime);
            connectionReaper.start();
        }        
    }
    
    protected void stopConnectionReaper () {
        synchronized (connectionReaperMutex) {
            this.connectionReaper.stopReaper();
        }
    }
    
    /**
     * Set the maximum amount of time that we will allow a connection
     * to sit idle before closing it. Restarts the reaper when pooling is on.
     * @param maxIdleTime the number of milliseconds a pooled connection
     * may stay idle
     */
    protected void setMaxIdleTime (long maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
        // With pooling off the new value is only stored and takes effect the next time a reaper is
        // started.
        if (isPooling()) {
            stopConnectionReaper ();
            startConnectionReaper();
        }
    }
    
    /**
     * Get a connection using the driver manager.
     */
    public ConnectionDelegate getConnection (final String connectionString,
                                             final String user,
                                             final String password,
                                             final String borrower)
        throws SQLException {
        // Defaults to the DriverManager path rather than the Oracle data source.
        return getConnection(connectionString, user, password, borrower, false);                                 
    }

    /**
     * Obtain a connection to the specified database on behalf of specified user.
     * @param connectionString the connectionString
     * @param user the database user
     * @param password the user's password
     * @param borrower the thread borrowing the connection
     * @param useOracleDataSource true if using Oracle's datasource, false if using
     * the driver manager
     * @return Connection
     * @exception SQLException thrown if we cannot connect to the underlying database
     */
    public ConnectionDelegate getConnection (final String connectionString,
                                             final String user,
                                             final String password,
                                             final String borrower,
                                             final boolean useOracleDataSource)
        throws SQLException {
        // A closed manager fails with an unchecked RuntimeException, not SQLException, before any
        // connection or pool is touched.
        if (isClosed()) {
            throw new java.lang.RuntimeException("ConnectionManager is closed");
        }
        ConnectionDelegate connection = null;
        if (!isPooling()) {
            // Without pooling every call opens a new physical connection.
            if (useOracleDataSource) {
                // This connection property is set only on the unpooled Oracle path; pooled Oracle
                // connections come from OracleConnectionFactory.
                Properties p = new Properties();
                p.setProperty("oracle.jdbc.RetainV9LongBindBehavior", "true");
                OracleDataSource ods = new OracleDataSource();
                ods.setURL(connectionString);
                ods.setUser(user);
                ods.setPassword(password);
                ods.setConnectionProperties(p);
                Connection oracleConnection = ods.getConnection();
                connection = new ConnectionDelegate (oracleConnection);
            }
            else {
                connection = new ConnectionDelegate (DriverManager.getConnection (connectionString,
                                                                                  user,
                                                                                  password));
            }
        }
        else {
            ConnectionPool                                    connectionPool = null;
            
            /* so the tricky bit about this is that we are not locking on the user/connection
             * the lock is only here during the initial time where we are getting the connection
             * pool from the connection manager
             */
            synchronized (connectionPoolMap) {
                // The key is connectionString:user, then ":oracle-datasource" for the Oracle path,
                // then a newline and the password. Each combination of URL, user, password and
                // factory gets its own pool. getPooledConnections parses this layout, so the two
                // must change together.
                String                                        connectionPoolKey = connectionString + ":" + user;
                if (useOracleDataSource) {
                    connectionPoolKey += ":oracle-datasource";
                }
                connectionPoolKey += "\n" + password;
                connectionPool = (ConnectionPool) this.connectionPoolMap.get (connectionPoolKey);
                if (null==connectionPool) {
                    if (useOracleDataSource) {
                        connectionPool = new ConnectionPool(new OracleConnectionFactory(connectionString,
                                                                                        user,
                                                                                        password));
                    }
                    else {
                        connectionPool = new ConnectionPool(new DriverManagerConnectionFactory(connectionString,
                                                                                               user,
                                                                                               password));
                    }
                    this.connectionPoolMap.put (connectionPoolKey, connectionPool);
                }
            }
            // Borrowing runs outside the map lock, so a borrower waiting on one pool does not stop
            // other threads from looking up or creating pools. The borrower name is used only
            // here; the unpooled paths ignore it.
            connection = connectionPool.borrowConnection (borrower);
        }
        return connection;
    }

    /**
     * Get a connection from a datasource (standard J2EE datasource from an application server)
     * The returned delegate is not pooled by this connection manager.
     * For this purpose, this is simply a convenient JNDI lookup of the datasource.
     * @param datasource JNDI name of the datasource
     * @return connection
     * @exception SQLException thrown if for any reason the connection cannot be obtained.
     */
    public ConnectionDelegate getConnection(String datasource)
        throws SQLException {
        try {
            // The context is static, created on the first lookup and reused for every later one.
            if (null==jndiContext) {
                jndiContext = new InitialContext ();
            }
            DataSource                      ds = (DataSource)jndiContext.lookup(datasource);
            return new ConnectionDelegate(ds.getConnection());    
        }
        catch (Exception e) {
            throw new SQLException("connection to dataSource failed: " + datasource + "; error: " + e.getMessage());   
        }   
    }
    
    /**
     * Obtain a connection pool to the specified database on behalf of specified user.
     * @param connectionString the connectionString
     * @param user the database user
     * @param password the user's password
     * @return ConnectionPool, or null if pooling is off
     */
    protected ConnectionPool getConnectionPool (final String connectionString,
                                                final String user,
                                                final String password) {
        if (isClosed()) {
            throw new java.lang.RuntimeException("ConnectionManager is closed");
        }
        ConnectionPool connectionPool = null;
        if (isPooling()) {
            synchronized (connectionPoolMap) {
                // This key has no ":oracle-datasource" segment, so it finds the same pool that
                // getConnection creates with useOracleDataSource false. It always builds a
                // DriverManager pool.
                String connectionPoolKey = connectionString + ":" + user + "\n" + password;
                connectionPool = (ConnectionPool) this.connectionPoolMap.get (connectionPoolKey);
                if (null==connectionPool) {
                    connectionPool = new ConnectionPool(new DriverManagerConnectionFactory(connectionString,
                                                                                           user,
                                                                                           password));
                    this.connectionPoolMap.put (connectionPoolKey, connectionPool);
                }
            }
        }
        return connectionPool;
    }
      
    /**
     * Get a <code>List</code> of <code>ConnectionView</code>
     * @return List of <code>ConnectionView</code> for each
     * connection pooled in the connection manager.
     */
    public List getPooledConnections () {
        Map currentConnectionPoolMap = null;
        synchronized (this.connectionPoolMap) {
            // The map is copied under its lock and the pools are read from the copy.
            // getConnectionViews therefore runs without holding the map lock, and pools added
            // meanwhile are not listed.
            currentConnectionPoolMap = new HashMap (this.connectionPoolMap);
        }
        ArrayList                       pooledConnectionsList = new ArrayList();
        String                          connectionPoolKey=null;
        ConnectionPool                  connectionPool = null;
        ConnectionView                  connectionView = null;
        Iterator                        connectionListIterator=null;
        Iterator                        iterator = currentConnectionPoolMap.keySet().iterator();
        while (iterator.hasNext()) {
            connectionPoolKey = (String) iterator.next();
            connectionPool = (ConnectionPool) currentConnectionPoolMap.get (connectionPoolKey);
            // The pool name is everything before the first newline: the connection string and user
            // without the password, so the password never reaches a ConnectionView. This relies on
            // neither the connection string nor the user containing a newline.
            String                      poolName = connectionPoolKey.substring (0, connectionPoolKey.indexOf('\n'));
            // Pools from the Oracle data source path carry an extra ":oracle-datasource" segment.
            // Stripping it makes their views report user and connection the same way as
            // DriverManager pools.
            if (poolName.endsWith (":oracle-datasource")) {
                poolName = poolName.substring (0, poolName.lastIndexOf(':'));
            }
            List                        connectionList = connectionPool.getConnectionViews();
            connectionListIterator = connectionList.iterator();
            while (connectionListIterator.hasNext()) {
                connectionView = (ConnectionView) connectionListIterator.next();
                // The split is at the last colon, so colons inside the connection string are kept.
                // For the key "jdbc:oracle:thin:@h:1521:db:app\npw" this gives user "app" and
                // connection "jdbc:oracle:thin:@h:1521:db".
                connectionView.user = poolName.substring (poolName.lastIndexOf(':')+1);
                connectionView.connection = poolName.substring (0,poolName.lastIndexOf(':'));
                pooledConnectionsList.add (connectionView);
            }
        }
        return pooledConnectionsList;
    }
    
    /**
     * Get an identifier for the connection pool. The identifier is
     * generated on first use and then kept.
     * @return the unique identifier
     * @exception IOException thrown if the identifier cannot be generated
     */
    public synchronized String getIdentifier ()
        throws IOException {
        // The method is synchronized, so the identifier is generated at most once per instance and
        // later calls return the same value. If generation throws, the field stays null and the
        // next call tries again.
        if (null==connectionPoolIdentifier) {
                connectionPoolIdentifier 
                    = Snowflake.generateId();
        }
        return connectionPoolIdentifier;
    }
    
    /**
     * Attempts to close all connections and clear the connection pools.
     * @throws SQLException thrown if the underlying implementation threw (currently never thrown)
     */
    public void emptyPools ()
        throws SQLException {
        Map                             oldConnectionPoolMap = null;
        synchronized (this.connectionPoolMap) {
            // Copying and clearing under one lock means later getConnection calls build fresh
            // pools, while the old pools are cleared outside the lock.
            oldConnectionPoolMap = new HashMap (this.connectionPoolMap);
            this.connectionPoolMap.clear();
        }
        Iterator                        iterator = oldConnectionPoolMap.keySet().iterator();
        ConnectionPool                  connectionPool = null;
        String                          connectionPoolKey = null;
        while (iterator.hasNext()) {
            connectionPoolKey = (String) iterator.next();
            connectionPool = (ConnectionPool) oldConnectionPoolMap.get (connectionPoolKey);
            connectionPool.clear();
        }

    }
    
    /**
     * Clean all the pools. This closes all connections that have
     * been idle for longer than the specified idle time out.
     * This should be called periodically by a reaper thread.
     * @param maxIdleTime the acceptable idle time. All connections idle longer than
     * the specified time are closed and removed from the connection pools.
     * @return maximum idle time of connections that have not been cleaned out.
     */
    public long cleanPools (long maxIdleTime) {
        List                            connectionPoolList = 
                                            new ArrayList();
        // Only the pool references are collected under the lock. clean runs outside it, so a slow
        // pool does not block getConnection.
        synchronized (this.connectionPoolMap) {
            Iterator                        iterator = this.connectionPoolMap.values().iterator();

            while (iterator.hasNext()) {
                connectionPoolList.add (iterator.next());
            }
        }
        // The result is the largest value any pool's clean returns. For example, two pools
        // returning 1000 and 4000 give 4000; no pools give 0.
        long                            maxUnexpiredIdleTime = 0;
        ConnectionPool                  connectionPool = null;
        Iterator                        iterator = connectionPoolList.iterator();
        while (iterator.hasNext()) {
            connectionPool = (ConnectionPool) iterator.next();
            maxUnexpiredIdleTime = Math.max (maxUnexpiredIdleTime, connectionPool.clean(maxIdleTime));
        }
        return maxUnexpiredIdleTime;
    }
    
    /**
     * Close all connections and clear all pools.
     * <blockquote><pre>
     * setClosed (true);
     * </pre></blockquote>
     */
    public void close ()
        throws Exception {
        // Pools are emptied and the reaper stopped before the closed flag is set, so getConnection
        // still succeeds until setClosed runs.
        emptyPools();
        stopConnectionReaper();
        setClosed (true);         
    }
   
    /**
     * Reopen the connection manager.
     * setClosed (false)
     */
    protected void reopen () {
        if (isClosed()) {
            // The reaper is started before the flag is cleared, so callers never see an open
            // manager whose reaper has not been started.
            startConnectionReaper();
            setClosed (false);
        }
    }
    
    /**
     * Cleanup this connection manager when finalize is called.
     * <blockquote><pre>
     * close ();
     * </pre></blockquote>
     */
    protected void finalize ()
        throws Exception {
        close ();
    }
    
    /**
     * Unique identifier for this connection pool.
     */
    private String                      connectionPoolIdentifier = null;
     
    /**
     * The idle time after which connections should be closed.
     */
    private long                        maxIdleTime = 300000; //5 minutes
  
    /**
     * When true, <code>getConnection()</code> throws an exception.
     */
    private boolean                     isClosed = false;
    
    /** 
     * Mutex (monitor) to protect access to <code>isClosed</code>.
     */
    private Object                      isClosedMutex = new Object();
    
    /**
     * The reaper for this connection manager. The reaper
     * closes connections that are idle longer than the
     * specified <code>maxIdleTime</code>.
     */
    private ConnectionReaper            connectionReaper = null;
    
    /**
     * Mutex (monitor) to protect access to the reaper.
     */
    private Object                      connectionReaperMutex = new Object();
        
    /**
     * This switch indicates that pooling is on (true) or off (false).
     * If this switch is on then connections are acquired from the connection
     * pool, otherwise connections are created everytime one is requested.
     */
    private boolean                     isPooling = false;
    
    /**
     * Mutex (monitor) for accessing the isPooling switch.
     */
    private Object                      isPoolingMutex = new Object();
    
    /**
     * Map <String, ConnectionPool> where the key is the database connection string
     * appended with the user id and the password and the value is the connection pool
     * associated with that database.
     */
    private Map                         connectionPoolMap = null;
    
    /**
     * Singleton ConnectionManager.
     */
    private static final ConnectionManager 
                                        instance = new ConnectionManager();
    
    /**
     * JNDI Context used for J2EE datasource lookup.
     */
    private static InitialContext       jndiContext = null;
}
