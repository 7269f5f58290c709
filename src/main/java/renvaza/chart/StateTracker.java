package renvaza.chart;

import java.util.Vector;

import renvaza.util.VisuAction;

// Tracks the alarm condition states and notifies the alarm table when they change.
public class StateTracker
{
    public final static int COMMAND_COMMIT_SELECTION = 0;
    public final static int COMMAND_COMMIT_ALL = 1;
    public final static int COMMAND_HISTORY = 2;
    public final static int COMMAND_TABLE_STOP = 3;
    public final static int COMMAND_TABLE_START = 4;
    public final static int COMMAND_RESET_SELECTION = 5;
    public final static int COMMAND_RESET_ALL = 6;
    public final static int MAX_COMMAND = 7;

    /**
     * Both arrays have a slot for each command number, 0 to 7.
     */
    private boolean[] states;
    private Vector[] sources;
    private AlarmTable listener;

    // Constructor: create a tracker linked to given alarm table instance.
    public StateTracker(AlarmTable listener)
    {
        this.listener = listener;
        this.sources = new Vector[MAX_COMMAND + 1];
        // States start false, so a source whose first evaluation is false sends no notification.
        this.states = new boolean[MAX_COMMAND + 1];
    }

    public void setSource(int command, Vector source)
    {
        this.sources[command] = source;
    }

    // Update all conditions that differ from previously evaluated ones.
    public void refresh()
    {
        for(int i = 0; i < sources.length; i++) 
        {
            // Commands without a source are skipped and keep their last state.
            if(this.sources[i] != null)
            {
                // Perform condition evaluation.
                boolean state = VisuAction.evaluate(this.sources[i]).isTrue();

                // Avoid re-running event handler if it did not change
                if (state != this.states[i])
                {
                    this.states[i] = state;
                    this.listener.applyExprCommand(i, state);
                }
            }
        }
    }
}
