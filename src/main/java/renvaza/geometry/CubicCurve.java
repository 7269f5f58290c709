package renvaza.geometry;

/**
 * Class to support subdivision and flatness on a cubic curve.
 */
public class CubicCurve {
  FixedPoint start, control1, control2, end;

  /**
   * Constructor that combines the 4 points of a cubic curve.
   */
  public CubicCurve(FixedPoint start,  FixedPoint control1,
                    FixedPoint control2, FixedPoint end) {
    this.start = start;
    this.control1 = control1;
    this.control2 = control2;
    this.end = end;
  }

  /**
   * Method to determine the flatness of a cubic curve
   */
  public double flatness() {
    // x0,y0 is the start, x1,y1 and x2,y2 the control points and x3,y3 the end.
    float x0, y0;
    float x1, y1;
    float x2, y2;
    float dist1, dist2;
    float x3, y3;
    float len;

    x0 = FixedMath.toFloat(start.xFixed);
    y0 = FixedMath.toFloat(start.yFixed);
    x1 = FixedMath.toFloat(control1.xFixed);
    y1 = FixedMath.toFloat(control1.yFixed);
    x2 = FixedMath.toFloat(control2.xFixed);
    y2 = FixedMath.toFloat(control2.yFixed);
    x3 = FixedMath.toFloat(end.xFixed);
    y3 = FixedMath.toFloat(end.yFixed);

    // When start and end lie within one fixed-point unit of each other the chord has no usable
    // direction, so the Manhattan distance of the control points from the start is used instead.
    if (Math.abs(x0 - x3) < FixedMath.UNIT && Math.abs(y0 - y3) < FixedMath.UNIT) {
      double p1, p2;

      p1 = Math.abs(x1 - x0) + Math.abs(y1 - y0);
      p2 = Math.abs(x2 - x0) + Math.abs(y2 - y0);
      return (p2 > p1) ? p2 : p1;
    }

    // distance of the control points from the line through start and end
    double dy = y0 - y3;
    double dx = x3 - x0;
    // len is not zero at this point because the branch above handles coincident end points.
    len = (float)Math.sqrt(dy * dy + dx * dx);

    double A = dy;
    double B = dx;
    // With A=dy and B=dx this is the line through start and end; |A*x+B*y-C|/len is the
    // perpendicular distance of a point from it.
    double C = x3 * y0 -
                x0 * y3;
    dist2 = (float)Math.abs(A * x2 + B * y2 - C) / len;
    dist1 = (float)Math.abs(A * x1 + B * y1 - C) / len;
    return (dist2 > dist1) ? dist2 : dist1;
  }

  /**
   * Method to subdivide a Bezier curve at its middle.  This curve becomes
   * the first half, the second half is returned.
   */
  public CubicCurve subdivide() {
    // De Casteljau at t=0.5: n6 is the curve point at the middle, and n1,n4 and n5,n3 are the new
    // inner control points.
    FixedPoint n1, n2, n3, n4, n5, n6;
    n1 = FixedPoint.midpoint(start, control1);
    n2 = FixedPoint.midpoint(control1, control2);
    n3 = FixedPoint.midpoint(control2, end);
    n4 = FixedPoint.midpoint(n1, n2);
    n5 = FixedPoint.midpoint(n2, n3);
    n6 = FixedPoint.midpoint(n4, n5);

    // The second half must be built before the fields are overwritten, since it uses the old end.
    CubicCurve split = new CubicCurve(n6, n5, n3, end);
    control1 = n1;
    control2 = n4;
    end      = n6;

    return split;
  }

  /**
   * The split is the mirror of subdivide: this curve keeps the second half, from t to the end, and
   * the first half is returned.
   */
  public CubicCurve splitAt(double t) {
    FixedPoint m1, m2, m3, m4, m5, m6;

    m1 = FixedPoint.interpolate(start, control1, t);
    m2 = FixedPoint.interpolate(control1, control2, t);
    m3 = FixedPoint.interpolate(control2, end, t);
    m4 = FixedPoint.interpolate(m1, m2, t);
    m5 = FixedPoint.interpolate(m2, m3, t);
    m6 = FixedPoint.interpolate(m4, m5, t);

    CubicCurve split = new CubicCurve(start, m1, m4, m6);
    start     = m6;
    control1  = m5;
    control2  = m3;

    return split;
  }

  /**
   * Convert this curve to a string representation for display.
   */
  @Override
  public String toString() {
    return "[" + start.toString() +
                 control1.toString() +
                 control2.toString() +
                 end.toString() + "]";
  }
}
