/*
 * A chart element drawn as a Bezier curve, a closed polygon or a polyline from integer points
 * given as attributes. The base point arrays hold the configured shape. The current arrays hold
 * what is drawn after either the element's own expression-driven scale, rotation and shift or a
 * group's offsets. A Polygon cached from the current points supplies the bounds. getRedrawBounds
 * recomputes the transform itself, so the area it returns covers the shape both before and after a
 * change.
 */
package renvaza.chart;

import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.RenvaZa;
import renvaza.expr.Expression;
import renvaza.geometry.BezierFlattener;
import renvaza.loader.VisuLoader;
import renvaza.util.VisuAction;

public class PolygonElement extends ColumnSpec
{
  /**
   * xBase/yBase keep the untransformed points and change only through attributes and moveBy. xs/ys
   * are the drawn points, rebuilt from the base ones on every transform or shift.
   */
  private int[]     xBase,yBase,xs,ys;
  // shape types: 1 = bezier, 2 = polygon, 3 = polyline
  private int       pointCount,shapeType,pointIndex = 0;

  private boolean   isStatic,
                    hasXShift,hasYShift,hasRotation,hasScale;
  private Polygon   polygon;


  public PolygonElement(DrawContext pContext)
  {
    super(pContext);

  }

  @Override
  public void          applyAttribute(String attribute, String value)
  {
    String     strValue;
    StringTokenizer   tokens;

    if (attribute.equals("poly-count")) 
    {
      // poly-count must come before any point attribute, because it allocates all four arrays; a
      // non-number throws NumberFormatException.
      pointCount = new Integer(value.trim()).intValue();
      xBase = new int[pointCount];
      yBase = new int[pointCount];
      xs = new int[pointCount];
      ys = new int[pointCount];
    }
    else if (attribute.equals("poly-shape")) 
    {
      strValue = value;
      // An unrecognised shape leaves shapeType unchanged, and a shapeType of 0 draws no outline or
      // fill.
      if (strValue.trim().equals("bezier")) 
        shapeType = 1;
      else if (strValue.trim().equals("polygon")) 
        shapeType = 2;
      else if (strValue.trim().equals("polyline")) 
        shapeType = 3;
    }
    else if (attribute.equals("point")) 
    {
      // Each value is "x,y" and fills the next slot in order. More points than poly-count throws
      // ArrayIndexOutOfBoundsException, and a missing y throws NoSuchElementException.
      tokens = new StringTokenizer(value,",");
      xBase[pointIndex] = new Integer(tokens.nextToken().trim()).intValue();
      yBase[pointIndex] = new Integer(tokens.nextToken().trim()).intValue();
      xs[pointIndex] = xBase[pointIndex];
      ys[pointIndex] = yBase[pointIndex++];
    }
    else 
      super.applyAttribute(attribute, value);
  }

  @Override
  protected void       onReset()
  {
    hasXShift = exprXpos != null && exprXpos.length()>0;
    hasYShift = exprYpos != null && exprYpos.length()>0;
    hasRotation = exprAngle != null && exprAngle.length()>0;
    hasScale = exprScale != null && exprScale.length()>0;
    // With no expression set, applyTransforms returns at once and the points stay as reset here.
    isStatic = !hasXShift && !hasYShift && !hasRotation && !hasScale;
    for (int i=0;i<pointCount;i++)
    {
      xs[i] = xBase[i];
      ys[i] = yBase[i];
    }
    // Rebuilt so getBounds reflects the reset points; polygon stays null until this, a transform,
    // shiftPoints or moveBy runs.
    polygon = new Polygon(xs,ys,pointCount);
  }

  @Override
  public void          paint(Graphics g, VisuLoader loader)
  {
    g.setColor(RenvaZa.getInstance().getSelectionColor());
    Rectangle rect = getBounds();
    // Draws nested selection rectangles, each one pixel further out, for j from 1 to the selection
    // index minus 1; an index of 1 or less draws none.
    for (int j=1;j<RenvaZa.getInstance().getSelectionIndex();j++)
      drawScaledRect(g,rect.x-j,rect.y-j,rect.width+j*2,rect.height+j*2);
  }



  @Override
  public void          drawElement(Graphics g, VisuLoader loader, GroupElement offsets, Rectangle[] invalidRects)
  {
    // check if the element is in the update area
    if (!intersectsAny(invalidRects,getSelectionBounds()))
      return;

    // Without group offsets the element updates its own appearance and evaluates its own
    // transforms; inside a group, the group's offsets take the place of the transforms.
    if (offsets == null) updateAppearance(loader);
    if (visible)
    {
      if (offsets == null) applyTransforms();
      else shiftPoints(offsets);

      Rectangle rect = getBounds();

      switch(shapeType)
      {
      case 1: // bezier
        // Bezier shapes are only outlined, never filled.
        if (hasFrameColor || selected)
        {
          BezierFlattener bp = new BezierFlattener();
          bp.addPoint(xs[0],ys[0]);
          int idx = 1;
          int countLeft = pointCount - 1;
          // Point 0 starts the path, then each full group of three points becomes one curve and
          // any leftovers become straight points. Example: 6 points give a curve from points 1 to
          // 3 plus straight points 4 and 5, while 5 points give the curve plus point 4.
          while(countLeft>0)
          {
            if (countLeft >= 3)
            {
              bp.addCurve(xs[idx],ys[idx],
                          xs[idx+1],ys[idx+1],
                          xs[idx+2],ys[idx+2]);
              idx += 3;
              countLeft -= 3;
            }
            else if (countLeft == 2)
            {
              bp.addPoint(xs[idx],ys[idx]);
              bp.addPoint(xs[idx+1],ys[idx+1]);
              idx += 2;
              countLeft -= 2;
            }
            else
            {
              bp.addPoint(xs[idx],ys[idx]);
              idx++;
              countLeft--;
            }
          }
          Polygon  poly = bp.getPolygon();
          g.setColor(currentFrameColor);
          drawPolyline(g, poly.xpoints, poly.ypoints, poly.npoints);
        }
        break;

      case 2: // polygon
        if (hasInsideColor || selected)
        {
          // Filling before framing keeps the outline on top of the fill.
          g.setColor(currentFillColor);
          fillPolygonInts(g, xs, ys, pointCount);
        }
        if (hasFrameColor || selected)
        {
          g.setColor(currentFrameColor);
          drawPolygon(g,xs,ys,pointCount);
        }
        break;

      case 3: // polyline
        if (hasFrameColor || selected)
        {
          g.setColor(currentFrameColor);
          drawPolyline(g,xs,ys,pointCount);
        }
        break;
      }
      drawText(g,loader,rect);
    }
    // Runs whether or not the element was visible.
    onUpdate();
  }

  protected void applyTransforms()
  {
    // Fast exit, this element is currently not affected
    if (isStatic) return;

    // Restarting from the base points each time keeps transforms from adding up across frames.
    for (int i=0;i<pointCount;i++)
    {
      xs[i] = xBase[i];
      ys[i] = yBase[i];
    }

    Expression expr;
    // The steps run in the order scale, rotate, shift, all about centerX/centerY. A step whose
    // expression yields no number is skipped.
    if (hasScale)
    {
      expr = VisuAction.evaluate((Vector)variables.get(exprScale));
      if (expr != null && expr.getNumber() != null)
      {
        // The factor is in thousandths and is truncated to an integer first. Example: with f 500
        // and centerX 60, a point at 100 moves to 60 + 20 = 80.
        double f = expr.getNumber().intValue();
        for (int i=0;i<pointCount;i++)
        {
          xs[i] = centerX + (int)(f*(xs[i]-centerX) / 1000.0);
          ys[i] = centerY + (int)(f*(ys[i]-centerY) / 1000.0);
        }
      }
    }
    if (hasRotation)
    {
      expr = VisuAction.evaluate((Vector)variables.get(exprAngle));
      if (expr != null && expr.getNumber() != null)
      {
        double angle = toRadians(expr.getNumber().intValue());
        double cosa = Math.cos(angle);
        double sina = Math.sin(angle);
        for (int i=0;i<pointCount;i++)
        {
          int x = xs[i] - centerX;
          int y = ys[i] - centerY;
          // With y growing downward, a positive angle turns points clockwise on screen; an angle
          // that toRadians maps to a quarter turn moves a point right of the center to below it.
          xs[i] = centerX + (int)Math.round(cosa*x - sina*y);
          ys[i] = centerY + (int)Math.round(cosa*y + sina*x);
        }
      }
    }
    if (hasXShift)
    {
      expr = VisuAction.evaluate((Vector)variables.get(exprXpos));
      if (expr != null && expr.getNumber() != null)
      {
        int dx = expr.getNumber().intValue();
        for (int i=0;i<pointCount;i++)
          xs[i] += dx;
      }
    }
    if (hasYShift)
    {
      expr = VisuAction.evaluate((Vector)variables.get(exprYpos));
      if (expr != null && expr.getNumber() != null)
      {
        int dy = expr.getNumber().intValue();
        for (int i=0;i<pointCount;i++)
          ys[i] += dy;
      }
    }

    polygon =  new Polygon(xs, ys, pointCount);
  }

  protected void shiftPoints(GroupElement offsets)
  {
    int dx = offsets.getOffsetX();
    int dy = offsets.getOffsetY();
    for (int i=0;i<pointCount;i++)
    {
      // Group offsets are added to the base points directly, so the element's own expressions play
      // no part here.
      xs[i] = xBase[i] + dx;
      ys[i] = yBase[i] + dy;
    }

    polygon =  new Polygon(xs, ys, pointCount);
  }


  @Override
  public Rectangle     getBounds()
  {
    return(polygon.getBounds());
  }

  @Override
  public Rectangle     getRedrawBounds()
  {
    Rectangle myBound,biggest = null;
    // The bounds from before the transform is recomputed are kept, so the area the shape leaves is
    // redrawn along with the area it moves into.
    biggest = scaleRectToScreen(getBounds());
    // expand by frame size
    int lw = lineThickness + 1;
    // Grows the rectangle by lineThickness + 1 on each side, but only when lineThickness is above
    // 0; a thickness of 2 adds 3 pixels per side, 6 to width and height.
    if (lw>1)
      moveAndResize(biggest,-lw,-lw,2*lw,2*lw);

    applyTransforms();
    myBound = scaleRectToScreen(getBounds());

    // The second expansion uses the thickness recomputed here; the first used the previous value.
    computeLineWidth();
    // expand by frame size
    lw = lineThickness + 1;
    if (lw>1)
      moveAndResize(myBound,-lw,-lw,2*lw,2*lw);
    biggest = biggest.union(myBound);
    if (RenvaZa.getInstance().isUpdateBlocked())
    {
      int h = RenvaZa.getInstance().getSelectionIndex();
      // While updates are blocked, this leaves room for the selection rectangles drawn by paint,
      // which reach up to selection index minus 1 pixels out.
      if (h>2)
        moveAndResize(biggest,-h,-h,2*h,2*h);
    }
    return biggest;
  }


  @Override
  public boolean       containsPoint(int pX, int pY)
  {
    if (shapeType == 3 && !enableTextInput)
    {
      // hard coded 1 pixel accuracy for polylines !!!
      Polygon poly = new Polygon();
      for (int i=0;i<pointCount;i++) poly.addPoint(xs[i]-1,ys[i]);
      for (int i=pointCount-1;i>=0;i--) poly.addPoint(xs[i]+1,ys[i]);
      return poly.contains(pX, pY);
    }
    // Other shapes are tested against the raw current points, so a Bezier is hit-tested by its
    // control points, not by the flattened curve.
    return new Polygon(xs,ys,pointCount).contains(pX,pY);
  }

  @Override
  public boolean hitTest(int x,int y)
  {
    if (!visible) return false;
    return containsPoint(x,y);
  }

  @Override
  public void          moveBy(int dX, int dY)
  {
    // Moves the base points and center for good, and drops any applied transform until the next
    // applyTransforms.
    centerX += dX;
    centerY += dY;
    for (int i=0;i<pointCount;i++)
    {
      xBase[i] += dX;
      yBase[i] += dY;
      xs[i] = xBase[i];
      ys[i] = yBase[i];
    }
    polygon = new Polygon(xs,ys,pointCount);
  }

@Override
public Object clone()
{
  // The point arrays are copied, so moving one instance leaves the other in place. polygon is
  // left unset.
  PolygonElement se = new PolygonElement(null);
  se.xBase = xBase.clone();
  se.yBase = yBase.clone();
  se.xs = xs.clone();
  se.ys = ys.clone();
  se.pointCount = pointCount;
  se.shapeType = shapeType;
  // hasXShift and the other transform flags are not copied and stay false until onReset runs on
  // the clone.
  se.isStatic = isStatic;

  copyTo(se);
  return se;
}

}
