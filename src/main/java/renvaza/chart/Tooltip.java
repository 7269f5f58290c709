/*
 * Manages a single tooltip box: show splits the text into lines and stores the owner and anchor
 * point, hide and dispose clear them, and paint draws the box while visible. paint shifts the box
 * so it stays inside the applet area and wraps lines that are too wide. It records the drawn area
 * in a static rectangle that getBounds returns. The font and the bounds are static, so every
 * Tooltip instance shares them and each call to parseFont replaces the font for all of them.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;
import renvaza.util.Controller;
import renvaza.util.PeriodicTask;
import renvaza.util.StringUtil;

// Implements a tooltip...
public class Tooltip implements Controller
{
    private Vector lines = null;
    private Point position;
    private int maxWidth = 0;

    private boolean visible = false;

    private PeriodicTask timer = null;
    /**
     * Holds the area drawn by the last paint call, or emptyBounds when nothing was drawn, so
     * getBounds can report it without a Tooltip instance.
     */
    private static Rectangle currentBounds = new Rectangle();
    private static Rectangle emptyBounds = new Rectangle();
    private static Font font = null;

    // The current element which has the tooltip
    private ColumnSpec owner;

    /**
     * Creates and starts the 500 ms timer and loads the font from the application's tooltip font
     * setting before any show call.
     */
    public Tooltip() 
    {
        timer = new PeriodicTask(this, 500, 0);
        timer.start();
        visible = false;

        owner = null;
        // Configure the default font
        parseFont(RenvaZa.getInstance().getTooltipFont());
    }

    // Configure the font used.
    protected void parseFont(String text)
    {
        // Defaults used for empty text or for fields the description leaves out.
        String faceName = "Arial";
        int fontSize = 11;
        int style = Font.PLAIN;
        int weight = 0;
        boolean italic = false;

        // Parse the font description.
        if(text.length() > 0)
        {
            StringTokenizer tokenizer = new StringTokenizer(text, "|", false);
            int index = 0;
            while(tokenizer.hasMoreTokens())
            {
                String temp = tokenizer.nextToken();
                // Fields are separated by '|' in the order face, size, weight, an ignored fourth
                // field, then italic. For example "Arial|12|700" gives 12-point Arial, and bold
                // only if 700 equals FONT_WEIGHT_700. A non-numeric size or weight throws
                // NumberFormatException.
                switch(index++)
                {
                case 0: faceName = temp; break;
                case 1: fontSize = new Integer(temp).intValue(); break;
                case 2: weight = new Integer(temp).intValue(); break;
                case 4: italic = new Boolean(temp).booleanValue(); break;
                default:
                }
            }
        }

        if(weight == ColumnSpec.FONT_WEIGHT_700)
            style |= Font.BOLD;
        if(italic)
            style |= Font.ITALIC;
        if(fontSize == 0)
            fontSize = 11;
        font = new Font(faceName, style, fontSize);
    }

    /**
     * Splits the text on each newline, so "a\nb" gives two lines and a trailing newline adds an
     * empty last line. The Point is kept as passed, and paint later moves its x and y in place.
     */
    public void show(String text, Point position, ColumnSpec elt, int maxWidth) 
    {
        this.lines = new Vector();

        // Parse CR markers and save each line of the tooltip separately.
        while(text.indexOf("\n")>=0) 
        {
            String temp = text.substring(0, text.indexOf("\n"));
            lines.addElement(temp);
            text = text.substring(text.indexOf("\n") + 1, text.length());
        }
        lines.addElement(text);
        this.position = position;
        this.owner = elt;

        // dispose sets the timer to null, so show builds and starts a new one before resuming it.
        if(timer == null) 
        {
            timer = new PeriodicTask(this, 500, 0);
            timer.start();
        }
        timer.resumeTask();
        visible = true;

        this.maxWidth = maxWidth;
    }

    public void hide() 
    {
        if(timer != null) 
        {
            timer.pause();
        }
        this.owner = null;
        visible = false;
    }

    /**
     * Unlike hide, stops the timer for good and drops it.
     */
    public void dispose() 
    {
        if(timer != null) {
            timer.pause();
            timer.stopTask();
        }
        timer = null;
        this.owner = null;
        visible = false;
    }

    /**
     * Pauses the timer; show resumes it the next time the tooltip is shown.
     */
    public void onIndex(int i) 
    {
        timer.pause();
    }

    // Draw the tooltip: a light yellow background with black text and a black frame. 
    public void paint(Graphics g, VisuLoader loader) 
    {
        if(visible) 
        {
            // First, compute the width of the tooltip window.
            Font oldFont = g.getFont();
            g.setFont(font);
            FontMetrics fonts = g.getFontMetrics();
            int maxWidth = 0; // Width of longest tooltip line.
            for(int i = 0; i < lines.size(); i++) 
            {
                int w = fonts.stringWidth((String)lines.elementAt(i));
                maxWidth = Math.max(maxWidth, w);
            }

            g.setColor(new Color(255, 255, 200));
            int height = fonts.getMaxAscent() + fonts.getMaxDescent();

            // When a nonzero width was given to show and the text box, which is its longest line
            // plus 6 px of padding, is narrower than that width, nothing is drawn and the bounds
            // become empty.
            if(this.maxWidth != 0 && maxWidth + 6 < this.maxWidth) 
            {
                g.setFont(oldFont);
                currentBounds = emptyBounds;
                return;
            }

            // First of all, if tooltip out of applet, make it move so that
            // it's completely visible.
            Dimension dim = RenvaZa.getInstance().getAppletSize();
            // Keeps the box inside the applet area. For example, with an applet 400 px wide, a 100
            // px line and x = 350, the box (106 px) would overflow, so x becomes 400 - 106 - 2 =
            // 292.
            if(position.x + maxWidth + 6 > dim.width)
                position.x = dim.width - (maxWidth + 6) - 2;
            if(position.y + height * lines.size() > dim.height)
                position.y = dim.height - height * lines.size() - 2;

            // Second, if tooltip's width is bigger than applet's width, 
            // make it wrap on several lines.
            if(position.x < 0)
            {
                // Reached only when the box is wider than the applet. Lines wider than the applet
                // width minus 8 are replaced in place by wrapped pieces at most width - 10 wide.
                // maxWidth is then measured again from the resulting lines, and the box is aligned
                // to the right edge.
                maxWidth = 0;
                for(int i = 0; i < lines.size(); i++)
                {
                    String line = (String)lines.elementAt(i);
                    if(fonts.stringWidth(line) + 8> dim.width)
                    {
                        Vector wrapped = new Vector();
                        StringUtil.wrapText(wrapped, line, fonts, dim.width - 10);
                        lines.removeElementAt(i);
                        for(int j = 0; j < wrapped.size(); j++)
                        {
                            lines.insertElementAt(wrapped.elementAt(j), i + j);
                            maxWidth = Math.max(maxWidth, 
                                                fonts.stringWidth((String)wrapped.elementAt(j)));
                        }
                    }
                    else
                        maxWidth = Math.max(maxWidth, fonts.stringWidth(line));
                }
                position.x = dim.width - (maxWidth + 6) - 2;
            }

            g.fillRect(position.x, position.y, maxWidth + 6, height * lines.size());
            // The extra pixel in width and height covers the outline drawn by drawRect, which
            // extends one pixel beyond the given size.
            currentBounds = new Rectangle(position.x, position.y, maxWidth + 6 + 1, height * lines.size() + 1);
            g.setColor(Color.black);
            g.drawRect(position.x, position.y, maxWidth + 6, height * lines.size());

            for(int i = 0; i < lines.size(); i++) 
            {
                // Line i is drawn on the baseline at the bottom of its slot, which is (i + 1) line
                // heights down minus the descent, and 3 px in from the left edge.
                g.drawString((String)lines.elementAt(i), position.x + 3, position.y + (i + 1) * height - fonts.getMaxDescent());
            }
        } 
        else
        {
            currentBounds = emptyBounds;
        }
    }

    public static Rectangle getBounds() { return currentBounds; } 

    /**
     * Returns false when no tooltip is shown, because hide and dispose clear the owner.
     */
    public boolean isOwnedBy(ColumnSpec element) 
    {
        if (owner == null)
            return false;
        return element.equals(owner);
    }
}
