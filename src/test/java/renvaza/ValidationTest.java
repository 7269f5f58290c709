/*
 * Checks which typed texts VisuVariable.validate accepts for each variable type number and what
 * parseDuration, parseDate, parseTimeOfDay and parseDateTime turn them into. Each check builds its
 * own VisuVariable from a type number and a byte length, so the tests share no state.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that typed values pass before they are written (job 7): the range of each variable
 * type, the limits with their messages, string lengths, and the IEC literals of times and dates
 * and their conversion to the PLC's numbers.
 */
public class ValidationTest {

  /**
   * Validates against a variable of the given type and byte length with empty minimum and maximum
   * and a null message buffer, so only the type's own range and length apply.
   */
  static boolean ok(int type, int length, String text) {
    return new VisuVariable(0, 0, length, type, "0", "v", false).validate(text, "", "", null, false);
  }

  /**
   * Uses a six-byte variable, asserts that the text is refused and returns the message the
   * validation wrote into the buffer.
   */
  static String refused(int type, String text, String min, String max) {
    StringBuffer message = new StringBuffer();
    assertFalse(text, new VisuVariable(0, 0, 6, type, "0", "v", false).validate(text, min, max, message, false));
    return message.toString();
  }

  @Test
  public void typeRangesAndLimits() {
    // As these checks use them, type 1 takes -32768 but neither 32768 nor a fraction, type 2 tops
    // out at 255, and type 14 refuses -129.
    assertTrue(ok(1, 0, "-32768"));
    assertFalse("INT overflow", ok(1, 0, "32768"));
    assertFalse("INT fraction", ok(1, 0, "1.5"));
    assertTrue(ok(2, 0, "255"));
    assertFalse(ok(2, 0, "256"));
    assertFalse("SINT", ok(14, 0, "-129"));
    // Type 6 takes exponent notation but not a comma as the decimal separator.
    assertTrue("REAL", ok(6, 0, "1e3"));
    assertFalse(ok(6, 0, "1,5"));
    assertTrue("BOOL", ok(0, 0, "TRUE"));
    assertFalse(ok(0, 0, "1"));
    // Type 8 with 6 bytes takes 5 characters and refuses 6.
    assertTrue("STRING(5)", ok(8, 6, "12345"));
    assertFalse(ok(8, 6, "123456"));
    // A numeric value is reported as a double ("150.0"), while a string's limit is compared with
    // its length: "a" has length 1, below the minimum 2.
    assertEquals("150.0 > Max", refused(1, "150", "0", "100"));
    assertEquals("-1.0 < Min", refused(1, "-1", "0", "100"));
    assertEquals("1 < Min", refused(8, "a", "2", ""));
  }

  @Test
  public void timeAndDateLiterals() {
    VisuVariable time = new VisuVariable(0, 0, 0, 7, "0", "t", false);
    assertTrue(time.validate("T#1m2s", "", "", null, false));
    // 1 minute and 2 seconds give 60000 + 2000 = 62000 ms.
    assertEquals("62000", time.parseDuration("T#1m2s"));
    // The lower-case prefix is accepted as well: 1 day and 2 hours give 86400000 + 7200000 =
    // 93600000 ms.
    assertEquals("93600000", time.parseDuration("t#1d2h"));
    // Refused: a literal without the T# prefix, units out of order (hours before days), and a
    // number without a unit.
    assertFalse("no prefix", time.validate("1s", "", "", null, false));
    assertFalse("days only first", time.validate("T#1h1d", "", "", null, false));
    assertFalse("no unit", time.validate("T#5", "", "", null, false));
    assertTrue(ok(18, 0, "D#2024-01-02"));
    assertFalse(ok(18, 0, "2024-01-02"));
    // Dates convert to seconds since 1970: 2024-01-02 is 19724 days, and 19724 × 86400 =
    // 1704153600.
    assertEquals("1704153600", new VisuVariable(0, 0, 0, 18, "0", "d", false).parseDate("D#2024-01-02"));
    // A time of day converts to milliseconds: 1 hour is 3600000.
    assertEquals("3600000", new VisuVariable(0, 0, 0, 19, "0", "d", false).parseTimeOfDay("TOD#01:00:00"));
    // A date and time converts to seconds: one day plus one hour is 86400 + 3600 = 90000.
    assertEquals("90000", new VisuVariable(0, 0, 0, 20, "0", "d", false).parseDateTime("DT#1970-01-02-01:00:00"));
  }
}
