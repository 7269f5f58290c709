package renvaza.geometry;

/**
 * Class representing a point in fixed point integer space.
 */
public class FixedPoint {

  /**
   * Coordinates are stored scaled by 2^FRACTION_BITS; with 6 fraction bits a raw value of 64 means
   * 1.0.
   */
  int xFixed, yFixed;
  
  public FixedPoint(int x, int y) {
    xFixed = x;
    yFixed = y;
  }
  
  /**
   * Convert from the double co-ordinates of the DoublePoint.
   *
   * @param p the DoublePoint to convert from.
   */
  public FixedPoint(DoublePoint p) {
    // The cast truncates toward zero, so 1.99 becomes 127 raw (1.984) and -0.5 becomes -32.
    xFixed = (int)(p.xCoord * (1 << FixedMath.FRACTION_BITS));
    yFixed = (int)(p.yCoord * (1 << FixedMath.FRACTION_BITS));
  }
  
  public FixedPoint(double x, double y) {
    xFixed = (int)(x * (1 << FixedMath.FRACTION_BITS));
    yFixed = (int)(y * (1 << FixedMath.FRACTION_BITS));    
  }
  
  /**
   * Convert to a string for display.
   */
  @Override
  public String toString() {
    return "(" + Double.toString(FixedMath.toDouble(xFixed)) + ", " +
                 Double.toString(FixedMath.toDouble(yFixed)) + ")";
  }

  /**
   * Find the midpoint of two FixedPoints.
   */
  public static FixedPoint midpoint(FixedPoint a, FixedPoint b) {
    // Each axis is averaged separately in fixed point, so any rounding lands on the low fraction
    // bit.
    int x = FixedMath.average(a.xFixed, b.xFixed);
    int y = FixedMath.average(a.yFixed, b.yFixed);
    return new FixedPoint(x, y);
  }
  
  /**
   * Determines a FixedPoint between two other FixedPoints by linear
   * interpolation.
   *
   * @param a The first FixedPoint.
   * @param b The second FixedPoint.
   * @param t the interpolation ratio; 0 yields a, 1 yields b.
   * @return A FixedPoint that represents the interpolated value.
   */
  public static FixedPoint interpolate(FixedPoint a, FixedPoint b, double t) {
    // Interpolation goes through doubles and truncates back to fixed point; values of t outside 0
    // to 1 extrapolate.
    int x = FixedMath.lerp(a.xFixed, b.xFixed, t);
    int y = FixedMath.lerp(a.yFixed, b.yFixed, t);
    return new FixedPoint(x, y);
  }

}
