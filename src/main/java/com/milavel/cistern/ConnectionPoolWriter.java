/*
 * Renders a list of ConnectionView objects, such as the list ConnectionPool.getConnectionViews
 * builds, as an HTML table with one header row and then one row per view in list order. writeHtml
 * passes each text field through LogWriter.escapeHtml. formatStackTrace turns the borrower's stack
 * trace into a single-quoted JavaScript string inside a javascript:viewStack link, so clicking the
 * borrower name passes the trace to a viewStack function that the page must define.
 */
package com.milavel.cistern;

import java.util.Iterator;
import java.util.List;

public class ConnectionPoolWriter {

  /**
   * Every element must be a ConnectionView, or the cast throws ClassCastException; an empty list
   * yields a table with only its header row.
   */
  public static String writeHtml(List connectionList) {
    StringBuffer  buffer  = new StringBuffer();

    //table style
    buffer.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\" width=\"65%\" bordercolor=\"#D7DCC5\" bordercolorlight=\"#F4F6F6\" bordercolordark=\"#D7DCD5\" bgcolor=\"#FAFAFA\">");

    buffer.append("<tr bgcolor=\"#3366CC\">");

    buffer.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">user</span></font></th>");
    buffer.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">connection</span></font></th>");
    buffer.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">active</span></font></th>");
    buffer.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">open</span></font></th>");
    buffer.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">age</span></font></th>");
    buffer.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">borrower</span></font></th>");
    buffer.append("</font></tr>");

    String      isActive    = null;
    String      isOpen      = null;
    Iterator    iterator    = connectionList.iterator();
    ConnectionView  connectionView  = null;
    while (iterator.hasNext()) {
      connectionView = (ConnectionView)iterator.next();

      if (connectionView.isActive) {
        isActive = "yes";
      } else {
        isActive = "no";
      }

      if (connectionView.isOpen) {
        isOpen = "yes";
      } else {
        isOpen = "no";
      }

      buffer.append("<tr>");

      buffer.append("<td align=\"left\"><span class=\"basic\">");
      buffer.append(LogWriter.escapeHtml(connectionView.user));
      buffer.append("</span></td>");

      buffer.append("<td align=\"left\"><span class=\"basic\">");
      buffer.append(LogWriter.escapeHtml(connectionView.connection));
      buffer.append("</span></td>");

      buffer.append("<td align=\"left\"><span class=\"basic\">");
      buffer.append(isActive);
      buffer.append("</span></td>");

      buffer.append("<td align=\"left\"><span class=\"basic\">");
      buffer.append(isOpen);
      buffer.append("</span></td>");

      //age in minutes
      buffer.append("<td align=\"left\"><span class=\"basic\">");
      // Integer division by 60000 milliseconds truncates to whole minutes: an age of 60000 shows
      // 1, 119999 still shows 1, and anything under a minute shows 0.
      buffer.append(java.lang.Long.toString(connectionView.age / 60000));
      buffer.append("</span></td>");

      buffer.append("<td align=\"left\"><span class=\"basic\">");
      // The trace is escaped twice, in this order: formatStackTrace makes it a valid JavaScript
      // string literal, and escapeHtml then lets that literal sit inside the double-quoted href
      // attribute, which the browser decodes back before it runs the script.
      buffer
        .append("<a href=\"javascript:viewStack(")
        .append("\'")
        .append(LogWriter.escapeHtml(formatStackTrace(connectionView.stackTrace)))
        .append("\'")
        .append(")\">");
      buffer.append(LogWriter.escapeHtml(connectionView.borrower));
      buffer.append("</a>");
      buffer.append("</span></td>");

      buffer.append("</tr>");
    }

    buffer.append("</table>");

    return(buffer.toString());
  }

  //convert the Java <code>\n</code> characters into
  //displayable <code>\\n</code> characters for browsers, and escape
  //what would end the script string or be decoded in the link

  protected static String formatStackTrace(String stackTrace) {
    StringBuffer  formattedStackTrace = new StringBuffer();
    int           index               = -1;
    int           previousIndex       = 0;
    // Backslashes are doubled first, so the backslashes that the later replacements add are not
    // doubled again. A single quote becomes backslash-quote so it cannot end the quoted argument,
    // a carriage return becomes backslash-r, and % becomes %25 so the javascript: URL does not
    // percent-decode it. A null trace throws NullPointerException here.
    stackTrace = stackTrace.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("%", "%25");
    // Each newline becomes a backslash followed by n, so a, newline, b becomes the four characters
    // a, backslash, n, b; the text after the last newline, or the whole string when there is none,
    // is appended after the loop.
    while ((index = stackTrace.indexOf("\n", previousIndex)) > -1) {
      formattedStackTrace
        .append(stackTrace.substring(previousIndex, index));
      previousIndex = index + 1;
      formattedStackTrace.append("\\n");
    }
    formattedStackTrace.append(stackTrace.substring(previousIndex));

    return(formattedStackTrace.toString());
  }

}
