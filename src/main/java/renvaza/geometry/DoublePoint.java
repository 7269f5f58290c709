package renvaza.geometry;

/**
 * Class representing a point in double space.
 */
public class DoublePoint {
  /**
   * Plain double coordinates with no scaling, as opposed to FixedPoint.
   */
  double xCoord, yCoord;

  DoublePoint(double x, double y) {
    xCoord = x;
    yCoord = y;
  }
}
