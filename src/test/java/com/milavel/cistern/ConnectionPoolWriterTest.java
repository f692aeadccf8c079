/*
 * Checks the exact output of writeHtml for one active, open view. Then it checks that angle
 * brackets, quotes, carriage returns, newlines and backslashes in the text fields and stack trace
 * come out escaped rather than raw.
 */
package com.milavel.cistern;

import java.util.ArrayList;

import junit.framework.TestCase;

public class ConnectionPoolWriterTest extends TestCase {

  public ConnectionPoolWriterTest(String name) {
    super(name);
  }

  public void testWriter() throws Exception {
    String  url = "jdbc:mysql://db.example:3306/";
    String database   = "relate";
    String user = "xwalk";
    boolean isActive  = true;
    boolean isOpen    = true;
    // One minute in milliseconds, so the age column is expected to read 1.
    long   age        = 60 * 1000;
    String borrower   = "borrower";
    String stackTrace = "stack trace available";
    ArrayList input   = new ArrayList();

    ConnectionView connectionView = new ConnectionView(user,
        url + database, isActive, isOpen, age, borrower, stackTrace);

    input.add(connectionView);

    String actual = ConnectionPoolWriter.writeHtml(input);

    String expected =
      "<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\" width=\"65%\" "
      + "bordercolor=\"#D7DCC5\" bordercolorlight=\"#F4F6F6\" bordercolordark=\"#D7DCD5\" "
      + "bgcolor=\"#FAFAFA\">"
      + "<tr bgcolor=\"#3366CC\">"
      + "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">user</span></font></th>"
      + "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">connection</span></font></th>"
      + "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">active</span></font></th>"
      + "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">open</span></font></th>"
      + "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">age</span></font></th>"
      + "<th align=\"left\"><font color=\"#FFFFFF\"><span class=\"basicbold\">borrower</span></font></th>"
      + "</font></tr>"
      + "<tr>"
      + "<td align=\"left\"><span class=\"basic\">xwalk</span></td>"
      + "<td align=\"left\"><span class=\"basic\">jdbc:mysql://db.example:3306/relate</span></td>"
      + "<td align=\"left\"><span class=\"basic\">yes</span></td>"
      + "<td align=\"left\"><span class=\"basic\">yes</span></td>"
      + "<td align=\"left\"><span class=\"basic\">1</span></td>"
      + "<td align=\"left\"><span class=\"basic\"><a href=\"javascript:viewStack('stack trace available')\">borrower</a></span></td>"
      + "</tr>"
      + "</table>";
      // Both sides get the same leading newline, so the comparison result is unchanged and only
      // the failure output differs.
      assertEquals("\n" + expected, "\n" + actual);
  }

  public void testWriterEscapesMarkup() throws Exception {
    ArrayList input = new ArrayList();
    // The trace holds an apostrophe, double quotes, a carriage return, a newline and a backslash,
    // so it exercises each replacement in formatStackTrace except the percent one, as well as
    // escapeHtml.
    input.add(new ConnectionView("<b>", "url", true, true, 0, "<i>", "it's \"quoted\"\r\n\\"));
    String actual = ConnectionPoolWriter.writeHtml(input);
    assertTrue(actual, actual.indexOf("<span class=\"basic\">&lt;b&gt;</span>") > -1);
    // Expected: the apostrophe as backslash-quote, the double quotes as &quot; from escapeHtml,
    // the carriage return and newline as backslash-r and backslash-n, and the backslash doubled.
    // The Java literal doubles each of those backslashes again.
    assertTrue(actual, actual.indexOf("viewStack('it\\'s &quot;quoted&quot;\\r\\n\\\\')\">&lt;i&gt;</a>") > -1);
  }

}
