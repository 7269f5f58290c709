/*
 * Thread that calls controller.onIndex(action) every interval milliseconds while not paused. It
 * starts paused, so nothing runs until resumeTask. stopTask ends the loop after the current wait,
 * and an interrupt ends it at once.
 */
package renvaza.util;

/**
 * This class executes a task at regular intervals.
 */

public class PeriodicTask extends Thread {
  private Controller controller;
  int interval;
  int action;
  boolean paused;
  boolean stopped;

  public PeriodicTask(Controller controller_, int interval_, int action_) {
    super();    
    controller = controller_;
    interval = interval_;
    action = action_;
    paused = true;
    stopped = false;
  }

  public void run() {
    try {
      // The first action comes one interval after the start (a reload after its delay).
      sleep(interval);
      while (!stopped) {
        // The deadline is set before the action runs, so a 1000 ms interval with a 300 ms action
        // waits 700 ms, and a longer action gives no wait.
        long endTime = System.currentTimeMillis() + interval;
        if (!paused) {
          controller.onIndex(action);
        }
        long waitTime = endTime - System.currentTimeMillis();
        if (waitTime < 0) {
          waitTime = 0;
        }
        sleep(waitTime);
      }
    }
    catch (InterruptedException e) {
    }
  }

  public void pause() {
    paused = true;
  }

  public void stopTask() {
    stopped = true;
  }

  public void resumeTask() {
    paused = false;
  }

  public void setInterval(int interval_) {
    interval = interval_;
  }
  
  public int getInterval() {
    return interval;
  }
}
