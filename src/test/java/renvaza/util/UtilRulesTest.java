/*
 * Tests check what the helpers return: Formatter.formatValue against Java's own conversions,
 * TextProcessor reading and writing times of day by pattern, and CommandList lookup and removal by
 * index.
 */
package renvaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/**
 * The rules of the helpers under the elements' texts and inputs: the printf-style conversions
 * (Formatter), the date and time patterns (TextProcessor) and the action list (CommandList).
 */
public class UtilRulesTest {

  @Test
  public void numericConversions() {
    // The expected text comes from String.format with the same grouping and precision, so both
    // sides follow the same default locale.
    assertEquals(String.format("%,.2f", 1234.5), Formatter.formatValue('f', Integer.MIN_VALUE, 2, Formatter.FLAG_GROUPING, 1234.5));
    assertEquals("3.0", Formatter.formatValue('f', Integer.MIN_VALUE, 1, 0, Integer.valueOf(3)));
    assertEquals("1.23e+03", Formatter.formatValue('e', Integer.MIN_VALUE, 2, 0, Long.valueOf(1234)));
    // The width 8 right-aligns ff, which is 255 in hex, in eight characters, while
    // Integer.MIN_VALUE above gives no padding.
    assertEquals("      ff", Formatter.formatValue('x', 8, 4, 0, Long.valueOf(255)));
  }

  @Test
  public void timesOfDay() {
    // The digits after the dot under ms are read as a plain count, so 5 becomes .005 rather than
    // .500.
    assertEquals("TOD#10:20:30.005", TextProcessor.parseWithPattern("10:20:30.5", "HH:mm:ss.ms", 19));
    // Under hh with tt, 12 AM is hour 00.
    assertEquals("TOD#00:30:00.000", TextProcessor.parseWithPattern("12:30 AM", "hh:mm tt", 19));
    // 30 * 60000 ms is thirty minutes past midnight, which gives back the text parsed above.
    assertEquals("12:30 AM", TextProcessor.formatWithPattern(30 * 60000, "hh:mm tt", 19));
    assertEquals("shown and read back", 5, TextProcessor.parseTime(TextProcessor.formatTimeOfDay(5)));
  }

  @Test
  public void removedActionIsGone() {
    CommandList list = new CommandList();
    list.addEntry(new VisuAction(VisuAction.INTERN, null, null, "INTERN A", true));
    list.addEntry(new VisuAction(VisuAction.INTERN, null, null, "INTERN B", true));
    // Removing index 0 leaves one entry, now at index 0, so index 1 is empty and removing it
    // fails.
    list.removeEntry(0);
    assertNull(list.getEntry(1));
    assertEquals(false, list.removeEntry(1));
  }
}
