package renvaza.util;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import renvaza.RenvaZa;

/**
 * VisuPanel is a foundation class for panels contained in RenvaZa.
 * <p>
 * Deriving panels follow these rules:
 * <ul>
 * <li>In the constructor, call layout(Rectangle, Rectangle) as the first
 * statement.
 * <li>The panel's user interface items (e.g., Buttons, labels, ...) are
 * added using the result of createDefaultElement(x, y, width, height) or
 * createElement(x, y, width, height, adjust).
 * <li>Call initCanvas() as the last statement of the constructor.
 * </ul>
 * Additionally, the derived class may implement 'paintContent(Graphics)' in
 * order to draw special UI elements.
 */
public class VisuPanel extends Panel {

	public static final int MODE_NORMAL = 1;

	public static final int MODE_SMALL = 2;
	
	public static final int MODE_LARGE = 3;

	public static final int MODE_DOUBLE = 4;

	public static final int MODE_HALF = 5;
	
	public static final int MODE_FULL = 6;
	
	public static final int MODE_FIXED = 7;
	
	public static final int MODE_AUTO = 8;
	
	public static final int MODE_CUSTOM = 9;
	
	public static final int MODE_WIDE = 10;
	
	public static final int MODE_TALL = 11;

	protected static final int BORDER_RAISED = 0;
	protected static final int BORDER_FLAT = 1;
	protected static final int BORDER_SUNKEN = 2;

	protected static Color FACE_COLOR = new Color(0xd4d0c8);
	protected static Color SHADOW_COLOR = new Color(0x808080);
	protected static Color DARK_SHADOW_COLOR = new Color(0x404040);
	protected static Color WHITE_COLOR = new Color(0xffffff);
	
	/**
	 * The bounds of the panel.
	 */	
	protected Rectangle panelBounds;
	
	/**
	 * The bounds of the panel's contents.
	 */
	protected Rectangle contentBounds;
	
	/**
	 * The 'RenvaZa' object.
	 */
	protected RenvaZa renvaZa;
	
	/**
	 * The client ID for this element.
	 */
	protected int elementId;
	
	/**
	 * A percent value specifying the panel size.
	 * <p />
	 * A value of 0 means default size.
	 */
	protected int scalePercent = 0;
	
	/**
	 * The height of an optional footer area in pixels.
	 */
	protected int footerHeight = 0;
	
	/**
	 * An area stored for this panel.
	 */
	protected Rectangle area;
	
	/**
	 * The scaling factor from given visu coordinates to pixels currently used
	 * on screen.
	 */
	private double scale;
	
	// Default window icon colormap and data:
	byte[] paletteRed = {
		0, -128, 0, -128, 0, -128, 0, -128, -64, -1, 0, -1, 0, -1, 0, -1
	};
	byte[] paletteGreen = {
		0, 0, -128, -128, 0, 0, -128, -128, -64, 0, -1, -1, 0, 0, -1, -1
	};
	byte[] paletteBlue = {
		0, 0, 0, 0, -128, -128, -128, -128, -64, 0, 0, 0, -1, -1, -1, -1
	};
	byte[] pixels = {
		8, 8, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 11, 8, 11, 8, 11, 7, 8, 8, 8, 8, 8, 8, 8, 7, 11, 8,
		11, 8, 11, 8, 11, 7, 7, 7, 7, 7, 7, 8, 7, 15, 15, 8, 7, 7, 0, 7, 15, 15, 15, 15, 15, 7, 0, 7, 15, 8, 7, 15,
		14, 15, 0, 7, 8, 11, 8, 11, 7, 0, 7, 15, 7, 15, 14, 15, 14, 8, 0, 7, 8, 11, 8, 7, 0, 7, 15, 7, 14, 15, 14,
		8, 14, 0, 3, 11, 8, 11, 7, 0, 7, 15, 7, 15, 14, 8, 14, 8, 0, 3, 8, 11, 8, 7, 0, 7, 15, 11, 7, 8, 14, 8, 0,
		7, 3, 3, 8, 11, 7, 0, 7, 15, 8, 11, 7, 0, 0, 7, 8, 12, 12, 3, 8, 7, 0, 7, 15, 11, 8, 11, 8, 11, 7, 4, 14,
		12, 12, 3, 7, 0, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 14, 12, 12, 7, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 14, 12,
		12, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 14, 12, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 8};
	protected Image icon;
	
	/**
	 * Creates a new 'VisuPanel' with the given LayoutManager 'layout',
	 * for the given 'RenvaZa' 'visu', for an element of ID 'elementId'
	 * and the panel size percentage 'scalePercent'.
	 */
	public VisuPanel(Layout layout, RenvaZa visu, int elementId, int scalePercent) {
		super(layout);
		this.renvaZa = visu;
		this.elementId = elementId;
		// This constructor leaves footerHeight at 0, so toScreen never subtracts a footer for such
		// panels.
		this.scalePercent = scalePercent;
		setBackground(FACE_COLOR);
		IndexColorModel colorModel;
		MemoryImageSource imageSource;
																	
		// 4 bits per pixel and 16 palette entries, so every value in pixels must lie in 0..15.
		colorModel = new IndexColorModel(4, 16, paletteRed, paletteGreen, paletteBlue);
		// A 15x15 image read from offset 0 with a scan line of 15, so pixels needs at least 225
		// entries.
		imageSource = new MemoryImageSource(15, 15, colorModel, pixels, 0, 15);
		// visu must be non-null here, because the icon is built through it.
		icon = renvaZa.createImage(imageSource);
	}
	
	/**
	 * Creates a new 'VisuPanel' with the given LayoutManager 'layout',
	 * for the given 'RenvaZa' 'visu', for an element of ID 'elementId'
	 * and the panel size percentage 'scalePercent' along with an area
	 * below the content of 'footerHeight' pixels.
	 */
	public VisuPanel(Layout layout, RenvaZa visu, int elementId, int scalePercent, int footerHeight) {
		super(layout);
		this.renvaZa = visu;
		this.elementId = elementId;
		this.scalePercent = scalePercent;
		// footerHeight is set before the subclass calls layout, because layout already subtracts
		// it from both bounds.
		this.footerHeight = footerHeight;
		setBackground(FACE_COLOR);
		IndexColorModel colorModel;
		MemoryImageSource imageSource;
																	
		colorModel = new IndexColorModel(4, 16, paletteRed, paletteGreen, paletteBlue);
		imageSource = new MemoryImageSource(15, 15, colorModel, pixels, 0, 15);
		icon = renvaZa.createImage(imageSource);
	}
	
	/**
	 * Creates a Canvas associated with this VisuPanel.
	 * <p>
	 * This method must be called last in the constructor of a derived class.
	 * Add UI components first, then call initCanvas().
	 * <p>
	 * The Canvas that is added is responsible for invocation of
	 * paintContent(Graphics), together with drawing the raised border.
	 */
	protected void initCanvas() {
		// AWT paints components with a lower index on top, so adding the canvas last keeps it
		// behind the buttons and labels added earlier. panelBounds is null until layout has run.
		add(new PaintCanvas(), new XYConstraints(panelBounds));
	}
	
	/**
	* Returns the size of the panel bounds.
	*/
	public Dimension getPanelSize() {
		// A new Dimension is returned on each call; panelBounds itself is not handed out.
		return new Dimension(panelBounds.width, panelBounds.height);		
	}
	
	/**
	* Returns the stored area.
	*/
	public Rectangle getArea() {
		// Returns the stored reference itself, not a copy.
		return area;
	}	
	
	/**
	* Stores an area.
	*/
	public void setArea(Rectangle r) {
		area = r;
	}	
	
	/**
	 * Fills width x height, but the outline and dark shadow reach x+width and y+height, one pixel
	 * past the fill. BORDER_FLAT gets only the fill and the white outline.
	 */
	protected void drawBorder(Graphics g, Rectangle area, int border) {
		g.setColor(FACE_COLOR);	
		g.fillRect (area.x, area.y, area.width, area.height);
		
		g.setColor(Color.white);
		g.drawRect(area.x, area.y, area.width, area.height);
		if(border == BORDER_RAISED) {
			g.setColor(SHADOW_COLOR);
			// The grey shadow lies one pixel inside the right and bottom edges; the dark lines
			// below form the outer edge.
			g.drawLine(area.x + area.width-1, area.y+1, 
				area.x + area.width-1, area.y + area.height-1);
			g.drawLine(area.x + area.width-1, area.y + area.height-1, 
				area.x + 1, area.y + area.height-1);
			g.setColor(DARK_SHADOW_COLOR);
			g.drawLine(area.x + area.width, area.y, 
				area.x + area.width, area.y + area.height);
			g.drawLine(area.x + area.width, area.y + area.height, 
				area.x, area.y + area.height);
				
		} else if(border == BORDER_SUNKEN) {
			g.setColor(SHADOW_COLOR);
			// Grey top and left edges overwrite the white outline there.
			g.drawLine(area.x, area.y, area.x + area.width-1, area.y);
			g.drawLine(area.x, area.y, area.x, area.y + area.height-1);
		}
	}
	
	protected void paintContent(Graphics g) {
	}
	
	/**
	 * Performs computations needed for layouting this VisuPanel's contents,
	 * taking into account the panel size percentage and the current
	 * size of the client area of RenvaZa.
	 * <p>
	 * This method must be called first in the constructor of a derived class.
	 */
	protected void layout(Rectangle model, Rectangle c) {
		// The panel rectangle c is what must fit into the client area; model is then scaled by the
		// same factor. Example: with a 640x480 client area, c of 234x333 and scalePercent 0, the
		// factor is 1.0, so nothing is enlarged. Until this runs, scale is 0 and toScreen yields
		// zero-sized rectangles.
		scale = computeScale(getVisuSize(), c.getSize());
		// Both bounds lose the footer height before scaling.
		contentBounds = toScreen(model, true);
		
		panelBounds = toScreen(c, true);
	}
	
	/**
	 * Computes a scaling factor to fit 'required' into 'available' by using
	 * the minimum of width and height ratios. 
	 */
	protected double computeScale(Dimension available, Dimension required) {
		// The size to adapt to the panel size percentage
		Dimension scaled = required;
		
		// A percentage p treats the panel as 100/p times its size. Example: 234x333 at 50 becomes
		// 468x666; in a 640x480 area the ratios are 1.37 and 0.72, so 0.72 is used.
		if(scalePercent != 0) {
			scaled = new Dimension(
			    (required.width * 100) / scalePercent,
			    (required.height * 100) / scalePercent
			);
		}
		// A zero width or height in scaled gives an infinite or NaN ratio, since the division is
		// done in double.
		double factor = Math.min( 
					(double)available.width / scaled.width,
		    			(double)available.height / scaled.height);
		
		// Without a size percentage the panel is never enlarged
		if(factor >= 1.0 && scalePercent == 0) {
			return 1.0;
		}
		
		return factor;
	}
	
	/**
	 * Provides the scaling factor used by this VisuPanel to transform
	 * 'model' coordinates into 'screen' coordinates.
	 */
	protected double getScale() { return scale; }

	/**
	 * Transforms 'model' coordinates to 'screen' coordinates,
	 * using the scaling factor used for this VisuPanel and, if 'adjust'
	 * is set, subtracting the footer height from the height.
	 */
	protected Rectangle toScreen(Rectangle r, boolean adjust) {
	    // Adds 0.5 and truncates, which rounds half up only for non-negative values. Example at
	    // scale 0.72: width 52 gives 37.94, stored as 37. The footer comes off the model height
	    // before scaling; x and y are unaffected.
	    return new Rectangle(
		(int)(r.x*scale + 0.5),
		(int)(r.y*scale + 0.5),
		(int)(r.width*scale + 0.5),
		(int)(
			(r.height - (adjust ? footerHeight : 0))
			*scale + 0.5
		)
	    );
	}

	/**
	 * Transforms 'model' coordinates to 'screen' coordinates,
	 * using the scaling factor used for this VisuPanel but ignoring
	 * the footer height.
	 */
	protected Rectangle toScreenNoOffset(Rectangle r) {
		return toScreen(r, false);
	}

	/**
	 * Creates LayoutManager-specific constraints for an UI element
	 * located at (x,y) within the client area of this VisuPanel
	 * and having size (width, height).
	 * <p>
	 * The resulting constraints have to be passed to 'add()'.
	 */
	protected Object createElement(
	    int x,
	    int y,
	    int width,
	    int height,
	    boolean adjust
	) {
		
		// The coordinates are passed unscaled, together with default size, client size and
		// percentage; the footer height is passed only when adjust is set.
		return new ElementConstraints(x, y, width, height,
		    getDefaultSize(), getVisuSize(),
		    scalePercent, adjust ? footerHeight : 0);
	}
	
	/**
	 * Equivalent to calling createElement(x, y, width, height, true).
	 */
	protected Object createDefaultElement(
	    int x,
	    int y,
	    int width,
	    int height
	) {
		return createElement(x, y, width, height, true);
	}
	
	/**
	 * Provides a default size for this VisuPanel.
	 */
	protected Dimension getDefaultSize() {
	    return new Dimension(320, 240);
	}
	
	/**
	 * Provides the current size of RenvaZa's client area.
	 */
	protected Dimension getVisuSize() {
	    // Reads the size from the shared RenvaZa instance, not from the renvaZa field.
	    return RenvaZa.getInstance().getAppletSize();
	}
	
	class PaintCanvas extends Canvas {
		public PaintCanvas() {}
		@Override
		public void paint(Graphics g) {
			// The border fills contentBounds, so it must come first or it would cover what
			// paintContent draws.
			drawBorder(g, contentBounds, BORDER_RAISED);
			paintContent(g);
		}
	}
}
