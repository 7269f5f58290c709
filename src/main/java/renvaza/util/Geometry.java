/*
 * Integer point helpers: interpolate moves from p1 toward p2 by fraction val and truncates, so
 * (0,0) to (10,5) at 0.5 gives (5,2); interpolateRect moves each corner toward p2, scaling the
 * size by 1 - val; rotate turns p1 about center by angle degrees.
 */
package renvaza.util;

import java.awt.Point;
import java.awt.Rectangle;

public class Geometry {

  public static Point interpolate(Point p1, Point p2, double val) {
    return new Point(p1.x + (int)(val*(p2.x - p1.x)), p1.y + (int)(val*(p2.y - p1.y)));
  }
  
  public static Rectangle interpolateRect(Rectangle r1, Point p2, double val) {
    Point topLeft = interpolate(new Point(r1.x, r1.y), p2, val);
    Point topRight = interpolate(new Point(r1.x + r1.width, r1.y), p2, val);
    Point bottomLeft = interpolate(new Point(r1.x, r1.y + r1.height), p2, val);
    return new Rectangle(topLeft.x, topLeft.y, topRight.x - topLeft.x, bottomLeft.y - topLeft.y);
  }

  public static Point rotate(Point p1, Point center, double angle) {
    int newX = center.x + (int)(Math.cos(2D * Math.PI * -angle / 360D) * (p1.x - center.x) + Math.sin(2D * Math.PI * -angle / 360D) * (p1.y - center.y));
    int newY = center.y + (int)(Math.cos(2D * Math.PI * -angle / 360D) * (p1.y - center.y) - Math.sin(2D * Math.PI * -angle / 360D) * (p1.x - center.x));
    return new Point(newX, newY);
  }

}
