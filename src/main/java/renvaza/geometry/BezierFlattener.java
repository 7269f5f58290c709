package renvaza.geometry;

import java.awt.Polygon;

/**
 * Class to flatten cubic beziers using fixed point math.
 */
public class BezierFlattener {

  /**
   * Curves are subdivided until the control points lie within this many pixels of the chord.
   */
  static double flatnessTolerance = 0.5;
  Polygon points = new Polygon();
  /**
   * Never assigned here, so getPointCount returns 0 unless another class in the package sets it.
   */
  int pointCount;

  DoublePoint startPoint;
  DoublePoint controlPoint1;
  DoublePoint controlPoint2;
  DoublePoint endPoint;

  /**
   * Add a point to the flattener.
   * The last point added is the start point of the next curve.
   *
   * @param x the x coordinate of the point to add.
   * @param y the y coordinate of the point to add.
   */
  public void addPoint(int x, int y) {
    // The polygon must hold at least one point before addCurve, because that point becomes the
    // curve start.
    points.addPoint(x, y);
  }

  /**
   * Method to add the Bezier to the flattener.
   *
   * @param x1 the x coordinate of the first control point.
   * @param y1 the y coordinate of the first control point.
   * @param x2 the x coordinate of the second control point.
   * @param y2 the y coordinate of the second control point.
   * @param x3 the x coordinate of the end control point.
   * @param y3 the y coordinate of the end control point.
   *
   * @return the number of points added to the new polygon.
   */
  public int addCurve(int x1, int y1, int x2, int y2, int x3, int y3) {
    DoublePoint ctl1 = new DoublePoint(x1, y1);
    DoublePoint ctl2 = new DoublePoint(x2, y2);
    DoublePoint ctl3 = new DoublePoint(x3, y3);
    return flatten(points, ctl1, ctl2, ctl3);
  }

  /**
   * Method to flatten a Bezier to a polygon.  The curve starts at the last
   * point of the polygon and is subdivided iteratively until every segment
   * is flat enough.
   *
   * @param polygon the new polygon.
   * @param ctl1    the first control point.
   * @param ctl2    the second control point.
   * @param ctl3    the end control point.
   *
   * @return the number of points added to the new polygon.
   */
  public int flatten(Polygon polygon, DoublePoint ctl1,
      DoublePoint ctl2, DoublePoint ctl3) {
    // Curve points are in pixels and are shifted into fixed point before flattening.
    int xStart, yStart;
    int polygonPoints = 0;
    int i, j;

    // Each subdivision pops one curve and pushes two, so the depth grows by one per level; a curve
    // needing more than 63 levels overflows the array.
    final int MAX_STACK_SIZE = 64;
    CubicCurve[] polyStack = new CubicCurve[MAX_STACK_SIZE];
    CubicCurve[] bezierStack = new CubicCurve[MAX_STACK_SIZE];

    i = j = 0;

    // An empty polygon makes npoints-1 equal to -1 and throws ArrayIndexOutOfBoundsException.
    xStart = polygon.xpoints[polygon.npoints-1] << FixedMath.FRACTION_BITS;
    yStart = polygon.ypoints[polygon.npoints-1] << FixedMath.FRACTION_BITS;

    FixedPoint fpStart = new FixedPoint(xStart, yStart);
    FixedPoint fpCtl1 = new FixedPoint(ctl1);
    FixedPoint fpCtl2 = new FixedPoint(ctl2);
    FixedPoint fpCtl3 = new FixedPoint(ctl3);

    bezierStack[i++] = new CubicCurve(fpStart, fpCtl1, fpCtl2, fpCtl3);

    do {
      // get the next curve, flatten it -- no recursion
      CubicCurve current = bezierStack[--i];
      // The first half is pushed below the second half, so the second half comes off the stack
      // first and flat pieces reach polyStack in end-to-start order.
      if (current.flatness() > flatnessTolerance) {
        CubicCurve sub = current.subdivide();
        // push the first half
        bezierStack[i++] = current;
        // push the second half
        bezierStack[i++] = sub;
      } else {
        // put the new CubicCurve on the stack of flattened curves
        polyStack[j++] = current;
      } // end if
    } while (i > 0);

    // now that the curve is flattened, create lines
    do {
      // Popping polyStack reverses that order again, so points are added from start to end; only
      // segment end points are added because each start equals the previous end.
      CubicCurve current = polyStack[--j];
      int lx, ly;

      // The arithmetic shift floors toward negative infinity, so -1 raw (-0.016) becomes pixel -1.
      lx = current.end.xFixed >> FixedMath.FRACTION_BITS;
      ly = current.end.yFixed >> FixedMath.FRACTION_BITS;
      polygon.addPoint(lx, ly);
      polygonPoints++;
    } while (j > 0);

    return polygonPoints;
  }

  public Polygon getPolygon() {
    return points;
  }

  public int getPointCount() {
    return pointCount;
  }
}
