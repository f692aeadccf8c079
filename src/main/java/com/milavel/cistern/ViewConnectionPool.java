/*
 * Servlet that renders an auto-refreshing HTML view of the shared ConnectionManager's pool and
 * lets the viewer change it. GET only displays the pool table built by ConnectionPoolWriter, the
 * host name, the pool identifier and two forms. Both forms post back to the request URL, so doPost
 * first applies the submitted change (toggling pooling or emptying the pools) and then renders the
 * page showing the resulting state. All state lives in the ConnectionManager singleton, which is
 * read again on every request.
 */
package com.milavel.cistern;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * View the connection pool. Note that a servlet is used to get a 'webservers' vision of
 * the connection pool.
 */
public class ViewConnectionPool extends HttpServlet {

  /**
   * Builds the page without changing anything; the request URL serves as both the refresh target
   * and the action of both forms.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    URL url = null;
    String host = null;
    try {
      // The request URL is parsed only to get its host; a malformed URL is rethrown as an
      // IOException carrying just the message.
      url = new URL(HttpUtils.getRequestURL(request).toString());
      host = url.getHost();
    } catch (MalformedURLException e) {
      throw new IOException(e.getMessage());
    }
    PrintWriter writer = response.getWriter();
    writer.write("<html><body>");
    writer.write("<head>");
    writer.write("<style type=\"text/css\">");
    writer.write(".headerblk{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 14px;font-weight: bold;color: #000000;text-decoration: none;}");
    writer.write(".basic{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;}");
    writer.write(".basicbold{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: bold;}");
    writer.write("</style>");
    // Tells the browser to reload every 10 seconds, so the table follows the live pool without any
    // user action.
    writer.write("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"10\" URL=\"" + url +"\"><title>Connection Pool Viewer</title>");
    writer.write("<script language=\"JavaScript\">");
    // Defines a script function that shows the given stack trace text in an alert box.
    writer.write(" function viewStack(stackTrace){alert(stackTrace)}</script></head>");
    writer.write("<span class=\"headerblk\">Connection Pool</span>");
    writer.write("<hr>");
    // The table markup comes whole from ConnectionPoolWriter and is written into the page
    // unchanged.
    writer.write(ConnectionPoolWriter.writeHtml(ConnectionManager.getInstance().getPooledConnections()));
    writer.write("<p class=\"basic\">host: ");
    writer.write(host);
    writer.write("<br>pool id: ");
    writer.write(ConnectionManager.getInstance().getIdentifier());
    // The button offers the opposite of the current state: when isPooling is true the label reads
    // 'turn pooling off' and the hidden field sends pooling=off.
    String togglePooling = "on";
    if (ConnectionManager.getInstance().isPooling())
      togglePooling = "off";
    writer.write("<form method=\"post\" action=\"" + url + "\">");
    writer.write("<input type=\"hidden\" name=\"pooling\" value=\"" + togglePooling+ "\">");
    writer.write("<input type=\"submit\" value=\"turn pooling " + togglePooling +"\">");
    writer.write("</form>");
    // This form always sends empty=yes; doPost checks only that the parameter is present, not its
    // value.
    writer.write("<form method=\"post\" action=\"" + url + "\">");
    writer.write("<input type=\"hidden\" name=\"empty\" value=\"yes\">");
    writer.write("<input type=\"submit\" value=\"empty pool\">");
    writer.write("</form>");
    writer.write("</body></html>");
  }


  /**
   * Applies the changes named by the form parameters, then renders the same page so it reflects
   * the new pool state.
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    URL url = null;
    String host = null;
    try {
      url = new URL(HttpUtils.getRequestURL(request).toString());
      host = url.getHost();
    } catch (MalformedURLException e) {
      throw new IOException(e.getMessage());
    }
    // Only the exact strings on and off change pooling; any other value, or a missing parameter,
    // leaves pooling as it is.
    String setPooling = request.getParameter("pooling");
    if (null != setPooling) {
      if (setPooling.equals("on"))
        ConnectionManager.getInstance().setPooling(true);
      else if (setPooling.equals("off"))
        ConnectionManager.getInstance().setPooling(false);
    }
    // Emptying runs after the pooling toggle, so a request carrying both parameters switches
    // pooling first.
    String emptyPool = request.getParameter("empty");
    if (null != emptyPool) {
      try {
        // A SQLException while emptying is dropped and the page is still rendered, so the table
        // shows whatever the pool holds afterwards.
        ConnectionManager.getInstance().emptyPools();
      } catch (SQLException ignore) {
      }
    }
    PrintWriter writer = response.getWriter();
    writer.write("<html><body>");
    writer.write("<head>");
    writer.write("<style type=\"text/css\">");
    writer.write(".headerblk{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 14px;font-weight: bold;color: #000000;text-decoration: none;}");
    writer.write(".basic{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: normal;text-decoration: none;}");
    writer.write(".basicbold{font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 10px;font-weight: bold;}");
    writer.write("</style>");
    // Uses the same 10-second refresh as the GET page, but leaves out the viewStack script.
    writer.write("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"10\" URL=\"" + url +"\"><title>Connection Pool Viewer</title></head>");
    writer.write("<span class=\"headerblk\">Connection Pool</span>");
    writer.write("<hr>");
    writer.write(ConnectionPoolWriter.writeHtml(ConnectionManager.getInstance().getPooledConnections()));
    writer.write("<p class=\"basic\">host: ");
    writer.write(host);
    writer.write("<br>pool id: ");
    writer.write(ConnectionManager.getInstance().getIdentifier());
    writer.write("</p>");
    // The pooling state is read after any change above, so the button label matches the state just
    // set.
    String togglePooling = "on";
    if (ConnectionManager.getInstance().isPooling())
      togglePooling = "off";
    writer.write("<span class=\"basic\">");
    writer.write("<form method=\"post\" action=\"" + url + "\">");
    writer.write("<input type=\"hidden\" name=\"pooling\" value=\"" + togglePooling + "\">");
    writer.write("<input type=\"submit\" value=\"turn pooling " + togglePooling + "\">");
    writer.write("</form>");
    writer.write("<form method=\"post\" action=\"" + url + "\">");
    writer.write("<input type=\"hidden\" name=\"empty\" value=\"yes\">");
    writer.write("<input type=\"submit\" value=\"empty pool\">");
    writer.write("</form>");
    writer.write("</span>");
    writer.write("</body></html>");
  }
}
