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

  /**
   * Up to count records at or before firstTimestamp, newest first, as the alarm table pages its
   * history backwards.
   */
  public Vector query(long firstTimestamp, int count, boolean includeLast) {
    Vector result = new Vector();
    int size = records.size();
    // The newest record sits just before nextIndex, which wraps to the end while filling up.
    for (int i = 1; i <= size && result.size() < count; i++) {
      String record = (String) records.elementAt((nextIndex - i + size) % size);
      if (Long.parseLong(record.substring(0, record.indexOf(';'))) <= firstTimestamp)
        result.addElement(record);
    }
    return result;
  }
}
