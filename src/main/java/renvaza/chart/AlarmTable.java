/*
 * Shows the alarms of one alarm group as a scrollable table. Users can select rows, commit or
 * reset alarm flags, and page through alarm history. Each draw rebuilds the rows in refreshRows:
 * it takes the group's active items, or the history list when that is non-empty, filters them by
 * class ids and priority range, and sorts them. Settings come from the startup font string in the
 * constructor and from loader attributes in applyAttribute. Commands enter through runExprCommand
 * and applyExprCommand. A selected row is kept as a "limitId,groupName" string, so it stays
 * selected across rebuilds and can be turned back into group flag calls.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.alarm.Alarm;
import renvaza.alarm.AlarmGroup;
import renvaza.alarm.AlarmGroupProvider;
import renvaza.alarm.AlarmGroupRef;
import renvaza.alarm.AlarmView;
import renvaza.alarm.VirtualAlarm;
import renvaza.alarm.ItemList;
import renvaza.history.AbstractLogStore;
import renvaza.expr.VariableRef;
import renvaza.loader.VisuLoader;
import renvaza.util.IntBox;

public class AlarmTable extends ScrollableTable
	implements AlarmGroupProvider, AlarmView
{

	/**
	 * Set when the startup parameter string is non-empty. applyAttribute then ignores the loader's
	 * font and text-alignment attributes, so the startup values win.
	 */
	private boolean configured = false;

	/**
	 * When true, an entry of storedTexts replaces a column's horizontal alignment, by column
	 * index, in both header and body.
	 */
	private boolean useStoredValues = false;
	private boolean headerUseAlignment = false;
	/**
	 * Tokens after the ninth startup parameter. Entry i is the horizontal alignment used for
	 * column i.
	 */
	private Vector storedTexts = new Vector();

	public static final int MAX_ROWS = 30;
	
	/**
	 * Holds selected alarms as string keys in a HashSet. Selecting the same alarm twice keeps a
	 * single key, and a rebuilt Alarm with the same limit id and group name still counts as
	 * selected.
	 */
	private class CellSelection
	{
		private HashSet keys;
		public CellSelection ()
		{
			keys = new HashSet();
		}
		public boolean contains (Alarm entry) 
		{
			return keys.contains(keyOf(entry));
		}
		public void add (Alarm entry) 
		{
			keys.add(keyOf(entry));
		}
		public void remove (Alarm entry) 
		{
			keys.remove(keyOf(entry));
		}
		public void clear ()
		{
			keys.clear();
		}
		private String keyOf (Alarm entry)
		{
			// For example, limit id 12 in group "G1" gives the key "12,G1". The same format is
			// written to the selection destination variable in handleAction.
			return Integer.toString(entry.getLimitId()) + "," + entry.getGroup().getName();
		}
		public void unsetAll ()
		{
			Object[] entry = keys.toArray();
			for (int i = 0; i < entry.length; i++) {
				unsetKey((String) entry[i]);
			}
		}
		public void setAll ()
		{
			Object[] entry = keys.toArray();
			for (int i = 0; i < entry.length; i++) {
				setKey((String) entry[i]);
			}
		}
		private void unsetKey (String key)
		{
			// Splits at the first comma only. The integer limit id has no comma, so a group name
			// containing commas survives: "12,A,B" gives "12" and "A,B".
			int comma = key.indexOf(',');
			String classId = key.substring(0,comma);
			String instanceId = key.substring(comma+1);
			// Looks the group up by name on each key and calls setFlag with the limit id and
			// false.
			RenvaZa.getInstance().getDataManager().getGroups()
				.findGroup(instanceId).setFlag(Integer.parseInt(classId),false);
		}
		private void setKey (String key)
		{
			int comma = key.indexOf(',');
			String classId = key.substring(0,comma);
			String instanceId = key.substring(comma+1);
			// Same lookup as unsetKey, but calls resetFlag with the limit id and false.
			RenvaZa.getInstance().getDataManager().getGroups()
				.findGroup(instanceId).resetFlag(Integer.parseInt(classId),false);
		}
	}
	
	protected CellSelection selection;

	/**
	 * Integer class ids, one per "alarm-class-id" attribute. They go to filter together with
	 * priorityFrom and priorityTo.
	 */
	protected Vector alarmClassIds;
	protected boolean sortAscending;
	protected int sortColumn;
	protected int priorityFrom;
	protected int priorityTo;
	
	/**
	 * Built with this table. getCurrentGroup reads through it, while getAlarmGroup looks the name
	 * up directly.
	 */
	private AlarmGroupRef groupHolder;
	
	/**
	 * Rows as last drawn, null until the first refreshRows. handleTap and handleAction index it
	 * with row plus scrollY, so clicks map to what was drawn.
	 */
	private ItemList currentValues;
	/**
	 * Newest entry first: older records are appended at the end and newer ones inserted at index
	 * 0. While non-empty, the table shows history and clicks do not change the selection.
	 */
	private ItemList historyValues;
	
	private String  alarmGroup;
	
	private ButtonBar statusLine = null;

	/**
	 * Passed to fetchHistory as its forward flag, so a running table pulls in newer records on
	 * every history refresh.
	 */
	private boolean tableRunning;
	/**
	 * Set when a backward query returns nothing. Further backward queries stop until
	 * loadHistory(true) clears it.
	 */
	private boolean historyExhausted;
	private long historyTime = 0;
	
	/**
	 * Parsed from "expr-selection-destination". Its variable receives the key of a clicked row.
	 */
	private String exprSelectionDestination;
	
	/**
	 * Created only when "has-status-line" is not "true". drawElement refreshes it before the rows
	 * are rebuilt.
	 */
	private StateTracker exprHandler;
	
	/////////////////////
	// basic functions //
	/////////////////////

	/**
	 * Creates a new alarm table.
	 * @param context The drawing context
	 */	
	public AlarmTable(DrawContext context)
	{
		super(context);
		selection = new CellSelection();
		alarmClassIds = new Vector();
		sortAscending = false;
		sortColumn = 0;
		priorityFrom = 0;
		priorityTo = 0;
		groupHolder = new AlarmGroupRef(this);
		alarmGroup = "";
		statusLine = null;
		currentValues = null;
		historyValues = new ItemList();
		tableRunning = false;
		exprHandler = null;
		
		// Startup parameters are '|'-separated: font name, height, weight, char set, italic,
		// horizontal and vertical alignment, stored-values flag, header alignment flag, then any
		// number of column horizontal alignments.
		String	startupParams = RenvaZa.getInstance().getAlarmTableFont();
		// An empty string leaves configured false, so the loader's font attributes apply.
		if (startupParams.length() > 0)
		{
			configured = true;
			// StringTokenizer skips empty fields. An empty field such as "Arial||400" therefore
			// moves every later value one position earlier.
			StringTokenizer	tokenizer = new StringTokenizer(startupParams, "|", false);
			int nCount = 0;
			
			while (tokenizer.hasMoreTokens())
			{
				String	token = tokenizer.nextToken();
				// Position picks the field.
				// "Arial|12|400|0|false|left|top|true|false|center|right" ends with storedTexts
				// holding "center" and "right" for columns 0 and 1. A non-numeric height, weight
				// or char set throws NumberFormatException, and any boolean text other than "true"
				// reads as false.
				switch (nCount)
				{
					case	0:
						fontName = token;
						break;
					case	1:
						fontHeight = new Integer(token);
						break;
					case	2:
						fontWeight = new Integer(token);
						break;
					case	3:
						fontCharSet = new Integer(token);
						break;
					case	4:
						fontItalic = new Boolean(token);
						break;
					case	5:
						textAlignHorz = token;
						break;
					case	6:
						textAlignVert = token;
						break;
					case	7:
						useStoredValues = (new Boolean(token)).booleanValue();
						break;
					case	8:
						headerUseAlignment = (new Boolean(token)).booleanValue();
						break;
					
					default:
						storedTexts.addElement(token);
						break;
				}
				
				nCount++;
			}
		}
	}

	/**
	 * Creats a clone from this component.
	 * @return The created clone
	 */	
	@Override
	public Object clone()
	{
		// The new instance re-reads the startup parameters and gets a fresh selection, class id
		// list and group holder. Only the fields assigned below are copied here; the other state
		// is whatever the constructor and the copy calls leave.
		AlarmTable	clone = new AlarmTable(null);
		clone.tableRunning = tableRunning;
		clone.historyExhausted = historyExhausted;
		clone.historyTime = historyTime;
		clone.alarmGroup = alarmGroup;
		clone.sortAscending = sortAscending;
		clone.sortColumn = sortColumn;
		clone.priorityFrom = priorityFrom;
		clone.priorityTo = priorityTo;

		copyInto(clone);
		copyTo((BoundedWidget)clone);
		copyTo((ColumnSpec)clone);

		return clone;
	}

	public void collectAlarmGroup(Vector groups) {
		// Adds the name even when it is empty.
		groups.addElement(alarmGroup);
	}
	
	public boolean acceptsInput() {
		return true;
	}

	public AlarmGroup getAlarmGroup() {
		return RenvaZa.getInstance().getDataManager().getGroups().findGroup(alarmGroup);
	}
	
	public void createStatusLine()
	{
		// Takes 31 pixels from the bottom of the body for the button bar, and each call takes
		// another 31. For example, body y 10 and height 200 become height 169, with the bar at y
		// 178 overlapping the body's last pixel row.
		bodyBounds.height -= 31;
		Rectangle bounds = new Rectangle(
			bodyBounds.x, bodyBounds.y + bodyBounds.height - 1,
			bodyBounds.width - 1, 31
		);
		
		statusLine = new ButtonBar(this, bounds);
	}
	
	private boolean hasHistory () {
		return historyValues != null && historyValues.size() != 0; 
	}
	
	private void refreshRows () 
	{
		
		// With no group the previous rows are kept as they are.
		if (getCurrentGroup() == null) 
		{
			return;
		}
		
		currentValues = getCurrentGroup().getActiveItems();
		
		// History mode: the newest page is merged in when the table is running, and the history
		// list replaces the active items.
		if (hasHistory())
		{
			fetchHistory(tableRunning);
			currentValues = historyValues;
		}
		
		// filter returns a new list, so sorting never reorders the group's own items or the
		// history list.
		currentValues = currentValues.filter(
			alarmClassIds, priorityFrom, priorityTo
		);
		currentValues.sortInsertion(sortColumn, sortAscending);
		
		rowCount = currentValues.size();
		
		// When all rows fit, the table scrolls back to the top. For example, scrollY 25 with 10
		// filtered rows and 8 visible rows becomes 0.
		if (rowCount < visibleRowCount) {
			scrollY = 0;
		}

		if (scrollY > rowCount) {
			scrollY = 0;
		}
	}

	/**
	 * Draws the graphical element.
	 * @param g	Target graphics
	 * @param loader	The resource loader
   * @param listener Optional listener; when null the element is prepared with the loader first
   * @param updateRegions Visible screen regions
	 */	
	@Override
	public void drawElement(Graphics g, VisuLoader loader, GroupElement listener, Rectangle[] updateRegions)
	{
		Rectangle	bounds = getBaseBounds().getBounds();

		if (listener == null) {
			updateAppearance(loader);
		}
	
		// Rows are rebuilt only for a visible table that meets an update region; otherwise the
		// last rows stay.
		if (!visible || !intersectsAny(updateRegions, bounds)) {
			return;
		}

    // Runs before refreshRows, so a command raised through the expressions affects the rows drawn
    // in this same pass.
    if (exprHandler != null) {
        exprHandler.refresh();
    }
		
		refreshRows();
		
		updateLayout();
		
		g.setColor(FACE_COLOR);	// Set the face color
	
		// Set the clipping rectangle (limits the drawing to the bounding rectangle of the element)
		Shape clip = g.getClip();
		int	x1 = (int)(bounds.x * scaleX + offsetX);
		int	y1 = (int)(bounds.y * scaleY + offsetY);
		int	x2 = (int)((bounds.x + bounds.width) * scaleX + offsetX);
		int	y2 = (int)((bounds.y + bounds.height) * scaleY + offsetY);
		
		int	rowSize_ = scaleHeight(rowSize, false);
		int	firstColumnWidth_ = scaleWidth(FIRST_COLUMN_WIDTH, false);

		Rectangle	clipRect = new Rectangle(x1, y1, x2 - x1, y2 - y1);
		
		drawButtonAt(g, bounds.x - 1, bounds.y - 1, bounds.width, bounds.height, false);
			
		// Two pixels narrower than the element, so cells stop short of the right frame edge.
		g.clipRect(clipRect.x, clipRect.y, clipRect.width - 2, clipRect.height);					

		boolean unscaledx = scaleX == 1.0;
		boolean unscaledy = scaleY == 1.0;
		boolean unscaled = unscaledx && unscaledy && 
			offsetX == 0 && offsetY == 0;

		// Position of the table area
		if (unscaled) {
			x1 = bodyBounds.x;
			x2 = bodyBounds.x + bodyBounds.width;
			y1 = bodyBounds.y;
		} else {
			// When scaled or offset, the body edges are rounded in screen space and shifted 3
			// pixels left.
			x1 = roundHalfAway(bodyBounds.x * scaleX + offsetX) - 3;
			x2 = roundHalfAway((bodyBounds.x + bodyBounds.width) * scaleX + offsetX) - 3;
			y1 = roundHalfAway(bodyBounds.y * scaleY + offsetY);
		}
		int x = x1;
		int	y = y1;
		
		if (hasFirstRow)	// Draw the heading
		{
			g.setColor(FACE_COLOR);
			x++;
			if (hasFirstColumn) {
				drawButtonAbsolute(g, x, y + 1, firstColumnWidth_ - 1, rowSize_ - 1, false);
				x += firstColumnWidth_;
			}
	
			for (	
				int pos = scrollX; pos < columnCount && pos < scrollX + visibleColumnCount; 
				pos++
			) {
			
				int	columnWidth = scaleWidth(getCell(pos).getWidth(), false);
		
				drawButtonAbsolute(g, x, y + 1, columnWidth - 1, rowSize_ - 1, false);
				
				String text = getCell(pos).getText();
				// The cell may resolve its title with the index row count + column + 1. An empty
				// result falls back to the raw header text.
				String title = getCell(pos).resolveText(getRowCount() + pos + 1, text, pos);
				if (title.length() == 0) {
					title = text;
				}
				boolean useAlignment = headerUseAlignment;
				String alignHorz;
				// A stored alignment replaces the column's own, and the header alignment flag then
				// replaces the column's alignment flag.
				if (useStoredValues && storedTexts.size() > pos) {
					alignHorz = (String)storedTexts.elementAt(pos);
				} else {
					alignHorz = getCell(pos).getHorizontalAlign();
					useAlignment = getCell(pos).usesColumnAlignment();
				}
								
				drawText(g, 
					title,
					new Rectangle(x, y, columnWidth, rowSize_), getSelectionColor(), false, useAlignment, alignHorz,
					null, null
				);			
			
				x += columnWidth;
			}
			
			y += rowSize_;
		}

		// Painted before the body clip is set, so the body clip cannot cut it off.
		if (hasStatusLine())
		{
			statusLine.paint(g);
		}

		int	left = (int)(bodyBounds.x * scaleX + offsetX);
		int	top = (int)(bodyBounds.y * scaleY + offsetY);
		int	right = (int)((bodyBounds.x + bodyBounds.width) * scaleX + offsetX);
		int	bottom = (int)((bodyBounds.y + bodyBounds.height) * scaleY + offsetY);
		Rectangle	clipRect2 = new Rectangle(left, top, right - left, bottom - top);
		// Clipped to the scaled body, so a partly visible last row is cut at the body's bottom.
		g.setClip(clipRect2.x, clipRect2.y, clipRect2.width - 2, clipRect2.height);
		for (int row = scrollY; row < rowCount 
					&& row < scrollY + visibleRowCount; 
				row++)
		{
			Alarm item = currentValues.getAlarm(row);
			
			x = x1;
			
			if (hasFirstColumn & visibleColumnCount > 0)
			{
				g.setColor(FACE_COLOR);
				drawButtonAbsolute(g, x + 1, y, firstColumnWidth_ - 1, rowSize_, false);
				// The number shown is the zero-based row index in the filtered and sorted list.
				drawText(g, Integer.toString(row), 
					new Rectangle(x, y, firstColumnWidth_, rowSize_), getSelectionColor(), true, false, 
					null, null, null
				);
				x += firstColumnWidth_;
			}
			
		
			Color fgColor = foregroundColor(item);
			Color bgColor = rowBackground(item);
		
			if (columnCount > 0)
			{
				//	drawn cell by cell
				for (	
					int pos = scrollX; pos < columnCount && pos < scrollX + visibleColumnCount; 
				pos++
				)
				{
					g.setColor(bgColor);
					
					// get the cell info from the column description
					StateValue cell = getCell(pos);
					// Without the row-number column, the first visible column moves 2 pixels right
					// and loses 2 pixels of width, keeping it off the left frame.
					int diff = 0;
					if (pos == scrollX) {
						if (!hasFirstColumn) {
							diff = 2;
						}
					}
					int fullWidth = scaleWidth(cell.getWidth(), false);
					int columnWidth = fullWidth - diff;
					
					int xx = x + diff;
					if (cell.getState() != StateValue.TYPE_IMAGE) // draw text
					{
						g.fillRect(xx, y, fullWidth, rowSize_);
						// Unlike the header, the body always draws with alignment on, using a
						// stored alignment when one exists.
						String alignHorz = storedTexts.size() > pos && useStoredValues ?
							(String)storedTexts.elementAt(pos) :
							cell.getHorizontalAlign();
						
						drawText(g, 
							" " + cell.formatValue(item) + " ", 
								new Rectangle(xx, y, columnWidth, rowSize_), fgColor, false, true, alignHorz,
							null, cell.lookupFontName()
							 );
					} else {
						// Image columns draw the alarm's image stretched to the cell; without an
						// image the background colour fills the cell.
						Image image = item.getImage();
						if (image != null) {
							g.drawImage(
								image, xx, y, columnWidth, rowSize_, null
							);
						} else {
							g.fillRect(xx, y, columnWidth, rowSize_);
						}
					}
					g.setColor(Color.BLACK);
					g.drawRect(xx, y, columnWidth, rowSize_);
				
					// A second frame one pixel inside the grid line marks selected rows.
					if (isSelected(item) && drawSelectedFrame) {
						g.drawRect(xx, y + 1, columnWidth, rowSize_ - 2);
					}
					x = xx + columnWidth;
				}
		
				y += rowSize_;
			}
		}
		
	
		// The original clip is restored before the inherited drawing, so parts drawn there are not
		// limited to the body.
		g.setClip(clip);
	
		super.drawElement(g, loader, listener, updateRegions);
		
		int[] xPoints = new int[3];
		int[] yPoints = new int[3];
		// The highlight runs from the lower left of the element up to the body's top and then
		// across it. It is drawn only when the vertical scale is 1.
		xPoints[0] = x1 + 1; yPoints[0] = clipRect.y + clipRect.height - 3;
		xPoints[1] = x1 + 1; yPoints[1] = 
			clipRect2.y + (unscaledy ? 1 : 2);
		xPoints[2] = x2 - 3; yPoints[2] = 
			clipRect2.y + (unscaledy ? 1 : 2);
		
		g.setColor(Color.WHITE);
		if (unscaledy) {
			g.drawPolyline(xPoints, yPoints, 3);
		}

		clearRedraw();
	}
	
	private Color rowBackground(Alarm item) {
		// The selection colour wins over the alarm's own colour.
		if (isSelected(item)) {
			return selectionColor; 
		}
		return item.getColor();
	}

	private Color foregroundColor(Alarm item) {
		return item.getTextColor();
	}

	public void addColumn(String text, 
		int width,
		int alarmType, 
		String horizontalAlign,
	  String verticalAlign,
		boolean useColumnAlignment
	) {
		// The current columnCount becomes the new column's index, so columns keep the order in
		// which they are added.
		super.addColumn(
			new StateValue(text, width, columnCount, this, alarmType, horizontalAlign, verticalAlign, useColumnAlignment)
		);
	}

	/**
	 * Applies an attribute that was provided by the loader.
	 * @param name 	Name of the attribute
	 * @param value	Value for the attribute
	 */	
	@Override
	public void applyAttribute(String name, String value)
	{
		// A value of "true" creates the status line. Any other value creates the expression
		// handler instead.
		if (name.equalsIgnoreCase("has-status-line")) {
				if (value.equalsIgnoreCase("true"))
					createStatusLine();
				else
					createExprHandler();
	    } else
		if (name.equalsIgnoreCase("sort-ascending")) {
	    	sortAscending = (new Boolean(value)).booleanValue();
	  } else
		if (name.equalsIgnoreCase("sort-table-column")) {
	    sortColumn = (new Integer(value)).intValue();
	  } else
		if (name.equalsIgnoreCase("priority-from")) {
	    priorityFrom = (new Integer(value)).intValue();
	  } else
		if (name.equalsIgnoreCase("priority-to")) {
	    priorityTo = (new Integer(value)).intValue();
	  } else
		if (name.equalsIgnoreCase("alarm-class-id")) {
	    // Every occurrence adds an id, so repeated attributes build up a filter list.
	    alarmClassIds.addElement(new Integer(value)) ;
	  } else
		if (name.equalsIgnoreCase("rect")) {
			super.applyAttribute(name, value);
		} else
		if (name.equalsIgnoreCase("expr-selection-destination")) {
	    exprSelectionDestination = super.parseExpression(value);
	  } else
		if (name.equalsIgnoreCase("alarm-group")) {
	    // Registers this table with the data manager each time the attribute is applied.
	    alarmGroup = value.trim();
	    RenvaZa.getInstance().getDataManager().addListener(this);
	  } else
		if (name.equalsIgnoreCase("font-name") ||
			name.equalsIgnoreCase("font-height") ||
			name.equalsIgnoreCase("font-weight") ||
			name.equalsIgnoreCase("font-char-set") ||
			name.equalsIgnoreCase("font-italic") ||
			name.equalsIgnoreCase("text-align-horz") ||
			name.equalsIgnoreCase("text-align-vert")
		) {
			// Skipped when startup parameters configured the font, so those override the loader.
			if (!configured)
				super.applyAttribute(name, value);
		} else {
			super.applyAttribute(name, value);
		}
	}

	private void createExprHandler () {
		exprHandler = new StateTracker(this);
	}
	
	// Command numbers: 0 commit selection, 1 commit all, 2 history, 3 table stop,
	// 4 table start, 5 reset selection, 6 reset all
	@Override
	public void setVariable(String name, Vector elements) {
		// Kept among the element's expressions too, so their variables redraw the table and the
		// handler sees a change when it happens.
		super.setVariable(name, elements);
		// Each expression name is handed to the handler under its command constant, in addition to
		// the inherited handling above.
		if (name.equalsIgnoreCase("expr-commit-all")) {
			exprHandler.setSource(StateTracker.COMMAND_COMMIT_ALL, elements);
		} else
		if (name.equalsIgnoreCase("expr-commit-selection")) {
			exprHandler.setSource(StateTracker.COMMAND_COMMIT_SELECTION, elements);
		} else
		if (name.equalsIgnoreCase("expr-history")) {
			exprHandler.setSource(StateTracker.COMMAND_HISTORY, elements);
		} else
		if (name.equalsIgnoreCase("expr-table-stop")) {
			exprHandler.setSource(StateTracker.COMMAND_TABLE_STOP, elements);
		} else
		if (name.equalsIgnoreCase("expr-table-start")) {
			exprHandler.setSource(StateTracker.COMMAND_TABLE_START, elements);
		} else
		if (name.equalsIgnoreCase("expr-reset-all")) {
			exprHandler.setSource(StateTracker.COMMAND_RESET_ALL, elements);
		} else
		if (name.equalsIgnoreCase("expr-reset-selection")) {
			exprHandler.setSource(StateTracker.COMMAND_RESET_SELECTION, elements);
	  }
	}

	public AlarmGroup getCurrentGroup () {
		return groupHolder.getGroup();
	}

	/**
	 * Called by the DataManager when the alarms of the table's group changed: the table is drawn
	 * again and rebuilds its rows.
	 */
	public void refresh () {
		markRedraw();
	}
	
	protected boolean isSelected (Alarm entry) 
	{
		return selection.contains(entry);
	}

	
	private boolean hasStatusLine()
	{
		return statusLine != null;
	}
	
	/**
	 * Commands 3 and 4 both flip tableRunning and ignore value. Commands 5 and 6 do nothing here,
	 * whereas applyExprCommand handles them.
	 */
	public void runExprCommand (int command, boolean value) {
		switch (command) {
		
			case 1:	// commit all
				setSelectionValues(true);
				break;
			case 0:	// commit selection
				setSelectionValues(false);
				break;
			case 2:	// history
				loadHistory(value);
				break;
			case 4:	// table start
			case 3:	// table stop
				tableRunning = !tableRunning;
				break;
			default:
				break;
		}
	}


	/**
	 * Start and stop set tableRunning from value, so start with true runs the table and stop with
	 * true halts it.
	 */
	public void applyExprCommand (int command, boolean value) {
		switch (command) {
		
			case 0:	// commit selection
				setSelectionValues(false);
				break;
			case 1:	// commit all
				setSelectionValues(true);
				break;
			case 4:	// table start
				tableRunning = value;
				break;
			case 3:	// table stop
				tableRunning = !value;
				break;
			case 2:	// history
				loadHistory(value);
				break;
			case 6:	// reset all
				toggleSelectionBits(true);
				break;
			case 5:	// reset selection
				toggleSelectionBits(false);
				break;
			default:
				break;
		}
	}
	
	/**
	 * With reset true, history restarts from the present time with an empty selection. With false,
	 * the list is emptied, which brings back the live view. Either way the table stops running.
	 */
	private void loadHistory (boolean reset) {
		if (reset) {
			historyTime = 0;
			historyExhausted = false;
			selection.clear();
			fetchHistory(true);
		} else {
			historyValues.clear();
		}
		tableRunning = false;
	}
	
	/**
	 * "All" sets flag 0 on the whole group; otherwise each selected key calls setFlag for its own
	 * limit id. filterActive runs afterwards in both cases.
	 */
	private void setSelectionValues (boolean all) {
		AlarmGroup group = getCurrentGroup();
		if (all) {
			group.setFlag(0,true);
		} else
			selection.unsetAll();
		group.filterActive();
	}
	
	/**
	 * Like setSelectionValues, but calls resetFlag on the group or on each selected key.
	 */
	private void toggleSelectionBits (boolean all) {
		AlarmGroup group = getCurrentGroup();
		if (all) {
			group.resetFlag(0,true);
		} else
			selection.setAll();
		group.filterActive();
	}
	
	private void fetchHistory(boolean forward) 
	{
		AbstractLogStore source = groupHolder.getGroup().getAlarmSource();
		// A group without an alarm source adds no history.
		if (source != null) {
			if (!historyExhausted) {
				
				// The first page starts at the present time. Later pages start one millisecond
				// before the oldest loaded entry, so that entry is not fetched again.
				if (historyValues.size() == 0) {
					historyTime = System.currentTimeMillis();					
				} else {
					historyTime = historyValues.getAlarm(historyValues.size() - 1)
													.getTime().getTime() - 1;
				}
				Vector fetched = source.query(
					historyTime,20,false
				);
			
				// An empty page stops further backward paging.
				if (fetched.size() == 0) {
					historyExhausted = true;
				}
			
				for (int i = 0; i < fetched.size(); i++) {
					VirtualAlarm value = new VirtualAlarm(groupHolder.getGroup());
					value.parseRecord((String)fetched.elementAt(i));
					if (historyValues.size() == 0) {
						historyValues.add(value);
					} else {
						// Only records strictly older than the current last entry are appended.
						// This keeps the list newest first and drops repeats of the last
						// timestamp.
						if (value.getTime().getTime() <
								historyValues.getAlarm(historyValues.size() - 1).getTime().getTime())
						{
							historyValues.add(value);
						}
					}
				}
			} 
			if (forward) {
				Vector fetched = source.query(
					System.currentTimeMillis(),20,false
				);
			
				// The scan runs from the last record to the first, and only records newer than the
				// front entry go to index 0. For example, with a front at time 1000, fetched
				// records at 1005 and 990 insert 1005 and skip 990.
				for (int i = fetched.size() - 1; i >= 0; i--) {
					VirtualAlarm value = new VirtualAlarm(groupHolder.getGroup());
					value.parseRecord((String)fetched.elementAt(i));

					if (historyValues.size() == 0) {
						historyValues.add(value);
					} else {
						if (value.getTime().getTime() > historyValues.getAlarm(0).getTime().getTime())
						{
							historyValues.insert(value, 0);
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Mouse move handler. Shows the tooltip for the cell below the mouse.
   	 * @param x Mouse x-position
   	 * @param y Mouse y-position
   	 * @param screenX X-position the tooltip is placed relative to
   	 * @param screenY Y-position the tooltip is placed relative to
   	 * @param renvaza RenvaZa-object
	 * @return true if the position lies inside this element, false otherwise.
	 */	
	@Override
	public boolean handleTap (int x, int y, int screenX, int screenY,
		RenvaZa renvaza
	) {
		
		if (!RenvaZa.getInstance().isSupportTooltipsInAlarmTable()) {
			return false;
		}
	
		if (isReadOnly()) {
			return false;
		}
		
		if (getCurrentGroup() == null) {
			return false;
		}
		
		if (hitTest(x, y)) 
		{
			String hotText = "";
			int columnWidth = 0;
						
			// Positions over the status line get no cell tooltip, so the tooltip is hidden there.
			if (!hasStatusLine() || 
					!statusLine.contains(x, y)) {
				// getCellAt takes pixel coordinates in these boxes and replaces them with visible
				// cell indexes. The scroll offsets are added afterwards.
				IntBox row = new IntBox(y);
				IntBox column = new IntBox(x);
				if (getCellAt(column, row)) {
					int y_ = row.getValue() + scrollY;
					int x_ = column.getValue() + scrollX;
					
					if ((y_ >= 0) && (x_ >= 0))
					{
						Alarm item = currentValues.getAlarm(y_);
						StateValue cell = getCell(x_);
						if (item != null && cell != null)
						{
							hotText = cell.formatValue(item);
							columnWidth  = cell.getWidth();	
						}
					}
				}
			}
			
			if (hotText != null && hotText.length() > 0) 
			{
				// The tooltip is hidden first when this table owns it, so it reappears at the new
				// position.
				if (tooltipManager.isOwnedBy(this)) {
					tooltipManager.hide();
				}
				tooltipManager.show(hotText, new Point(screenX + 20, screenY + 20), this, columnWidth);
			} else
				tooltipManager.hide();
	
			// Returns true for any position inside the element, whether or not a tooltip is shown.
			return true;
		}

		// Leaving the element hides the tooltip only when this table owns it.
		if (tooltipManager != null && tooltipManager.isOwnedBy(this)) {
			tooltipManager.hide();
		}

		return false;
	}


	@Override
	public boolean handleAction(RenvaZa renvaza, int kind, int x, int y, 
		String cursor)
	{
		if (isReadOnly()) {
			return false;
		}
	
		if (getCurrentGroup() == null) {
			return false;
		}
		
		boolean needRepaint = false;
		
		// A status line under the pointer takes every kind of action, so no row selection happens
		// there.
		if (statusLine != null && 
			statusLine.contains(x, y))
		{
			needRepaint = statusLine.handleMouse(kind, x, y);
		} else {
			switch (kind)
			{
				case 0:
					needRepaint = needRepaint || super.handleAction(renvaza, kind, x, y, cursor);
	
					break;
	
				case 1:
					needRepaint = needRepaint || super.handleAction(renvaza, kind, x, y, cursor);
					// A release off the status line still ends a press on one of its buttons.
					if (statusLine != null && statusLine.handleMouse(kind, x, y))
						needRepaint = true;
					break;
		
				// Kinds 0 and 1 go to the inherited handling; kind 2 is the row click.
				case 2:	// toggles the selection of the clicked row
					IntBox row = new IntBox(y);
					IntBox pos = new IntBox(x);
					// A click outside any cell goes to the inherited handling and returns its
					// result directly.
					if (!getCellAt(pos, row)) {
						return super.handleAction(renvaza, kind, x, y, cursor);
					}
					int y_ = row.getValue() + scrollY;
					
					Alarm item = currentValues.getAlarm(y_);
					if (item != null)
					{
					
					
						// In history mode the selection is left unchanged, but the row key is
						// still written below.
						if (!hasHistory()) {
							if (isSelected(item)) {
								selection.remove(item);
							} else {
								selection.add(item);
							}
							needRepaint = true;
						} 
	
						if (exprSelectionDestination != null 
							&& exprSelectionDestination.length() > 0) 
						{
							String value = Integer.toString(item.getLimitId()) 
								+ "," + item.getGroup().getName();
								
							// The key is written only when the expression resolves to a single
							// variable reference whose variable exists and reports type 8.
							Vector obj = (Vector)variables.get(exprSelectionDestination);
	
							if (obj != null 
								&& (obj.size() == 1) 
								&& (obj.elementAt(0) instanceof VariableRef)
							) {
								VariableRef tgtRef = (VariableRef)obj.elementAt(0);
								VisuVariable var = RenvaZa.getInstance().getCore()
									.findVariable(tgtRef.getName());
								if (var != null) {
									if (var.getType() == 8) {
										RenvaZa.getInstance().getCore()
											.enqueueWrite(tgtRef.getName(), value, false, true);
									}
								}
							}
						}
					}
					break;
	
				default:
					break;
			}
		}

		if (needRepaint)
		{
			markRedraw();
		}	

		return needRepaint;
	}
	
	@Override
	protected int getItemCount()
	{
		// Items are the scroll bars first, then the status line buttons, matching getItemRect.
		int	count = getScrollBarsSize();
		if (statusLine != null) {
			count += statusLine.getButtonCount();
		}	
		return count;
	}
	
	// Returns the rectangle of an item: scroll bars first, then the status line buttons
	@Override
	protected Rectangle getItemRect(int itemIndex)
	{
		int	pos = getScrollBarsSize();
		
		if (itemIndex < pos)
		{
			// Scrollbars
			return getScrollBarRect(itemIndex);
		}

		// With 2 scroll bars, item 3 becomes button 1 of the status line. Without a status line,
		// indexes past the scroll bars give null.
		itemIndex = itemIndex - pos;
		if (statusLine != null) {
			return statusLine.getButtonRect(itemIndex);
		}	

		return null;
	}

}
