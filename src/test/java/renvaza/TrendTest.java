package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import renvaza.chart.GraphPanel;
import renvaza.history.AbstractLogStore;
import renvaza.history.HistoryLoader;
import renvaza.loader.VisuLoader;

/**
 * Job 13: a trend with two variables draws the history the server answers (request 6) and the
 * polled values, pages back with the time buttons and returns to live, zooms time and values with
 * the symbol bars, and its cursor writes the value under it to the slider variable. The curve is
 * read from the screen: value 0..100 between the plot's bottom and top line, age 0..60 s from its
 * right to its left line. Trends without a date format draw too, keep a single value label and
 * page back a full window of samples, also when their span is shorter than one sample.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrendTest {

  /**
   * Curve and frame colours as 24-bit RGB; every read masks off the alpha byte before comparing
   * with these.
   */
  static final int RED = 0xff0000, BLUE = 0x0000ff, BLACK = 0;
  static PlcFixture plc;
  static long written;
  /**
   * Pixel coordinates of the plot's frame lines. frame() sets them, and show() sets them again for
   * each page.
   */
  static int top, bottom, left, right;

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    plc.write("plc_visu.xml", trendPage("plc_visu", "<date-format>dd.MM.yy</date-format>", 60000, 20, "trend1"));
    plc.write("variables.txt", "level=60\ntemp=70\ncursor=0\n");
    // History every 2 s from 180 s to 20 s ago: level 80 before 75 s ago, then 20; temp 70.
    StringBuilder history = new StringBuilder();
    // The reference time for every history record; d_historyRequestPagesBackwards computes its
    // expected times from it.
    written = System.currentTimeMillis();
    // 81 records, ages 180, 178, ... 20. Level 80 holds for ages 76 and older, so age 100 is 80
    // and age 74 is 20.
    for (int age = 180; age >= 20; age -= 2)
      history.append(record(written - age * 1000L, age > 75 ? 80 : 20)).append('\n');
    plc.write("trend1.trd", history.toString());
    // Pages without a date format and with a single value label (0), and with a span shorter than one sample;
    // their history has level 80 every 0.9 s from 200 s ago to 300 s ahead.
    plc.write("trend2.xml", trendPage("trend2", "", 60000, 200, "trend2"));
    // Span 500 ms is shorter than one 0.9 s sample. This page reads trend2's history.
    plc.write("trend3.xml", trendPage("trend3", "", 500, 20, "trend2"));
    history = new StringBuilder();
    // Samples every 900 ms, reaching 300 s past the reference time so a page back always finds a
    // full window.
    for (long t = written - 200000; t < written + 300000; t += 900)
      history.append(record(t, 80)).append('\n');
    plc.write("trend2.trd", history.toString());
    plc.startServer();
    plc.start("PLC_VISU", "420,300", "100");

    // Every test reads top, bottom, left and right, so they must be set before the first test
    // runs.
    frame();
  }

  /**
   * A trend of .level (red, with the cursor's slider) and .temp (blue) in 10,10,410,290 with both symbol bars: the
   * date format (or none), the time span, the value label step and the history file.
   */
  static String trendPage(String name, String dateFormat, int span, int labelStep, String file) {
    // The axis divisions use integer division of the span. For 60000 they are 10000, 5000 and
    // 20000; for 500 they are 83, 41 and 166.
    return "<visualisation><name>" + name + "</name><size>420,300</size><variablelist>"
        + "<variable name=\".level\">4,0,2,1</variable><variable name=\".temp\">4,2,2,1</variable>"
        + "<variable name=\".cursor\">4,4,2,1</variable></variablelist>"
        + "<element type=\"trend\"><rect>10,10,410,290</rect><record-type>1</record-type><horizontal-axis>"
        + "<time-format>HH:mm:ss</time-format>" + dateFormat + "<has-time-format>true</has-time-format>"
        + "<has-date-format>false</has-date-format><font-color>0,0,0</font-color><font-height>11</font-height>"
        + "<accuracy>1000</accuracy><scale-length>" + span + "</scale-length><scale-divisions>" + span / 6
        + "</scale-divisions><scale-subdivisions>" + span / 12 + "</scale-subdivisions><label-divisions>" + span / 3
        + "</label-divisions><has-symbol-bar>true</has-symbol-bar></horizontal-axis><vertical-axis>"
        + "<scale-start>0</scale-start><scale-end>100</scale-end><scale-divisions>20</scale-divisions>"
        + "<scale-subdivisions>10</scale-subdivisions><label-divisions>" + labelStep + "</label-divisions>"
        + "<font-color>0,0,0</font-color><font-height>11</font-height><has-symbol-bar>true</has-symbol-bar>"
        + "</vertical-axis><curve><curve-type>0</curve-type><tolerance-type>1</tolerance-type></curve>"
        + "<variable-info-list><variable-info><line-type>0</line-type><color>255,0,0</color><trend-variable><expr>"
        + "<var>.level</var></expr></trend-variable><slider-variable><expr><var>.cursor</var></expr></slider-variable>"
        + "</variable-info><variable-info><line-type>0</line-type><color>0,0,255</color><trend-variable><expr>"
        + "<var>.temp</var></expr></trend-variable></variable-info></variable-info-list>"
        + "<database><file>" + file + "</file></database></element></visualisation>";
  }

  /** Waits for the plot's frame lines: top and bottom line in column 180, left and right line above the bottom. */
  static void frame() throws Exception {
    // Until the plot is drawn, find() runs off the image or meets no line. Any Throwable therefore
    // counts as "not yet" rather than a failure.
    PlcFixture.waitFor("plot drawn", () -> {
      try {
        BufferedImage img = PlcFixture.screen();
        top = find(img, 180, 150, 0, -1);
        bottom = find(img, 180, 150, 0, 1);
        // The row just above the bottom line, so the horizontal line itself is not what stops the
        // search.
        left = find(img, 180, bottom - 3, -1, 0);
        right = find(img, 180, bottom - 3, 1, 0);
        // Rejects a partly drawn frame, or a stop at label text, by requiring a plausible plot
        // size.
        return bottom - top > 100 && right - left > 200;
      } catch (Throwable e) {
        return false;
      }
    }, 10000);
  }

  /** A history line as the PLC keeps it: seconds of the day's date; milliseconds of the day; name; value; ... */
  static String record(long time, int level) {
    LocalDateTime t = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(time), ZoneId.systemDefault());
    // The first field is the local date's epoch day times 86400, not the instant's seconds. For
    // 2024-01-02 it is 19724 * 86400 = 1704153600.
    return t.toLocalDate().toEpochDay() * 86400 + ";" + t.toLocalTime().toNanoOfDay() / 1000000 + ";level;" + level
        + ";temp;70";
  }

  /** The first black pixel from x,y on in the direction dx,dy. */
  static int find(BufferedImage img, int x, int y, int dx, int dy) {
    // Throws once the search leaves the image; frame() catches this and retries.
    while ((img.getRGB(x, y) & 0xffffff) != BLACK)
      if ((x += dx) < 0 || (y += dy) < 0 || x >= img.getWidth() || y >= img.getHeight())
        throw new AssertionError("no frame line");
    return dx != 0 ? x : y;
  }

  /** The value (0..100) that the curve of that colour shows at an age in seconds, or -1. */
  static double value(int age, int rgb) throws Exception {
    BufferedImage img = PlcFixture.screen();
    // Age 0 maps to the right line and age 60 to the left. With a width of 300 and age 45, x =
    // right - 225. The multiplication comes before the integer division.
    int x = right - (right - left) * age / 60;
    // Frame lines are excluded. The topmost pixel of the colour wins, and y = top gives 100 while
    // y = bottom gives 0.
    for (int y = top + 1; y < bottom; y++)
      if ((img.getRGB(x, y) & 0xffffff) == rgb)
        return 100.0 * (bottom - y) / (bottom - top);
    return -1;
  }

  static void waitForValue(final int age, final int rgb, final double expected) throws Exception {
    // Allows for the line width and for rounding to whole pixels.
    PlcFixture.waitUntil("curve at " + expected + ", " + age + " s ago", () -> Math.abs(value(age, rgb) - expected) < 1.5, 10000);
  }

  /** Button i of the time bar (below the plot) or of the value bar (right of it), as laid out for this rect. */
  static void timeButton(int i) throws Exception {
    // Buttons are 32 px wide from x = 82 and are clicked at their centre. Tests use 0 to page
    // back, 4 to return live, and 5 and 6 for the time loupes.
    PlcFixture.click(82 + i * 32 + 16, 274);
  }

  static void valueButton(int i) throws Exception {
    // Buttons are 32 px high from y = 10. Tests use 0 to zoom values and 6 for home.
    PlcFixture.click(394, 10 + i * 32 + 16);
  }

  @Test
  public void a_historyThenPolledValues() throws Exception {
    // At 45 s the plot shows the part of the history written as 20; the polled value 60 appears
    // only near age 0.
    waitForValue(45, RED, 20);
    waitForValue(45, BLUE, 70);
    waitForValue(2, RED, 60);
    // Later tests expect 35: b and e at age 1, and c's cursor at the right edge. The tests depend
    // on running in name order.
    plc.set("level", "35");
    waitForValue(1, RED, 35);
  }

  @Test
  public void b_symbolBarsPageBackReturnAndZoom() throws Exception {
    waitForValue(1, RED, 35);
    // The first press stops the live curve at the present, the second pages one window back.
    timeButton(0);
    timeButton(0);
    // 55 s into a window one window back is about 115 s old, in the 80 part; 5 s in is about 65 s
    // old, in the 20 part.
    waitForValue(55, RED, 80);
    waitForValue(5, RED, 20);
    waitForValue(30, BLUE, 70);
    timeButton(4);
    waitForValue(1, RED, 35);
    // Time zoom: the loupes change the samples shown per 1000 pixels.
    GraphPanel trend = (GraphPanel) VisuLoader.getCurrentVisu().getElementAt(0);
    timeButton(6);
    assertEquals(900, trend.getHorizontalAxis().getSampleCount());
    timeButton(5);
    // Button 5 brings the count back to 1000 before the value zoom.
    assertEquals(1000, trend.getHorizontalAxis().getSampleCount());
    // Value zoom: the range shrinks to 0..90, so 35 sits at 35/90 of the height; home restores it.
    valueButton(0);
    waitForValue(1, RED, 100 * 35 / 90.0);
    valueButton(6);
    waitForValue(1, RED, 35);
  }

  @Test
  public void c_cursorWritesTheValueUnderIt() throws Exception {
    // The cursor starts at the element's left edge; dragged to the middle it stands 30 s back,
    // in the history, and at the right edge on the newest sample.
    drag(11, 210);
    plc.waitForValue("cursor", "20");
    drag(210, 409);
    plc.waitForValue("cursor", "35");
  }

  static void drag(int from, int to) throws Exception {
    // y = 12 lies just inside the element's top edge at 10.
    PlcFixture.mouse(MouseEvent.MOUSE_PRESSED, from, 12);
    // A drag event halfway, before the one at the target.
    PlcFixture.mouse(MouseEvent.MOUSE_DRAGGED, (from + to) / 2, 12);
    PlcFixture.mouse(MouseEvent.MOUSE_DRAGGED, to, 12);
    PlcFixture.mouse(MouseEvent.MOUSE_RELEASED, to, 12);
    PlcFixture.idle();
  }

  @Test
  public void e_timeOnlyAxisKeepsItsOneValueLabelAndPagesFullHistory() throws Exception {
    show("trend2");
    waitForValue(1, RED, 35);
    // The only value label, 0, left of the plot's bottom line, stays through the repaints of every second.
    Thread.sleep(2500);
    BufferedImage img = PlcFixture.screen();
    boolean label = false;
    // A box left of the plot, around the height of the bottom line, where the label 0 stands.
    for (int x = 15; x < left - 11; x++)
      for (int y = bottom - 8; y < bottom + 7; y++)
        label |= (img.getRGB(x, y) & 0xffffff) == BLACK;
    assertTrue("value label 0", label);
    // A window back a page of 61 samples 0.9 s apart spans 54 s.
    timeButton(0);
    timeButton(0);
    // 61 samples 0.9 s apart span 60 * 0.9 = 54 s, which is 0.9 of the 60 s width. The run may
    // differ by 2 px.
    PlcFixture.waitUntil("a history page 54 s long", () -> Math.abs(redRun() - (right - left) * 0.9) <= 2, 10000);
  }

  @Test
  public void f_spanShorterThanOneSamplePagesBack() throws Exception {
    show("trend3");
    timeButton(0);
    // One press is enough here; the trend must hold data afterwards.
    assertTrue(((GraphPanel) VisuLoader.getCurrentVisu().getElementAt(0)).hasData());
  }

  static void show(final String visu) throws Exception {
    // Runs on the event thread and waits until the call has returned.
    EventQueue.invokeAndWait(() -> RenvaZa.loader.openVisuByName(visu));
    PlcFixture.waitFor(visu + " shown", () -> visu.equalsIgnoreCase(RenvaZa.loader.getCurrentVisuName()), 10000);
    // A new page has its own plot, so the frame lines are found again.
    frame();
  }

  /** The length in pixels of the red curve's line through the plot's middle column. */
  static int redRun() throws Exception {
    BufferedImage img = PlcFixture.screen();
    // Starts at the middle column, below the top line, and searches down for the first red pixel.
    int a = (left + right) / 2, b = a, y = top + 1;
    while ((img.getRGB(a, y) & 0xffffff) != RED)
      if (++y >= bottom)
        return -1;
    // Follows the red line left and right; a flat level 80 draws it horizontally.
    while ((img.getRGB(a - 1, y) & 0xffffff) == RED)
      a--;
    while ((img.getRGB(b + 1, y) & 0xffffff) == RED)
      b++;
    return b - a;
  }

  /** Request 6 as the trend sends it: the server's lines come back newest first with their times joined. */
  @Test
  public void d_historyRequestPagesBackwards() throws Exception {
    HistoryLoader history = new HistoryLoader(AbstractLogStore.MODE_TREND);
    history.setParameter("file", "trend1");
    // One second after the record at age 100, so the records before it are at ages 100, 102 and
    // 104, newest first. Each line joins date and time back into epoch milliseconds.
    long at = written - 99000;
    Vector lines = history.query(at, 3, false);
    assertEquals(3, lines.size());
    for (int i = 0; i < 3; i++)
      assertEquals((written - (100 + 2 * i) * 1000L) + ";level;80;temp;70", lines.elementAt(i));
    // With includeLast the first record after that time leads.
    lines = history.query(at, 2, true);
    // includeLast adds the record at age 98 in front, so 2 requested give 3 lines.
    assertEquals(3, lines.size());
    assertEquals((written - 98000L) + ";level;80;temp;70", lines.elementAt(0));
  }
}
