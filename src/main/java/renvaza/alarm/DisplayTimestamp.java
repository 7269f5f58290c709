package renvaza.alarm;

import java.util.Date;

import renvaza.RenvaZa;

public class DisplayTimestamp {
  private Date date;

  public DisplayTimestamp(Date date) {
    this.date = date;
  }

  /**
   * The time text uses the configured date format and the date text the time format, so the method
   * names and formats are crossed.
   */
  public String getTimeText() {
    return RenvaZa.getInstance().getDataManager().getDateFormat().format(date);
  }

  public String getDateText() {
    return RenvaZa.getInstance().getDataManager().getTimeFormat().format(date);
  }
}
