package renvaza.util;

import renvaza.chart.GraphPanel;

/**
 * Loads the history of a trend in the background. The panel's loadData reads one page of
 * records, newest first back from the start time, into the live buffer (initial load)
 * or the replay buffer (increment, an update after scrolling); the thread pages on from 1 ms
 * before the oldest record read until size samples are filled, the history ends or stopThread
 * is called.
 */
public class LoaderThread extends Thread {
  private GraphPanel panel;
  private int size;
  private boolean increment;
  private long startTime;
  /**
   * Moved back by the panel through setEndTime to the oldest record read.
   */
  private long endTime;
  /**
   * Advanced by the panel through setPosition. The loop ends once it reaches size.
   */
  private int position;
  /**
   * Volatile because stopThread is called from another thread while run loops.
   */
  private volatile boolean stopped;

  public LoaderThread(GraphPanel panel, int size, boolean increment, long startTime) {
    super();
    this.panel = panel;
    this.size = size;
    this.increment = increment;
    this.startTime = startTime;
    this.endTime = startTime;
    position = 0;
    stopped = false;
  }

  public void run() {
    long limit = startTime;
    try {
      while (!stopped && position < size) {
        // Only the first page of an update may find no data and switch the panel back to live.
        int n = panel.loadData(this, increment, increment && position == 0, limit, size,
            panel.getHorizontalAxis().getScaleLength());
        // A page of fewer than two records ends the load.
        if (n < 2) {
          break;
        }
        // Starting 1 ms before the oldest record keeps that record from being read again.
        limit = endTime - 1;
      }
    }
    catch (RuntimeException e) {
      System.out.println("Trend history load failed: " + e);
    }
    // Also after stopThread, so that the panel can start the next loader.
    if (increment) {
      panel.clearUpdating();
    }
    else {
      panel.finishLoad();
    }
    // The panel is redrawn whatever way the load ended.
    panel.requestRedraw();
  }

  public void stopThread() {
    stopped = true;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setEndTime(long time) {
    endTime = time;
  }
}
