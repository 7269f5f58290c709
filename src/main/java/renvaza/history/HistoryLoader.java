/*
 * Fetches alarm or trend history through the core loader instead of storing it: query sends a
 * request and turns each reply line into a record that starts with one combined timestamp.
 */
package renvaza.history;

import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;
import renvaza.util.LongHolder;
import renvaza.util.TextProcessor;

public class HistoryLoader extends AbstractLogStore {
  private int mode = MODE_ALARM;
  private String file = null;

  public HistoryLoader(int mode) {
    this.mode = mode;
  }

  public void setParameter(String key, String value) {
    if (key.equals("file"))
      file = value;
  }

  public void append(long timestamp, String line) {
    // history doesn't store anything. 
  }

  public Vector query(long firstTimestamp, int count, boolean includeLast) {
    VisuLoader loader = RenvaZa.getInstance().getCore();
    LongHolder startSeconds = new LongHolder(0);
    LongHolder startMillis = new LongHolder(0);
    // The start time is split into the seconds and milliseconds fields the request carries.
    TextProcessor.splitDateTime(firstTimestamp, startSeconds, startMillis);
    
    Vector results = new Vector();
    StringBuffer sb = new StringBuffer();
    sb.append("|6|");
    sb.append(this.file + "|");
    if (this.mode == MODE_ALARM)
      sb.append(ALARM_TYPE_NAME + "|");
    else
      sb.append(TREND_TYPE_NAME + "|");
    sb.append(count + "|");
    sb.append(startSeconds.getValue() + "|");
    sb.append(startMillis.getValue() + "|");
    if (includeLast)
      sb.append("2");
    else
      sb.append("0|");
    
    // The request text is kept so that only what follows it in sb is parsed as the reply, one
    // record per line.
    String startStr = sb.toString();
    loader.sendHttpRequest(results, sb, 6);
    String contents = sb.toString();
    StringTokenizer tok = new StringTokenizer(contents.substring(startStr.length()), "\n");
    while (tok.hasMoreTokens()) {
      // Delimiters are returned as tokens, so the skipped token is the ';' between seconds and
      // milliseconds and the rest of the line keeps its separators.
      StringTokenizer lineTok = new StringTokenizer(tok.nextToken(), ";", true);
      long seconds = 0, millis = 0;
      try {
        seconds = (new Long(lineTok.nextToken())).longValue();
        lineTok.nextToken();
        millis = (new Long(lineTok.nextToken())).longValue();
      } catch (NumberFormatException e) {
        if (RenvaZa.debug) 
          System.out.println("Exception in PLCDatabase.load: " + e);
        // A line whose seconds or milliseconds are not numbers is skipped.
        continue;
      } 
    
      StringBuffer b = new StringBuffer();
      // For example "100;250;A" becomes the combineDateTime value of 100 and 250 followed by ";A".
      b.append(TextProcessor.combineDateTime(seconds, millis));
      while (lineTok.hasMoreElements())
        b.append(lineTok.nextToken());
      results.addElement(b.toString());
    }
    return results;
  }
}
