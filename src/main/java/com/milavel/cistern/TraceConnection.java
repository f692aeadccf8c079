/*
 * Servlet that dumps the pool's connections as plain text: for each ConnectionView from the
 * ConnectionManager singleton it prints the borrower and the stored stack trace, followed by a
 * blank line as a separator.
 */
package com.milavel.cistern;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TraceConnection extends HttpServlet {

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    response.setContentType("text/plain");
    PrintWriter writer = response.getWriter();
    // Walks the raw collection from getPooledConnections and casts each element to ConnectionView;
    // an empty pool yields an empty response body.
    Iterator iterator = ConnectionManager.getInstance().getPooledConnections().iterator();
    while (iterator.hasNext()) {
      ConnectionView connectionView = (ConnectionView) iterator.next();
      writer.println(connectionView.borrower);
      writer.println(connectionView.stackTrace);
      writer.println();
    }
  }

}
