/*
 * Horizontal time axis of a graph panel in zoom mode. setProperty stores the time and date
 * formats, the scale length and the tick spacing. When there is no symbol bar, updateFont reads
 * the sample count and offset from expressions and tells the panel when the offset period changes.
 * After that, layout reserves a strip under the plot, and draw, drawGrid and drawLabels each set
 * up the panel's shared LinearScale from scaleLength and sampleCount before they draw ticks, the
 * grid or time labels. copyTo moves this configuration onto a panel's horizontal axis.
 */
package renvaza.chart;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Date;

import renvaza.RenvaZa;
import renvaza.util.StringUtil;

// Implement a custom version of AxisBase for Zoom mode...
public class ZoomState extends AxisBase
{
    // Specific formatting directives for zoom state.
    protected String timeFormat;
    protected String dateFormat;
    protected boolean hasTimeFormat;
    protected boolean hasDateFormat;
    protected int accuracy;

    // Configured full scale length on display. 
    private int scaleLength;

    // Scale's configured line divisions.
    protected int scaleDivisions;

    // Scale's configured line subdivisions.
    protected int scaleSubdivisions;

    // Tracks last application period - used to control when updateTimer is called.
    private long lastTime = 0;

    /**
     * Starts with a zero size; updateSize sets the real size once a Graphics context is available.
     */
    public ZoomState()
    {
        dimension = new Dimension(0, 0);
    }

    // Compute this state's width using given graphics context.
    public void updateSize(Graphics g)
    {
        Date today = new Date(System.currentTimeMillis());
        String date = "";
        String time = "";
        if(hasDateFormat) date = new SimpleDateFormat(dateFormat).format(today);
        if(hasTimeFormat) time = new SimpleDateFormat(timeFormat).format(today);
        g.setFont(this.font);
        FontMetrics fonts = g.getFontMetrics();
        // The width is 1.25 times the wider of today's formatted date and time, which leaves room
        // around a label. For example, 80 px gives 100. The height is one text line. A format that
        // is turned off counts as an empty string.
        this.dimension.setSize((int)(1.25 * Math.max(fonts.stringWidth(date), fonts.stringWidth(time))), 
                               fonts.getMaxAscent() + fonts.getMaxDescent());
    }

    // Helper to know if the zoom axis should display both time & date.
    public boolean hasBothFormats()
    {
        return this.hasTimeFormat && this.hasDateFormat;
    }

    // Retrieve the configured accuracy.
    public int getAccuracy() { return this.accuracy; }

    // Overloaded configuration methods.
    @Override
    public void setProperty(String property, String value)
    {
        // Save the time & date formats.
        if(property.equalsIgnoreCase("time-format"))
        {
            // Map the 't' markers of the format to SimpleDateFormat's am/pm marker.
            StringBuffer buffer = new StringBuffer();
            // Each 't' becomes 'a', so "hh:mm t" is stored as "hh:mm a" and shows the AM/PM
            // marker.
            for (int i = 0; i < value.length(); i++)
                buffer.append(value.charAt(i) == 't' ? 'a' : value.charAt(i));
            this.timeFormat = buffer.toString();
        }
        else if(property.equalsIgnoreCase("date-format"))
            this.dateFormat = value;

        // Save the time & date presence.
        else if(property.equalsIgnoreCase("has-time-format"))
            this.hasTimeFormat = new Boolean(value).booleanValue();
        else if(property.equalsIgnoreCase("has-date-format"))
            this.hasDateFormat = new Boolean(value).booleanValue();

        else if(property.equalsIgnoreCase("accuracy"))
            this.accuracy = new Integer(value).intValue();

        // Save the full length of zoom state.
        else if(property.equalsIgnoreCase("scale-length"))
            this.scaleLength = new Integer(value).intValue();

        // Save the scale's division & subdivision parameters.
        else if(property.equalsIgnoreCase("scale-divisions"))
            this.scaleDivisions = new Integer(value).intValue();
        else if(property.equalsIgnoreCase("scale-subdivisions"))
            this.scaleSubdivisions = new Integer(value).intValue();
        else super.setProperty(property, value);
    }

    // Update the widget's font configuration.
    @Override
    public void updateFont(Graphics context, StepController steps, GraphPanel panel)
    {
        super.updateFont(context, steps, panel);

        // Override the symbol bar behaviour: Allow user to enter sampleCount
        // and offset manually.
        if(!hasSymbolBar)
        {
            // Without a symbol bar, the sample count comes from the zoom expression and is
            // clamped: above 1000 becomes 1000, and zero or below becomes 100. draw and drawLabels
            // divide by it.
            if(zoomExpression != null)
                sampleCount = (int)zoomExpression.getNumber().doubleValue();
            if(sampleCount > 1000)
                sampleCount = 1000;
            if(sampleCount <= 0)
                sampleCount = 100;
            // The offset is read as a whole-number period, and the panel's timer is updated only
            // when that period differs from the one last applied.
            if(this.offsetExpression != null)
            {
                long period = (long)this.offsetExpression.getNumber().doubleValue();
                if(lastTime != period)
                {
                    // A zero period resets the panel timer. Otherwise, if the panel has already
                    // updated, the timer is shifted by the change: lastTime 60000 and a new period
                    // of 120000 give -60000. Before the first update, it is shifted by the full
                    // negative period.
                    if(period == 0)
                        panel.updateTimer(0, true);
                    else if(panel.getLastUpdateTime() != 0)
                        panel.updateTimer(lastTime - period, false);
                    else panel.updateTimer(-period, false);
                }
                // Remembered even when unchanged, so the next call compares against the value in
                // effect now.
                lastTime = period;
            }
        }

        // Recompute the zoom state's size.
        updateSize(context);
    }

    public int getScaleLength() { return this.scaleLength; }

    public void paintCustom(Graphics g, GraphPanel panel)
    {
        if(hasSymbolBar)
            this.symbolBar.paint(g, panel);
    }
    
    public boolean handleClick(RenvaZa applet, int eventType, int x, int y, GraphPanel panel)
    {
        if(hasSymbolBar)
            return this.symbolBar.handleEvent(applet, eventType, x, y, panel);
        return false;
    }

    // Overload default bounds configuration: we simply delegate bounds
    //  computation to our owner.
    @Override
    protected void layout(GraphPanel panel, Rectangle clipping)
    {
        // Takes the panel's clip area and gives its bottom margin to this axis. For example, a 300
        // px high area with a 40 px margin leaves 260 px for the plot (and for clipping), and the
        // axis covers y = 260 to 300.
        Rectangle mainAxis = panel.getClipBounds();
        int margin = panel.getTopMargin();
        StringUtil.copyRect(bounds, mainAxis);
        mainAxis.height = mainAxis.height - margin;
        clipping.height = mainAxis.height;
        this.bounds.y = mainAxis.y + mainAxis.height;
        this.bounds.height = margin;
    }

    @Override
    public void draw(Graphics g, GraphPanel graph, Rectangle clip)
    {
        // Update the vertical axis position parameters.
        LinearScale scale = graph.getScale();
        ScaleAxis vScale = graph.getVerticalAxis();
        g.setColor(fontColor);
        // The third value from the end is 1000 times the axis width divided by the sample count.
        // For example, 500 px and 100 samples give 5000. This is why updateFont keeps sampleCount
        // above zero.
        scale.configure(this.scaleLength, 0.0, vScale.getPixelStart(), 
                        vScale.getPixelEnd(), (1000 * bounds.width) / this.sampleCount, 
                        bounds.height, bounds.x, bounds.y);
        
        // Draw the worm's upper & lower boundaries.
        graph.drawScaledLine(g, clip.x, clip.y, clip.x + clip.width, clip.y);
        graph.drawScaledLine(g, clip.x, clip.y + clip.height, clip.x + clip.width, clip.y + clip.height);
        
        // One tick per subdivision with one extra for a remainder, so the last tick reaches or
        // passes the end. For example, a length of 100 with subdivisions of 30 gives 100/30 + 1 =
        // 4, plus 1 for the remainder 10, which makes 5 ticks at 0, 30, 60, 90 and 120.
        // scaleSubdivisions must be nonzero here.
        int count = this.scaleLength / this.scaleSubdivisions + 1;
        if(this.scaleLength % this.scaleSubdivisions != 0) count++;
        for(int i = 0; i < count; i++)
        {
            int pos = i * this.scaleSubdivisions;
            graph.drawScaledLine(g, scale.toPixelX(pos), bounds.y, 
                           scale.toPixelX(pos), bounds.y + 5);
        }
        // Division ticks are 10 px long and drawn over the 5 px subdivision ticks. They are
        // skipped when no division spacing is set.
        if(this.scaleDivisions != 0)
        {
            count = this.scaleLength / this.scaleDivisions + 1;
            if(this.scaleLength % this.scaleDivisions != 0) count++;
            for(int i = 0; i < count; i++)
            {
                int pos = i * this.scaleDivisions;
                graph.drawScaledLine(g, scale.toPixelX(pos), bounds.y, 
                               scale.toPixelX(pos), bounds.y + 10);
            }
        }
    }

    @Override
    public void drawGrid(Graphics g, GraphPanel graph)
    {
        // Configures the scale from the panel's horizontal axis and its full clip area, not from
        // this axis's own strip, so the grid lines span the plot, then passes drawing to
        // lineDivisions.
        ScaleAxis vScale = graph.getVerticalAxis();
        ZoomState hScale = graph.getHorizontalAxis();
        Rectangle clipping = graph.getClipBounds();
        LinearScale scale = graph.getScale();
        scale.configure(hScale.getScaleLength(), 0.0, 0.0, 
                        vScale.getPixelEnd() - vScale.getPixelStart(), 
                        (1000 * clipping.width) / hScale.getSampleCount(), 
                        clipping.height, clipping.x, clipping.y);
        lineDivisions.draw(g, graph);
    }
    
    // Clone this state to the given graph panel's horizontal axis.
    protected void copyTo(GraphPanel graph)
    {
        // Copies the zoom-only settings onto the panel's horizontal axis, then lets copyInto copy
        // the shared axis settings.
        ZoomState hAxis = graph.getHorizontalAxis();
        hAxis.timeFormat = this.timeFormat;
        hAxis.dateFormat = this.dateFormat;
        hAxis.hasTimeFormat = this.hasTimeFormat;
        hAxis.hasDateFormat = this.hasDateFormat;
        hAxis.accuracy = this.accuracy;
        hAxis.scaleLength = this.scaleLength;
        hAxis.scaleDivisions = this.scaleDivisions;
        hAxis.scaleSubdivisions = this.scaleSubdivisions;
        super.copyInto(hAxis);
    }

    @Override
    public void drawLabels(Graphics g, GraphPanel panel)
    {
        ScaleAxis vScale = panel.getVerticalAxis();
        LinearScale scale = panel.getScale();
        scale.configure(this.scaleLength, 0.0, 0.0, 
                        vScale.getPixelEnd() - vScale.getPixelStart(), 
                        (1000 * bounds.width) / this.sampleCount, 
                        bounds.height, bounds.x, bounds.y);
        
        if (this.labelDivisions != 0)
        {
            g.setColor(fontColor);
            g.setFont(this.font);
            boolean isAdjustment = panel.isAdjustmentType();
            
            // Gives one label per label division, counting both ends. For example, a length of 60
            // with divisions of 20 gives 4 labels.
            int count = (int)(this.scaleLength / this.labelDivisions) + 1;
            Date date;
            String timeStamp;
            String dateStamp;
            long timeCopy = 0;

            // Labels count back from the panel's last update time, or from the current time before
            // any update.
            long time = panel.getLastUpdateTime();
            long now = System.currentTimeMillis();
            if (time != 0) now = time;

            for(int i = 0; i < count; i++)
            {
                timeCopy = now;
                // With divisions of 20 and 4 labels, adjustment mode stamps now-60, now-40, now-20
                // and now, so the latest time is on the last label. The other mode stamps now,
                // now-20, now-40 and now-60, so the latest time is on the first label.
                if (isAdjustment)
                {
                    if (i != (count - 1))
                        timeCopy -= this.labelDivisions * (count - i - 1);
                }
                else
                {
                    if (i != 0)
                        timeCopy -= this.labelDivisions * i;
                }

                date = new Date(timeCopy);

                // A disabled format gives an empty string, as in updateSize.
                timeStamp = hasTimeFormat ? new SimpleDateFormat(this.timeFormat).format(date) : "";
                dateStamp = hasDateFormat ? new SimpleDateFormat(this.dateFormat).format(date) : "";
                // Label i is placed at scale position scaleLength - i * labelDivisions, so label 0
                // sits at the far end of the scale.
                long value = i * (int)this.labelDivisions;
                FontMetrics fonts = g.getFontMetrics();
                if(hasTimeFormat && hasDateFormat)
                {
                    int sWidth = fonts.stringWidth(timeStamp);
                    int sHeight = fonts.getMaxAscent();
                    // Labels are drawn only when the font ascent times the label count fits within
                    // the axis width.
                    if (sHeight * count < bounds.width)
                    {
                        g.drawString(timeStamp, toScreenX(panel, scale.toPixelX(this.scaleLength - value)) - sWidth / 2, 
                                     toScreenY(panel, bounds.y + 10) + sHeight);
                    }
                    // With both formats, the date goes on a second line one ascent plus 2 px below
                    // the time, under the same tick.
                    sWidth = fonts.stringWidth(dateStamp);
                    if (sHeight * count < bounds.width)
                    {
                        g.drawString(dateStamp, toScreenX(panel, scale.toPixelX(this.scaleLength - value)) - sWidth / 2, 
                                     toScreenY(panel, bounds.y + 10) + 2 * sHeight + 2);
                    }
                }
                else if(hasTimeFormat)
                {
                    int sWidth = fonts.stringWidth(timeStamp);
                    int sHeight = fonts.getMaxAscent();
                    if (sHeight * count < bounds.width)
                    {
                        g.drawString(timeStamp, toScreenX(panel, scale.toPixelX(this.scaleLength - value)) - sWidth / 2, 
                                    toScreenY(panel, bounds.y + 10) + sHeight);
                    }
                }
                else if(hasDateFormat)
                { // Date only.
                    int sWidth = fonts.stringWidth(dateStamp);
                    int sHeight = fonts.getMaxAscent();
                    if (sHeight * count < bounds.width)
                    {
                        g.drawString(dateStamp, toScreenX(panel, scale.toPixelX(this.scaleLength - value)) - sWidth / 2, 
                                     toScreenY(panel, bounds.y + 10) + sHeight);
                    }
                }
            }
        }
    }
}
