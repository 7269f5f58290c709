package renvaza.history;

import java.util.Vector;

/**
 * Fixed-size in-memory log; once it is full, the oldest record is overwritten.
 */
public class RingBufferLog extends AbstractLogStore {
  private Vector records = new Vector();
  private int capacity;
  private int nextIndex; // next position to write to

  public RingBufferLog(int capacity) {
    this.capacity = capacity;
    this.nextIndex = 0;
  }

  public void append(long timestamp, String line) {
    String record = timestamp + ";" + line;
    // The vector grows until it reaches capacity; only after that does nextIndex cycle, starting
    // again at slot 0.
    if (records.size() < capacity) {
      records.addElement(record);
    }
    else {
      records.setElementAt(record, nextIndex);
      nextIndex++;
      // Wraps the index; for capacity 3 it runs 0,1,2,0. A capacity of 0 would divide by zero
      // here.
      nextIndex %= capacity;
    }
  }

  public Vector query(long firstTimestamp, int count, boolean includeLast) {
    // ringbuffer doesn't support that. return empty
    return new Vector();
  }
}
