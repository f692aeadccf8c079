/*
 * Runs as a daemon thread that calls cleanPools with maxIdleTime, then waits for maxIdleTime minus
 * the value cleanPools returned; stopReaper or an interrupt ends the loop.
 */
package com.milavel.cistern;

public class ConnectionReaper extends Thread {

  public ConnectionReaper(
    ConnectionManager connectionManager,
    long              maxIdleTime
  ) {
    this.connectionManager = connectionManager;
    this.maxIdleTime       = maxIdleTime;

    setDaemon(true);
  }

  public void run() {
    long maxUnexpiredIdleTime = 0;

    try {
      while (isRunning) {
        maxUnexpiredIdleTime = connectionManager.cleanPools(maxIdleTime);

        //sleep until the oldest remaining idle connection would expire
        snooze(maxIdleTime - maxUnexpiredIdleTime);
      }
    } catch (InterruptedException e) {}
  }

  /**
   * Synchronized because wait needs the reaper object's monitor; the notify in stopReaper on that
   * same monitor cuts the wait short.
   */
  private synchronized void snooze(long duration) throws InterruptedException {
    wait(duration);
  }

  public synchronized void stopReaper() {
    isRunning = false;
    notify();
  }

  private boolean         isRunning         = true;

  private ConnectionManager connectionManager = null;

  private long maxIdleTime = 0;

}
