/*
 * Holds the call count and total time for one SQL statement, ordered so sorting puts the largest
 * total first.
 */
package com.milavel.cistern;

public class LogEntry implements Comparable {

  /**
   * A non-LogEntry argument yields -1.
   */
  public int compareTo(Object otherObject) {
    int compareResult = -1;
    if (otherObject instanceof LogEntry) {
      LogEntry otherLogEntry = (LogEntry) otherObject;
      Long totalTime = new Long(this.totalTime);
      Long otherTotalTime = new Long(otherLogEntry.totalTime);
      compareResult = otherTotalTime.compareTo(totalTime);
    }
    return compareResult;
  }

  // use these members directly
  public String statement;
  public long callCount;
  public long totalTime;
}
