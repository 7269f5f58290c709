/*
 * Logs lines to a series of files and reads them back from a start time. Each file is a Segment
 * kept only in memory with its name, record count and first and last timestamp. append opens a new
 * segment whenever getRotationLimit returns 0; checkRotationTimer and updateRotationFlag only set
 * rotationDue, which the next append consumes.
 */
package renvaza.history;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Vector;

import renvaza.RenvaZa;
import renvaza.expr.Expression;

public class FileLogStore extends AbstractLogStore {

  public static final int CHANGE_NONE = 0;
  public static final int CHANGE_HOURLY = 1;
  public static final int CHANGE_DAILY = 2;
  public static final int CHANGE_WEEKLY = 3;
  public static final int CHANGE_MONTHLY = 4;
  public static final int TYPE_5 = 5;
  public static final int CHANGE_BY_EXPRESSION = 6;

  public static final String ROOT_PATH = "c:\\";

  private int type = 0; // 0 alarm, 1 trend
  private Vector segments=null;
  /**
   * Appended to the file base and raised for each new name, so each new file differs in its
   * number.
   */
  private int fileCounter=0;

  private boolean rotationDue;
  /**
   * Stays 0 until the first checkRotationTimer call; it restarts only when a rotation is consumed.
   */
  private long lastRotateTime;
  
  private String currentFile;

  private int databaseId = 0;

  private String nameParameter = null;
  private String fileBase = null;
  private String path = null;
  private int fileChangeType = 0;
  private int fileDeleteDays = 0;
  /**
   * In CHANGE_BY_EXPRESSION mode its number is the record limit per file; updateRotationFlag also
   * tests it as a condition.
   */
  private Expression expression = null;

  public FileLogStore(int type) {
    this.type = type;
    this.segments = new Vector();
    this.fileCounter =0;
    this.rotationDue =false;
  }

  /**
   * Keys compare case-sensitively and unknown keys are ignored; a non-numeric value for a numeric
   * key makes Integer.valueOf throw NumberFormatException.
   */
  public void setParameter(String key, String value) {
    if (key.equals("database-id"))
      this.databaseId = Integer.valueOf(value).intValue();
    else if (key.equals("name"))
      this.nameParameter = value;
    else if (key.equals("file"))
      this.fileBase = value;
    else if (key.equals("path"))
      this.path = value;
    else if (key.equals("file-change-type"))
      this.fileChangeType = Integer.valueOf(value).intValue();
    else if (key.equals("file-delete-days"))
      this.fileDeleteDays = Integer.valueOf(value).intValue();
  }

  public void setVectorParameter(String key, Vector value) {
    if (key.equalsIgnoreCase("expr-file-change"))
      this.expression = (Expression)value.elementAt(0);
  }

  public void append(long timestamp, String line) {
    // A limit of 0 means there is no current file yet (or its segment was deleted), a rotation is
    // due, or an expression limit has been reached, so a new segment is started.
    if (getRotationLimit(1)==0)  {
      // The new segment's start and end both take this record's timestamp; nextFileName also sets
      // currentFile, which lets later getRotationLimit calls return non-zero.
      Segment s = new Segment(nextFileName(), 0, timestamp, timestamp);
      segments.addElement(s);
    }
    try {
      Segment s = (Segment)segments.elementAt(segments.size()-1);
      // The file is opened in append mode and closed on every record, so each line is on disk
      // before the next one is written; only a written record is counted.
      FileWriter writer = new FileWriter(s.fileName, true );
      writer.write(line + "\n");
      writer.flush();
      writer.close();
      s.count++;
      s.endTime = timestamp;
    } catch(Exception e) {
      RenvaZa.logException(e, "");
    }
  }

  public Vector query(long firstTimestamp, int count, boolean includeLast) {
    Vector result = new Vector();

    String file = null;


    // find the segment containing the start timestamp
    Segment s =null;
    int startIdx=0;
    // With a start time of 0, or when no segment covers it, reading starts at the oldest segment;
    // the search from the newest end picks the latest segment whose range holds the time.
    if (firstTimestamp!=0) {
      for(int i=segments.size()-1;i>=0;i--) {
        s = (Segment)segments.elementAt(i);
        if (s.startTime <=firstTimestamp && s.endTime >=firstTimestamp) {
          startIdx = i;
          break;
        }
      }
    }

    s = segments.size() > startIdx ? (Segment)segments.elementAt(startIdx) : null;
    if (s==null) return result;
    int countLeft = count;
    // The budget counts only matching lines and is raised by two when includeLast is set.
    if (includeLast)
      countLeft+=2;

    int lastIdx = 0;
    while(countLeft>0) {
      try {
        BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                        new FileInputStream(new File(s.fileName))));

        String zeile = "";
        String vorigeZeile = "";
        while ((zeile = in.readLine()) != null && countLeft>0) {
            // Each line must begin with a numeric timestamp and ';'; otherwise substring or Long
            // throws, and the catch below returns what was collected so far, as it does for an
            // unreadable file.
            int l = zeile.indexOf(';');
            String vorher = zeile.substring(0,l);
            long timestamp = new Long(vorher).longValue();
            // Only records strictly later than the start time count.
            if (timestamp > firstTimestamp) {
                if (includeLast==true) { // also return the record preceding the first match
                    result.addElement(vorigeZeile);
                    includeLast = false;
                }
                result.addElement(zeile);
                countLeft--;
            }
            vorigeZeile = zeile;
        }
        in.close();
      } catch (Exception e) {
        return result;
      }

      if (countLeft>0) {
        startIdx++;
        if (startIdx > segments.size()-1) {
          break;
        }
        s = (Segment)segments.elementAt(startIdx);
	if (s==null) {
          break;
        }
      }
    }

    return result;
  }

  public void deleteOldSegments(long timestamp) {
    if (this.fileDeleteDays==0)
      return;
    // Days are converted to milliseconds, the unit of timestamp. Only list entries are removed;
    // the files stay on disk.
    long deleteBefore = timestamp-fileDeleteDays*24*3600*1000L;
    int startIdx=0;
    Segment s = segments.size() > startIdx ? (Segment)segments.elementAt(startIdx) : null;
    // Segments are appended in time order, so removal runs from the front and stops at the first
    // segment ending at or after the cutoff.
    while (s!=null && s.endTime<deleteBefore) {
      segments.removeElementAt(startIdx);
      s = segments.size() > startIdx ? (Segment)segments.elementAt(startIdx) : null;
    }
  }

  public String getFileExtension() {
    String result = "err";
    switch(this.type) {
      case MODE_ALARM:
        result=ALARM_TYPE_NAME;
        break;
      case MODE_TREND:
        result=TREND_TYPE_NAME;
        break;
      default:
        result="txt";
    }
    return result;
  }

  // returns maximum number of records that may be stored unless rotation is necessary
  public int getRotationLimit(int newRecordCount) {
    int result = 0;

    if (this.currentFile==null || this.currentFile.length()==0 || segments.isEmpty()) {
      return result;
    }

    // A due rotation is consumed here: the flag clears, the rotation time restarts and 0 forces a
    // new file.
    if(rotationDue) {
      rotationDue =false;
      lastRotateTime = System.currentTimeMillis();
      result = 0;
    } else {
      result = newRecordCount;
      if (this.fileChangeType==CHANGE_BY_EXPRESSION) {
        // fuer count alte segmente verwenden!
        result = 0;
        Segment s = (Segment)segments.elementAt(segments.size()-1);
        if (s!=null) {
          int oldCount = s.count;
          double d = expression.getNumber().doubleValue();
          if (d<=0)
            d  = 1000;
          // For example a limit of 500 with 498 records gives 2; at 500 the result is 0 and the
          // next append opens a new file. A limit of 0 or less counts as 1000.
          result = ((int)d)-oldCount;
        }
        if (result <0)
          result =0;
      }
    }
    return result;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void checkRotationTimer() {
    long currentTime = System.currentTimeMillis();
    deleteOldSegments(currentTime);
    // The first call only starts the clock, so no rotation is due before one full interval has
    // passed.
    if (lastRotateTime ==0) {
      lastRotateTime = System.currentTimeMillis();
      return;
    }
    boolean timeFlag = false;
    switch (this.fileChangeType ) {
      case CHANGE_NONE:
      case TYPE_5:
      case CHANGE_BY_EXPRESSION:
        break;
      case CHANGE_HOURLY:
       timeFlag = currentTime - lastRotateTime > 60*60*1000;
       break;
      case CHANGE_DAILY:
       timeFlag = currentTime - lastRotateTime > 24*60*60*1000;
       break;
      case CHANGE_WEEKLY:
       timeFlag = currentTime - lastRotateTime > 7*24*60*60*1000;
       break;
      case CHANGE_MONTHLY:
       // A month is taken as 28 days; the long literal keeps the product from overflowing int.
       timeFlag = currentTime - lastRotateTime > 28L*24*60*60*1000;
       break;
    }
    if (timeFlag)
      rotationDue =true;
  }

  public String nextFileName() {
    String result = "";
    // For example path "" with file base "log", counter 3 and alarm mode gives c:\log3.alm. A path
    // without ':' is placed under ROOT_PATH; path and base are joined directly, so a path needs
    // its own trailing separator.
    if (this.path.length()==0) {
      result = ROOT_PATH +  fileBase+fileCounter;
    }
    else {
      if (this.path.indexOf(":")<0)
        result = ROOT_PATH + path + fileBase+fileCounter;
      else
        result = path + fileBase+fileCounter;
    }
    result += "."+getFileExtension();

    fileCounter++;
    this.currentFile = result;
    return this.currentFile;
  }

  public void updateRotationFlag() {
    // The flag is only set here; getRotationLimit clears it.
    if (expression.isTrue()) {
      rotationDue =true;
    }

  }

  public long getTotalRecordCount() {
    int result =0;
    for(int j=0;j<segments.size();j++) {
      Segment s = (Segment)segments.elementAt(j);
      result+=s.count;
    }
    return result;
  }

  // modelclasses
  class Segment {
    public Segment(String fileName, int count, long startTime, long endTime) {
      this.fileName= fileName;
    	this.count = count;
    	this.startTime = startTime;
    	this.endTime = endTime;
    }

    String fileName;
    int count;
    long endTime;
    long startTime;
  }

}
