/*
 * Wraps a JDBC connection so callers can use it as a normal Connection, while close() hands it
 * back to an optional pool instead of ending it. Every statement it creates is wrapped in a
 * delegate and recorded in a weak map. Closing the delegate closes those statements, rolls back
 * any open transaction when autocommit is off, restores autocommit, and passes the delegate to
 * ConnectionPool.returnConnection. Without a pool, close() closes the wrapped connection instead.
 * Once closed, the field holding the wrapped connection is null, which the other methods read as
 * the closed state, and most Connection methods are synchronized on the delegate.
 */
package com.milavel.cistern;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * <p>
 * Connection delegate. This class supports the connection pool. Applications using this
 * class must use the <code>close()</code> method to return the
 * connection to the connection pool.
 */
public class ConnectionDelegate
    implements Connection {

    /**
     * Create a connection delegate to java.sql.Connection.
     * @param connection the java.SQL.Connection. Must not be null
     * @exception SQLException declared for subclasses; not thrown here
     */
    public ConnectionDelegate (final Connection connection)
        throws SQLException {
        // Passes a null pool, so close() on this delegate closes the wrapped connection rather
        // than returning it.
        this (connection, null);
    }
    
    /**
     * Create a connection to a java.sql.Connection
     * @param connection the java.sql.Connection.  Must not be null.
     * @param connectionPool connection pool. Can be null.
     * @exception SQLException declared for subclasses; not thrown here
     */
    public ConnectionDelegate (final Connection connection, final ConnectionPool connectionPool)
        throws SQLException {
        super();
        this.connection = connection;
        this.connectionPool = connectionPool;
        // Statements are stored as keys with null values, so the map acts as a weak set: a
        // statement the caller drops without closing can be garbage collected and then no longer
        // appears in the map.
        statements = new WeakHashMap();
    }
    
    /**
     * Get the decorated connection.
     * @return Connection the connection being decorated
     */
    public Connection getConnection() {
        // Returns null once close() has run, because close clears this field.
        return this.connection;
    }
    
    /**
     * Close this connection delegate. This returns the connection
     * back to the connection pool, or closes it if there is no pool.
     */
    public synchronized void close ()
        throws SQLException {
        // A null connection means the delegate was already closed, so a repeated close, including
        // the one made from finalize, does nothing.
        if (null!=this.connection) {
            if (null!=connectionPool) {
                // prepare the connection to be handed back
                closeStatements ();
                //reset some stuff if autocommit is off
                try {
                    // Statements are closed first, then the transaction is undone: if a caller
                    // turned autocommit off, inserted a row and closed without commit, the insert
                    // is rolled back and autocommit is set back to true. These calls still pass
                    // checkOpen because the field is cleared only after this block.
                    if (!getAutoCommit()) {
                        rollback();
                        setAutoCommit(true);
                    }
                }
                catch (SQLException e) {
                    // an exception at this point
                    // most likely means that the connection
                    // is unusable anyway
                    // so ignore it
                }
                // The pool receives this delegate while its connection field is still set, so
                // during returnConnection getConnection() still yields the wrapped connection.
                connectionPool.returnConnection(this);
            }
            else {
                // Without a pool the wrapped connection is closed outright; if this throws, the
                // field stays set and a later close tries again.
                this.connection.close();
            }
            // From here on checkOpen throws in every method that uses it, and isClosed returns
            // true.
            this.connection = null;
        }
    }

    /**
     * Close all statements associated with this connection.
     */
    protected void closeStatements () {
        StatementDelegate                           statement = null;
        // Each registered statement is closed through the object returned by its getStatement(),
        // one at a time.
        Iterator                                    statementIterator = statements.keySet().iterator();
        while (statementIterator.hasNext()) {
            statement = (StatementDelegate) statementIterator.next();
            try {
                // An SQLException from one statement is swallowed so the remaining statements are
                // still closed.
                statement.getStatement().close();
            }
            catch (SQLException e) {
                // ignore exception
            }
        }
        // Emptying the map drops every reference to the statements just closed.
        statements.clear ();
    }
    
    /**
     * Get the map where the key is the statement and the value is null.
     * @return statements
     */
    protected Map getStatements () {
        // Returns the live map, not a copy, so changes made by callers affect which statements
        // closeStatements will close.
        return statements;
    }
    
    /**
     * Remove the statement from this connection delegate.
     * @param statement java.sql.Statement
     */
    protected void removeStatement (final Statement statement) {
        // Removing a statement that is not registered does nothing.
        statements.remove (statement);   
    }
    
    /**
     * Add the statement to this connection delegate.
     * @param statement java.sql.Statement
     */
    protected void addStatement (final Statement statement) {
        // Only the key set is used, so the value is null; adding the same statement twice leaves a
        // single entry.
        statements.put (statement, null);
    }
    
    public boolean isClosed ()
        throws SQLException {
        // Starts as true so a delegate whose connection was released by close reports closed, even
        // though a pooled connection itself may still be open.
        boolean                                     isClosed = true;
        if (null!=this.connection) {
            isClosed = this.connection.isClosed();
        }
        return isClosed;
    }
    
    /**
     * Close the connection before finalizing the java.sql.Connection
     * @exception Throwable thrown by <code>super.finalize()</code>
     */
    protected void finalize ()
        throws Throwable {
        try {   
              // Makes sure a delegate dropped without close still returns its connection to the
              // pool or closes it; close does nothing if it already ran.
              close();
        }
        finally {
              // Runs even if close throws.
              super.finalize();
        }
    }
    
    // ****** Connection Implementation ****************************

    /**
     * Check if the connection is open.
     * @exception SQLException thrown if the connection is closed.
     */
    private void checkOpen(
    	)
        throws SQLException {
        // Closed state is judged only by the cleared field, not by asking the wrapped connection,
        // so a connection that failed underneath passes this check and the driver reports the
        // error.
        if (null==this.connection) {
	    	throw new java.sql.SQLException("connection is closed");   
        }
    }

    public synchronized java.sql.Statement createStatement()
        throws java.sql.SQLException {
        checkOpen ();
        // The driver statement is wrapped with this delegate as parent and registered, so close()
        // can close it later; every createStatement, prepareStatement and prepareCall overload
        // below follows the same pattern.
        Statement statement =  new StatementDelegate(this.connection.createStatement(), this);
        addStatement (statement);
        return statement;
    }

    public synchronized java.sql.PreparedStatement prepareStatement(String sql)
        throws java.sql.SQLException {
        checkOpen ();
        // Prepared and callable delegates also receive the SQL text along with the driver
        // statement.
        PreparedStatement statement = new PreparedStatementDelegate(this.connection.prepareStatement(sql), sql, this);
        addStatement (statement);
        return statement;
    }

    public synchronized java.sql.CallableStatement prepareCall(String sql)
        throws java.sql.SQLException {
        checkOpen ();
        CallableStatement statement = new CallableStatementDelegate(this.connection.prepareCall(sql), sql, this);
        addStatement (statement);
        return statement;
    }

    public synchronized java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency)
        throws java.sql.SQLException {
        checkOpen ();
        Statement statement = new StatementDelegate(this.connection.createStatement(resultSetType, resultSetConcurrency), this);
        addStatement (statement);
        return statement;
    }
    
    public synchronized java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws java.sql.SQLException {
        checkOpen ();
        PreparedStatement statement = new PreparedStatementDelegate(this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql, this);
        addStatement (statement);
        return statement;
    }
    
    public synchronized java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws java.sql.SQLException {
        checkOpen ();
        CallableStatement statement = new CallableStatementDelegate(this.connection.prepareCall(sql, resultSetType, resultSetConcurrency), sql, this);
        addStatement (statement);
        return statement;
    }
    
    public synchronized String nativeSQL(String sql) 
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.nativeSQL(sql);
    }
    
    /**
     * Turning autocommit off makes close() roll back and switch it back on before the connection
     * goes to a pool.
     */
    public synchronized void setAutoCommit(boolean autoCommit) 
        throws java.sql.SQLException {
        checkOpen ();
	this.connection.setAutoCommit(autoCommit);
    }
    
    public synchronized boolean getAutoCommit() 
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getAutoCommit();
    }
    
    public synchronized void commit() 
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.commit();
    }
    
    public synchronized void rollback() 
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.rollback();
    }
    
    public synchronized java.sql.DatabaseMetaData getMetaData() 
        throws java.sql.SQLException {
        checkOpen ();
        // Metadata, savepoints, LOBs, arrays, structs and the type map come straight from the
        // wrapped connection, with no wrapping or registration here.
        return this.connection.getMetaData();
    }
    
    public synchronized void setReadOnly(boolean readOnly) 
        throws java.sql.SQLException {
        checkOpen ();
        // close() restores only autocommit, so read-only, catalog, isolation, holdability, schema
        // and network timeout values set through these methods stay on the wrapped connection
        // after it is returned to a pool.
        this.connection.setReadOnly(readOnly);
    }
    
    public synchronized boolean isReadOnly() 
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.isReadOnly();
    }
    
    public synchronized void setCatalog(String catalog)
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.setCatalog(catalog);
    }
    
    public synchronized String getCatalog()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getCatalog();
    }
    
    public synchronized void setTransactionIsolation(int level)
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.setTransactionIsolation(level);
    }
    
    public synchronized int getTransactionIsolation()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getTransactionIsolation();
    }
    
    public synchronized java.sql.SQLWarning getWarnings()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getWarnings();
    }
    
    public synchronized void clearWarnings()
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.clearWarnings();
    }
    
    public synchronized java.util.Map getTypeMap()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getTypeMap();
    }
    
    public synchronized void setTypeMap(java.util.Map map)
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.setTypeMap(map);
    }

    public synchronized void setHoldability(int holdability)
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.setHoldability(holdability);
    }

    public synchronized int getHoldability()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getHoldability();
    }

    public synchronized java.sql.Savepoint setSavepoint()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.setSavepoint();
    }

    public synchronized java.sql.Savepoint setSavepoint(String name)
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.setSavepoint(name);
    }

    public synchronized void rollback(java.sql.Savepoint savepoint)
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.rollback(savepoint);
    }

    public synchronized void releaseSavepoint(java.sql.Savepoint savepoint)
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.releaseSavepoint(savepoint);
    }

    /**
     * The holdability argument is passed through as well; wrapping and registration match the
     * other overloads.
     */
    public synchronized java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws java.sql.SQLException {
        checkOpen ();
        Statement statement = new StatementDelegate(this.connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this);
        addStatement (statement);
        return statement;
    }

    public synchronized java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws java.sql.SQLException {
        checkOpen ();
        PreparedStatement statement = new PreparedStatementDelegate(this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this);
        addStatement (statement);
        return statement;
    }

    public synchronized java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws java.sql.SQLException {
        checkOpen ();
        CallableStatement statement = new CallableStatementDelegate(this.connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql, this);
        addStatement (statement);
        return statement;
    }

    public synchronized java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
        throws java.sql.SQLException {
        checkOpen ();
        PreparedStatement statement = new PreparedStatementDelegate(this.connection.prepareStatement(sql, autoGeneratedKeys), sql, this);
        addStatement (statement);
        return statement;
    }

    public synchronized java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes)
        throws java.sql.SQLException {
        checkOpen ();
        PreparedStatement statement = new PreparedStatementDelegate(this.connection.prepareStatement(sql, columnIndexes), sql, this);
        addStatement (statement);
        return statement;
    }

    public synchronized java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames)
        throws java.sql.SQLException {
        checkOpen ();
        PreparedStatement statement = new PreparedStatementDelegate(this.connection.prepareStatement(sql, columnNames), sql, this);
        addStatement (statement);
        return statement;
    }

    public synchronized Clob createClob()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.createClob();
    }

    public synchronized Blob createBlob()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.createBlob();
    }

    public synchronized NClob createNClob()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.createNClob();
    }

    public synchronized SQLXML createSQLXML()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.createSQLXML();
    }

    public synchronized boolean isValid(int timeout)
        throws java.sql.SQLException {
        // a closed delegate is never valid
        if (null==this.connection) {
            return false;
        }
        return this.connection.isValid(timeout);
    }

    public synchronized void setClientInfo(String name, String value)
        throws java.sql.SQLClientInfoException {
        // The check is done inline rather than through checkOpen because this signature declares
        // only SQLClientInfoException, and checkOpen throws a plain SQLException.
        if (null==this.connection) {
            throw new java.sql.SQLClientInfoException("connection is closed", null);
        }
        this.connection.setClientInfo(name, value);
    }

    public synchronized void setClientInfo(Properties properties)
        throws java.sql.SQLClientInfoException {
        // Same inline check as the single-value setter, for the same reason.
        if (null==this.connection) {
            throw new java.sql.SQLClientInfoException("connection is closed", null);
        }
        this.connection.setClientInfo(properties);
    }

    public synchronized String getClientInfo(String name)
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getClientInfo(name);
    }

    public synchronized Properties getClientInfo()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getClientInfo();
    }

    public synchronized Array createArrayOf(String typeName, Object[] elements)
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.createArrayOf(typeName, elements);
    }

    public synchronized Struct createStruct(String typeName, Object[] attributes)
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.createStruct(typeName, attributes);
    }

    public synchronized void setSchema(String schema)
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.setSchema(schema);
    }

    public synchronized String getSchema()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getSchema();
    }

    /**
     * Abort the underlying connection. Not synchronized so that it can be
     * called while another thread is using this connection.
     */
    public void abort(Executor executor)
        throws java.sql.SQLException {
        // The field is read once into a local so a concurrent close that nulls it between the
        // check and the call cannot cause a NullPointerException; with no connection the call does
        // nothing.
        Connection                                  current = this.connection;
        if (null!=current) {
            current.abort(executor);
        }
    }

    public synchronized void setNetworkTimeout(Executor executor, int milliseconds)
        throws java.sql.SQLException {
        checkOpen ();
        this.connection.setNetworkTimeout(executor, milliseconds);
    }

    public synchronized int getNetworkTimeout()
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.getNetworkTimeout();
    }

    public synchronized <T> T unwrap(Class<T> iface)
        throws java.sql.SQLException {
        checkOpen ();
        // The request goes straight to the wrapped connection, so this delegate's own class is not
        // checked first.
        return this.connection.unwrap(iface);
    }

    public synchronized boolean isWrapperFor(Class<?> iface)
        throws java.sql.SQLException {
        checkOpen ();
        return this.connection.isWrapperFor(iface);
    }

    /**
     * The java.sql.Connection being decorated.
     */
    private Connection connection;
    
    /**
     * The connection pool this connection is returned to. Can be null.
     */
    private ConnectionPool connectionPool;

    /**
     * This <code>WeakHashMap</code> holds all statements created
     * with this connection as their parent.
     * When a connection is returned to the connection pool,
     * all the statements are closed.
     */
    private WeakHashMap statements;
}
