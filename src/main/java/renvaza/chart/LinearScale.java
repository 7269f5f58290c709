/*
 * Maps data values linearly onto a pixel span offset by an origin; every field starts at zero, so
 * configure must run before any conversion.
 */
package renvaza.chart;

class LinearScale
{
  private int    xPixelSpan = 0,
                 yPixelSpan = 0;
  private double xMax = 0.0,
                 xMin = 0.0,
                 yMax = 0.0,
                 yMin = 0.0;
  private int    xOrigin = 0,
                 yOrigin = 0;

public LinearScale()
{
}


/**
 * The argument order is x max before x min, but y min before y max. Always returns 0.
 */
public int           configure(double pXMax, double pXMin, double pYMin, double pYMax, int pXPixelSpan, int pYPixelSpan, int pXOrigin, int pYOrigin)
{
  xPixelSpan = pXPixelSpan;
  yPixelSpan = pYPixelSpan;

  xMax = pXMax;
  xMin = pXMin;
  yMax = pYMax;
  yMin = pYMin;

  xOrigin = pXOrigin;
  yOrigin = pYOrigin;

  return(0);
}

  // this method converts the double graph value to a pixel value in a linear system.
public int           toPixelX(double pValue)
{
  // Maps xMax to xOrigin and xMin to xOrigin plus the span, without clamping; a range of 0 to 10
  // over 100 pixels puts 2.5 at origin plus 75.
  return(xOrigin + (int)(xPixelSpan * (xMax - pValue) / (xMax - xMin)));
}

public int           toPixelY(double pValue)
{
  int	pixelYPos = (int)(yPixelSpan * (yMax - pValue) / (yMax - yMin));

  // Unlike X, the offset is clamped to 0..yPixelSpan, so out-of-range values stick to the edges.
  if (pixelYPos < 0) pixelYPos = 0;
  else if (pixelYPos > yPixelSpan) pixelYPos = yPixelSpan;
  return(yOrigin + pixelYPos);
}

} ;
