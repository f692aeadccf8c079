/*
 * Writes SQL text and elapsed times to a shared temporary file as tab-separated lines. A line is
 * finished either by add(String) followed by add(long), or by add(String, long) alone. start()
 * must run before any add, because it opens the stream; stop() closes it.
 */
package com.milavel.cistern;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Log {

  synchronized public static boolean isActive() {
    return isActive;
  }

  synchronized public static void add(String sql) {
    try {
      out.write(sql.getBytes());
      out.write('\t');
      out.flush();
    } catch (Exception ignore) {}
  }

  synchronized public static void add(long elapsedTime) {
    try {
      out.write(String.valueOf(elapsedTime).getBytes());
      out.write('\n');
    } catch (Exception ignore) {}
  }

  synchronized public static void add(String sql, long elapsedTime) {
    try {
      out.write(sql.getBytes());
      out.write('\t');
      out.write(String.valueOf(elapsedTime).getBytes());
      out.write('\n');
    } catch (Exception ignore) {}
  }

  /**
   * Closes and deletes any earlier file so each start begins a fresh log; deleteOnExit also
   * removes the file when the JVM exits.
   */
  synchronized public static void start() throws IOException {
    isActive = true;
    if (null != logFile) {
      try {out.close();} catch (Exception ignore) {}
      logFile.delete();
    }
    logFile = File.createTempFile("cistern", ".log");
    logFile.deleteOnExit();
    out = new BufferedOutputStream(new FileOutputStream(logFile), 1024);
  }

  synchronized public static void stop() {
    isActive = false;
    try {out.close();} catch (Exception ignore) {}
  }

  /**
   * Flushes buffered bytes first so the returned file holds everything written so far.
   */
  public static File getLogFile() {
    try {
      if (null != out) {
        out.flush();
      }
    } catch (IOException ignore) {}
    return logFile;
  }

  static boolean isActive = false;
  static File logFile = null;
  static OutputStream out = null;
  public static final String INFORMATION = "info";
}
