/*
 * Keeps a widget's configured rectangle and derives from it a second, transformed rectangle that
 * painting, hit testing and repaint areas use. The base rectangle comes from setBounds, setRect or
 * the "rect" attribute, and edge expressions come from the expr-* attributes. onReset caches which
 * expressions are present. computeBounds then evaluates them against the current variables in a
 * fixed order: scale, rotation, x and y offsets, then single edges. getRedrawBounds joins the old
 * and the recomputed screen areas so a moving widget is repainted at both places.
 */
package renvaza.chart;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.RenvaZa;
import renvaza.expr.Expression;
import renvaza.loader.VisuLoader;
import renvaza.util.StringUtil;
import renvaza.util.VisuAction;

public abstract class BoundedWidget extends ColumnSpec {
	/**
	 * Untransformed rectangle: computeBounds and applyOffset read it but never write it, so
	 * transforms never build up across calls.
	 */
	private Rectangle bounds = new Rectangle();
	/**
	 * Transformed rectangle; it must be non-null before paint, hitTest, computeBounds or
	 * getRedrawBounds, which setBounds, the "rect" attribute, setRect and onReset each ensure.
	 */
	private Rectangle clipBounds;
	/**
	 * Each edge string is what parseExpression returned and serves as a key into variables, whose
	 * value is the token Vector handed to VisuAction.evaluate.
	 */
	private String rightExpr;
	private String leftExpr;
	private String bottomExpr;
	private String topExpr;
	/**
	 * Presence flags filled by onReset so computeBounds need not re-check strings; noExprs lets it
	 * skip all work.
	 */
	private boolean noExprs;
	private boolean hasXOffset;
	private boolean hasYOffset;
	private boolean hasRotation;
	private boolean hasScale;
	private boolean hasLeftExpr;
	private boolean hasTopExpr;
	private boolean hasRightExpr;
	private boolean hasBottomExpr;
	static int instanceCount = 0;

	public BoundedWidget(DrawContext ctx) {
		super(ctx);
		visible = false;
	}

	public void setBounds(int x, int y, int w, int h) {
		bounds.x = x;
		bounds.y = y;
		bounds.width = w;
		bounds.height = h;
		// clipBounds gets its own copy so later transforms leave the base rectangle unchanged.
		clipBounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public Rectangle getBaseBounds() {
		return bounds;
	}

	public Rectangle getClipBounds() {
		return clipBounds;
	}

	@Override
	public void applyAttribute(String name, String value) {
		if (name.equalsIgnoreCase("rect")) {
			// "left,top,right,bottom"
			StringTokenizer toks = new StringTokenizer(value, ",");
			bounds.x = new Integer(toks.nextToken().trim()).intValue();
			bounds.y = new Integer(toks.nextToken().trim()).intValue();
			// The last two numbers are edges, not sizes: "10,20,110,70" gives x 10, y 20, width
			// 100, height 50. Fewer than four tokens or a non-integer token throws from
			// StringTokenizer or Integer.
			bounds.width = new Integer(toks.nextToken().trim()).intValue() - bounds.x;
			bounds.height = new Integer(toks.nextToken().trim()).intValue() - bounds.y;
			clipBounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
		} else if (name.equalsIgnoreCase("expr-right")) {
			rightExpr = super.parseExpression(value);
		} else if (name.equalsIgnoreCase("expr-left")) {
			leftExpr = super.parseExpression(value);
		} else if (name.equalsIgnoreCase("expr-bottom")) {
			bottomExpr = super.parseExpression(value);
		} else if (name.equalsIgnoreCase("expr-top")) {
			topExpr = super.parseExpression(value);
		} else
			super.applyAttribute(name, value);
	}

	@Override
	public abstract void drawElement(Graphics g, VisuLoader loader, GroupElement group, Rectangle rects[]);

	@Override
	public void paint(Graphics g, VisuLoader loader) {
		g.setColor(RenvaZa.getInstance().getSelectionColor());
		int thickness = RenvaZa.getInstance().getSelectionIndex();
		// Draws thickness minus one outlines, each one pixel further out: a selection index of 3
		// draws at offsets 1 and 2, and 1 or less draws nothing.
		for (int i = 1; i < thickness; i++)
			drawScaledRect(g, clipBounds.x - i, clipBounds.y - i, clipBounds.width + i * 2, clipBounds.height + i * 2);
	}

	@Override
	protected void onReset() {
		// A missing or empty expression counts as absent; this must run whenever expressions
		// change, since computeBounds trusts these flags.
		hasXOffset = exprXpos != null && exprXpos.length() > 0;
		hasYOffset = exprYpos != null && exprYpos.length() > 0;
		hasRotation = exprAngle != null && exprAngle.length() > 0;
		hasScale = exprScale != null && exprScale.length() > 0;
		hasLeftExpr = leftExpr != null && leftExpr.length() > 0;
		hasTopExpr = topExpr != null && topExpr.length() > 0;
		hasRightExpr = rightExpr != null && rightExpr.length() > 0;
		hasBottomExpr = bottomExpr != null && bottomExpr.length() > 0;
		noExprs = !hasXOffset && !hasYOffset && !hasRotation && !hasScale && !hasLeftExpr && !hasTopExpr && !hasRightExpr && !hasBottomExpr;
		// Resets clipBounds to a fresh copy of the base rectangle, dropping any earlier transform.
		clipBounds = bounds.getBounds();
	}

	// applies scale, rotation, offsets and edge expressions to the base bounds
	protected void computeBounds() {
		// Each step starts from the previous step's result; an expression that does not evaluate
		// to a number skips only that step instead of failing.
		if (noExprs)
			return;
		int nLeft = bounds.x;
		int nTop = bounds.y;
		int nRight = bounds.x + bounds.width;
		int nBottom = bounds.y + bounds.height;
		if (hasScale) {
			Expression expr = VisuAction.evaluate((Vector)variables.get(exprScale));
			if (expr != null && expr.getNumber() != null) {
				int scale = expr.getNumber().intValue();
				// Scale is in thousandths around (centerX, centerY): with centerX 100, left 60 and
				// scale 500, left becomes 100 + (int)(0.5 * -40) = 80.
				double fScale = (double)scale / 1000;
				nLeft = centerX + (int)(fScale * (nLeft - centerX));
				nRight = centerX + (int)(fScale * (nRight - centerX));
				nTop = centerY + (int)(fScale * (nTop - centerY));
				nBottom = centerY + (int)(fScale * (nBottom - centerY));
			}
		}
		if (hasRotation) {
			Expression expr = VisuAction.evaluate((Vector)variables.get(exprAngle));
			if (expr != null && expr.getNumber() != null) {
				int angle = expr.getNumber().intValue();
				// Rotation moves the rectangle without turning it: its midpoint is rotated about
				// (centerX, centerY) by the angle converted with toRadians, then all four edges
				// shift by how far the midpoint moved, so width and height stay the same.
				Point point = new Point((nLeft + nRight) / 2, (nTop + nBottom) / 2);
				Point newPoint = new Point();
				double fAngle = toRadians(angle);
				double fCos = Math.cos(fAngle);
				double fSin = Math.sin(fAngle);
				int dx = point.x - centerX;
				int dy = point.y - centerY;
				newPoint.x = centerX + (int)(fCos * dx - fSin * dy);
				newPoint.y = centerY + (int)(fCos * dy + fSin * dx);
				dx = newPoint.x - point.x;
				dy = newPoint.y - point.y;
				nLeft += dx;
				nRight += dx;
				nTop += dy;
				nBottom += dy;
			}
		}
		if (hasXOffset) {
			Expression expr = VisuAction.evaluate((Vector)variables.get(exprXpos));
			if (expr != null && expr.getNumber() != null) {
				int delta = expr.getNumber().intValue();
				nLeft += delta;
				nRight += delta;
			}
		}
		if (hasYOffset) {
			Expression expr = VisuAction.evaluate((Vector)variables.get(exprYpos));
			if (expr != null && expr.getNumber() != null) {
				int delta = expr.getNumber().intValue();
				nTop += delta;
				nBottom += delta;
			}
		}
		// Edge expressions add to one side only, so they stretch or shrink the rectangle after it
		// has been moved.
		if (hasRightExpr) {
			Expression expr = VisuAction.evaluate((Vector)variables.get(rightExpr));
			if (expr != null && expr.getNumber() != null)
				nRight += expr.getNumber().intValue();
		}
		if (hasLeftExpr) {
			Expression expr = VisuAction.evaluate((Vector)variables.get(leftExpr));
			if (expr != null && expr.getNumber() != null)
				nLeft += expr.getNumber().intValue();
		}
		if (hasTopExpr) {
			Expression expr = VisuAction.evaluate((Vector)variables.get(topExpr));
			if (expr != null && expr.getNumber() != null)
				nTop += expr.getNumber().intValue();
		}
		if (hasBottomExpr) {
			Expression expr = VisuAction.evaluate((Vector)variables.get(bottomExpr));
			if (expr != null && expr.getNumber() != null)
				nBottom += expr.getNumber().intValue();
		}
		// Width or height may come out negative here; getRedrawBounds passes clipBounds through
		// normalizeRect before scaling it.
		clipBounds.x = nLeft;
		clipBounds.y = nTop;
		clipBounds.width = nRight - nLeft;
		clipBounds.height = nBottom - nTop;
	}

	protected void applyOffset(GroupElement group) {
		// Only the position follows the group offset from the base rectangle; clipBounds keeps its
		// current width and height and no expression is applied.
		int dx = group.getOffsetX();
		int dy = group.getOffsetY();
		clipBounds.x = bounds.x + dx;
		clipBounds.y = bounds.y + dy;
	}

	@Override
	public Rectangle getBounds() {
		// A copy, so callers cannot alter the transformed rectangle.
		return new Rectangle(clipBounds);
	}

	@Override
	public Rectangle getRedrawBounds() {
		// The first area is the current position grown by lineWidth + 1 on each side; with
		// expressions the bounds are recomputed and joined to it so old and new positions both get
		// repainted. This changes clipBounds as a side effect.
		normalizeRect(clipBounds);
		Rectangle rect = scaleRectToScreen(clipBounds);
		int thickness = lineWidth + 1;
		if (thickness > 1)
			moveAndResize(rect, -thickness, -thickness, 2 * thickness, 2 * thickness);
		if (!noExprs) {
			computeBounds();
			normalizeRect(clipBounds);
			rect = rect.union(scaleRectToScreen(clipBounds));
			computeLineWidth();
			thickness = lineWidth + 2;
			if (thickness > 1)
				moveAndResize(rect, -thickness, -thickness, 2 * thickness, 2 * thickness);
		}
		// While updates are blocked the area grows by the selection index minus 5 on each side, so
		// 8 adds 3 pixels and 5 or less adds nothing.
		if (RenvaZa.getInstance().isUpdateBlocked()) {
			int margin = RenvaZa.getInstance().getSelectionIndex();
			if (margin > 5) {
				margin -= 5;
				moveAndResize(rect, -margin, -margin, 2 * margin, 2 * margin);
			}
		}
		return rect;
	}

	public void setRect(Rectangle rect) {
		// bounds takes a copy but clipBounds is the caller's object itself, so later computeBounds
		// or applyOffset calls write into that rectangle.
		bounds = new Rectangle(rect);
		clipBounds = rect;
	}

	@Override
	public abstract Object clone();

	/**
	 * The target gets copies of this widget's rectangles, and the offset, rotation and scale flags
	 * are not copied.
	 */
	public void copyTo(BoundedWidget object) {
		object.bounds = new Rectangle(bounds);
		object.clipBounds = clipBounds != null ? new Rectangle(clipBounds) : null;
		object.rightExpr = rightExpr;
		object.leftExpr = leftExpr;
		object.bottomExpr = bottomExpr;
		object.topExpr = topExpr;
		// noExprs comes from the source while the has* flags keep the target's values; running
		// onReset on the target brings them back in step.
		object.noExprs = noExprs;
	}

	Point centerPoint(Point point, Rectangle rect) {
		if (point == null || rect == null) {
			return null;
		} else {
			// Midpoint by integer division: x 10 and width 5 give (10 + 15) / 2 = 12. Fills and
			// returns the given point; a null point or rectangle gives null.
			point.x = (rect.x + rect.x + rect.width) / 2;
			point.y = (rect.y + rect.y + rect.height) / 2;
			return point;
		}
	}

	@Override
	public boolean hitTest(int x, int y) {
		// Hits are tested against the transformed rectangle; the constructor starts widgets
		// invisible, so nothing is hit until visible is set.
		if (!visible)
			return false;
		else
			return clipBounds.contains(x, y);
	}

	@Override
	public void moveBy(int dx, int dy) {
		bounds.x = bounds.x + dx;
		bounds.y = bounds.y + dy;
		// The transform centre moves with the widget so later scale and rotation stay relative to
		// it.
		centerX += dx;
		centerY += dy;
		StringUtil.copyRect(clipBounds, bounds);
	}
}
