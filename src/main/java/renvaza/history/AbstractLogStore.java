/*
 * Base for stores that append timestamped history lines and return them by start time.
 */
package renvaza.history;

import java.util.Vector;

/**
 * implements one of the logging methods for trends or alarm history 
 */
public abstract class AbstractLogStore {

  final public static int STATE_NONE = 0;
  final public static int STATE_ACTIVE = 1;
  final public static int STATE_ACKED = 2;


  final public static int MODE_ALARM = 0;
  final public static int MODE_TREND = 1;

  /**
   * These names tag the two modes in file extensions and in history requests.
   */
  final public static String ALARM_TYPE_NAME = "alm";
  final public static String TREND_TYPE_NAME = "trd";

  // logging name
  private String name;

  public abstract void append(long timestamp, String line);

  public abstract Vector query(long firstTimestamp, int count, boolean includeLast);

  /**
   * Parameters are ignored here; subclasses pick out the keys they use and ignore the rest.
   */
  public void setParameter(String key, String value) {
  }

  public void setVectorParameter(String key, Vector value) {
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
