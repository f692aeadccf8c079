/*
 * Integration tests for the ConnectionManager singleton against a live database, whose JDBC URL
 * prefix comes from the cistern.test.url system property with a database name appended. Each test
 * first calls reopen and then emptyPools, because the manager is one shared instance whose pools
 * and closed state carry over from test to test. Tests borrow connections under a borrower label
 * and cast them to ConnectionDelegate to reach the underlying connection. Comparing those
 * underlying connections by identity shows when the pool reuses a connection and when it opens a
 * new one. Two inner threads close a statement or a connection after a delay, for tests of
 * concurrent use.
 */
package com.milavel.cistern;

import com.javaranch.unittest.helper.sql.pool.JNDIUnitTestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

/**
 * A JUnit 3 TestCase: the runner calls each public method whose name starts with test, so the
 * x-prefixed methods below are never run by the suite.
 */
public class ConnectionManagerTest extends TestCase {


	// the tests written for Oracle run on this machine's MariaDB in its Oracle mode
	private static final String ORACLE_MODE_DATABASE = "xwalk?sessionVariables=sql_mode=ORACLE";

	/**
	 * The name is the test method that the JUnit 3 runner will invoke on this instance.
	 */
	public ConnectionManagerTest(String name) {
		super(name);
	}


	/**
	 * Not run by the suite, since its name does not start with test; it connects through the fixed
	 * multi-address descriptor in url rather than the cistern.test.url property.
	 */
	public void xtestGetConnectionToLoon() throws Exception {

		// reopen undoes a close left by an earlier test such as testClose, and emptyPools drops
		// idle connections so this test starts with nothing to reuse.
		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "oracle.jdbc.driver.OracleDriver";
		String url = "jdbc:oracle:thin:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = db-a.example)(PORT = 1521)) (ADDRESS = (PROTOCOL = TCP)(HOST = db-b.example)(PORT = 1521)) ) (CONNECT_DATA = (Service_name = service-a.example) (SERVER = DEDICATED) ) )";
		String databaseOne = "";
		String user = "user_one";
		String password = "<password>";

		ConnectionManager.getInstance().setPooling(true);

		Class.forName(driver);
		// The fourth argument is the borrower label that getPooledConnections reports for this
		// loan.
		Connection connection = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, "borrower one");

		PreparedStatement statement = connection.prepareStatement("select * from case_eval.preference where rownum = 1");

		ResultSet resultSet = statement.executeQuery();
		boolean finished = false;
		int count = 0;
		while (resultSet.next()) {
			count++;
		}
		// Passes only if the manager's connection is usable and the table has at least one row,
		// because the rownum filter limits the result to one.
		assertEquals(1, count);


	}


	/**
	 * Runs against the database named in ORACLE_MODE_DATABASE, whose session variable lets the
	 * rownum query below work there.
	 */
	public void testGetConnection() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "oracle.jdbc.driver.OracleDriver";
		// With the property unset this is null, and the concatenation below would yield the text
		// "null" followed by the database name.
		String url = System.getProperty("cistern.test.url");
		String databaseOne = ORACLE_MODE_DATABASE;
		String user = "user_two";
		String password = "<password>";

		ConnectionManager.getInstance().setPooling(true);

		Class.forName(driver);
		Connection connection = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, "borrower one");

		PreparedStatement statement = connection.prepareStatement("select * from xwalk.junction where rownum = 1");

		ResultSet resultSet = statement.executeQuery();
		boolean finished = false;
		int count = 0;
		while (resultSet.next()) {
			count++;
		}
		assertEquals(1, count);


	}

	/**
	 * Borrows through a JNDI name instead of a URL, using JNDIUnitTestHelper to bind a data source
	 * described by a temporary properties file.
	 */
	public void testGetConnectionWithDataSourceLookup() throws Exception {

		Connection connection = null;
		// The file goes in java.io.tmpdir under a fixed name, so parallel runs of this test or of
		// xtestMultipleThreadsUsingDataSource would overwrite each other's file.
		File propertiesFile = new File(System.getProperty("java.io.tmpdir"), "testConnection.properties");

		try {
			ConnectionManager.getInstance().reopen();
			ConnectionManager.getInstance().emptyPools();

			String driver = "oracle.jdbc.driver.OracleDriver";
			String url = System.getProperty("cistern.test.url");
			String database = ORACLE_MODE_DATABASE;
			String user = "user_two";
			String password = "<password>";

			// Each line is a helper key, a tab and its value: the JNDI name to bind, then the
			// driver, server URL, login and password of the data source.
			OutputStream out = new FileOutputStream(propertiesFile);
			out.write("com.javaranch.unittest.helper.sql.pool.JNDIName\tjdbc/TestDataSource\n".getBytes());
			out.write(
				("com.javaranch.unittest.helper.sql.pool.dbDriver\t" + driver + "\n").getBytes());
			out.write(
				("com.javaranch.unittest.helper.sql.pool.dbServer\t" + url + database + "\n").getBytes());
			out.write(
				("com.javaranch.unittest.helper.sql.pool.dbLogin\t" + user + "\n").getBytes());
			out.write(
				("com.javaranch.unittest.helper.sql.pool.dbPassword\t" + password + "\n").getBytes());
			out.close();

			// Must run before the lookup below, since it reads the file just written and binds
			// jdbc/TestDataSource.
			JNDIUnitTestHelper.init(propertiesFile.getAbsolutePath());

			// The single-argument getConnection resolves the data source by this JNDI name.
			connection = ConnectionManager.getInstance().getConnection("jdbc/TestDataSource");

			PreparedStatement statement = connection.prepareStatement("select * from xwalk.junction where rownum = 1");

			ResultSet resultSet = statement.executeQuery();
			int count = 0;
			while (resultSet.next()) {
				count++;
			}
			statement.close();
			resultSet.close();

			assertEquals(1, count);

			// A second lookup of the same name must also yield a working connection.
			connection = ConnectionManager.getInstance().getConnection("jdbc/TestDataSource");

			statement = connection.prepareStatement("select * from xwalk.junction where rownum = 1");

			resultSet = statement.executeQuery();
			count = 0;
			while (resultSet.next()) {
				count++;
			}
			statement.close();
			resultSet.close();

			assertEquals(1, count);
		} finally {
			// connection is still null if setup failed before the first lookup; the resulting
			// exception is swallowed so that shutdown below still runs.
			try {
				connection.close();
			} catch (Exception ignore) {
			}

			// Unbinds what init set up, so later tests start without the bound data source.
			JNDIUnitTestHelper.shutdown();
		}


	}


	/**
	 * Not run by the suite; the fifth argument asks the manager to use its data-source path, here
	 * with pooling on.
	 */
	public void xtestGetConnectionWithOracleDataSourcePoolingOn() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "oracle.jdbc.driver.OracleDriver";
		String url = "jdbc:oracle:thin:@db-c.example:1524:";
		String databaseOne = "orap72";
		String user = "user_two";
		String password = "<password>";

		ConnectionManager.getInstance().setPooling(true);

		boolean useOracleDatasource = true;

		Connection connection =
			ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, "borrower one", useOracleDatasource);

		PreparedStatement statement = connection.prepareStatement("select * from xwalk.junction where rownum = 1");

		ResultSet resultSet = statement.executeQuery();
		boolean finished = false;
		int count = 0;
		while (resultSet.next()) {
			count++;
		}
		assertEquals(1, count);


	}

	/**
	 * Same as the test above but with pooling off; it leaves pooling off for anything run after
	 * it.
	 */
	public void xtestGetConnectionWithOracleDataSourcePoolingOff() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "oracle.jdbc.driver.OracleDriver";
		String url = "jdbc:oracle:thin:@db-c.example:1524:";
		String databaseOne = "orap72";
		String user = "user_two";
		String password = "<password>";

		ConnectionManager.getInstance().setPooling(false);

		boolean useOracleDatasource = true;
		Connection connection =
			ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, "borrower one", useOracleDatasource);

		PreparedStatement statement = connection.prepareStatement("select * from xwalk.junction where rownum = 1");

		ResultSet resultSet = statement.executeQuery();
		boolean finished = false;
		int count = 0;
		while (resultSet.next()) {
			count++;
		}
		assertEquals(1, count);


	}


	/**
	 * Not run by the suite; checks whether a statement can be closed from another thread while
	 * this thread prepares and runs a second query on the same connection.
	 */
	public void xtestMultipleThreads() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "oracle.jdbc.driver.OracleDriver";
		String url = "jdbc:oracle:thin:@db-c.example:1524:";
		String databaseOne = "orap72";
		String user = "user_two";
		String password = "<password>";

		ConnectionManager.getInstance().setPooling(true);

		Class.forName(driver);
		Connection connection = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, "borrower one");

		long start = System.currentTimeMillis();

		PreparedStatement p1 = connection.prepareStatement("select * from xwalk.junction where rownum < 10");

		ResultSet r1 = p1.executeQuery();
		// The thread keeps a reference to this first statement, so reassigning p1 below does not
		// change which statement it closes, about 5 ms after start.
		CloseStatementThread csThread1 = new CloseStatementThread(p1, 5);

		csThread1.start();
		p1 = connection.prepareStatement("select * from xwalk.junction, xwalk.speaker_index where speaker_index.junction_key = speaker_ladder_path");
		System.out.println("got statement");
		r1 = p1.executeQuery();
		System.out.println("statement executed");
		boolean finished = false;
		int count = 0;
		// finished is never set, so the loop reads every row of the join.
		while (r1.next() && !finished) {
			count++;
			if (count > 2) {
			}
		}

		long end = System.currentTimeMillis();
		// Elapsed milliseconds from the first prepare to the end of the row loop, printed for
		// manual inspection only.
		System.out.println(end - start);

		// Waits for the closing thread so that its output appears before the test ends.
		csThread1.join();

	}

	/**
	 * Not run by the suite; repeats the two-thread check on a connection obtained through the JNDI
	 * data source.
	 */
	public void xtestMultipleThreadsUsingDataSource() throws Exception {
		Connection connection = null;
		File propertiesFile = new File(System.getProperty("java.io.tmpdir"), "testConnection.properties");

		try {
			ConnectionManager.getInstance().reopen();
			ConnectionManager.getInstance().emptyPools();

			String driver = "oracle.jdbc.driver.OracleDriver";
			String url = "jdbc:oracle:thin:@db-c.example:1524:";
			String database = "orap72";
			String user = "user_two";
			String password = "<password>";


			OutputStream out = new FileOutputStream(propertiesFile);
			out.write("com.javaranch.unittest.helper.sql.pool.JNDIName\tjdbc/TestDataSource\n".getBytes());
			out.write(
				("com.javaranch.unittest.helper.sql.pool.dbDriver\t" + driver + "\n").getBytes());
			out.write(
				("com.javaranch.unittest.helper.sql.pool.dbServer\t" + url + database + "\n").getBytes());
			out.write(
				("com.javaranch.unittest.helper.sql.pool.dbLogin\t" + user + "\n").getBytes());
			out.write(
				("com.javaranch.unittest.helper.sql.pool.dbPassword\t" + password + "\n").getBytes());
			out.close();

			JNDIUnitTestHelper.init(propertiesFile.getAbsolutePath());

			connection = ConnectionManager.getInstance().getConnection("jdbc/TestDataSource");
			long start = System.currentTimeMillis();

			PreparedStatement p1 = connection.prepareStatement("select * from xwalk.junction where rownum < 10");

			ResultSet r1 = p1.executeQuery();
			CloseStatementThread csThread1 = new CloseStatementThread(p1, 5);

			csThread1.start();
			p1 = connection.prepareStatement("select * from xwalk.junction, xwalk.speaker_index where speaker_index.junction_key = speaker_ladder_path");
			System.out.println("got statement");
			r1 = p1.executeQuery();
			System.out.println("statement executed");
			boolean finished = false;
			int count = 0;
			while (r1.next() && !finished) {
				count++;
				if (count > 2) {
				}
			}

			long end = System.currentTimeMillis();
			System.out.println(end - start);
			csThread1.join();
		} finally {
			try {
				connection.close();
			} catch (Exception ignore) {
			}
			JNDIUnitTestHelper.shutdown();
		}

	}

	/**
	 * Sleeps for timeout milliseconds, then closes the given statement; any exception, including
	 * an interrupt, is printed rather than thrown, so it never fails the test.
	 */
	class CloseStatementThread extends Thread {

		/**
		 * The statement to close; set once by the constructor.
		 */
		private Statement statement = null;
		/**
		 * Delay in milliseconds before the close, passed to Thread.sleep.
		 */
		private long timeout = 0;


		public CloseStatementThread(Statement statement, long timeout) {

			this.statement = statement;
			this.timeout = timeout;

		}


		public void run() {
			try {
				Thread.sleep(timeout);
				System.out.println("close statement");
				statement.close();
				System.out.println("statement closed");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}


	/**
	 * Like CloseStatementThread but closes a whole connection after the delay; exceptions are
	 * printed, not thrown.
	 */
	class CloseConnectionThread extends Thread {

		private Connection connection = null;
		private long timeout = 0;


		public CloseConnectionThread(Connection connection, long timeout) {

			this.connection = connection;
			this.timeout = timeout;

		}


		public void run() {
			try {
				Thread.sleep(timeout);
				System.out.println("close");
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}


	/**
	 * Checks the views returned by getPooledConnections: one entry per underlying connection, each
	 * with its user, URL, active and open flags and borrower label.
	 */
	public void testGetPooledConnections() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "org.gjt.mm.mysql.Driver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = "xwalk";
		String databaseTwo = "mysql";
		String user = "user_three";
		String password = "<password>";

		ConnectionManager.getInstance().setPooling(true);

		Class.forName(driver);
		Connection conn1 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, "borrower one");
		Connection conn2 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, "borrower two");
		Connection conn3 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, "borrower three");
		// Returning conn3 leaves its underlying connection in the pool, open but no longer active.
		conn3.close();
		// A different database gives a different URL, so this loan cannot reuse conn3's connection
		// and a fourth one is opened, making four entries.
		Connection conn4 = ConnectionManager.getInstance().getConnection(url + databaseTwo, user, password, "borrower four");


		List actual = ConnectionManager.getInstance().getPooledConnections();
		assertEquals(4, actual.size());


		boolean active = true;
		boolean open = true;
		List expected = new ArrayList();
		ConnectionView view = new ConnectionView(user, url + databaseOne, active, open, 0, "borrower one", "do not test stack trace");
		expected.add(view);
		view = new ConnectionView(user, url + databaseOne, active, open, 0, "borrower two", "do not test stack trace");
		expected.add(view);
		// The one expected entry that is not active: conn3's connection, idle after the close
		// above.
		view = new ConnectionView(user, url + databaseOne, !active, open, 0, "borrower three", "do not test stack trace");
		expected.add(view);
		view = new ConnectionView(user, url + databaseTwo, active, open, 0, "borrower four", "do not test stack trace");
		expected.add(view);

		Iterator i = actual.iterator();
		ConnectionView current = null;
		while (i.hasNext()) {
			current = (ConnectionView) i.next();
			// Age and stack trace differ from run to run, so they are overwritten with the values
			// used in the expected views before the comparison with equals.
			current.age = 0;
			current.stackTrace = "do not test stack trace";
		}

		//test that actual set contains all of the expected
		assertTrue(actual.containsAll(expected));


		conn1.close();
		conn2.close();
		conn3.close();
		conn4.close();


	}


	/**
	 * After close, the manager refuses any further getConnection with the message checked below;
	 * the next test's reopen undoes this.
	 */
	public void testClose() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "org.gjt.mm.mysql.Driver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = "xwalk";
		String user = "user_three";
		String password = "<password>";

		ConnectionManager.getInstance().setPooling(true);

		Class.forName(driver);
		Connection conn = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn != null);

		Connection conn2 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn2 != null);

		conn.close();
		conn2.close();

		// Both loans are returned first, so close runs with no connection on loan.
		ConnectionManager.getInstance().close();

		try {
			ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
			fail("expected exception");
		} catch (Exception e) {
			assertEquals(e.getMessage(), "ConnectionManager is closed");
		}
	}


	/**
	 * Shows that emptyPools discards idle connections: after both loans are returned and the pools
	 * emptied, the next loan must get a new underlying connection.
	 */
	public void testEmptyPools() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "org.gjt.mm.mysql.Driver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = "xwalk";
		String user = "user_three";
		String password = "<password>";

		ConnectionManager.getInstance().setPooling(true);

		Class.forName(driver);
		Connection conn = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn != null);
		// ConnectionDelegate wraps the pooled connection; its getConnection exposes the wrapped
		// one for identity checks.
		Connection underlyingConnection = ((ConnectionDelegate) conn).getConnection();

		Connection conn2 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn2 != null);
		Connection underlyingConnection2 = ((ConnectionDelegate) conn2).getConnection();

		conn.close();
		conn2.close();

		ConnectionManager.getInstance().emptyPools();

		//assert to underlying connection in the pools is different.
		Connection conn3 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		Connection underlyingConnection3 = ((ConnectionDelegate) conn3).getConnection();
		assertTrue(underlyingConnection3 != underlyingConnection && underlyingConnection3 != underlyingConnection2);

		//cleanup
		conn3.close();

	}


	/**
	 * With pooling on, two loans open at once get two distinct wrappers over two distinct
	 * connections, and a later loan reuses one of them.
	 */
	public void testPoolingOn() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "org.gjt.mm.mysql.Driver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = "xwalk";
		String user = "user_three";
		String password = "<password>";

		ConnectionManager.getInstance().setPooling(true);

		Class.forName(driver);
		Connection conn = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn != null);
		Connection underlyingConnection = ((ConnectionDelegate) conn).getConnection();

		Connection conn2 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn2 != null);
		Connection underlyingConnection2 = ((ConnectionDelegate) conn2).getConnection();

		assertTrue(conn != conn2);
		assertTrue(underlyingConnection != underlyingConnection2);

		// Closing a delegate marks that wrapper closed and hands its connection back to the pool.
		conn2.close();
		conn.close();

		assertTrue(conn2.isClosed());
		assertTrue(conn.isClosed());

		//prove connection is re-used
		Connection conn3 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn3 != null);
		Connection underlyingConnection3 = ((ConnectionDelegate) conn3).getConnection();
		// Either connection may be the one reused, as the test does not depend on the order in
		// which the pool hands back idle connections.
		assertTrue(underlyingConnection3 == underlyingConnection || underlyingConnection3 == underlyingConnection2);

		//assert connections are still closed
		assertTrue("connection2 was reactivated", conn2.isClosed());
		// The reused connection gets a new wrapper: the old wrappers stay closed even though the
		// connection under them is live again.
		assertTrue("connection was reactivated", conn.isClosed());
		assertTrue(!conn3.isClosed());

		//cleanup
		conn3.close();

	}


	/**
	 * An idle pooled connection for the same URL and user must not be lent on a wrong password;
	 * the loan is expected to fail with SQLException.
	 */
	public void testPooledConnectionNeedsItsPassword() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();
		ConnectionManager.getInstance().setPooling(true);

		String url = System.getProperty("cistern.test.url") + "xwalk";
		// Borrowing and returning at once leaves one idle connection for that URL and user in the
		// pool.
		ConnectionManager.getInstance().getConnection(url, "user_three", "<password>", getClass().getName()).close();
		try {
			ConnectionManager.getInstance().getConnection(url, "user_three", "wrong password", getClass().getName());
			fail("expected exception");
		} catch (SQLException expected) {
		}
	}


	/**
	 * With pooling off, every loan opens a new connection, even after earlier loans have been
	 * returned.
	 */
	public void testPoolingOff() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "org.gjt.mm.mysql.Driver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = "xwalk";
		String user = "user_three";
		String password = "<password>";

		Class.forName(driver);
		ConnectionManager.getInstance().setPooling(false);

		Connection conn = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn != null);
		Connection underlyingConnection = ((ConnectionDelegate) conn).getConnection();

		Connection conn2 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn2 != null);
		Connection underlyingConnection2 = ((ConnectionDelegate) conn2).getConnection();

		assertTrue(conn != conn2);
		assertTrue(underlyingConnection != underlyingConnection2);

		conn2.close();
		conn.close();

		assertTrue(conn2.isClosed());
		assertTrue(conn.isClosed());

		//test pooling rules
		Connection conn3 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(conn3 != null);
		Connection underlyingConnection3 = ((ConnectionDelegate) conn3).getConnection();
		// Neither returned connection is reused, though both loans were closed before this one.
		assertTrue(underlyingConnection3 != underlyingConnection && underlyingConnection3 != underlyingConnection2);

		//assert connections are still closed
		assertTrue("connection2 was reactivated", conn2.isClosed());
		assertTrue("connection was reactivated", conn.isClosed());
		// The new loan is open while the two returned wrappers stay closed.
		assertTrue(!conn3.isClosed());

		//turn pooling back on
		ConnectionManager.getInstance().setPooling(true);

		//cleanup
		conn3.close();

	}


	/**
	 * Not run by the suite; keeps 302 statements open on one loan and expects the server to fail
	 * with an open-cursors error before the loop ends.
	 */
	public void xtestMaximumOpenCursors() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "oracle.jdbc.driver.OracleDriver";
		String url = "jdbc:oracle:thin:@db-d.example:1527:";
		String databaseOne = "orad72";
		String user = "user_two";
		String password = "<password>";

		Class.forName(driver);
		Connection connection = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());

		Statement[] statementArray = new Statement[302];

		try {
			for (int i = 0; i < 302; i++) {
				statementArray[i] = connection.createStatement();
				statementArray[i].executeQuery("select * from xwalk.database_lookup");
			}
			fail("expected exception");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("open cursors exceeded") > -1);
		}


	}


	/**
	 * Uses the pooling setting left by earlier tests; it checks that a connection whose statements
	 * were never closed is still returned to the pool and lent again.
	 */
	public void testPreparedStatement() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "oracle.jdbc.driver.OracleDriver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = ORACLE_MODE_DATABASE;
		String user = "user_two";
		String password = "<password>";

		Class.forName(driver);

		// All calls up to Log.stop run between these two calls.
		Log.start();

		Connection connection = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		Connection underlyingConnection = ((ConnectionDelegate) connection).getConnection();

		PreparedStatement statement = connection.prepareStatement("select * from xwalk.lifejacket where creation_date in (?,?,?,?,?,?,?,?,?,?,?,?,?)");
		for (int i = 0; i < 13; i++) {
			// Fills all 13 placeholders from last to first: i = 0 sets index 13 and i = 12 sets
			// index 1.
			statement.setDate(13 - i, new Date(System.currentTimeMillis()));
		}
		statement.executeQuery();

		// Runs four queries on one plain statement, with one literal value repeated.
		Statement regStatement = connection.createStatement();
		regStatement.execute("select * from xwalk.atlas where neighborhood_id='lookup-a.example'");
		regStatement.execute("select * from xwalk.atlas where neighborhood_id='lookup-b.example'");
		regStatement.execute("select * from xwalk.atlas where neighborhood_id='lookup-a.example'");
		regStatement.execute("select * from xwalk.atlas where neighborhood_id='lookup-a.example'");

		connection.close();

		connection = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		// The same underlying connection comes back after close, although the prepared and plain
		// statements above were left open.
		assertEquals(underlyingConnection, ((ConnectionDelegate) connection).getConnection());

		Log.stop();


	}



	
	/**
	 * Runs the 302 queries of xtestMaximumOpenCursors, but closes and re-borrows the connection
	 * after each one without closing the statement.
	 */
	public void testMaximumOpenCursorsExceededFixed() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "oracle.jdbc.driver.OracleDriver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = ORACLE_MODE_DATABASE;
		String user = "user_two";
		String password = "<password>";

		Class.forName(driver);
		Connection connection = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, this.getClass().getName());

		Connection underlyingConnection = ((ConnectionDelegate) connection).getConnection();

		for (int i = 0; i < 302; i++) {

			Statement statement = connection.createStatement();
			statement.executeQuery("select * from xwalk.database_lookup");
			connection.close();
			connection = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, this.getClass().getName());
			// Every iteration must get the same underlying connection back, so the 302 unclosed
			// statements all build up on one connection and the test passes only if returning the
			// loan keeps that from failing a later query.
			assertEquals(underlyingConnection, ((ConnectionDelegate) connection).getConnection());
		}


	}


	/**
	 * Keeps one loan for all 302 queries and drops each statement and result set without closing
	 * them, relying on garbage collection instead.
	 */
	public void testMaximumOpenCursorsExceededFixedWithGarbageCollection() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "oracle.jdbc.driver.OracleDriver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = ORACLE_MODE_DATABASE;
		String user = "user_two";
		String password = "<password>";

		Class.forName(driver);
		Connection connection = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, this.getClass().getName());

		for (int i = 0; i < 302; i++) {

			Statement statement = connection.createStatement();
			ResultSet resultSet = statement.executeQuery("select * from xwalk.database_lookup");
			resultSet = null;
			statement = null;
			// Requests a collection on every tenth iteration: i = 0, 10, ..., 300, which makes 31
			// calls.
			if (0 == i % 10) {
				System.gc();
			}
		}
		connection.close();


	}


	/**
	 * Two connections go idle; the server then kills one of them, and after they have idled the
	 * pool must lend the live one again and replace the dead one.
	 */
	public void testIdleConnectionIsCheckedBeforeReuse() throws Exception {

		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "org.gjt.mm.mysql.Driver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = "xwalk";
		String user = "user_three";
		String password = "<password>";

		Class.forName(driver);
		ConnectionManager.getInstance().setPooling(true);

		Connection dead = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		Connection underlyingDead = ((ConnectionDelegate) dead).getConnection();
		Connection alive = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		Connection underlyingAlive = ((ConnectionDelegate) alive).getConnection();
		// connection_id() gives the server's own id for the underlying connection behind dead,
		// which the kill statement below needs.
		ResultSet resultSet = dead.createStatement().executeQuery("select connection_id()");
		resultSet.next();
		long deadId = resultSet.getLong(1);
		dead.close();
		// Both are returned, so the pool now holds two idle connections.
		alive.close();

		//the server drops one idle connection, which the driver cannot tell
		alive = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		// The kill goes through a pooled connection that stays open, so that pooled connection
		// still works afterwards.
		alive.createStatement().execute("kill connection " + deadId);
		alive.close();
		// The sleep makes both pooled connections idle long enough to be checked with the test
		// query on their next loan.
		Thread.sleep(10000);

		//idle ten seconds, each is checked with the test query: the live one is lent again, the dead one replaced
		Connection conn = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(underlyingAlive == ((ConnectionDelegate) conn).getConnection());
		Connection conn2 = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		// Only a new connection passes this, since the killed one must be replaced instead of lent
		// again.
		assertTrue(underlyingDead != ((ConnectionDelegate) conn2).getConnection());
		assertTrue(!conn2.isClosed());

		conn.close();
		conn2.close();
	}


	/**
	 * cleanPools removes pooled connections that have idled past its argument, so the next loan
	 * must open a new connection.
	 */
	public void testCleanPool() throws Exception {
		ConnectionManager.getInstance().reopen();
		ConnectionManager.getInstance().emptyPools();

		String driver = "org.gjt.mm.mysql.Driver";
		String url = System.getProperty("cistern.test.url");
		String databaseOne = "xwalk";
		String user = "user_three";
		String password = "<password>";

		Class.forName(driver);
		ConnectionManager.getInstance().setPooling(true);

		Connection connectionOne = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(connectionOne != null);
		Connection underlyingConnection = ((ConnectionDelegate) connectionOne).getConnection();
		connectionOne.close();
		// The 100 ms sleep gives the returned connection idle time beyond the argument of 1 passed
		// to cleanPools below.
		Thread.sleep(100);


		ConnectionManager.getInstance().cleanPools(1);
		Connection connectionTwo = ConnectionManager.getInstance().getConnection(url + databaseOne, user, password, getClass().getName());
		assertTrue(connectionTwo != null);
		Connection underlyingConnection2 = ((ConnectionDelegate) connectionTwo).getConnection();
		// A different identity shows the idle connection was removed from the pool rather than
		// reused.
		assertTrue(underlyingConnection != underlyingConnection2);


		connectionTwo.close();

	}

}
