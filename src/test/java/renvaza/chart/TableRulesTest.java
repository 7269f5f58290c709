package renvaza.chart;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import org.junit.Test;

/** The rules the tables' scroll bars rest on. */
public class TableRulesTest {

  @Test
  public void valueStaysOnTheBarWhenItsStepsChange() {
    ScrollBar bar = new ScrollBar(ScrollBar.VERTICAL, new Rectangle(0, 0, 15, 200), 10, 15);
    // Nine steps forward put the value at 9.
    for (int i = 0; i < 9; i++)
      bar.step(true);
    // the table shrinks: the value moves to the new last step
    bar.setSteps(3);
    assertEquals(2, bar.getValue());
    // an empty table keeps one step, also for a drag to the end
    bar.setSteps(0);
    // A press and a drag to y 190, near the bar's end, must still leave the value at 0.
    bar.handleEvent(7, 100, ScrollBar.MOTION_PRESS);
    bar.handleEvent(7, 190, ScrollBar.MOTION_DRAG);
    assertEquals(0, bar.getValue());
  }
}
