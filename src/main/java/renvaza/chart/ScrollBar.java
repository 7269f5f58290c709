/*
 * Models a stepped scroll bar inside one bounding rectangle, laid out horizontally or vertically:
 * a start button, an end button, and a thumb that moves along the track between them. The
 * constructor sizes the two buttons. layoutTrack then splits the track into equal steps, and
 * updateTrackPosition places the thumb; every path that changes value ends in a call to
 * updateTrackPosition. handleEvent runs a press/release state machine: a press sets one flag,
 * drags move the thumb in proportion to the pointer, and a release on a button moves value by one
 * step. draw paints the background, thumb and arrow heads through the owning ScrollableTable.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import renvaza.util.StringUtil;

public class ScrollBar
{

  /**
   * Passed as type to the constructor; any value other than HORIZONTAL gives a vertical bar.
   */
  public final static int      HORIZONTAL        = 0;
  public final static int      VERTICAL          = 1;
  /**
   * Operation codes for handleEvent; MOTION_MOVE and MOTION_DRAG are handled identically.
   */
  public final static int      MOTION_MOVE       = 0;
  public final static int      MOTION_PRESS      = 1;
  public final static int      MOTION_RELEASE    = 2;
  public final static int      MOTION_DRAG       = 3;

  /**
   * The constructor copies the caller's rectangle into bounds, but clone shares all four
   * rectangles with the copy.
   */
  private Rectangle    bounds,
               endButton,
               startButton,
               thumb;
  /**
   * A press sets at most one of the three pressing flags; button flags only take effect on
   * release.
   */
  private boolean      dragging = false,
               draggingEnd = false,           // current variable "value" is incremented/decremented ?
               draggingStart = false,
               horizontal;

  /**
   * value always stays within 0 to steps - 1; stepLength is the track length in pixels per step,
   * and thumbSize is at least 8.
   */
  private int          steps,thumbSize;
  private double       stepLength;
  private int          value = 0;
  private int          thickness;


  private ScrollBar()
  {

  }

public ScrollBar(int type,Rectangle r, int size, int thick)
{
  this();

  // Copied so that later changes to r do not move the bar.
  bounds = new Rectangle(r);
  // Clamped to at least 1 here, as in setSteps.
  steps = (size > 0) ? size : 1;
  if (thick > 0)
    thickness = thick;
  else
    thickness = 15;

  if (type == HORIZONTAL)
  {
    // Each end button is the smaller of a quarter of the bar length and the thickness, e.g. width
    // 40 with thickness 15 gives 10, which leaves half the bar for the track.
    int endWidth = Math.min(bounds.width/4,thickness);
    horizontal = true;
    endButton = new Rectangle(bounds.x + bounds.width - endWidth, bounds.y, endWidth, thickness);
    startButton = new Rectangle(bounds.x, bounds.y, endWidth, thickness);
    // Must follow the button setup, because updateTrackPosition reads startButton and endButton.
    layoutTrack();
  }
  else
  {
    int endHeight = Math.min(bounds.height/4,thickness);
    horizontal = false;
    endButton = new Rectangle(bounds.x, bounds.y + bounds.height - endHeight, thickness, endHeight);
    startButton = new Rectangle(bounds.x, bounds.y, thickness, endHeight);
    layoutTrack();
  }

}

private void layoutTrack()
{
  if (horizontal)
  {
    int endWidth = Math.min(bounds.width/4,thickness);
    // Example: width 200, thickness 15, 10 steps gives endWidth 15, stepLength (200 - 30) / 10 =
    // 17.0, thumbSize 17, and a 16-pixel thumb starting at x + 16.
    stepLength = ( (double) (bounds.width - 2 * endWidth) / steps);
    thumbSize = Math.max(8, (int) stepLength);
    thumb = new Rectangle(bounds.x + endWidth + 1, bounds.y, thumbSize - 1, thickness);
  }
  else
  {
    int endHeight = Math.min(bounds.height/4,thickness);
    stepLength = ( (double) (bounds.height - 2 * endHeight) / steps);
    thumbSize = Math.max(8, (int) stepLength);
    thumb = new Rectangle(bounds.x, bounds.y + endHeight + 1, thickness, thumbSize - 1);
  }
  updateTrackPosition();
}

public int           getValue()
{
  return value;
}

public int           getThickness()
{
  return thickness;
}

public boolean       contains(int pX, int pY)
{
  return bounds.contains(pX, pY);
}

public void          setSteps(int size)
{
  // Re-lays out the bar; value is kept unless it lies past the new last step.
  steps = (size > 0) ? size : 1;
  // Clamps value into the new step range before the thumb is repositioned.
  if (value >= steps) value = steps - 1;
  layoutTrack();
}

  // returns true if the event was realized
public boolean       handleEvent(int pX, int pY, int pOp)
{
  boolean result = false;

  switch (pOp)
  {
    case MOTION_MOVE:
    case MOTION_DRAG:
      // Only a press on the track or thumb starts a drag; presses on the buttons never do.
      if (dragging)
      {
        if(horizontal)
        {
          int startX = bounds.x + startButton.width;   // position on the screen
          int length = endButton.x - startX;
          // Integer arithmetic truncates; with startX 15, length 170, 10 steps and pX 100, value =
          // 10 * 85 / 170 = 5.
          value = steps * (pX - startX) / length;
        }
        else
        {
          int startY = bounds.y + startButton.height;   // position on the screen
          int length = endButton.y - startY;
          value = steps * (pY - startY) / length;
        }
        // A pointer beyond either end maps to the first or last step.
        if (value < 0) value = 0;
        else if (value >= steps) value = steps - 1;
        updateTrackPosition();
        result = true;
      }
      break;
    case MOTION_PRESS:
      // Buttons are tested first, so a press on a button never starts a drag; any other point
      // counts as a track press, and the press is always reported handled.
      if (endButton.contains(pX, pY))
        draggingEnd = true;
      else if (startButton.contains(pX, pY))
        draggingStart = true;
      else
        dragging = true;

      result = true;
      break;

    case MOTION_RELEASE:
      if(dragging) result = true;
      dragging = false;
      // A button press steps the value only on release, clamped to the range.
      if(draggingEnd)
      {
        if (value < steps - 1) value++;
        updateTrackPosition();
        draggingEnd = false;
        result = true;
      }
      else if(draggingStart)
      {
        if(value > 0) value--;
        updateTrackPosition();
        draggingStart = false;
        result = true;
      }
      break;
  }
  return(result);
}

private void updateTrackPosition()
{
  int x,y;
  if(horizontal)
  {
    // Example: value 9, stepLength 17, bounds.x 0, start width 15 gives x = 153 + 16 = 169; since
    // 169 >= 185 - 17 - 1, the thumb is pinned at 168 so it does not overlap the end button.
    x = (int) (value * stepLength) + bounds.x+1+startButton.width;
    if (x >= endButton.x - thumbSize - 1) x = endButton.x - thumbSize;
    y = bounds.y;
  }
  else
  {
    y = (int) (value * stepLength) + bounds.y+1+startButton.height;
    if (y >= endButton.y - thumbSize - 1) y = endButton.y - thumbSize;
    x = bounds.x;
  }
  thumb.setLocation(x,y);
}

/**
 * Same one-step, clamped change as a button release.
 */
public void          step(boolean pForward)
{
  if (pForward)
  {
    if (value < steps - 1) value++;
  }
  else
  {
    if (value > 0) value--;
  }
  updateTrackPosition();
}

public void          draw(ScrollableTable pComp, Graphics pG)
{
  pG.setColor(new Color(230,230,230));
  pComp.fillScaledRect(pG,bounds.x,bounds.y, bounds.width, bounds.height);

  ColumnSpec.drawButton(pG, thumb, dragging);
  // arrow head direction: 1 = left/top, 0 = right/bottom
  StringUtil.drawArrowHead(pComp, pG, startButton, horizontal, draggingStart, 1);
  StringUtil.drawArrowHead(pComp, pG, endButton, horizontal, draggingEnd, 0);

}

@Override
public Object clone()
{
  // Shallow copy: the rectangles are shared, so updateTrackPosition on either object moves the
  // same thumb until layoutTrack creates a new one; draggingStart keeps its default false.
  ScrollBar sb = new ScrollBar();

  sb.bounds = this.bounds;
  sb.endButton = this.endButton;
  sb.startButton = this.startButton;
  sb.thumb = this.thumb;

  sb.dragging = this.dragging;
  sb.draggingEnd = this.draggingEnd;
  sb.horizontal = this.horizontal;

  sb.steps = this.steps;
  sb.thumbSize = this.thumbSize;
  sb.stepLength = this.stepLength;
  sb.value = this.value;
  sb.thickness = this.thickness;


  return sb;
}

public Rectangle getButtonRect(boolean end)
{
  // Returns the stored rectangle itself, so changing it changes the bar's layout.
  return end ? endButton : startButton;
}

}
