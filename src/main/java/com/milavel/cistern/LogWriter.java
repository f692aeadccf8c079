/*
 * Turns a tab- and newline-delimited log of SQL statements and elapsed times into an HTML report.
 * write tokenizes the file into records and digests each statement with digestSql. Literals and
 * in-lists become ?, so calls that differ only in values share one LogEntry in a map. The entries
 * are then sorted by LogEntry's natural order and written as one table row each, showing average,
 * call count and total time. The regex patterns are compiled once in the static initializer and
 * shared by every call.
 */
package com.milavel.cistern;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Util;

public class LogWriter {

  private static PatternMatcher matcher;
  private static Perl5Compiler compiler;
  private static Pattern inPredicatePattern;
  private static Pattern stringOrNumericComparisonPattern;
  private static StringSubstitution inPredicateSubstitution;
  private static StringSubstitution comparisonSubstitution;

  static {
    try {
      matcher = new Perl5Matcher();
      compiler = new Perl5Compiler();
      // Matches in, whitespace and the opening parenthesis, then everything up to but not
      // including the closing one. With the replacement below, in ('a','b','c') becomes in (?).
      inPredicatePattern = compiler.compile("in\\s+\\([^\\)]*");
      // Matches a single-quoted string or a run of digits. Each match is replaced by one ?.
      stringOrNumericComparisonPattern = compiler.compile("'[^']*'|\\d+");
      inPredicateSubstitution = new StringSubstitution("in (?");
      comparisonSubstitution = new StringSubstitution("?");
    } catch (Throwable t) {
      // Any compile failure is rethrown unchecked, so initialization of the class fails.
      throw new RuntimeException(t.getMessage());
    }
  }

  /**
   * Each record is a line of tab-separated fields, and the field before the newline is the elapsed
   * time. The first field before a tab is the statement. A later field starting with { is kept as
   * its argument text. A null file skips reading and writes a header-only table.
   */
  public static void write(File file, Writer writer) throws IOException {
    Map statementToStatsMap = new HashMap();
    LogEntry logEntry = null;
    String statement = null;
    String arg = null;
    long elapsedTime = 0;
    StreamTokenizer logTokenizer;
    Reader logReader;
    if (null != file) {
      logReader = new BufferedReader(new FileReader(file));
      try {
        logTokenizer = new StreamTokenizer(logReader);
        // resetSyntax drops quote and comment handling. Making every character a word character
        // except tab, newline and CR turns each whole field, spaces included, into one token.
        logTokenizer.resetSyntax();
        logTokenizer.wordChars(0, Integer.MAX_VALUE);
        logTokenizer.ordinaryChar('\t');
        logTokenizer.ordinaryChar('\n');
        logTokenizer.ordinaryChar('\r');
        String stringCode = null;
        // -1 is TT_EOF. A last record not ended by a newline never reaches the newline branch and
        // is not counted.
        for (int tokenCode = logTokenizer.nextToken(); -1 != tokenCode; tokenCode = logTokenizer.nextToken()) {

          if (StreamTokenizer.TT_WORD == tokenCode) {
            stringCode = logTokenizer.sval;
          }

          // Skipping CR lets CRLF logs parse like LF logs.
          if ('\r' == tokenCode) {
            continue;
          }

          if ('\n' == tokenCode) {
            // stringCode still holds the last field of the line. A non-numeric value throws
            // NumberFormatException, which aborts the whole report.
            elapsedTime = Long.parseLong(stringCode);
            logEntry = (LogEntry) statementToStatsMap.get(statement);
            if (null != logEntry) {
                ++logEntry.callCount;
                logEntry.totalTime += elapsedTime;
            } else {
                logEntry = new LogEntry();
                logEntry.statement = statement;
                if (null != arg) {
                  logEntry.statement += " ";
                  logEntry.statement += arg;
                }
                logEntry.callCount = 1;
                logEntry.totalTime = elapsedTime;
                // The map key is the digest without the argument. Later calls with other arguments
                // add to this entry, which keeps the first call's argument text.
                statementToStatsMap.put(statement, logEntry);
            }
            // Clearing these makes the next line's first tab-terminated field become its
            // statement.
            statement = null;
            arg = null;
          }

          if ('\t' == tokenCode) {
            if (null == statement) {
              statement = stringCode;
              try {
                statement = digestSql(stringCode);
              } catch (Throwable t) {
                // statement still holds the raw field from the line above, so both prints show the
                // undigested text. Only the message survives in the IOException.
                System.out.println(stringCode);
                System.out.println(statement);
                throw new IOException(t.getMessage());
              }
            } else if (stringCode.startsWith("{")) {
              arg = stringCode;
            }
          }
        }
      } finally {
        logReader.close();
      }
    }
    StringBuffer buf = new StringBuffer();
    buf.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\" width=\"90%\" bordercolor=\"#D7DCC5\" bordercolorlight=\"#F4F6F6\" bordercolordark=\"#D7DCD5\" bgcolor=\"#FAFAFA\">");
    buf.append("<tr bgcolor=\"#3366CC\">");
    buf.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">#</span></font></th>");
    buf.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">statement</span></font></th>");
    buf.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">average time</span></font></th>");
    buf.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">call count</span></font></th>");
    buf.append("<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">total time</span></font></th>");
    buf.append("</tr>");
    // The header is written first and the buffer is cleared, so each row goes to the writer
    // separately.
    writer.write(buf.toString());
    buf.setLength(0);

    // extract log entries from the map and sort them by total elapsed time
    List list = new ArrayList(statementToStatsMap.values());
    Collections.sort(list);

    long averageTime = 0;
    Iterator entryIterator = list.iterator();
    long entryCount = 0;
    while (entryIterator.hasNext()) {
        ++entryCount;
        logEntry = (LogEntry) entryIterator.next();
        // Integer division truncates: a total of 7 over 2 calls gives 3. callCount is at least 1
        // for every stored entry, so there is no division by zero.
        averageTime = (logEntry.totalTime / logEntry.callCount);
        buf.append("<tr>");
        buf.append("<td align=\"left\"><span class=\"basic\">");
        buf.append(entryCount);
        buf.append(". ");
        buf.append("</span></td>");
        buf.append("<td align=\"left\"><span class=\"basic\">");
        // Only the statement is escaped. The other cells are numbers.
        buf.append(escapeHtml(logEntry.statement));
        buf.append("</span></td>");
        buf.append("<td align=\"left\"><span class=\"basic\">");
        buf.append(String.valueOf(averageTime));
        buf.append("</span></td>");
        buf.append("<td align=\"left\"><span class=\"basic\">");
        buf.append(String.valueOf(logEntry.callCount));
        buf.append("</span></td>");
        buf.append("<td align=\"left\"><span class=\"basic\">");
        buf.append(String.valueOf(logEntry.totalTime));
        buf.append("</span></td>");
        buf.append("</tr>");
        writer.write(buf.toString());
        buf.setLength(0);
    }
    buf.append("</table>");
    writer.write(buf.toString());
    buf.setLength(0);
  }

  // keeps markup characters in logged statements and pool views from being read as HTML
  protected static String escapeHtml(String text) {
    // A null result is appended by StringBuffer as the text null.
    if (null == text) {
      return null;
    }
    // & is replaced first so the entities added afterwards are not escaped again. For example,
    // <a&b> becomes &lt;a&amp;b&gt;.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public static String digestSql(String sql) throws Exception {
    // -1 substitutes every match. The in-list pass must run first: otherwise its quoted items
    // would already be separate ? marks, giving in (?,?,?) instead of in (?).
    String actual = Util.substitute(matcher, inPredicatePattern, inPredicateSubstitution, sql, -1);
    actual = Util.substitute(matcher, stringOrNumericComparisonPattern, comparisonSubstitution, actual, -1);
    return actual;
  }
}
