package renvaza.chart;

import java.awt.Graphics;
import java.awt.Rectangle;

import renvaza.DrawContext;
import renvaza.loader.VisuLoader;
import renvaza.util.ColorBandPainter;

// A simple element is a basic geometric draw commands wrapper.
public class SimpleElement extends BoundedWidget
{
    /**
     * Codes 5 and 6 are unused. drawElement tests RECTANGLE..CIRCLE and H_GRADIENT..V_GRADIENT as
     * ranges, so those groups must stay contiguous.
     */
    private static final int RECTANGLE = 1;
    private static final int ROUND_RECT = 2;
    private static final int CIRCLE = 3;
    private static final int LINE = 4;
    private static final int H_GRADIENT = 7;
    private static final int V_GRADIENT = 8;
    private int shapeType = 0; // One of the shape types defined above.
    private int[] xs = new int[2]; // Used with line drawing.
    private int[] ys = new int[2];

    // Creates a new simple element linked to a display context.
    public SimpleElement(DrawContext ctx)
    {
        super(ctx);
    }

    @Override
    public void applyAttribute(String attrName, String attrValue)
    {
        // Configure the optional shape attribute.
        if(attrName.equals("simple-shape"))
        {
            // An unrecognised shape name leaves shapeType unchanged.
            if(attrValue.trim().equals("rectangle"))
                this.shapeType = RECTANGLE;
            else if(attrValue.trim().equals("round-rect"))
                this.shapeType = ROUND_RECT;
            else if(attrValue.trim().equals("circle"))
                this.shapeType = CIRCLE;
            else if(attrValue.trim().equals("line"))
                this.shapeType = LINE;
            else if(attrValue.trim().equals("horizontalgradient"))
                this.shapeType = H_GRADIENT;
            else if(attrValue.trim().equals("verticalgradient"))
                this.shapeType = V_GRADIENT;
        }
        else
            super.applyAttribute(attrName, attrValue);
    }

    // Draw this element (simple shapes).
    @Override
    public void drawElement(Graphics g, VisuLoader loader, GroupElement reference, Rectangle[] clippingAreas)
    {
        // Returns before onUpdate when no clipping area is touched.
        if(!intersectsAny(clippingAreas, getSelectionBounds())) 
        {
            return; 
        }

        // Without a reference, colors, visibility and bounds are fully recomputed. With one, only
        // the offset is applied.
        if(reference == null)
        {
            // Update the element's color and visibility.
            updateAppearance(loader);
        }

        if(visible)
        {
            if(reference == null)
            {
                computeBounds();
            }
            else
            {
                // Draw only the diff between the reference changes.
                applyOffset(reference);
            }
            Rectangle rect = getClipBounds().getBounds();

            // Workaround for AWT drawing method that is supposed to work in positive 
            // dimensions space...
            if(((shapeType >= RECTANGLE) && (shapeType <= CIRCLE)) 
               || ((shapeType >= H_GRADIENT) && (shapeType <= V_GRADIENT)))
            {
                // Negative sizes are flipped so the origin is the top-left corner: x 50 with width
                // -20 becomes x 30 with width 20. Lines skip this step so their direction is kept.
                if(rect.width < 0)
                {
                    rect.width = -rect.width;
                    rect.x -= rect.width;
                }
                if(rect.height < 0)
                {
                    rect.height = -rect.height;
                    rect.y -= rect.height;
                }
                // Make room for exclusive boundaries
                // - it seems that the frame is drawn inside the bound in fact.
                rect.width--;
                rect.height--;
            }

            // Draw the element's shape.
            switch(shapeType)
            {
            case RECTANGLE:
                if(hasInsideColor||this.selected)
                {
                    g.setColor(currentFillColor);
                    fillScaledRect(g, rect.x, rect.y, rect.width, rect.height);
                }
                if(hasFrameColor||this.selected)
                {
                    g.setColor(currentFrameColor);
                    drawScaledRect(g, rect.x, rect.y, rect.width, rect.height);
                }
                break;
            case ROUND_RECT:
                { // Local scope
                    // The corner diameter is a fifth of the shorter side, with a minimum of 5. For
                    // example, 100x40 gives 8 and 20x10 gives 5.
                    int oval = Math.min(rect.width, rect.height);
                    oval = Math.max(oval / 5, 5);
                    // Draw inside coordinates to match applet approximation of round rectangles...
                    if(hasFrameColor||this.selected)
                    {
                        g.setColor(currentFrameColor);
                        drawRoundRect(g, rect.x, rect.y, rect.width, 
                                      rect.height, oval, oval, hasInsideColor);
                    }
                    if(hasInsideColor||this.selected)
                    {
                        g.setColor(currentFillColor);
                        fillRoundRect(g, rect.x, rect.y, rect.width, rect.height, oval, oval);
                    }
                } break;
            case CIRCLE:
                if(hasFrameColor||this.selected)
                {
                    // Draw inside coordinates to match applet approximation of ovals...
                    g.setColor(currentFrameColor);
                    drawScaledOval(g, rect.x, rect.y, rect.width, rect.height, hasInsideColor);
                }
                if(hasInsideColor||this.selected)
                {
                    g.setColor(currentFillColor);
                    fillScaledOval(g, rect.x, rect.y, rect.width, rect.height);
                }
                break;
            case LINE:
                if(hasFrameColor||this.selected)
                {
                    g.setColor(currentFrameColor);
                    // The line runs from bottom-left (x, y+height) to top-right (x+width, y). A
                    // negative width or height in the bounds flips the diagonal.
                    xs[0] = rect.x;
                    xs[1] = rect.x + rect.width;
                    ys[1] = rect.y;
                    ys[0] = rect.y + rect.height;
                    drawPolyline(g, xs, ys, 2);
                }
                break;
            case H_GRADIENT:
            case V_GRADIENT:
                (new ColorBandPainter(shapeType == H_GRADIENT)).paintBands(g, this.currentFillColor, rect);
                break;
            default:
            }

            drawText(g, loader, rect);
        }

        // Notify the owner that the element has been updated - if 
        // one is specified.
        onUpdate();
    }

    // Clones the current element.
    @Override
    public Object clone()
    {
        // The clone is built without a draw context. The cast selects the ColumnSpec
        // overload of copyTo, so both copies run.
        SimpleElement clone = new SimpleElement(null);
        clone.shapeType = this.shapeType;
        copyTo(clone);
        this.copyTo((ColumnSpec)clone);
        return clone;
    }

    public void setShapeType(int shapeType) { this.shapeType = shapeType; }

    // Our shapes don't always fill their enclosing rectangle: override the 
    // default method: Test if the point is inside the actual shape.
    @Override
    public boolean hitTest(int x, int y)
    {
        if(!visible) 
        {
            return false;
        }
        Rectangle bounds = getClipBounds().getBounds();
        switch(shapeType)
        {
        case CIRCLE:
            // A zero height would divide by zero below, so it falls back to the rectangle test.
            if(bounds.height == 0)
                break;
            // Ellipse test: dy is scaled by width/height to map the ellipse onto a circle of
            // radius width/2. For 100x50 bounds, a point 25 px below the centre scales to 50 and
            // lies on the edge. Longs keep the squares from overflowing.
            long dx = x - (bounds.x + bounds.width / 2);
            long dy = y - (bounds.y + bounds.height / 2);
            long r = bounds.width / 2;
            dy = dy * bounds.width / bounds.height;
            return dx * dx + dy * dy <= r * r;
        default:
        }

        return bounds.contains(x, y);
    }
}
