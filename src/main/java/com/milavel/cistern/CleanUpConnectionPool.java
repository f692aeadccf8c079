package com.milavel.cistern;

import javax.servlet.http.HttpServlet;

/**
 * <p>
 * Base servlet that can be used to ensure the connection pool is cleaned up
 * on web application reload.
 * Subclass this servlet and register it to load on startup in your web.xml
 */
public class CleanUpConnectionPool 
    extends HttpServlet {

    /**
     * Called by the servlet container when the servlet is taken out of
     * service, e.g. at web application reload.
     */
    public void destroy() {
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
