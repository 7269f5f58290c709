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
    // Here x1,y1 and cx,cy hold the two control points, and x0,y0 and s1x,s1y hold the start and
    // end.
    float x0, y0;
    float x1, y1;
    float cx, cy;
    float dist1, dist2;
    float s1x, s1y;
    float len;

    x0 = FixedMath.toFloat(start.xFixed);
    y0 = FixedMath.toFloat(start.yFixed);
    x1 = FixedMath.toFloat(control1.xFixed);
    y1 = FixedMath.toFloat(control1.yFixed);
    cx = FixedMath.toFloat(control2.xFixed);
    cy = FixedMath.toFloat(control2.yFixed);
    s1x = FixedMath.toFloat(end.xFixed);
    s1y = FixedMath.toFloat(end.yFixed);

    // When start and end lie within one fixed-point unit of each other the chord has no usable
    // direction, so the Manhattan distance of the control points from the start is used instead.
    if (Math.abs(x0 - s1x) < FixedMath.UNIT && Math.abs(y0 - s1y) < FixedMath.UNIT) {
      double p1, p2;

      p1 = Math.abs(x1 - x0) + Math.abs(y1 - y0);
      p2 = Math.abs(cx - x0) + Math.abs(cy - y0);
      return (p2 > p1) ? p2 : p1;
    }

    // distance of the control points from the line through start and end
    double dy = y0 - s1y;
    double dx = s1x - x0;
    // len is not zero at this point because the branch above handles coincident end points.
    len = (float)Math.sqrt(dy * dy + dx * dx);

    double A = dy;
    double B = dx;
    // With A=dy and B=dx this is the line through start and end; |A*x+B*y-C|/len is the
    // perpendicular distance of a point from it.
    double C = s1x * y0 -
                x0 * s1y;
    dist2 = (float)Math.abs(A * cx + B * cy - C) / len;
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
