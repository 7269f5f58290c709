/*
 * Tracks a draggable thumb at a horizontal offset inside bounds its GraphPanel assigns, and paints
 * it through that panel. A press on the small triangle at the top edge, checked by hitTest, starts
 * a drag; dragTo then moves the offset with the pointer until release ends it. The owner reads the
 * position back through getOffset and getWidth.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/*
 * thumb of a slider, drawn by its graph panel
 */

class SliderThumb
{
	private Rectangle bounds = null;
	/**
	 * Pixels from bounds.x to the thumb line; dragTo keeps it within 0..width - 1.
	 */
	private int offset = 1;
	private boolean dragging = false;
	private GraphPanel owner;

	public SliderThumb(GraphPanel clientPanel)
	{
		owner = clientPanel;
		bounds = new Rectangle();
	}

	Rectangle getHandleRect()
	{
		Rectangle r = new Rectangle();
		
		// A 100-pixel strip centred on the thumb, full height.
		r.x = this.bounds.x + this.offset - 50;
		r.width = 100;
		r.y = this.bounds.y;
		r.height = this.bounds.height;
		
		return r;
	}

	boolean hitTest(int x, int y)
	{
		/*
		 * Check if the cursor is over the handle. If this is the case, start dragging
		 */
		Rectangle r = new Rectangle(
			this.bounds.x + this.offset - 6, this.bounds.y,
			12, 6); 
	
		// The 12x6 hit box matches the triangle drawn at the top edge.
		if (r.contains(x, y))
		{
			this.dragging = true;
			return true;
		}
		
		return false;
	}
	
	boolean dragTo(int x, int y)
	{
		// x at or left of bounds.x gives 0; with bounds.x 100 and width 200, x 350 gives min(250,
		// 199) = 199.
		if (this.dragging)
		{
			// slider moved left of the axis - reset to 0
			if (x > bounds.x)
				offset = Math.min(x - bounds.x, bounds.width - 1);		
			else
				offset = 0;
						
			return true;
		}
		
		return false;
	}
	
	boolean release(int x, int y)
	{
		if (this.dragging)
		{
			this.dragging = false;
			return true;
		}
		
		return false;
	}
	
	long getOffset()
	{
		return this.offset;
	}
	
	boolean setBounds(Rectangle r)
	{
		// Keeps the caller's rectangle itself, so later changes to it move the thumb.
		this.bounds = r;
		return true;
	}
	
	boolean paintHandle(Graphics g)
	{
		g.setColor(Color.black);
		
		Point[] polyline = new Point[7];
		
		// The polyline outlines a down-pointing triangle, then runs down the full height as the
		// thumb line.
		polyline[0] = new Point(bounds.x + offset, bounds.y);
		polyline[1] = new Point(bounds.x + offset + 6, bounds.y);
		polyline[2] = new Point(bounds.x + offset - 6, bounds.y);
		polyline[3] = new Point(bounds.x + offset, bounds.y + 6);
		polyline[4] = new Point(bounds.x + offset + 6, bounds.y);
		polyline[5] = new Point(bounds.x + offset, bounds.y);
		polyline[6] = new Point(bounds.x + offset, bounds.y + bounds.height);
		owner.drawStyledPolyline(g, polyline, 7, 0);
		
		g.setColor(Color.white);
		// White highlight along the top and left edges of the triangle, then a gray fill.
		owner.drawScaledLine(g, bounds.x + offset + 5, bounds.y, bounds.x + offset - 6, bounds.y);
		owner.drawScaledLine(g, bounds.x + offset - 6, bounds.y, bounds.x + offset, bounds.y + 6);

		g.setColor(Color.gray);
		Point[] points = new Point[3];
		
		points[0] = new Point(bounds.x + offset + 6, bounds.y); 
		points[1] = new Point(bounds.x + offset - 6, bounds.y); 
		points[2] = new Point(bounds.x + offset, bounds.y + 6); 		
		owner.fillPolygon(g, points, 3);
		
		return true;
	}
	
	long getWidth()
	{
		return this.bounds.width;
	}
}
