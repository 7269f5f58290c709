/*
 * Collects a graph's trend variables while its description is parsed, samples them on each tick
 * and paints their recent history as curves coloured against tolerance limits. Parsing runs
 * through handleCommand, forwardValues and handleAttribute: a "variable-info" command opens a
 * TrendVariable sized to the point count, and the matching "variable-info" attribute appends it to
 * the list. onIndex updates every variable, forwards slider values at most once a second, records
 * changed values and requests a redraw. paint reads each variable's live or replay buffer into one
 * shared vertex array, repairs it with fillGaps and trimPoints, and draws it as a line, points,
 * bars or steps.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

import renvaza.RenvaZa;
import renvaza.util.Controller;
import renvaza.util.PeriodicTask;
import renvaza.util.StringUtil;

/**
 * Holds the trend variables of a graph and draws their curves.
 */

class TrendPanel implements Controller {
    /**
     * Number of points per curve and the size of every variable's buffers; -1 until the first
     * "variable-info" command derives it from the horizontal axis.
     */
    private int pointCount;
    /**
     * Toggled by both handleCommand and handleAttribute on "variable-info"; while it is true,
     * attributes are stored on currentVariable.
     */
    private boolean variableInfoEnabled = false;
    private GraphPanel context;
    private Vector trendVariables;
    /**
     * Variable being built while parsing; it joins trendVariables only when handleAttribute turns
     * variableInfoEnabled off again.
     */
    private TrendVariable currentVariable = null;
    private PeriodicTask refreshThread;
    private String name = "";
    /**
     * Wall-clock time of the latest onIndex tick; used as the record timestamp and as the first
     * field of getValueString.
     */
    private long lastTime = 0;
    /**
     * Time of the last tick that forwarded slider values; starts at 0, so the first tick always
     * reports.
     */
    private long lastReportTime = 0;

    public TrendPanel(GraphPanel parent) {
        context = parent;
        trendVariables = new Vector();
        refreshThread = null;
        pointCount = -1;
    }

    /**
     * Stops this panel's own refresh task before copying, so the source is left without a running
     * task and the copy starts with none. Each variable is copied against the new context and
     * pointCount carries over; parse state and timestamps start fresh.
     */
    public Object copy(GraphPanel context) {
        if (refreshThread != null) {
            refreshThread.pause();
            refreshThread.stopTask();
            refreshThread = null;
        }
        TrendPanel copy = new TrendPanel(context);
        for (int i = 0; i < trendVariables.size(); i++) {
            TrendVariable variable = (TrendVariable) trendVariables.elementAt(i);
            copy.trendVariables.addElement(variable.copy(context));
        }
        copy.pointCount = pointCount;
        return copy;
    }

    // --------------- implement Controller ---------------------------

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long time) {
    }

    // Get the serialized string
    public String getValueString() {
        // The last tick time comes first, then each variable's "name;value;" pair: lastTime 1000
        // with one variable A holding 5 gives "1000;A;5;". A variable with no reference adds
        // nothing.
        StringBuffer serialized = new StringBuffer(lastTime + ";");
        for (int i = 0; i < trendVariables.size(); i++) {
            serialized.append(getVariableInfo(i).getSerialized());
        }
        return serialized.toString();
    }

    // Not a variable; the index is always 0
    public int lookupIndex(String offset) {
        return 0;
    }

    // Check if any contained variables are marked as sliderVariables or not.
    public boolean hasSliderVariables() {
        // Returns at the first variable that has a slider variable; an empty list gives false.
        boolean result = false;
        for (int i = 0; i < trendVariables.size(); i++) {
            if (getVariableInfo(i).hasSliderVariable())
                return true;
        }
        return result;
    }

    // start the refresh thread
    public void startRefresh() {
        // The guard makes repeated calls harmless; the task period is the horizontal axis
        // accuracy, the same time step that sets pointCount.
        if (refreshThread == null) {
            refreshThread = new PeriodicTask(this, context.getHorizontalAxis().getAccuracy(), 0);
            refreshThread.start();
            refreshThread.resumeTask();
        }
    }

    // stop the refresh thread again
    public void stopRefresh() {
        // Clearing the field after stopping lets a later startRefresh create a new task.
        if (refreshThread != null) {
            refreshThread.pause();
            refreshThread.stopTask();
            refreshThread = null;
        }
    }

    // get the number of trend variables
    public int getCount() {
        return trendVariables.size();
    }

    // get one of the trend variables
    public TrendVariable getVariableInfo(int i) {
        return (TrendVariable) trendVariables.elementAt(i);
    }

    // start or stop variable info subtag
    public void handleCommand(String expression) {
        if (expression.equalsIgnoreCase("variable-info")) {
            variableInfoEnabled = !variableInfoEnabled;
            // One point per accuracy step across the scale, both ends included: scale length 60000
            // with accuracy 1000 gives 61 points. Computed only once, so every TrendVariable of
            // this panel gets buffers of the same size.
            if (pointCount == -1)
                pointCount = context.getHorizontalAxis().getScaleLength()
                        / context.getHorizontalAxis().getAccuracy() + 1;
            // When the command toggles the flag off instead, no new variable is created.
            if (variableInfoEnabled) {
                currentVariable = new TrendVariable(pointCount);
            }
        }
    }

    // get values for variable
    public void forwardValues(String command, Vector values) {
        // Values that arrive outside a variable-info block are dropped.
        if (currentVariable != null) {
            currentVariable.setVariable(command, values);
        }
    }

    // store an attribute of the current variable info
    public void handleAttribute(String attribute, String value) {
        // The closing "variable-info" toggles the flag back off and stores the finished variable;
        // this is the only path that adds a variable to the list.
        if (attribute.equalsIgnoreCase("variable-info")) {
            variableInfoEnabled = !variableInfoEnabled;
            if (!variableInfoEnabled) {
                if (currentVariable != null) {
                    trendVariables.addElement(currentVariable);
                }
            }
        }
        // Any attribute while the flag is on goes to the current variable, including a
        // "variable-info" that just reopened it; names it doesn't know are ignored there.
        if (variableInfoEnabled)
            currentVariable.setAttribute(attribute, value);
    }

    public void onIndex(int index) {
        boolean change = false;
        boolean report = false;

        lastTime = System.currentTimeMillis();
        // A tick reports when more than 1000 ms have passed since the last report; only then is a
        // list created to collect slider values.
        if ((System.currentTimeMillis() - lastReportTime) > 1000) {
            report = true;
            lastReportTime = System.currentTimeMillis();
        }
        Vector valueList = null;
        if (report) {
            valueList = new Vector();
        }
        for (int i = 0; i < trendVariables.size(); i++) {
            // update is called before the OR so that every variable is sampled even after an
            // earlier one reported a change; writing change || update would skip the remaining
            // variables once change is true.
            change = getVariableInfo(i).update(context, report, valueList) || change;
        }
        // Values go out as one batch, and only when at least one slider variable produced a value.
        if (report && valueList != null && valueList.size() > 0)
            RenvaZa.getInstance().getCore().enqueueWriteValues(valueList);
        // A record is appended only on ticks where some variable's value changed, so unchanged
        // ticks add nothing to the database.
        if (context.isRecordType() && context.getDatabase() != null && change) {
            context.getDatabase().append(getLastTime(), getValueString());
        }
        // The new sample moves the curve, so the trend is redrawn on every tick.
        context.requestRedraw();
    }

    // -------------------- draw trends ----------------------

    public Point interpolateAtY(Point start, Point end, int position) {
        // Interpolates only when position lies strictly between the two y values; otherwise
        // returns start itself, not a copy. Example: start (0,10), end (100,30), position 20 gives
        // x = 0 + 100*10/20 = 50; integer division truncates x.
        if ((start.y < position && position < end.y)
                || (start.y > position && position > end.y)) {
            Point result = new Point();
            result.y = position;
            result.x = start.x + (end.x - start.x)
                    * Math.abs(start.y - position)
                    / Math.abs(end.y - start.y);
            return result;
        } else {
            return start;
        }
    }

    int reflect(int x, int left, int right) {
        // Mirrors x around the midpoint of the range: left 0, right 100 and x 10 give 90. paint
        // uses it to flip the time axis when the graph is not an adjustment type.
        int center = (left + right) / 2;
        return center + (center - x);
    }

    // Draw line types
    private void drawSegment(Graphics g, TrendVariable tv,
                             Point start, Point end) {
        // Line type 0 is a plain scaled line; any other type is mapped from pixel to logical
        // coordinates (scale ratio plus offset, rounded), the same mapping paint uses for its
        // clip, and drawn with that style.
        if (tv.getLineType() == 0) {
            context.drawScaledLine(g, start.x, start.y, end.x, end.y);
        } else {
            StringUtil.drawStyledLine(g,
                    ColumnSpec.roundHalfAway(start.x * context.getLogicalWidth() / context.getPixelWidth() + context.getOffsetX()),
                    ColumnSpec.roundHalfAway(start.y * context.getLogicalHeight() / context.getPixelHeight() + context.getOffsetY()),
                    ColumnSpec.roundHalfAway(end.x * context.getLogicalWidth() / context.getPixelWidth() + context.getOffsetX()),
                    ColumnSpec.roundHalfAway(end.y * context.getLogicalHeight() / context.getPixelHeight() + context.getOffsetY()),
                    tv.getLineType()
            );
        }
    }

    // draw the tag
    public void paint(Graphics g) {
        ScaleAxis vAxis = context.getVerticalAxis();
        ZoomState hAxis = context.getHorizontalAxis();
        Rectangle dirtyRect = context.getClipBounds();
        SeriesStyle style = context.getCurve();
        LinearScale scale = context.getScale();
        // The original clip is kept so it can be restored at the end, because the clip is narrowed
        // here to the dirty rectangle mapped into logical coordinates.
        Shape clip = g.getClip();
        int clipLeft = ColumnSpec.roundHalfAway(dirtyRect.x * context.getLogicalWidth() / context.getPixelWidth() + context.getOffsetX());
        int clipTop = ColumnSpec.roundHalfAway(dirtyRect.y * context.getLogicalHeight() / context.getPixelHeight() + context.getOffsetY());
        int clipRight = ColumnSpec.roundHalfAway((dirtyRect.x + dirtyRect.width) * context.getLogicalWidth() / context.getPixelWidth() + context.getOffsetX());
        g.setClip(
                clipLeft,
                clipTop,
                clipRight - clipLeft,
                ColumnSpec.roundHalfAway((dirtyRect.y + dirtyRect.height) * context.getLogicalHeight() / context.getPixelHeight() + context.getOffsetY()) - clipTop
        );
        // One vertex array sized to the point count is reused for every variable; a pointCount
        // still at -1 gives an empty array.
        int count = Math.max(pointCount, 0);
        Point[] vertices = new Point[count];
        for (int j = 0; j < count; j++)
            vertices[j] = new Point();
        long now = System.currentTimeMillis();
        // Now that we have all our paint variables, set up the scale
        scale.configure(
                hAxis.getScaleLength(), 0.0,
                vAxis.getPixelStart(), vAxis.getPixelEnd(),
                1000 * dirtyRect.width / hAxis.getSampleCount(),
                dirtyRect.height,
                dirtyRect.x, dirtyRect.y);
        // finish setting up the tolerances
        int toleranceType = style.getToleranceType();
        double upperTolerance = style.getUpperTolerances().getTolerance();
        double lowerTolerance = style.getLowerTolerances().getTolerance();
        Color upperColor = style.getUpperTolerances().getColor();
        Color lowerColor = style.getLowerTolerances().getColor();
        // Pixel rows of the tolerance limits. A smaller y is higher on screen, so y < upperY means
        // above the upper limit and y > lowerY means below the lower one.
        int upperY = scale.toPixelY(upperTolerance);
        int lowerY = scale.toPixelY(lowerTolerance);
        // Time spacing between neighbouring points: scale length 60000 over 61 points gives 60000
        // / 60 = 1000. The max keeps a single point from dividing by zero.
        int accuracy = hAxis.getScaleLength() / Math.max(count - 1, 1);
        double tailTime = hAxis.getScaleLength();
        double nowTime;
        // Replayed data is timed from its last update, live data from the clock; every sample's
        // age below is measured from this time.
        if (context.hasData())
            nowTime = context.getLastUpdateTime();
        else
            nowTime = now;
        // draw horizontal tolerance lines
        if (toleranceType == 1
                || toleranceType == 2) {
            // Tolerance types 1 and 2 draw the horizontal limit lines; types 0 and 2 colour the
            // curve by tolerance further down, so type 2 does both.
            g.setColor(upperColor);
            // don't draw if we're lost of the graph
            if (vAxis.getPixelStart() < upperTolerance
                    && upperTolerance < vAxis.getPixelEnd()) {
                context.drawScaledLine(g, dirtyRect.x + 1, upperY, dirtyRect.x + dirtyRect.width, upperY);
            }
            g.setColor(lowerColor);
            // don't draw if we're lost of the graph
            if (vAxis.getPixelStart() < lowerTolerance
                    && lowerTolerance < vAxis.getPixelEnd()) {
                context.drawScaledLine(g, dirtyRect.x + 1, lowerY, dirtyRect.x + dirtyRect.width, lowerY);
            }
        }
        // draw all trend lines
        for (int i = 0; i < trendVariables.size(); i++) {
            // count is reset because trimPoints may have shortened it for the previous variable.
            count = vertices.length;
            TrendVariable tm = getVariableInfo(i);
            g.setColor(tm.getColor());
            RingBuffer buffer = null;
            if (context.hasData()) {
                buffer = tm.getReplayBuffer();
            } else {
                buffer = tm.getLiveBuffer();
            }
            // A missing buffer leaves the loop, so no later variable is drawn either.
            if (buffer == null)
                break;
            // Reading starts at the write position and each advanceRead moves on, so the vertices
            // fill from the last index down to 0.
            buffer.syncReadToWrite();
            for (int j = count - 1; j >= 0; j--) {
                double value = buffer.getReadValue();
                double time = nowTime - buffer.getReadTime();
                // A sample whose age lies outside -accuracy to scale length + accuracy is off the
                // visible span: with scale 60000 and accuracy 1000, ages from -1000 to 61000 are
                // kept. The 20000 marker is what fillGaps looks for.
                if (time < -accuracy || time > tailTime + accuracy) {
                    // if it's off to the side, move it far off to the side so
                    // it gets clipped
                    vertices[j].y = 20000;
                    vertices[j].x = 20000;
                } else {
                    vertices[j].y = scale.toPixelY(value);
                    vertices[j].x = scale.toPixelX(time);
                    if (!context.isAdjustmentType()) {
                        vertices[j].x = reflect(vertices[j].x, dirtyRect.x, dirtyRect.x
                                + dirtyRect.width);
                    }
                }
                buffer.advanceRead();
            }
            // fill gaps in vertices array with neighbouring values
            fillGaps(vertices, count);
            // remove points that are in the wrong order
            count = trimPoints(vertices, count);
            // On a large jump between neighbouring points, rebuild the points
            // from the buffer without filling the gaps
            for (int j = 0; j < count - 1; j++) {
                // A jump of more than 200 pixels between neighbours rebuilds the array straight
                // from the buffer, keeping the 20000 markers so those points land outside the clip
                // rather than being filled in; count keeps its trimmed value.
                if (Math.abs(vertices[j].x - vertices[j + 1].x) > 200) {
                    buffer.syncReadToWrite();
                    for (int k = count - 1; k >= 0; k--) {
                        double value = buffer.getReadValue();
                        double time = nowTime - buffer.getReadTime();
                        if (time < -accuracy || time > tailTime + accuracy) {
                            // if it's off to the side, move it far off to the side so
                            // it gets clipped
                            vertices[k].y = 20000;
                            vertices[k].x = 20000;
                        } else {
                            vertices[k].y = scale.toPixelY(value);
                            vertices[k].x = scale.toPixelX(time);
                            if (!context.isAdjustmentType()) {
                                vertices[k].x = reflect(vertices[k].x, dirtyRect.x, dirtyRect.x
                                        + dirtyRect.width);
                            }
                        }
                        buffer.advanceRead();
                    }
                }
            }
            // Show points?
            boolean showPoints = false;
            String bitmapName = style.getBitmapName();
            // Small squares are drawn inline only when no bitmap is named; with a bitmap the style
            // draws markers after the curve instead.
            if (
                    (style.isShowPoints() || style.getCurveType() == 3)
                            &&
                            (bitmapName == null || bitmapName.length() == 0)
                    ) {
                showPoints = true;
            }
            switch (style.getCurveType()) {
                case 0:
                case 3: {
                    // Curve type 3 shares this path but draws only the points.
                    boolean showLine = style.getCurveType() == 0;
                    boolean outOfToleranceMode = false;
                    // Set color
                    int y = vertices[0].y;
                    // The starting colour follows the first vertex when tolerance colouring (type
                    // 0 or 2) is on.
                    if (y < upperY
                            && (toleranceType == 0 || toleranceType == 2)) {
                        g.setColor(upperColor);
                        outOfToleranceMode = true;
                    } else if (y > lowerY
                            && (toleranceType == 0 || toleranceType == 2)) {
                        g.setColor(lowerColor);
                        outOfToleranceMode = true;
                    } else {
                        if (outOfToleranceMode) {
                            g.setColor(tm.getColor());
                            outOfToleranceMode = false;
                        }
                    }
                    Point last = new Point(vertices[0]);
                    // Without tolerance colouring the whole curve is drawn as one styled polyline
                    // in the variable's colour.
                    if (toleranceType != 0
                            && toleranceType != 2) {
                        g.setColor(tm.getColor());
                        if (showLine) {
                            context.drawStyledPolyline(g, vertices, count, tm.getLineType());
                        }
                        if (showPoints) {
                            for (int j = 0; j < count; j++) {
                                context.fillScaledRect(g, vertices[j].x - 2, vertices[j].y - 2, 4, 4);
                            }
                        }
                        break;
                    }
                    // Check tolerance
                    for (int j = 0; j < count; j++) {
                        y = vertices[j].y;
                        if (y < upperY
                                && (toleranceType == 0 || toleranceType == 2)) {
                            // Leaving the allowed band splits the segment at the limit row: the
                            // part up to the crossing is drawn in the old colour, then the colour
                            // switches. For j of 0 or 1 no crossing is computed.
                            if (!outOfToleranceMode && j > 1) {
                                Point edge = interpolateAtY(vertices[j],
                                        vertices[j - 1], upperY);
                                if (showLine) {
                                    drawSegment(g, tm, last, edge);
                                }
                                if (showPoints) {
                                    context.fillScaledRect(g, edge.x - 2, edge.y - 2, 4, 4);
                                }
                                last.x = edge.x;
                                last.y = edge.y;
                            }
                            g.setColor(style.getUpperTolerances().getColor());
                            outOfToleranceMode = true;
                        } else if (y > lowerY
                                && (toleranceType == 0 || toleranceType == 2)) {
                            if (!outOfToleranceMode && j > 1) {
                                Point edge = interpolateAtY(vertices[j],
                                        vertices[j - 1], lowerY);
                                if (showLine) {
                                    drawSegment(g, tm, last, edge);
                                }
                                if (showPoints) {
                                    context.fillScaledRect(g, edge.x - 2, edge.y - 2, 4, 4);
                                }
                                last.x = edge.x;
                                last.y = edge.y;
                            }
                            g.setColor(style.getLowerTolerances().getColor());
                            outOfToleranceMode = true;
                        } else {
                            // Check if we are going back into tolerance
                            if (outOfToleranceMode) {
                                // On the way back into the band, the crossing row is lowerY when
                                // the previous vertex was below the lower limit, otherwise upperY.
                                if (j > 1) {
                                    int edgeY;
                                    if (vertices[j - 1].y > lowerY)
                                        edgeY = lowerY;
                                    else
                                        edgeY = upperY;
                                    Point edge = interpolateAtY(vertices[j],
                                            vertices[j - 1], edgeY);
                                    if (showLine) {
                                        drawSegment(g, tm, last, edge);
                                    }
                                    if (showPoints) {
                                        context.fillScaledRect(g, edge.x - 2, edge.y - 2, 4, 4);
                                    }
                                    last.x = edge.x;
                                    last.y = edge.y;
                                }
                                g.setColor(tm.getColor());
                                outOfToleranceMode = false;
                            }
                        }
                        // last marks the end of what is already drawn, either the previous vertex
                        // or a crossing point, so the curve stays joined; for j = 0 this segment
                        // has zero length.
                        if (showLine) {
                            drawSegment(g, tm, last, vertices[j]);
                        }
                        if (showPoints) {
                            context.fillScaledRect(g, vertices[j].x - 2, vertices[j].y - 2, 4, 4);
                        }
                        last.x = vertices[j].x;
                        last.y = vertices[j].y;
                    }
                    break;
                }
                case 1:
                    // Each vertex from index 1 gets a block from its point down to the bottom of
                    // the dirty rectangle, as wide as the gap to the previous vertex minus one
                    // pixel, coloured by its own value.
                    if (style.isShowBars()) {
                        // draw it with blocks
                        g.setColor(tm.getColor());
                        for (int j = 1; j < count; j++) {
                            // Set color
                            int y = vertices[j].y;
                            if (y < upperY
                                    && (toleranceType == 0 || toleranceType == 2)) {
                                g.setColor(upperColor);
                            } else if (y > lowerY
                                    && (toleranceType == 0 || toleranceType == 2)) {
                                g.setColor(lowerColor);
                            } else {
                                g.setColor(tm.getColor());
                            }
                            // The width is taken the other way round for adjustment graphs,
                            // because only non-adjustment graphs were mirrored by reflect.
                            if (!context.isAdjustmentType()) {
                                context.fillScaledRect(g, vertices[j].x, vertices[j].y,
                                        vertices[j].x - vertices[j - 1].x - 1, dirtyRect.y
                                                + dirtyRect.height - vertices[j].y);
                            } else {
                                context.fillScaledRect(g, vertices[j].x, vertices[j].y,
                                        vertices[j - 1].x - vertices[j].x - 1, dirtyRect.y
                                                + dirtyRect.height - vertices[j].y);
                            }
                        }
                    } else {
                        // draw it as steps
                        boolean outOfToleranceMode = false;
                        // Set color
                        int y = vertices[0].y;
                        if (y < upperY
                                && (toleranceType == 0 || toleranceType == 2)) {
                            g.setColor(upperColor);
                            outOfToleranceMode = true;
                        } else if (y > lowerY
                                && (toleranceType == 0 || toleranceType == 2)) {
                            g.setColor(lowerColor);
                            outOfToleranceMode = true;
                        } else {
                            if (outOfToleranceMode) {
                                g.setColor(tm.getColor());
                                outOfToleranceMode = false;
                            }
                        }
                        // Each step is a vertical line at vertex l's x up or down to the next
                        // value, then a horizontal line to the next x; colour follows the next
                        // vertex. Point squares here cover vertices 0 to count-2.
                        for (int l = 0; l < count - 1; l++) {
                            y = vertices[l + 1].y;
                            if (y < upperY
                                    && (toleranceType == 0 || toleranceType == 2)) {
                                g.setColor(upperColor);
                                outOfToleranceMode = true;
                            } else if (y > lowerY
                                    && (toleranceType == 0 || toleranceType == 2)) {
                                g.setColor(lowerColor);
                                outOfToleranceMode = true;
                            } else {
                                if (outOfToleranceMode) {
                                    g.setColor(tm.getColor());
                                    outOfToleranceMode = false;
                                }
                            }
                            context.drawScaledLine(g, vertices[l].x, vertices[l].y,
                                    vertices[l].x, vertices[l + 1].y);
                            context.drawScaledLine(g, vertices[l].x, vertices[l + 1].y,
                                    vertices[l + 1].x, vertices[l + 1].y);
                            if (showPoints) {
                                context.fillScaledRect(g, vertices[l].x - 2, vertices[l].y - 2, 4, 4);
                            }
                        }
                    }
                    break;
                // Any other curve type draws no curve.
                default:
                    break;
            }
            // show points?
            if (
                    (style.isShowPoints() || style.getCurveType() == 3)
                            &&
                            !showPoints
                    ) {
                // Bitmap markers for the point modes, drawn on top of the curve.
                style.drawMarkers(g, vertices, count);
            }
        }
        // Restores the clip saved at the start so later painting isn't limited to the dirty
        // rectangle.
        g.setClip(clip);
    }

    // Insertion sort by the x values
    private void sortByX(Point[] arr, int n) {
        // Copies coordinates instead of moving Point objects, so each slot keeps its own instance;
        // the insertion sort is stable and quadratic in n.
        Point t = new Point();
        int i, j;
        for (i = 1; i < n; i++) {
            t.x = arr[i].x;
            t.y = arr[i].y;
            for (j = i - 1; j >= 0 && (arr[j].x > t.x); j--) {
                arr[j + 1].x = arr[j].x;
                arr[j + 1].y = arr[j].y;
            }
            arr[j + 1].x = t.x;
            arr[j + 1].y = t.y;
        }
    }

    // Replace points that were moved off-screen (x == 20000) by their nearest valid
    // neighbour. Sorting by x is done only while loading or updating.
    private void fillGaps(Point[] arr, int n) {
        // Markers are replaced by the nearest valid neighbour: x values 20000, 5, 20000, 9 give
        // pivot 1, the forward pass gives 20000, 5, 5, 9 and the backward pass 5, 5, 5, 9. With no
        // valid point the array stays all markers and the curve is clipped away.
        int pivot = 0;
        // find the first valid value
        for (pivot = 0; pivot < n; pivot++) {
            if (arr[pivot].x != 20000) {
                break;
            }
        }
        if (pivot == n) {
            // No valid points
            return;
        }
        // Set all the offenders after the pivot to the value of their predecessor
        for (int i = pivot + 1; i < n; i++) {
            if (arr[i].x == 20000) {
                arr[i].setLocation(arr[i - 1]);
            }
        }
        // Set all the offenders before the pivot to the value of their successor
        for (int i = pivot - 1; i >= 0; i--) {
            if (arr[i].x == 20000) {
                arr[i].setLocation(arr[i + 1]);
            }
        }
        // Sorting by x happens only while the graph is loading or updating.
        if (context.isLoading() || context.isUpdating()) {
            sortByX(arr, n);
        }
    }

    // drop a single point at the left or right end that is out of order
    private int trimPoints(Point[] arr, int n) {
        // The test reads indices 0 to 3 and the last pair, so arrays shorter than five are left
        // alone.
        if (n < 5)
            return n;
        int adjusted = n;
        boolean dropFirst = false;
        // When points 1 to 3 run leftward but 0 to 1 runs rightward, the first point is out of
        // order: x 50, 60, 40, 30, 20 drops the first, giving 60, 40, 30, 20 with count 4.
        // Otherwise a rightward last pair is dropped just by lowering the count.
        if (arr[2].x - arr[1].x < 0 && arr[3].x - arr[2].x < 0) {
            if (arr[1].x - arr[0].x > 0) {
                dropFirst = true;
                adjusted--;
            } else if (arr[n - 1].x - arr[n - 2].x > 0) {
                adjusted--;
            }
        } else if (arr[1].x - arr[2].x < 0 && arr[2].x - arr[3].x < 0) {
            // Same test for curves whose x values rise.
            if (arr[0].x - arr[1].x > 0) {
                dropFirst = true;
                adjusted--;
            } else if (arr[n - 2].x - arr[n - 1].x > 0) {
                adjusted--;
            }
        }
        // Shift them all to the left
        if (dropFirst) {
            // Shifting copies coordinates; the last slot keeps a duplicate that the lowered count
            // excludes.
            for (int i = 0; i < n - 1; i++)
                arr[i].setLocation(arr[i + 1]);
        }

        // At most one point is removed, so the result is n or n - 1.
        return adjusted;
    }
}
