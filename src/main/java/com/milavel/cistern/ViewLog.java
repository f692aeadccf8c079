/*
 * Servlet that shows a log viewer page and lets a user switch logging on or off. Both handlers
 * rebuild the request URL and write an HTML page that refreshes itself every 10 seconds, then dump
 * the log file through LogWriter. Each page ends with a form that posts back to the same URL. The
 * form's hidden "logging" value is the opposite of Log's current state. doPost first applies that
 * value through Log.start or Log.stop and then renders, so the button always offers to reverse the
 * state that is now in effect.
 */
package com.milavel.cistern;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class ViewLog extends HttpServlet
{
   
    protected void doGet( HttpServletRequest request,
                          HttpServletResponse response )
        throws ServletException, IOException
    {

        URL url = null;
        try
        {
            // HttpUtils.getRequestURL gives scheme, host, port and path without the query string.
            // The same URL is used as both the refresh target and the form action.
            url = new URL( HttpUtils.getRequestURL( request ).toString() );
        }
        catch ( MalformedURLException ex )
        {
            // Only the message is kept, because the method may throw just ServletException or
            // IOException.
            throw new IOException( ex.getMessage() );
        }

        PrintWriter resp = response.getWriter();
        resp.write( "<html><body>" );
        resp.write( "<head>" );
        resp.write( "<style type=\"text/css\">"  );
        resp.write( ".headerblk{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 14px;font-weight: bold;color: #000000;text-decoration: none;}" );
        resp.write( ".basic{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;}" );
        resp.write( ".basicbold{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: bold;}" );
        resp.write( "</style>" );
        // A refresh interval of 10 seconds keeps the log view current without any user action.
        resp.write( "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"10\" URL=\"" + url + "\">"
                    + "<title>Log Viewer</title></head>" );

        resp.write( "<span class=\"headerblk\">Log</span>" );
        resp.write( "<hr>" );
        // The log file contents are written between the header rule and the toggle form.
        LogWriter.write( Log.getLogFile(), resp );

        // The button offers the opposite state: when Log is active the value is "off", otherwise
        // "on". Pressing it posts that value to doPost.
        String logging = "on";
        if ( Log.isActive() )
        {
            logging = "off";
        }
        resp.write( "<form method=\"post\" action=\"" + url + "\">" );
        resp.write( "<input type=\"hidden\" name=\"logging\" value=\"" + logging + "\">" );
        resp.write( "<input type=\"submit\" value=\"turn logging " + logging + "\">" );
        resp.write( "</form>" );

        resp.write( "</body></html>" );
    }
        
    protected void doPost( HttpServletRequest request,
                           HttpServletResponse response )
        throws ServletException, IOException
    {

        URL url = null;
        try
        {
            url = new URL( HttpUtils.getRequestURL( request ).toString() );
        }
        catch ( MalformedURLException ex )
        {
            throw new IOException( ex.getMessage() );
        }

        // A missing parameter, or any value other than exactly "on" or "off", leaves logging
        // unchanged, and the page is still rendered.
        String logging = request.getParameter( "logging" );
        if ( null != logging )
        {
            if ( logging.equals( "on" ) )
            {
                Log.start();
            }
            else if ( logging.equals( "off" ) )
            {
                Log.stop();
            }
        }

        PrintWriter resp = response.getWriter();

        resp.write( "<html><body>" );
        resp.write( "<head>" );
        resp.write( "<style type=\"text/css\">"  );
        resp.write( ".headerblk{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 14px;font-weight: bold;color: #000000;text-decoration: none;}" );
        resp.write( ".basic{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;}" );
        resp.write( ".basicbold{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: bold;}" );
        resp.write( "</style>" );
        resp.write( "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"10\" URL=\"" + url + "\">"
                    + "<title>Log Viewer</title></head>" );

        resp.write( "<span class=\"headerblk\">Log</span>" );
        resp.write( "<hr>" );
        LogWriter.write( Log.getLogFile(), resp );

        // The state is read again after the toggle, so a posted "on" leaves Log active and the
        // button now offers "off".
        logging = "on";
        if ( Log.isActive() )
        {
            logging = "off";
        }
        // Unlike doGet, this handler wraps the form in the "basic" style span.
        resp.write( "<span class=\"basic\">" );
        resp.write( "<form method=\"post\" action=\"" + url + "\">" );
        resp.write( "<input type=\"hidden\" name=\"logging\" value=\"" + logging + "\">" );
        resp.write( "<input type=\"submit\" value=\"turn logging " + logging + "\">" );
        resp.write( "</form>" );
        resp.write( "</span>" );

        resp.write( "</body></html>" );
    }
}
