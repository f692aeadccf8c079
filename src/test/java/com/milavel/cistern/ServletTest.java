/*
 * Starts the web application from src/main/webapp in an embedded Jetty on a free loopback port,
 * borrows a pooled connection, and then drives the pool, log and trace pages over HTTP, checking
 * each page and the pool state it changes. The steps must stay in order because they share one
 * ConnectionManager singleton. The pool page must list the borrower before pooling is turned off,
 * logging must be on before the query it looks for, and the pool is emptied last. Stopping the
 * server must then leave the manager closed.
 */
package com.milavel.cistern;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the servlets and the listener as web.xml registers them, in Jetty on a free port of this machine.
 */
public class ServletTest extends TestCase {

  private static final String URL = System.getProperty("cistern.test.url") + "xwalk";

  public ServletTest(String name) {
    super(name);
  }

  public void testServlets() throws Exception {
    // Port 0 lets the system choose a free port, which is read back through getURI.
    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    // The web app loads classes from the test classpath first. This means its servlets see the
    // same ConnectionManager singleton the test borrows from.
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
    String base = server.getURI().toString();
    try {
      Connection connection = ConnectionManager.getInstance().getConnection(URL, "user_three", "<password>", "servlet borrower");
      String page = request(base + "ViewConnectionPool", null);
      assertTrue(page, page.contains(">servlet borrower</a>"));
      assertTrue(page, page.contains("pool id: " + ConnectionManager.getInstance().getIdentifier()));

      request(base + "ViewConnectionPool", "pooling=off");
      assertFalse(ConnectionManager.getInstance().isPooling());

      request(base + "ViewLog", "logging=on");
      connection.createStatement().executeQuery("select * from xwalk.junction where junction_key = 1");
      page = request(base + "ViewLog", null);
      // The log page shows the query with its literal 1 replaced by ?.
      assertTrue(page, page.contains(">select * from xwalk.junction where junction_key = ?<"));

      page = request(base + "TraceConnection", null);
      assertTrue(page, page.startsWith("servlet borrower\njava.lang.Exception: stack trace\n"));
      assertTrue(page, page.contains("at com.milavel.cistern.ServletTest.testServlets("));

      request(base + "ViewConnectionPool", "empty=yes");
      assertEquals(0, ConnectionManager.getInstance().getPooledConnections().size());
    } finally {
      server.stop();
    }
    // Stopping Jetty ends the web app. The test expects that shutdown to have closed the manager,
    // so a later borrow throws.
    try {
      ConnectionManager.getInstance().getConnection(URL, "user_three", "<password>", "servlet borrower");
      fail("expected exception");
    } catch (RuntimeException e) {
      assertEquals("ConnectionManager is closed", e.getMessage());
    }
  }

  // GET the address, or POST the form when there is one
  private static String request(String address, String form) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    // Turning output on makes HttpURLConnection send a POST with the form as its body. Without a
    // form, the request is a GET.
    if (null != form) {
      connection.setDoOutput(true);
      OutputStream out = connection.getOutputStream();
      out.write(form.getBytes());
      out.close();
    }
    assertEquals(200, connection.getResponseCode());
    return new String(connection.getInputStream().readAllBytes());
  }
}
