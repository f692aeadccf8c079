package com.milavel.cistern;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The pool and the SQL log used from a program's own code. Run it with
 * <code>mvn -q test-compile exec:java</code>, against the database that bin/test sets up,
 * or name another: <code>-Dexec.args="url user password"</code>.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // Arguments are url, user, password in that order. The default url appends the database name
    // to cistern.test.url.
    String url = args.length > 0 ? args[0] : System.getProperty("cistern.test.url") + "xwalk";
    String user = args.length > 1 ? args[1] : "user_three";
    String password = args.length > 2 ? args[2] : "<password>";

    // Started before the queries, so they can appear in the log printed at the end.
    Log.start();
    ConnectionManager manager = ConnectionManager.getInstance();
    Connection first = manager.getConnection(url, user, password, "example, first connection");
    // Each borrow carries its own label, which the HTML table shows in the borrower column.
    Connection second = manager.getConnection(url, user, password, "example, second connection");

    ResultSet resultSet = first.createStatement().executeQuery("select count(*) from xwalk.cistern_test_connection");
    resultSet.next();
    System.out.println("rows in xwalk.cistern_test_connection: " + resultSet.getInt(1));

    PreparedStatement statement = second.prepareStatement("select count(*) from xwalk.cistern_test_connection where id > ?");
    statement.setInt(1, 0);
    resultSet = statement.executeQuery();
    resultSet.next();
    System.out.println("rows with an id over 0: " + resultSet.getInt(1));

    // back to the pool, where the next borrower finds it
    first.close();

    // At this point first has been closed and second is still open.
    System.out.println(ConnectionPoolWriter.writeHtml(manager.getPooledConnections()));
    StringWriter log = new StringWriter();
    LogWriter.write(Log.getLogFile(), log);
    System.out.println(log);
    System.out.println("pool id: " + manager.getIdentifier());
  }
}
