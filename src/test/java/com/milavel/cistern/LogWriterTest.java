/*
 * JUnit 3 tests for LogWriter. They check the SQL digest of a sample query, print the HTML report
 * for a classpath log to stdout, and check that write leaves the process's open-descriptor count
 * unchanged. A local write variant dumps each record as plain text. Helpers resolve a test data
 * file from the classpath.
 */
package com.milavel.cistern;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class LogWriterTest extends TestCase {

  public LogWriterTest(String name) {
    super(name);
  }

  /**
   * The in-list collapses first, and the quoted table_space_id value then becomes ?. The unquoted
   * column names are left as they are.
   */
  public void testDigestSql() throws Exception {
      final String actual =
          LogWriter.digestSql("select * from court_action_content where table_space_id='devCourtActionNeighborhood' and relationship_id in ('a','b','c')");
      final String expected =
          "select * from court_action_content where table_space_id=? and relationship_id in (?)";
      assertEquals(expected, actual);
  }

  /**
   * Makes no assertions, so it fails only if write throws. The PrintWriter does not autoflush, so
   * the flush is needed for the output to appear.
   */
  public void test() throws Exception {
    OutputStream out = System.out;
    PrintWriter writer = new PrintWriter(out);
    LogWriter.write(getFile("testdata", "cistern.txt", ClassLoader.getSystemClassLoader()), writer);
    writer.flush();
  }

  /**
   * Counts the entries in /proc/self/fd before and after. This is available only where that
   * directory exists; elsewhere list returns null and the test throws.
   */
  public void testLogFileIsClosed() throws Exception {
    File openFiles = new File("/proc/self/fd");
    int openFileCount = openFiles.list().length;
    LogWriter.write(getFile("testdata", "cistern.txt", ClassLoader.getSystemClassLoader()), new StringWriter());
    assertEquals(openFileCount, openFiles.list().length);
  }

  /**
   * Unlike LogWriter.write, every tab overwrites statement. For each record it writes the elapsed
   * time, the digest of the field before the last tab, and a blank line. No test in this class
   * calls it.
   */
  public void write(File file, Writer writer) throws IOException {
    Map statementToStatsMap = new HashMap();
    LogEntry logEntry = null;
    String statement = null;
    long elapsedTime = 0;
    StreamTokenizer logTokenizer;
    Reader logReader;
    if (null != file) {
      logReader = new BufferedReader(new FileReader(file));
      try {
        logTokenizer = new StreamTokenizer(logReader);
        logTokenizer.resetSyntax();
        logTokenizer.wordChars(0, Integer.MAX_VALUE);
        logTokenizer.ordinaryChar('\t');
        logTokenizer.ordinaryChar('\n');
        logTokenizer.ordinaryChar('\r');
        String stringCode = null;
        for (int tokenCode = logTokenizer.nextToken(); -1 != tokenCode; tokenCode = logTokenizer.nextToken()) {

          if (StreamTokenizer.TT_WORD == tokenCode) {
            stringCode = logTokenizer.sval;
          }

          if ('\r' == tokenCode) {
            continue;
          }

          if ('\n' == tokenCode) {
            // The parsed value is unused apart from rejecting a non-numeric last field.
            elapsedTime = Long.parseLong(stringCode);
            writer.write(stringCode);
            writer.write("\n");
            writer.write(statement);
            writer.write("\n");
            writer.write("\n");
          }

          if ('\t' == tokenCode) {
            statement = stringCode;
            try {
              statement = LogWriter.digestSql(stringCode);
            } catch (Throwable t) {
              System.out.println(stringCode);
              System.out.println(statement);
              throw new IOException(t.getMessage());
            }
          }
        }
      } finally {
        logReader.close();
      }
    }
  }

  /**
   * Throws IOException when the resource is absent. Turning the URL path into a File works only
   * for resources lying in a classpath directory.
   */
  private File getFile(String packageName, String fileName, ClassLoader classLoader) throws IOException {
    String filePath = constructFilePath(packageName, fileName);
    URL fileUrl = classLoader.getResource(filePath);
    if(null == fileUrl) {
        throw new IOException(new StringBuffer()
                        .append("could not find in classpath: ")
                        .append(filePath)
                        .toString());
    }
    return new File(fileUrl.getFile());
  }

  /**
   * For example, testdata and cistern.txt give testdata/cistern.txt. Dots in the package become
   * slashes, and a null package gives the bare file name.
   */
  private String constructFilePath(String packageName, String fileName) {
    StringBuffer filePath = new StringBuffer();
    if (null != packageName) {
      String packagePath = packageName.replace('.', '/');
      filePath.append(packagePath);
      filePath.append("/");
    }
    filePath.append(fileName);
    return filePath.toString();
  }
}
