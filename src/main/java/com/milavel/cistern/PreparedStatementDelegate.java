/*
 * Wraps a JDBC PreparedStatement so that, while Log is active, each bound parameter is recorded as
 * SQL-literal text and each execution writes the SQL with those values filled in, followed by its
 * elapsed milliseconds. Every setter first stores its text in parameterList at the parameter's own
 * index, padding with "?" through ensureCapacity, then forwards the call unchanged to the wrapped
 * statement. The no-argument execute methods and toString pass sql and parameterList to
 * setParameterValuesInSqlString, while executeBatch logs the raw SQL and a count built up by
 * addBatch. When Log is inactive, calls go straight through with nothing recorded, except
 * clearParameters, which empties the list either way.
 */
package com.milavel.cistern;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PreparedStatementDelegate 
        extends StatementDelegate implements PreparedStatement {

  /**
   * The same object handed to the superclass, held here with its PreparedStatement type so the
   * setters and no-argument execute methods can call it directly.
   */
  private PreparedStatement preparedStatement;

  /**
   * The text the statement was prepared from; in this class it is only read for logging and
   * toString, never sent to the driver.
   */
  private String sql;

  /**
   * Raw list of Strings where slot i holds the logged text for parameter i; slot 0 matches no
   * parameter because JDBC indexes start at 1, and slots never set hold "?" so substitution leaves
   * that marker as it was.
   */
  private List parameterList;

  public PreparedStatementDelegate(PreparedStatement preparedStatement,
          String sql, ConnectionDelegate connection) {
    super(preparedStatement, connection);
    this.preparedStatement = preparedStatement;
    this.sql = sql;
    // Capacity 11 plus padding to index 10 gives slots 0 through 10 up front: ensureCapacity sees
    // size 0, difference 10, and adds 11 entries.
    this.parameterList = new ArrayList(11);
    this.ensureCapacity(parameterList, 10);
  }

  public String toString() {
    String statementAsString = null;
    // With logging on, shows the SQL with recorded values filled in; otherwise falls back to the
    // superclass text.
    if (Log.isActive())
      statementAsString = setParameterValuesInSqlString(sql, parameterList);
    else
      statementAsString = super.toString();
    return statementAsString;
  }

  public void addBatch() throws SQLException {
    // Counted only while logging, so a batch built with the log off, or switched on partway,
    // reports fewer entries than were added.
    if (Log.isActive())
      batchCount++;
    preparedStatement.addBatch();
  }

  public int[] executeBatch() throws SQLException {
    try {
      int[] updatedCount = null;
      if (Log.isActive()) {
        // Logs the SQL without values because parameterList holds only the latest bound set, not
        // each batched one; the count follows in braces, e.g. "{3}" after three logged addBatch
        // calls.
        Log.add(sql);
        Log.add(new StringBuffer().append("{").append(batchCount).
                append("}").toString());
        long startTime = System.currentTimeMillis();
        updatedCount = preparedStatement.executeBatch();
        long elapsedTime = System.currentTimeMillis() - startTime;
        Log.add(elapsedTime);
        // Reset only after a successful run; on SQLException the count carries over into the next
        // executeBatch.
        batchCount = 0;
      } else
        updatedCount = preparedStatement.executeBatch();
      return updatedCount;
    } catch (SQLException e) {
      // Writes 0 in place of an elapsed time so the statement text already logged still gets a
      // number after it; the exception is then rethrown unchanged.
      if (Log.isActive())
        Log.add(0L);
      throw e;
    }
  }

  public ResultSet executeQuery() throws SQLException {
    try {
      ResultSet resultSet = null;
      if (Log.isActive()) {
        // Values are substituted and logged before the driver call, so the statement appears in
        // the log even when the driver then throws.
        Log.add(setParameterValuesInSqlString(sql, parameterList));
        // Timing covers only the driver call, measured in wall-clock milliseconds.
        long startTime = System.currentTimeMillis();
        resultSet = preparedStatement.executeQuery();
        long elapsedTime = System.currentTimeMillis() - startTime;
        Log.add(elapsedTime);
      } else
        resultSet = preparedStatement.executeQuery();
      // The driver's ResultSet is wrapped with this statement as its owner whether or not logging
      // is active.
      return new ResultSetDelegate(resultSet, this);
    } catch (SQLException e) {
      if (Log.isActive())
        Log.add(0L);
      throw e;
    }
  }

  public int executeUpdate() throws SQLException {
    try {
      int updatedCount = 0;
      if (Log.isActive()) {
        Log.add(setParameterValuesInSqlString(sql, parameterList));
        long startTime = System.currentTimeMillis();
        updatedCount = preparedStatement.executeUpdate();
        long elapsedTime = System.currentTimeMillis() - startTime;
        Log.add(elapsedTime);
      } else
        updatedCount = preparedStatement.executeUpdate();
      return updatedCount;
    } catch (SQLException e) {
      if (Log.isActive())
        Log.add(0L);
      throw e;
    }
  }

  public boolean execute() throws SQLException {
    try {
      boolean successful = false;
      if (Log.isActive()) {
        Log.add(setParameterValuesInSqlString(sql, parameterList));
        long startTime = System.currentTimeMillis();
        successful = preparedStatement.execute();
        long elapsedTime = System.currentTimeMillis() - startTime;
        Log.add(elapsedTime);
      } else
        successful = preparedStatement.execute();
      // The driver's flag is returned as is; per JDBC, true means the first result is a ResultSet.
      return successful;
    } catch (SQLException e) {
      if (Log.isActive())
        Log.add(0L);
      throw e;
    }
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    if (Log.isActive()) {
      // Padding must precede set, since List.set throws for an index at or past the size; e.g.
      // parameter 12 on the fresh 11-slot list adds slots 11 and 12. A negative index adds
      // nothing, and set throws IndexOutOfBoundsException before the driver sees the call.
      ensureCapacity(parameterList, parameterIndex);
      // Logged unquoted, unlike setString with a null value, which logs 'null' in quotes because
      // String.valueOf turns the null into the text null before quoting.
      parameterList.set(parameterIndex, "null");
    }
    preparedStatement.setNull(parameterIndex, sqlType);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // Primitives are logged as bare literals from String.valueOf, such as true, 42 or 1.5.
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setBoolean(parameterIndex, x);
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setByte(parameterIndex, x);
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setShort(parameterIndex, x);
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setInt(parameterIndex, x);
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setLong(parameterIndex, x);
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // Float text comes from Float.toString, so large values may appear in exponent form, e.g.
      // 1.0E10.
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setFloat(parameterIndex, x);
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setDouble(parameterIndex, x);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) 
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // A null BigDecimal logs as an unquoted null.
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setBigDecimal(parameterIndex, x);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // Wrapped in single quotes so the logged SQL reads as a string literal; abc becomes 'abc'.
      parameterList.set(parameterIndex, new StringBuffer().
              append("'").append(String.valueOf(x)).append("'").toString());
    }
    preparedStatement.setString(parameterIndex, x);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // byte[] has no String.valueOf overload of its own, so this uses Object.toString, giving the
      // array's type and hash code rather than its bytes.
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setBytes(parameterIndex, x);
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // A fresh formatter per call, using the JVM default time zone and whole seconds, so
      // milliseconds do not appear in the logged text.
      SimpleDateFormat dateFormat = new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss");
      // The null check comes before x.getTime(), so a null date logs as null instead of throwing;
      // otherwise the text is wrapped in a to_date call whose second argument spells the same
      // pattern in SQL format codes.
      parameterList.set(parameterIndex, null == x ? "null" : new StringBuffer().
              append("to_date('").append(dateFormat.format(
              new java.util.Date(x.getTime()))).
              append("', 'YYYY-MM-DD HH24:MI:SS')").toString());
    }
    preparedStatement.setDate(parameterIndex, x);
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      SimpleDateFormat dateFormat = new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss");
      // A Time is logged with the full date-and-time pattern, so the text includes whatever date
      // part its millisecond value carries.
      parameterList.set(parameterIndex, null == x ? "null" : new StringBuffer().
              append("to_date('").append(dateFormat.format(
              new java.util.Date(x.getTime()))).
              append("', 'YYYY-MM-DD HH24:MI:SS')").toString());
    }
    preparedStatement.setTime(parameterIndex, x);
  }

  public void setTimestamp(int parameterIndex, Timestamp x)
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      SimpleDateFormat dateFormat = new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss");
      // Timestamp nanoseconds are lost here because only the millisecond value reaches the
      // formatter and the pattern stops at seconds.
      parameterList.set(parameterIndex, null == x ? "null" : new StringBuffer().
              append("to_date('").append(dateFormat.format(
              new java.util.Date(x.getTime()))).
              append("', 'YYYY-MM-DD HH24:MI:SS')").toString());
    }
    preparedStatement.setTimestamp(parameterIndex, x);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, int length)
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // A fixed quoted label stands in for the content; the stream is not read here, so the driver
      // still receives it unconsumed.
      parameterList.set(parameterIndex, "'[ascii stream]'");
    }
    preparedStatement.setAsciiStream(parameterIndex, x, length);
  }

  public void setUnicodeStream(int parameterIndex, InputStream x, int length)
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, "'[unicode stream]'");
    }
    preparedStatement.setUnicodeStream(parameterIndex, x, length);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, int length)
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, "'[binary stream]'");
    }
    preparedStatement.setBinaryStream(parameterIndex, x, length);
  }

  public void clearParameters() throws SQLException {
    // Runs whether or not logging is active; the next setter re-pads from slot 0, and a statement
    // executed right after logs its SQL unchanged because an empty list skips substitution.
    parameterList.clear();
    preparedStatement.clearParameters();
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType,
          int scale) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // Logged unquoted even for String objects, so setObject(1, "abc") logs abc; targetSqlType
      // and scale do not affect the logged text.
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setObject(parameterIndex, x, targetSqlType, scale);
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType)
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setObject(parameterIndex, x, targetSqlType);
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setObject(parameterIndex, x);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length) 
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, "'[character stream]'");
    }
    preparedStatement.setCharacterStream(parameterIndex, reader, length);
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // References and arrays are logged through their own toString text.
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setRef(parameterIndex, x);
  }

  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, "'[blob]'");
    }
    preparedStatement.setBlob(parameterIndex, x);
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, "'[clob]'");
    }
    preparedStatement.setClob(parameterIndex, x);
  }

  public void setArray(int parameterIndex, Array x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, String.valueOf(x));
    }
    preparedStatement.setArray(parameterIndex, x);
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    // Pass-through with no logging.
    return preparedStatement.getMetaData();
  }

  public void setDate(int parameterIndex, Date x, Calendar cal) 
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      SimpleDateFormat dateFormat = new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss");
      // Formatting uses cal, and so its time zone, instead of the default one.
      dateFormat.setCalendar(cal);
      parameterList.set(parameterIndex, null == x ? "null" : new StringBuffer().
              append("to_date('").append(dateFormat.format(
              new java.util.Date(x.getTime()))).append
              ("', 'YYYY-MM-DD HH24:MI:SS')").toString());
    }
    preparedStatement.setDate(parameterIndex, x, cal);
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) 
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      SimpleDateFormat dateFormat = new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss");
      dateFormat.setCalendar(cal);
      parameterList.set(parameterIndex, null == x ? "null" : new StringBuffer().
              append("to_date('").append(dateFormat.format(
              new java.util.Date(x.getTime()))).
              append("', 'YYYY-MM-DD HH24:MI:SS')").toString());
    }
    preparedStatement.setTime(parameterIndex, x, cal);
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) 
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      SimpleDateFormat dateFormat = new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss");
      dateFormat.setCalendar(cal);
      parameterList.set(parameterIndex, null == x ? "null" : new StringBuffer().
              append("to_date('").append(dateFormat.format(
              new java.util.Date(x.getTime()))).
              append("', 'YYYY-MM-DD HH24:MI:SS')").toString());
    }
    preparedStatement.setTimestamp(parameterIndex, x, cal);
  }

  public void setNull(int parameterIndex, int sqlType, String typeName)
          throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      // typeName is not reflected in the log; only null is recorded.
      parameterList.set(parameterIndex, "null");
    }
    preparedStatement.setNull(parameterIndex, sqlType, typeName);
  }

  public void setURL(int parameterIndex, URL x) throws SQLException {
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, new StringBuffer().
              append("'").append(String.valueOf(x)).
              append("'").toString());
    }
    preparedStatement.setURL(parameterIndex, x);
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    return preparedStatement.getParameterMetaData();
  }

  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    // From here on setters go through logParameter, which has the same effect as the inline blocks
    // above.
    logParameter(parameterIndex, String.valueOf(x));
    preparedStatement.setRowId(parameterIndex, x);
  }

  public void setNString(int parameterIndex, String value) throws SQLException {
    logParameter(parameterIndex, new StringBuffer().
            append("'").append(String.valueOf(value)).append("'").toString());
    preparedStatement.setNString(parameterIndex, value);
  }

  public void setNCharacterStream(int parameterIndex, Reader value, long length)
          throws SQLException {
    // Uses the same label as plain character streams, so the log does not tell the two apart.
    logParameter(parameterIndex, "'[character stream]'");
    preparedStatement.setNCharacterStream(parameterIndex, value, length);
  }

  public void setNCharacterStream(int parameterIndex, Reader value)
          throws SQLException {
    logParameter(parameterIndex, "'[character stream]'");
    preparedStatement.setNCharacterStream(parameterIndex, value);
  }

  public void setNClob(int parameterIndex, NClob value) throws SQLException {
    logParameter(parameterIndex, "'[nclob]'");
    preparedStatement.setNClob(parameterIndex, value);
  }

  public void setNClob(int parameterIndex, Reader reader, long length)
          throws SQLException {
    logParameter(parameterIndex, "'[nclob]'");
    preparedStatement.setNClob(parameterIndex, reader, length);
  }

  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    logParameter(parameterIndex, "'[nclob]'");
    preparedStatement.setNClob(parameterIndex, reader);
  }

  public void setClob(int parameterIndex, Reader reader, long length)
          throws SQLException {
    logParameter(parameterIndex, "'[clob]'");
    preparedStatement.setClob(parameterIndex, reader, length);
  }

  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    logParameter(parameterIndex, "'[clob]'");
    preparedStatement.setClob(parameterIndex, reader);
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length)
          throws SQLException {
    logParameter(parameterIndex, "'[blob]'");
    preparedStatement.setBlob(parameterIndex, inputStream, length);
  }

  public void setBlob(int parameterIndex, InputStream inputStream)
          throws SQLException {
    logParameter(parameterIndex, "'[blob]'");
    preparedStatement.setBlob(parameterIndex, inputStream);
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject)
          throws SQLException {
    logParameter(parameterIndex, "'[sqlxml]'");
    preparedStatement.setSQLXML(parameterIndex, xmlObject);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length)
          throws SQLException {
    logParameter(parameterIndex, "'[ascii stream]'");
    preparedStatement.setAsciiStream(parameterIndex, x, length);
  }

  public void setAsciiStream(int parameterIndex, InputStream x)
          throws SQLException {
    logParameter(parameterIndex, "'[ascii stream]'");
    preparedStatement.setAsciiStream(parameterIndex, x);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length)
          throws SQLException {
    logParameter(parameterIndex, "'[binary stream]'");
    preparedStatement.setBinaryStream(parameterIndex, x, length);
  }

  public void setBinaryStream(int parameterIndex, InputStream x)
          throws SQLException {
    logParameter(parameterIndex, "'[binary stream]'");
    preparedStatement.setBinaryStream(parameterIndex, x);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, long length)
          throws SQLException {
    logParameter(parameterIndex, "'[character stream]'");
    preparedStatement.setCharacterStream(parameterIndex, reader, length);
  }

  public void setCharacterStream(int parameterIndex, Reader reader)
          throws SQLException {
    logParameter(parameterIndex, "'[character stream]'");
    preparedStatement.setCharacterStream(parameterIndex, reader);
  }

  /**
   * Records the parameter's value for the log while the log is active.
   */
  private void logParameter(int parameterIndex, String value) {
    // Both steps are skipped while inactive, so values bound then never appear in later logged
    // SQL; the slot shows "?" or an older value instead.
    if (Log.isActive()) {
      ensureCapacity(parameterList, parameterIndex);
      parameterList.set(parameterIndex, value);
    }
  }

  /**
   * Pads the list with "?" placeholders so that ensureIndex is a valid index.
   */
  protected void ensureCapacity(List list, int ensureIndex) {
    // Worked example: size 3 with ensureIndex 5 gives difference 2; the loop runs for 0, 1 and 2,
    // adding three entries so the size is 6 and slot 5 is valid. When ensureIndex is below the
    // size, difference is negative and nothing is added.
    int difference = ensureIndex - list.size();
    for (int index = 0; index <= difference; index++)
      list.add("?");
  }

  /**
   * Replaces each "?" in the SQL with the logged value of the matching
   * 1-based parameter.
   */
  protected String setParameterValuesInSqlString(String sql, List parameterList) {
    String tempSql = sql;
    StringBuffer sqlBuffer = new StringBuffer();
    int indexOf = -1, lastIndexOf = 0;
    int listSize = parameterList.size();
    String value = null;
    boolean done = false;
    // Each slot from 1 to listSize-1 consumes the next "?" in order; the loop ends early once no
    // marker remains, so extra slots are ignored, and markers beyond listSize-1 stay in the text.
    for (int index = 1; index < listSize && !done; index++) {
      // The search starts one past lastIndexOf, so the first pass begins at position 1.
      indexOf = tempSql.indexOf("?", lastIndexOf + 1);
      if (-1 == indexOf)
        done = true;
      else {
        // The whole string is rebuilt each pass as prefix, value, suffix, and the buffer is then
        // emptied for reuse.
        sqlBuffer.append(tempSql.substring(0, indexOf));
        value = (String) parameterList.get(index);
        sqlBuffer.append(value);
        sqlBuffer.append(tempSql.substring(indexOf + 1));
        // Worked example: "a=? and b=?" with slots "?", "1", "'x'" finds "?" at 2 and gives "a=1
        // and b=?"; lastIndexOf becomes 2, the next search from 3 finds "?" at 10, and the result
        // is "a=1 and b='x'".
        tempSql = sqlBuffer.toString();
        sqlBuffer.setLength(0);
        // continue searching after the inserted value
        lastIndexOf = indexOf + value.length() - 1;
      }
    }
    return tempSql;
  }

  /**
   * Counts addBatch calls made while logging since the last successful logged executeBatch;
   * declared last but still set to 0 before the constructor body runs.
   */
  private int batchCount = 0;
}
