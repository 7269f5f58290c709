/*
 * Draws evenly spaced grid lines across a GraphPanel's clip bounds, configured by string
 * attributes. When horizontal is set, lines run top to bottom at x positions stepped through the
 * horizontal axis's scale length. Otherwise they run left to right at y positions stepped through
 * the vertical axis's pixel span. Both kinds are placed through the panel's LinearScale. Line type
 * 0 uses the panel's scaled line drawing, and any other type converts the pixel coordinates to
 * logical ones for the styled-line helper.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import renvaza.util.StringUtil;

public class GridLines
{
  public final static boolean DEBUG         = false;
  public final static boolean ENABLED       = true;

  protected boolean      horizontal,visible;
  protected int                lineType;
  protected Color              color;
  protected double             divisions;

public GridLines(boolean horizontal)
{
  this.horizontal = horizontal;
}

/**
 * Attribute names match ignoring case and unknown names are ignored. A value that isn't a number
 * throws NumberFormatException, and visible becomes true only for "true" in any case.
 */
public void applyAttribute(String attr, String value)
{
  if (attr.equalsIgnoreCase("visible"))                  visible = new Boolean(value).booleanValue();
  else if (attr.equalsIgnoreCase("line-type"))           lineType = new Integer(value).intValue();
  else if (attr.equalsIgnoreCase("color"))               color = StringUtil.parseColor(value);
  else if (attr.equalsIgnoreCase("line-divisions"))      divisions = new Double(value).doubleValue();
}

/**
 * Copies the styling only; horizontal stays as the target's constructor set it.
 */
protected void copyTo(GridLines q)
{
  q.visible = visible;
  q.lineType = lineType;
  q.color = color;
  q.divisions = divisions;
}

// draws the grid lines; line type 0 is a plain line, others are styled
public void draw(Graphics g,GraphPanel owner)
{
  if (!visible) return;

  g.setColor(color);
  ScaleAxis axis = owner.getVerticalAxis();
  ZoomState ax = owner.getHorizontalAxis();
  Rectangle bnd = owner.getClipBounds();
  LinearScale xs = owner.getScale();

  if (horizontal)
  {
    // The fractional part of divisions is dropped, so a value below 1 gives an interval of 0 and
    // the division below throws ArithmeticException.
    int interval = (int)divisions;
    // Example: a scale length of 100 with divisions 30 gives length 3, the remainder 10 raises it
    // to 4, and the loop draws at 30, 60 and 90.
    int length = ax.getScaleLength() / interval;
    if (ax.getScaleLength() % interval != 0) length++;

    int inc = 0;
    // Starting at 1 and stopping before length leaves out a line at the axis start and at or past
    // its end.
    for (int i = 1; i < length; i++)
    {
      inc = i * interval;
      // For styled lines each pixel coordinate is converted here to logical space: multiplied by
      // logical over pixel size, shifted by the panel offset and rounded with roundHalfAway.
      if (lineType == 0)
        owner.drawScaledLine(g, xs.toPixelX(inc), bnd.y + 1, xs.toPixelX(inc),bnd.y + bnd.height);
      else
        StringUtil.drawStyledLine(g, 
                        ColumnSpec.roundHalfAway(xs.toPixelX(inc)*owner.getLogicalWidth()/owner.getPixelWidth()+owner.getOffsetX()),
                        ColumnSpec.roundHalfAway((bnd.y + 1)*owner.getLogicalHeight()/owner.getPixelHeight()+owner.getOffsetY()),
                        ColumnSpec.roundHalfAway(xs.toPixelX(inc)*owner.getLogicalWidth()/owner.getPixelWidth()+owner.getOffsetX()),
                        ColumnSpec.roundHalfAway((bnd.y + bnd.height)*owner.getLogicalHeight()/owner.getPixelHeight()+owner.getOffsetY()),
                        lineType);
    }
  }
  else
  {
    double interval = divisions;
    // Example: a span of 200 with divisions 50 gives 4.0, so length stays 4 and lines go at 50,
    // 100 and 150. A span of 210 gives 4.2, so length becomes 5 and a line at 200 is added.
    double outsideFactor = (axis.getPixelEnd() - axis.getPixelStart()) / interval;

    double d;
    int length = (int)outsideFactor;
    if(outsideFactor - length != 0) length++;

    for (int i = 1; i < length; i++)
    {
      d = i * interval;
      if (lineType == 0)
        owner.drawScaledLine(g, bnd.x + 1, xs.toPixelY(d),bnd.x + bnd.width, xs.toPixelY(d));
      else
        StringUtil.drawStyledLine(g, 
            ColumnSpec.roundHalfAway((bnd.x + 1)*owner.getLogicalWidth()/owner.getPixelWidth()+owner.getOffsetX()),
            ColumnSpec.roundHalfAway(xs.toPixelY(d)*owner.getLogicalHeight()/owner.getPixelHeight()+owner.getOffsetY()),
            ColumnSpec.roundHalfAway((bnd.x + bnd.width)*owner.getLogicalWidth()/owner.getPixelWidth()+owner.getOffsetX()),
            ColumnSpec.roundHalfAway(xs.toPixelY(d)*owner.getLogicalHeight()/owner.getPixelHeight()+owner.getOffsetY()),
            lineType);
    }
  }
}

}
