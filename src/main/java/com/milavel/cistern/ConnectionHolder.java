package com.milavel.cistern;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;

/**
 * <p>
 * <code>ConnectionHolder</code> holds a <code>Connection</code>
 * and maintains info about the connection such as the
 * current borrower and the activity time.
 */
public class ConnectionHolder {
    
    public ConnectionHolder (final Connection lentConnection, final String borrower) {
        this.connection = lentConnection;
        this.borrower = borrower;
        this.isActive = true;
        fillInStackTrace();
        this.startIdleTime=0;
    }
        
    /**
     * Fill the trace. This allows us to print the stack trace
     * of the thread which borrowed this connection.
     */
    private void fillInStackTrace () {
        try {
            Exception                       exception = new Exception("stack trace");
            exception.fillInStackTrace();
            ByteArrayOutputStream           out = new ByteArrayOutputStream();   
            PrintWriter                     writer = new PrintWriter (out, true);                                                      
            exception.printStackTrace(writer);
            borrowerTrace = new String(out.toByteArray());
        }
        catch (Exception ignore) {
            borrowerTrace = "no trace available";
        }
    }
    
    /**
     * Get the active state
     * @return boolean
     */
    public boolean isActive () {
        return this.isActive;
    }

    /**
     * Set the active state of the connection.
     * <blockquote><pre>
     * ConnectionHolder.setActive (false), start the idle time counter
     * </pre></blockquote>
     * @param isActive true if the connection is lent,
     * false if the connection is returned (idle)
     */
    public void setActive (final boolean isActive) {
        this.isActive = isActive;
        if (isActive) {
            // the connection is borrowed, idle time is now zero
            //but we still like to know what thread borrowed this
            //connection in case we run into a problem with bad connections
            fillInStackTrace();
        }
        else {
            //connection is no longer active, start idle timer
            this.startIdleTime = System.currentTimeMillis();
        }
        
    }

    /**
     * Get the Connection
     * @return Connection
     */
    public Connection getConnection () {
        return this.connection;
    }

    /**
     * Set the name of the thread currently using the connection.
     * Useful for debugging.
     * @param borrower name of the thread currently using the connection
     */
    public void setBorrower (final String borrower) {
        this.borrower = borrower;
    }

    /**
     * Get the name of the thread currently using the connection.
     * @return name of the thread currently using the connection
     */
    public String getBorrower () {
        return this.borrower;
    }

    /**
     * The trace of the thread which most recently
     * borrowed this connection
     * @return current trace
     */
    public String getBorrowerTrace () {
        return borrowerTrace;
    }

    /**
     * Get the idle time. While the connection is lent the idle time is 0.
     * @return idle time in milliseconds
     */
    public long getIdleTime() {
        if (isActive)
            return 0;
        else
            return System.currentTimeMillis() - startIdleTime;
    }

    /**
     * The java.sql.Connection that we are holding.
     */
    private Connection connection;

    /**
     * Time the connection was returned.
     */
    private long startIdleTime;

    /**
     * The name of the borrower.
     */
    private String borrower;

    /** 
     * The stack trace of the most-recent borrower of this
     * connection.
     */
    private String borrowerTrace;

    /**
     * Connection state (true = lent, false = returned)
     */
    private boolean isActive;
}
