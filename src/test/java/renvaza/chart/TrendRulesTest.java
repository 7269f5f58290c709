/*
 * Exercises the classes behind the trend directly, without a PLC or a page: the scale that maps
 * sample age and value to pixels, the decimals of axis labels, the cursor handle, the ring buffer
 * of samples and the split of a time into date seconds and milliseconds of day.
 */
package renvaza.chart;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

import renvaza.util.LongHolder;
import renvaza.util.TextProcessor;

/**
 * The rules the trend rests on: its value/time mapping, value label decimals, cursor handle, sample ring and the
 * history's time fields.
 */
public class TrendRulesTest {

  @Test
  public void scaleMapsAgeRightToLeftAndClampsValues() {
    LinearScale scale = new LinearScale();
    // 60 s over 300 px from x 40; values 0..100 over 200 px from y 10.
    scale.configure(60000, 0, 0, 100, 300, 200, 40, 10);
    // x = 40 + 300 − age × 300 / 60000, so age 0 is at 340 and 15000 ms is at 340 − 75 = 265.
    assertEquals(340, scale.toPixelX(0));
    assertEquals(265, scale.toPixelX(15000));
    assertEquals(40, scale.toPixelX(60000));
    // y = 10 + 200 − value × 200 / 100: 25 gives 160, while 150 stops at the top edge 10 and −20
    // at the bottom edge 210.
    assertEquals(160, scale.toPixelY(25));
    assertEquals(10, scale.toPixelY(150));
    assertEquals(210, scale.toPixelY(-20));
  }

  @Test
  public void valueLabelsCountTheirDecimalsWithADotSeparator() {
    // The US locale makes the label's separator a dot.
    java.util.Locale.setDefault(java.util.Locale.US);
    assertEquals(2, new ScaleAxis().decimalPlaces(0.25));
  }

  @Test
  public void cursorHandleIs100PixelsWideWhereverItStands() {
    SliderThumb thumb = new SliderThumb(null);
    thumb.setBounds(new java.awt.Rectangle(200, 10, 300, 50));
    thumb.hitTest(201, 12);
    // After a press at the left of the bar, dragging to 450 centres the 100-pixel handle there: x
    // = 450 − 50 = 400, with the bar's full height of 50.
    thumb.dragTo(450, 20);
    assertEquals(new java.awt.Rectangle(200 + 250 - 50, 10, 100, 50), thumb.getHandleRect());
  }

  @Test
  public void historyLoadedNewestFirstIsReversedAndLiveSamplesFollowIt() {
    RingBuffer buffer = new RingBuffer(4);
    // The samples go in newest first: values 40..10 with stamps 4000..1000.
    for (int t = 4; t >= 1; t--)
      buffer.add(t * 10, t * 1000);
    // as GraphPanel.finishLoad leaves it
    buffer.reverse();
    buffer.setWriteIndex(0);
    // After reversing, slot 0 holds the oldest sample (10 at 1000), and writing at slot 0 replaces
    // it with 50 at 5000. Reading from the write position then runs 2000, 3000, 4000, 5000.
    buffer.add(50, 5000);
    buffer.syncReadToWrite();
    for (int t = 2; t <= 5; t++) {
      assertEquals(t * 1000, buffer.getReadStamp());
      assertEquals(t * 10, buffer.getReadValue(), 0);
      buffer.advanceRead();
    }
    // valueAt counts from the oldest sample, and an index below 0 gives 0.
    assertEquals(20, buffer.valueAt(0), 0);
    assertEquals(50, buffer.valueAt(3), 0);
    assertEquals(0, buffer.valueAt(-1), 0);
  }

  @Test
  public void historyTimeSplitsIntoDateSecondsAndMillisOfDayAndBack() {
    // local time of a zone with summer time (this JVM runs only this class's tests)
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
    // These are the end of a leap day, a midnight, a time just after the spring clock change and
    // times with milliseconds.
    String[] times = { "2024-02-29T23:59:59.999", "2024-03-01T00:00", "2025-03-30T03:30", "2025-12-31T12:34:56.789",
        "2028-01-01T00:00:00.001" };
    for (String s : times) {
      LocalDateTime t = LocalDateTime.parse(s);
      long ms = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
      LongHolder seconds = new LongHolder(0), millis = new LongHolder(0);
      TextProcessor.splitDateTime(ms, seconds, millis);
      // The seconds are the local date's days since 1970 times 86400, and the milliseconds are the
      // local time of day; combining the two must give the same instant back.
      assertEquals(s, t.toLocalDate().toEpochDay() * 86400, seconds.getValue());
      assertEquals(s, t.toLocalTime().toNanoOfDay() / 1000000, millis.getValue());
      assertEquals(s, ms, TextProcessor.combineDateTime(seconds.getValue(), millis.getValue()));
    }
  }
}
