package com.milavel.cistern;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * <p>
 * Base listener that can be used to ensure the connection pool is cleaned up
 * on web application reload.
 * Register this listener in your web.xml
 */
public class CleanUpConnectionPoolListener
    implements ServletContextListener {
    
    public void contextInitialized(ServletContextEvent event) {
        // do nothing
    }
    
    public void contextDestroyed(ServletContextEvent event) {
        try {
            System.out.print ("Cleaning Up ConnectionPool ...");
            ConnectionManager.getInstance().close();
        }
        catch (Throwable throwable) {
            // ignore
        }
        System.out.println ("Done");        
    }
}
