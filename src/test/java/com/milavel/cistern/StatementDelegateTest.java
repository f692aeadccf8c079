/*
 * Checks, against a live database, what the statement delegates write to the SQL log and what
 * happens to a pooled connection when it is closed. Each logging test starts the log, runs
 * statements through a borrowed connection, closes the connection and stops the log, and only then
 * reads the file. The raw file holds each statement with its parameters written in. LogWriter
 * turns the file into an HTML table where literals become ? and statements of the same shape share
 * one row with a call count, which assertCallCount looks for.
 */
package com.milavel.cistern;

import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.regex.Pattern;

import junit.framework.TestCase;

public class StatementDelegateTest extends TestCase {

  private static final String URL = System.getProperty("cistern.test.url") + "xwalk";

  public StatementDelegateTest(String name) {
    super(name);
  }

  public void testStatementsAreLogged() throws Exception {
    Log.start();
    Connection connection = ConnectionManager.getInstance().getConnection(URL, "user_three", "<password>", getClass().getName());
    connection.setAutoCommit(false);
    Statement statement = connection.createStatement();
    statement.executeQuery("select * from xwalk.junction where junction_key = 1");
    statement.executeQuery("select * from xwalk.junction where junction_key = 2");
    try {
      // A failing statement still gets a log line. The assertion below expects that line to end in
      // a tab, 0 and a newline.
      statement.executeQuery("select * from xwalk.no_such_table where junction_key = 3");
      fail("expected exception");
    } catch (SQLException expected) {
    }
    // Parameters are written into the logged SQL, the string in quotes and the int bare, giving
    // 'lookup' and 1 = 1 in the raw file. In the table, the literal 1 already in the SQL also
    // becomes ?, giving ? = ?.
    PreparedStatement preparedStatement = connection.prepareStatement("select * from xwalk.atlas where neighborhood_id = ? and 1 = ?");
    preparedStatement.setString(1, "lookup");
    preparedStatement.setInt(2, 1);
    preparedStatement.executeQuery();
    // The two batched inserts are logged as a single entry, joined by '; ' and followed by {2}, as
    // the last assertion expects.
    statement.addBatch("insert into xwalk.atlas (neighborhood_id) values ('a')");
    statement.addBatch("insert into xwalk.atlas (neighborhood_id) values ('b')");
    statement.executeBatch();
    connection.close();
    Log.stop();

    String log = new String(Files.readAllBytes(Log.getLogFile().toPath()));
    assertTrue(log, log.contains("select * from xwalk.atlas where neighborhood_id = 'lookup' and 1 = 1\t"));
    assertTrue(log, log.contains("select * from xwalk.no_such_table where junction_key = 3\t0\n"));
    StringWriter writer = new StringWriter();
    LogWriter.write(Log.getLogFile(), writer);
    String table = writer.toString();
    assertCallCount(table, "select * from xwalk.junction where junction_key = ?", 2);
    assertCallCount(table, "select * from xwalk.no_such_table where junction_key = ?", 1);
    assertCallCount(table, "select * from xwalk.atlas where neighborhood_id = ? and ? = ?", 1);
    assertCallCount(table, "insert into xwalk.atlas (neighborhood_id) values (?); insert into xwalk.atlas (neighborhood_id) values (?) {2}", 1);
  }

  public void testNullDatesAreLogged() throws Exception {
    Log.start();
    Connection connection = ConnectionManager.getInstance().getConnection(URL, "user_three", "<password>", getClass().getName());
    PreparedStatement statement = connection.prepareStatement("select * from xwalk.lifejacket where creation_date = ?");
    // Every setter targets parameter 1 and passes null, so each one overwrites the one before.
    // Whichever form sets it, a null date is expected in the log as the bare word null.
    statement.setDate(1, null);
    statement.setTime(1, null);
    statement.setTimestamp(1, null);
    statement.setDate(1, null, Calendar.getInstance());
    statement.setTime(1, null, Calendar.getInstance());
    statement.setTimestamp(1, null, Calendar.getInstance());
    statement.executeQuery();
    connection.close();
    Log.stop();

    String log = new String(Files.readAllBytes(Log.getLogFile().toPath()));
    assertTrue(log, log.contains("where creation_date = null\t"));
  }

  public void testConnectionIsHandedBackClean() throws Exception {
    Connection connection = ConnectionManager.getInstance().getConnection(URL, "user_three", "<password>", getClass().getName());
    // Keeps the wrapped connection so the test can check that the pool hands the same one out
    // again.
    Connection underlyingConnection = ((ConnectionDelegate) connection).getConnection();
    connection.setAutoCommit(false);
    Statement statement = connection.createStatement();
    statement.executeUpdate("insert into xwalk.atlas (neighborhood_id) values ('handed back')");
    connection.close();
    // Closing the connection is expected to close the statements made from it as well.
    assertTrue(statement.isClosed());

    connection = ConnectionManager.getInstance().getConnection(URL, "user_three", "<password>", getClass().getName());
    assertSame(underlyingConnection, ((ConnectionDelegate) connection).getConnection());
    // The test expects autocommit to be back on and the uncommitted insert to be gone, with a
    // count of 0. This means a returned connection carries no transaction over to its next
    // borrower.
    assertTrue(connection.getAutoCommit());
    ResultSet resultSet = connection.createStatement().executeQuery("select count(*) from xwalk.atlas where neighborhood_id = 'handed back'");
    resultSet.next();
    assertEquals(0, resultSet.getInt(1));
    connection.close();
  }

  /**
   * The pattern needs the statement cell, any number in the next cell, and then the count cell.
   * For the junction query with callCount 2, the text must read the SQL, the cell, some digits,
   * the cell, and then 2<. A count of 21 would not match, because < must follow the 2 directly.
   */
  private static void assertCallCount(String table, String statement, int callCount) {
    String cell = "</span></td><td align=\"left\"><span class=\"basic\">";
    assertTrue(statement + " " + table, Pattern.compile(Pattern.quote(statement + cell) + "\\d+" + Pattern.quote(cell + callCount + "<")).matcher(table).find());
  }
}
