/*
 * Describes one trend curve: the variable it samples, an optional slider variable, its colour and
 * line type, and a live and a replay ring buffer of equal size. The parser fills it through
 * setVariable and setAttribute; TrendPanel then calls update on every tick to push the current
 * value into the live buffer and learn whether it changed. When the graph has a slider selection,
 * update also finds the buffered sample nearest the slider's time and, on reporting ticks, writes
 * it to the slider variable converted to that variable's type.
 */
package renvaza.chart;

import java.awt.Color;
import java.util.Vector;

import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.expr.VariableRef;
import renvaza.loader.VisuLoader;
import renvaza.util.StringUtil;

/**
 * The struct that describes individual trend variables
 */
class TrendVariable {

    /**
     * 0 draws a plain scaled line; any other value is passed on as the drawing style.
     */
    private int lineType;
    private Color color;
    private VariableRef trendVariable;
    /**
     * TrendPanel.paint draws from this buffer normally and from replayBuffer when the graph has
     * data loaded.
     */
    private RingBuffer liveBuffer;
    private RingBuffer replayBuffer;
    private VariableRef sliderVariable;
    private int bufferSize;
    // Needed for change detection
    private double lastValue = 0;

    public TrendVariable(int size) {
        trendVariable = null;
        sliderVariable = null;
        liveBuffer = new RingBuffer(size);
        replayBuffer = new RingBuffer(size);
        bufferSize = size;
    }

    public Object copy(GraphPanel context) {
        // The copy gets new, empty buffers of the same size and a reset lastValue, so it starts
        // without history; variable references are copied against the new context.
        TrendVariable copy = new TrendVariable(bufferSize);
        copy.lineType = lineType;
        copy.color = color;
        copy.lastValue = 0;
        if (trendVariable != null) {
            copy.trendVariable = (VariableRef) trendVariable.copy(context);
        } else {
            copy.trendVariable = null;
        }
        if (sliderVariable != null) {
            copy.sliderVariable = (VariableRef) sliderVariable.copy(context);
        } else {
            copy.sliderVariable = null;
        }
        return copy;
    }

    public String getSerialized() {
        // trendname;value;
        if (trendVariable != null) {
            // A variable A holding 5 gives "A;5;".
            return (trendVariable.getName() + ";" + trendVariable.getNumber() + ";");
        }
        return "";
    }

    // Check if there was a slider variable set for this variable
    public boolean hasSliderVariable() {
        return sliderVariable != null;
    }

    public Color getColor() {
        return color;
    }

    public int getLineType() {
        return lineType;
    }

    public RingBuffer getLiveBuffer() {
        return liveBuffer;
    }

    public RingBuffer getReplayBuffer() {
        return replayBuffer;
    }

    public void register(VisuLoader loader) {
        // Register the variable
        VisuVariable var = null;
        // Only a trend variable that the loader finds is stored among its local variables under
        // the same name; a miss only prints in debug mode.
        if (trendVariable != null)
            var = loader.findVariable(trendVariable.getName());
        if (var != null) {
            // ...with the watch manager
            loader.getLocalVariables().store(trendVariable.getName(), var);
        } else {
            if (RenvaZa.debug) {
                System.out
                        .println("Registering trendvariable permanantly failed because of missing varlocation");
            }
        }
    }

    public void setVariable(String command, Vector values) {
        // Requires exactly one VariableRef; anything else prints an error and leaves both
        // references as they were. Commands other than the two below are ignored.
        if (values.size() != 1) {
            System.out.println("Trend variable error");
            return;
        }
        if (!(values.elementAt(0) instanceof VariableRef)) {
            System.out.println("Trend variable error");
            return;
        }
        // Then get the variable location reference
        if (command.equalsIgnoreCase("trend-variable")) {
            trendVariable = (VariableRef) values.elementAt(0);
        } else if (command.equalsIgnoreCase("slider-variable")) {
            sliderVariable = (VariableRef) values.elementAt(0);
        }
    }

    public void setAttribute(String name, String value) {
        if (name.equalsIgnoreCase("line-type")) {
            // new Integer throws NumberFormatException on text that isn't a whole number.
            lineType = new Integer(value);
        } else if (name.equalsIgnoreCase("color")) {
            color = StringUtil.parseColor(value);
        }
    }

    // update the trend buffers
    public boolean update(GraphPanel parent, boolean liveRecording,
                          Vector variables) {
        // With no variable or no current number nothing is buffered and no change is reported.
        if (trendVariable == null || trendVariable.getNumber() == null) {
            return false;
        }
        boolean changes = false;
        double value = trendVariable.getNumber().doubleValue();
        // Live samples are only added while the panel is not loading history.
        if (!parent.isLoading())
            liveBuffer.add(value, 0L);
        // Exact comparison with the previous sample; since lastValue starts at 0, a first reading
        // of 0 does not count as a change.
        if (lastValue != value)
            changes = true;
        lastValue = value;
        SliderThumb slider = parent.getSelection();
        // Without a selection of non-zero width no slider value is looked up.
        if (slider == null || slider.getWidth() == 0)
            return changes;
        double targetValue = 0;
        double sampleValue = 0;
        double bestDiff = 1.0e21;
        int accuracy = parent.getHorizontalAxis().getAccuracy();
        int count = (int) ((double) parent.getHorizontalAxis().getScaleLength() / accuracy) + 1;
        int samples;
        if (parent.isAdjustmentType()) {
            // The slider offset as a share of its width picks a sample count, mirrored for
            // non-adjustment graphs: capacity 61, offset 30 and width 120 give 15 here, or 61 - 15
            // - 1 = 45 otherwise.
            samples = (int) (liveBuffer.getCapacity() * slider.getOffset() / slider.getWidth());
        } else {
            samples = liveBuffer.getCapacity() - (int) (liveBuffer.getCapacity() * slider.getOffset() / slider.getWidth()) - 1;
        }
        // Number of accuracy steps back from now that the slider points at: 61 points and 15
        // samples give j = 45, so targetTime is 45 * accuracy before nowTime.
        int j = count - 1 - samples;
        if (sliderVariable == null)
            return changes;

        RingBuffer buffer = null;
        if (parent.hasData())
            buffer = replayBuffer;
        else
            buffer = liveBuffer;
        if (buffer == null)
            return false;
        long nowMillis = System.currentTimeMillis();
        double nowTime;
        if (parent.hasData())
            nowTime = parent.getLastUpdateTime();
        else
            nowTime = nowMillis;
        double targetTime = nowTime - j * accuracy;

        // find the buffered value closest to the slider time
        buffer.syncReadToWrite();
        // Walks at most bufferSize samples from the newest, keeping the closest, and stops at the
        // first one farther away than the best so far; since bestDiff starts at 1e21 the first
        // sample is always taken.
        for (int k = bufferSize - 1; k >= 0; k--) {
            sampleValue = buffer.getReadValue();
            double diff = targetTime - buffer.getReadTime();
            if (diff < 0)
                diff *= -1;
            if (bestDiff < diff && diff < 1e21)
                break;
            bestDiff = diff;
            targetValue = sampleValue;
            // Shift back current comparison value by one
            buffer.advanceRead();
        }
        // liveRecording is onIndex's report flag, so slider values are written at most once a
        // second and variables is a list here.
        if (liveRecording) {
            // We've got the correct value at the slider position. But what kind of variable is it?
            VisuVariable var = RenvaZa.getInstance().getCore()
                    .findVariable(sliderVariable.getName());
            if (var != null) {
                String value2send;
                // convert the value according to the variable type
                switch (var.getType()) {
                    case 1:
                    case 4:
                    case 14:
                        value2send = (int) targetValue + "";
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 15:
                    case 16:
                    case 17:
                        value2send = (long) targetValue + "";
                        break;
                    case 6:
                    case 22:
                        value2send = targetValue + "";
                        break;
                    default:
                        value2send = "";
                        break;
                }
                var.setValueDebounced(value2send);
                // Joins the batch that TrendPanel.onIndex enqueues when the list is not empty.
                variables.addElement(var);
            }
        }
        return changes;
    }
}
