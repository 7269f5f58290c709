/*
 * Formats one date as date text and time text, reading the DataManager's formats anew on each
 * call.
 */
package renvaza.alarm;

import java.util.Date;

import renvaza.RenvaZa;

public class DisplayTimestamp {
  private Date date;

  public DisplayTimestamp(Date date) {
    this.date = date;
  }

  public String getDateText() {
    return RenvaZa.getInstance().getDataManager().getDateFormat().format(date);
  }

  public String getTimeText() {
    return RenvaZa.getInstance().getDataManager().getTimeFormat().format(date);
  }
}
