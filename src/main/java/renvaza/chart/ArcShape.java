/*
 * Draws an elliptical pie or arc whose geometry comes from configured points. Point 0 is the
 * centre, point 1 sets the half-width and half-height of the ellipse's box, and points 2 and 3
 * give the start and end angles unless angle expressions are set. applyAttribute fills the base
 * point arrays and onReset copies them into the drawn arrays. Each drawElement call then
 * recomputes the drawn points from scale and position expressions or from a group offset. From
 * these it builds a 360-point outline, one point per degree, rotates it about the centre by the
 * angle expression, and either fills and frames it as a polygon or strokes only the open arc.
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
import renvaza.loader.VisuLoader;
import renvaza.util.VisuAction;

/**
 * An elliptical arc shape defined by a centre point and reference points.
 */
public class ArcShape extends ColumnSpec {
	/**
	 * Base coordinates as configured, changed only by moveBy; draw_x and draw_y hold what is
	 * actually drawn after expressions or a group offset.
	 */
	private int[] points_x;
	private int[] points_y;
	private int[] draw_x;
	private int[] draw_y;
	/**
	 * point_count sizes all four arrays; point_index is the next slot the "point" attribute
	 * writes, so at most point_count points may be given.
	 */
	private int point_count;
	private int point_index = 0;

	/* For creating arcs that are portions of an ellipse.
	 * startAngle and endAngle are stored in degrees.
	 */
	private int startAngle = 0, endAngle=0;
	private double PI_VALUE = 3.1415926535;
	private boolean arcEnabled = false;
	
	// expressions for the start and end angles
	private String startAngleExpr, endAngleExpr;
	

	/* Cache of the computed arc outline, one point per degree.
	 */
	private int[] arc_x = new int[360];
	private int[] arc_y = new int[360];
	
	

	private boolean no_expressions;
	private boolean has_xpos_expr, has_ypos_expr, has_scale_expr;
	private Polygon polygon;

	public ArcShape(DrawContext ctx) {
		super(ctx);
	}

	@Override
	public void applyAttribute(String name, String value) {
		// poly-count must come before any point attribute, since it allocates the arrays the
		// points are written into.
		if (name.equalsIgnoreCase("poly-count")) {
			point_count = new Integer(value.trim()).intValue();
			points_x = new int[point_count];
			points_y = new int[point_count];
			draw_x = new int[point_count];
			draw_y = new int[point_count];
		}
		else if (name.equalsIgnoreCase("expr-angle1")) {
			startAngleExpr = super.parseExpression(value);
		}
		else if (name.equalsIgnoreCase("expr-angle2")) {
			endAngleExpr = super.parseExpression(value);
		}
		else if (name.equalsIgnoreCase("enable-arc")) {
			arcEnabled = (new Boolean(value)).booleanValue();	
		}else if (name.equals("point")) {
			// Value is "x,y"; each point also goes into the drawn arrays so drawn and base
			// coordinates agree from the start.
			StringTokenizer st = new StringTokenizer(value, ",");
			points_x[point_index] = new Integer(st.nextToken().trim())
					.intValue();
			points_y[point_index] = new Integer(st.nextToken().trim())
					.intValue();
			
			draw_x[point_index] = points_x[point_index];
			draw_y[point_index] = points_y[point_index];
			point_index++;
		} else
			super.applyAttribute(name, value);
	}

	@Override
	protected void onReset() {
		has_xpos_expr = exprXpos != null && exprXpos.length() > 0;
		has_ypos_expr = exprYpos != null && exprYpos.length() > 0;
		has_scale_expr = exprScale != null && exprScale.length() > 0;
		no_expressions = !(has_xpos_expr || has_ypos_expr || has_scale_expr);

		for (int i = 0; i < point_count; i++) {
			draw_x[i] = points_x[i];
			draw_y[i] = points_y[i];
		}

		polygon = new Polygon(draw_x, draw_y, point_count);
	}

	@Override
	public void paint(Graphics g, VisuLoader loader) {
		// Draws the selection frame as rectangles one pixel further out each time; a selection
		// index of 3 gives two rectangles, grown by 1 and 2 pixels on every side.
		g.setColor(RenvaZa.getInstance().getSelectionColor());

		Rectangle rect = getBounds();
		int width = RenvaZa.getInstance()
				.getSelectionIndex();
		for (int i = 1; i < width; i++)
			drawScaledRect(g, rect.x - i, rect.y - i, rect.width + 2 * i,
					rect.height + 2 * i);
	}

	@Override
	public void drawElement(Graphics g, VisuLoader loader, GroupElement c,
			Rectangle areas[]) {
		// Without a group the shape refreshes its own appearance and evaluates its own
		// expressions; inside a group only the group's offset is applied to the base points.
		if (c == null)
			updateAppearance(loader);
		if (visible) {
			if (c == null)
				updateCoordinates();
			else
				applyOffset(c);
			if (!intersectsAny(areas, getSelectionBounds()))
				return;
			
			Rectangle boundsRect = getBounds();
			Expression e;
			
			 /* compute the start angle and the end angle
			  */
			   
			  if ((startAngleExpr != null) && (startAngleExpr.length() > 0)){			  
			 		e = VisuAction.evaluate((Vector)(variables.get(startAngleExpr)));
			 		if (e != null && e.getNumber() != null)
			 			startAngle = e.getNumber().intValue();
			 	} else {
		
					// Without an expression the start angle is the direction from the centre to
					// point 2, each difference taken relative to the box width or height; atan
					// yields (-90, 90) degrees and adding 90 or 270 by the sign of the vertical
					// difference picks the half. A point straight above the centre gives 0 + 90 =
					// 90.
					startAngle = (short)(int)(360 * Math.atan(1.0*(draw_x[0]-draw_x[2])/(1.0*(draw_y[0]-draw_y[2])*boundsRect.width/boundsRect.height))/(2*PI_VALUE));
					if((draw_y[0]-draw_y[2])<0)
					startAngle = (short)(startAngle + 270);
					else
					startAngle = (short)(startAngle + 90);
				}			
			
				if ((endAngleExpr != null) && (endAngleExpr.length() > 0)){			  
					e = VisuAction.evaluate((Vector)(variables.get(endAngleExpr)));
					if (e != null && e.getNumber() != null)
						endAngle = e.getNumber().intValue();
				}else
					{  	
						endAngle = (short)(int)(360 * Math.atan(1.0*(draw_x[0]-draw_x[3])/(1.0*(draw_y[0]-draw_y[3])*boundsRect.width/boundsRect.height))/(2*PI_VALUE));
						if(draw_y[0]-draw_y[3]<0)
							endAngle = (short)(endAngle + 270);
						else
							endAngle = (short)(endAngle + 90);
						
					}
			  

			// Java's % keeps the dividend's sign, so a negative angle stays negative here and is
			// lifted by 360 below: -30 becomes 330, leaving both angles in 0..359.
			startAngle = (short)(startAngle%360);

			endAngle = (short)(endAngle%360);
			
		    if (startAngle < 0) startAngle += 360;
			
		    if (endAngle < 0) endAngle += 360;


		    // getBounds puts its left edge at the centre minus |x0 - x1| minus 1, so this radius
		    // is |x0 - x1| + 1; soverl scales the vertical extent to the box height.
		    long arcRadius = draw_x[0]-boundsRect.x;
		    double soverl = 1.0*boundsRect.height/boundsRect.width;
		     
		    // Degrees strictly between start and end, wrapping past 359 when start is larger,
		    // collapse onto the centre, cutting a wedge out of the ellipse; start 30 and end 90
		    // put 31 to 89 at the centre. Equal angles cut nothing.
		    for(int i=0;i<360;i++){	 /* start the arc coordinate computation */

		        if((i>startAngle && i<endAngle) || ( startAngle>endAngle && (i>startAngle || i<endAngle)))
		        {
		        	arc_x[i] = draw_x[0];
		        	arc_y[i] = draw_y[0];
		        }else
		        {
		        	// Degree 0 is the rightmost point and 90 the top on a y-down screen.
		        	arc_x[i] = computeX((short)i, arcRadius, soverl,draw_x[0]);
		        	arc_y[i] = computeY((short)i, arcRadius, soverl,draw_y[0]);
		        }
		     }
		    rotatePoints(arc_x, arc_y, 360);
			Polygon arcPoly = new Polygon(arc_x, arc_y, 360);
		     
		    if(arcEnabled){  
		    	if (hasFrameColor || selected) {
		    		g.setColor(currentFrameColor);

				    // With start above end the arc runs from end to start - 1 without wrapping;
				    // start 300 and end 60 copy indices 60 to 359 and stroke the first 240, i.e.
				    // 60 to 299.
				    if(startAngle>endAngle){
				        int[] ax = new int[360];
				        int[] ay = new int[360];
				        int ind=0;
				        for(int ii=endAngle;ii<360;ii++){
				            ax[ind] = arc_x[ii];
				            ay[ind] = arc_y[ii];
				          ind++;
				        }
				        drawPolyline(g,ax,ay,startAngle-endAngle);
				    }else{
				        // Otherwise the arc wraps past 0: indices 0 to start - 1 and end to 359
				        // are stroked separately and the segment from 359 to 0 joins them; start
				        // 30 and end 90 stroke 0 to 29 and 90 to 359.
				        int[] ax = new int[360];
				        int[] ay = new int[360];
				        drawPolyline(g,arc_x,arc_y,startAngle);
				        int ind=0;
				        for(int ii=endAngle;ii<360;ii++){
				            ax[ind] = arc_x[ii];
				            ay[ind] = arc_y[ii];
				          ind++;
				        }
				        drawPolyline(g,ax,ay,360-endAngle);
				        drawScaledLine(g,arc_x[359], arc_y[359],arc_x[0], arc_y[0]);
				    } 
					
		    	}
		    }else {
		    	    	
			if (hasInsideColor || selected) {
				g.setColor(currentFillColor);
				fillPolygonInts(g, arc_x, arc_y, 360);
			}
			if (hasFrameColor || selected) {
				g.setColor(currentFrameColor);
				drawPolygon(g, arc_x, arc_y, 360);
			}
		}

		// the selection uses the bounds of the arc outline
		drawText(g, loader, arcPoly.getBounds());

		}

		onUpdate();
	}
	/* The computation of a point on the arc.
	 */

   public int computeX(short index, long startr, double soverl, int mid_x){
	   
	// sin((i + 90)°) equals cos(i°), so degree 0 lands startr pixels right of mid_x.
	return (int)(mid_x+startr*Math.sin(((index+90)*2*PI_VALUE)/360));
   }
  
     public int computeY(short index, long startr, double soverl, int mid_y){
      // cos((i + 90)°) equals -sin(i°), so degree 90 lands soverl times startr pixels above mid_y.
      int y = (int)(mid_y + soverl*startr*Math.cos(((index+90)*2*PI_VALUE)/360));
      return y;	  
    }  

	/**
	 * Scales before translating, so the position offsets are not scaled. With no expressions it
	 * returns at once and keeps the drawn points as onReset, applyOffset or moveBy left them.
	 */
	protected void updateCoordinates() 
	{
		if (no_expressions)
			return;
		for (int i = 0; i < point_count; i++) 
		{
			draw_x[i] = points_x[i];
			draw_y[i] = points_y[i];
		}

		Expression e;

		if (has_scale_expr) {
			e = VisuAction.evaluate((Vector) (variables
					.get(exprScale)));
			if (e != null && e.getNumber() != null) {
				// The scale is in thousandths: 1000 keeps each point, and 500 moves a point 200
				// pixels from the centre to 100.
				double f = e.getNumber().intValue();

				for (int i = 0; i < point_count; i++) 
				{
					draw_x[i] = centerX + (int) (f * (draw_x[i] - centerX) / 1000);
					draw_y[i] = centerY + (int) (f * (draw_y[i] - centerY) / 1000);
				}
			}
		}
		if (has_xpos_expr) {
			e = VisuAction.evaluate((Vector) (variables
					.get(exprXpos)));
			if (e != null && e.getNumber() != null){
				int w = e.getNumber().intValue();
				for (int i = 0; i < point_count; i++) 
					draw_x[i] += w;
			}
		}
		if (has_ypos_expr) {
			e = VisuAction.evaluate((Vector) (variables
					.get(exprYpos)));
			if (e != null && e.getNumber() != null){
				int o = e.getNumber().intValue();
				for (int i = 0; i < point_count; i++) 
					draw_y[i] += o;
			}
		}
	}

	@Override
	public Object clone() {
		ArcShape c = new ArcShape(null);
		copyTo(c);
		copyFields(c);
		return c;
	}

	/**
	 * Copies into freshly allocated arrays, so copy and source never share point storage.
	 */
	public void copyFields(ArcShape c) {
		c.point_count = point_count;
		c.startAngle = startAngle;
		c.endAngle = endAngle;
		c.arcEnabled = arcEnabled;
		c.startAngleExpr = startAngleExpr;
		c.endAngleExpr = endAngleExpr;
		
		c.points_x = new int[point_count];
		c.points_y = new int[point_count];
		c.draw_x = new int[point_count];
		c.draw_y = new int[point_count];

		c.no_expressions = no_expressions;
		
		for (int i = 0; i < point_count; i++) 
		{
			c.points_x[i] = points_x[i];
			c.points_y[i] = points_y[i];
			c.draw_x[i] = draw_x[i];
			c.draw_y[i] = draw_y[i];
		}

	}
		
	protected void applyOffset(GroupElement c)
	{
		int dx = c.getOffsetX();
		int dy = c.getOffsetY();
		for (int i = 0; i < point_count; i++) 
		{
			draw_x[i] = points_x[i] + dx;
			draw_y[i] = points_y[i] + dy;
		}
		polygon = new Polygon(draw_x, draw_y, point_count);
	}
		
		/**
		 * Moves the base points and centre, then resets the drawn points to them, discarding
		 * expression results until updateCoordinates runs again.
		 */
		@Override
		public void moveBy(int dx, int dy) {
			centerX += dx;
			centerY += dy;

			for (int i = 0; i < point_count; i++) {
				points_x[i] = points_x[i] + dx;
				points_y[i] = points_y[i] + dy;

				draw_x[i] = points_x[i];
				draw_y[i] = points_y[i];
			}
       
			polygon = new Polygon(draw_x, draw_y, point_count);
		
		}
	

	/**
	 * Any point in the ellipse's bounding box hits, including the cut-out wedge.
	 */
	@Override
	public boolean hitTest(int x, int y) {
		if (!visible)
			return false;

		return getBounds().contains(x, y);
	}

	/**
	 * Centre (100,100) and point 1 at (150,130) give x 49, y 69, width 102, height 62.
	 */
	@Override
	public Rectangle getBounds() {
		Rectangle rect = new Rectangle();
		rect.x = draw_x[0] - Math.abs(draw_x[0]-draw_x[1])-1;	
		rect.y = draw_y[0] - Math.abs(draw_y[0]-draw_y[1])-1;
		rect.width = draw_x[0] + Math.abs(draw_x[0]-draw_x[1])+1 - rect.x;
		rect.height = draw_y[0] + Math.abs(draw_y[0]-draw_y[1])+1 - rect.y;
		
		return rect;
	}

	/* ArcShape uses a square around the circle as its bounding rectangle.
	 */

	@Override
	public Rectangle getRedrawBounds() 
	{

		// The repaint area is the union of the unrotated and rotated boxes on screen, padded by
		// the line width plus one before and after computeLineWidth.
		Rectangle rect = null;
		rect = scaleRectToScreen(getBounds());
		int tmp = lineWidth + 1;
	       if (tmp > 1) {
	           moveAndResize(rect, -tmp, -tmp, 2 * tmp, 2 * tmp);
	        }

		// Rotation is about point 0, which stays put, so only point 1 moves and changes the
		// half-extents.
		updateCoordinates();
		int[] r_x = new int[point_count];
		int[] r_y = new int[point_count];
		for(int i=0;i<point_count;i++){
			r_x[i] = draw_x[i];
			r_y[i] = draw_y[i];
		 }
		rotatePoints(r_x, r_y, point_count);
		
		Rectangle rect2 = new Rectangle();
		rect2.x = r_x[0] - Math.abs(r_x[0]-r_x[1])-1;	
		rect2.y = r_y[0] - Math.abs(r_y[0]-r_y[1])-1;
		rect2.width = r_x[0] + Math.abs(r_x[0]-r_x[1])+1 - rect2.x;
		rect2.height = r_y[0] + Math.abs(r_y[0]-r_y[1])+1 - rect2.y;
		
		rect = rect.union(scaleRectToScreen(rect2));
		computeLineWidth();
		
		tmp = lineWidth + 1;
		if (tmp > 1) {
			moveAndResize(rect, -tmp, -tmp, 2 * tmp, 2 * tmp);
		}
		if (RenvaZa.getInstance().
				isUpdateBlocked()) {
			tmp = RenvaZa.getInstance()
					.getSelectionIndex();
			if (tmp > 2) {
				moveAndResize(rect, -tmp, -tmp, 2 * tmp, 2 * tmp);
			}
		}

		
		// A wide rectangle gives a square of side width centred vertically, a tall one a square of
		// side height centred horizontally.
		if(rect.width > rect.height){
			return new Rectangle(rect.x,rect.y+rect.height/2-rect.width/2,
					rect.width,rect.width);
		}
		else{
			return new Rectangle(rect.x+rect.width/2-rect.height/2,rect.y,
					rect.height,rect.height);
		}
		
	}

	/**
	 * Returns 0 when there is no angle expression or it yields no number, and rotatePoints then
	 * does nothing.
	 */
	private double getRotation() {
		if (exprAngle != null && exprAngle.length() > 0){
			Expression e = VisuAction.evaluate((Vector)(variables.get(exprAngle)));
			if(e != null && e.getNumber() != null){
				return toRadians(e.getNumber().intValue());
			}
		}
		return 0;
	}

	// rotates the points around the first drawn point
	private void rotatePoints(int[]xp, int[] yp, int n) {
		double rotation = getRotation();
		if (rotation != 0) {
			double cosf = Math.cos(rotation);
			double sinf = Math.sin(rotation);
			for (int i = 0; i < n; i++) {
				int tx = xp[i] - draw_x[0];
				int ty = yp[i] - draw_y[0];
				xp[i] = draw_x[0] + (int) (cosf * tx - sinf * ty);
				yp[i] = draw_y[0] + (int) (cosf * ty + sinf * tx);
			}
		}
	}

}
