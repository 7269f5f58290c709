/*
 * Table control built on ScrollableTable whose columns are RowRepeater objects. Each column's cell
 * expressions come from a column variable and are expanded per row by buildRowValues and
 * buildCells, which substitute row and column placeholders. drawElement maps the clip into screen
 * space, paints a row-number column, and asks each visible column to paint its rows; the first
 * paint triggers onScrollChanged, which lays out the visible rows and registers the widget as a
 * variable listener. handleAction hit-tests through getCellAt, forwards events to the hit column,
 * and queues writes of the selected column and row.
 */
package renvaza.chart;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.RenvaZa;
import renvaza.expr.Constant;
import renvaza.expr.Expression;
import renvaza.expr.Operator;
import renvaza.expr.VariableRef;
import renvaza.loader.VisuLoader;
import renvaza.util.IntBox;
import renvaza.util.StringUtil;
import renvaza.util.VisuAction;

/**
 * Web Visu table control.
 */
public class TableWidget extends ScrollableTable
{
	/** Variable receiving the selected column. */
	protected String xSelectionExpr;
	/** Variable receiving the selected row. */
	protected String ySelectionExpr;
	/** Name of the table variable. */
	protected String tableVar;
	/** Name of the column variable. */
	protected String columnVar;
	/** Index of the first row. */
	protected int lowerBound;
	/** Index of the first column. */
	protected int lowerColumnBound;
	
	/** Current selection row of the selection. */
	protected int selectedCellRow;
	/** Current selection column of the selection. */
	protected int selectedCellColumn;
	/** Should only the column be selected? */
	protected boolean forceSelectColumn;
	/** Should only the row be selected? */
	protected boolean forceSelectRow;

	/** Row values filled by the column layout. */
	protected Vector rowValues = new Vector();
	/** List of cell variables. */
	protected Vector outputValues = new Vector();
	/** Additional variables. */
	protected Vector additionalArrays = new Vector();
	/** Triggers the initial layout on the first paint. */
	boolean firstPaint = true;

	/**
	 * Constructs a table widget.
	 */
	public TableWidget (DrawContext parent)
	{
		super (parent);
		forceSelectColumn = false;
		forceSelectRow = false;
		lowerBound = 0;
		lowerColumnBound = 0;
		// -1 in both selection fields means no cell is selected; handleAction then writes -1 to
		// the selection variables.
		selectedCellRow = -1;
		selectedCellColumn = -1;
	}

	@Override
	public void updateVariables (Hashtable imageTable, Hashtable parents)
	{
		// Column styles are applied after the base class has updated its own variables.
		super.updateVariables (imageTable, parents);
		for (int i=0; i<columnCount; i++)
		{
			RowRepeater r = getColumn(i);
			r.applyStyles (imageTable, parents);
		}
	}

	/**
	 * Clones the table.
	 * @return Clone of this table.
	 */
	@Override
	public Object clone()
	{
		// rowValues, outputValues and firstPaint are not copied, so the clone starts with empty
		// vectors and lays itself out on its first draw; additionalArrays gets its own vector, so
		// adding to one list leaves the other unchanged.
		TableWidget table = new TableWidget (null);
		table.tableVar = tableVar;
		table.xSelectionExpr = xSelectionExpr;
		table.ySelectionExpr = ySelectionExpr;
		table.columnVar = columnVar;
		table.lowerBound = lowerBound;
		table.selectedCellRow = selectedCellRow;
		table.selectedCellColumn = selectedCellColumn;
		table.forceSelectColumn = forceSelectColumn;
		table.forceSelectRow = forceSelectRow;
		table.lowerColumnBound = lowerColumnBound;
		table.additionalArrays = (Vector) additionalArrays.clone();
		this.copyInto (table);
		copyTo ((BoundedWidget)table);
		copyTo ((ColumnSpec) table);
		return table;
	}

	@Override
	public void onScrollChanged (int axis, int delta)
	{
		try
		{
			// Both vectors are cleared and refilled by the column layouts, so they hold only
			// values for the current scroll window.
			rowValues.removeAllElements();
			outputValues.removeAllElements();
			for (int i=0; i<columnCount; i++)
			{
				// Every column is laid out, but only those in the horizontal window are flagged
				// visible; e.g. scrollX 2 with 3 visible columns marks columns 2, 3 and 4.
				boolean visibleColumn = true;
				if (i < scrollX || i >= scrollX + visibleColumnCount)
					visibleColumn = false;
				RowRepeater r = getColumn(i);
				r.layout (rowValues, outputValues, additionalArrays, axis, scrollY, visibleRowCount,
					visibleColumn);
			}
			// Re-registers as a variable listener after each relayout; an exception anywhere in
			// the block is swallowed, leaving whatever the vectors held at that point.
			RenvaZa renvaZa = RenvaZa.getInstance();
			VisuLoader loader = renvaZa.getCore();
			loader.addVariableListener(this);
		}
		catch (Exception e)
		{
		}
	}

	public void collectValues (Vector varSet)
	{
		// Appends in order whatever the last onScrollChanged collected; the caller's vector is
		// extended, not cleared.
		for (int i=0; i<outputValues.size(); i++)
		{
			Object obj = outputValues.elementAt(i);
			varSet.addElement (obj);
		}
	}

	@Override
	public void drawElement (Graphics graphics, VisuLoader parent, GroupElement varTable,
		Rectangle dirtyRects[])
	{
		// Colors, access and visibility come from the expressions, as for the other elements; the
		// hit test needs the visible flag set here.
		if (varTable == null)
			updateAppearance(parent);
		Shape origClip = graphics.getClip();
		Rectangle clipBounds = getClipBounds().getBounds();
		// The clip bounds are mapped through zoom and offset. For example, x = 100 with logicalWidth
		// 2, pixelWidth 1 and offsetX 10 gives sx = 210.
		int sx = (int) (clipBounds.x * logicalWidth / pixelWidth + offsetX);
		int sy = (int) (clipBounds.y * logicalHeight / pixelHeight + offsetY);
		// The end corner is mapped the same way, and the clip size is the difference of the two
		// mapped corners.
		int ex = (int) ((clipBounds.x + clipBounds.width) * logicalWidth / pixelWidth + offsetX);
		int ey = (int) ((clipBounds.y + clipBounds.height) * logicalHeight / pixelHeight + offsetY);
		Rectangle fullClip = new Rectangle (sx, sy, ex-sx, ey-sy);
		graphics.setClip (fullClip.x, fullClip.y, fullClip.width, fullClip.height);
		updateLayout();
		graphics.setColor (FACE_COLOR);
		drawButtonAbsolute (graphics, fullClip.x, fullClip.y, fullClip.width - 1,
			fullClip.height - 1, false);
		graphics.setColor (frameColor);
		// Narrowed by two pixels so the body drawing stays inside the frame just painted.
		graphics.setClip (fullClip.x, fullClip.y, fullClip.width - 2,
			fullClip.height - 2);
		// Screen origin of the body, inset by 2 for the frame.
		int rx = roundHalfAway((bodyBounds.x * logicalWidth / pixelWidth + offsetX)) + 2;
		int ry = roundHalfAway((bodyBounds.y * logicalHeight / pixelHeight + offsetY)) + 2;
		// FIRST_COLUMN_WIDTH is the unzoomed width of the row-number column. It is used in the
		// paint offset and in getItemRect too.
		int columnWidth = FIRST_COLUMN_WIDTH;
		int rowHeight = rowSize;
		// Cell paint offset in pixels; dropped to 0 when the zoom enlarges, that is, when
		// logicalWidth exceeds pixelWidth.
		int correction = 2;

		if (logicalWidth != 1.0 || pixelWidth != 1.0)
		{
			// Floored after scaling, e.g. rowSize 20 with logicalHeight 3 and pixelHeight 2 gives
			// 30.
			columnWidth = (int) (Math.floor (FIRST_COLUMN_WIDTH * (logicalWidth / pixelWidth)));
			rowHeight = (int) (Math.floor (rowSize * (logicalHeight / pixelHeight)));
			if (logicalWidth > pixelWidth)
				correction = 0;
		}

		if (hasFirstColumn)
		{
			graphics.setColor (FACE_COLOR);
			if (hasFirstRow)
				drawButtonAbsolute (graphics, rx, ry, columnWidth, rowHeight, false);
		    // Row labels are lowerBound + i + scrollY, e.g. lowerBound 1, scrollY 5 and i 0 gives
		    // "6"; the loop stops at the first row past rowCount.
		    for (int i=0; i<visibleRowCount; i++)
			{
				if (i + scrollY < rowCount)
				{
					graphics.setColor (FACE_COLOR);
					drawButtonAbsolute (graphics, rx, ry + (i+(hasFirstRow ? 1 : 0))*rowHeight, columnWidth, rowHeight, false);
					drawText (graphics, Integer.toString(lowerBound + i + scrollY),
						new Rectangle (rx, ry + (i+(hasFirstRow ? 1 : 0))*rowHeight, columnWidth, rowHeight),
						fontColor, true, false, null, null, null);
				}
				else
					break;
			}
		}

		// Unzoomed body coordinates, using FIRST_COLUMN_WIDTH rather than the scaled columnWidth;
		// paintRows receives this offset.
		Point offset = new Point (bodyBounds.x + (hasFirstColumn ? 1 : 0)*FIRST_COLUMN_WIDTH + correction,
			bodyBounds.y + correction);
		for (int i=scrollX; i<scrollX + visibleColumnCount && i < columnCount; i++)
		{
			RowRepeater r = getColumn(i);
			// The selected column is compared against the column i, so only that column draws
			// the selected cell.
			r.paintRows (this, graphics, parent, varTable, dirtyRects,
				offset, rowSize, scrollY, visibleRowCount, rowCount, hasFirstRow,
				selectedCellRow, selectedCellColumn == i, forceSelectColumn, forceSelectRow,
				selectionColor, drawSelectedFrame, i);
		}
		// The base class draws after the cells, so it paints over them.
		super.drawElement (graphics, parent, varTable, dirtyRects);

		// The clip is restored before onUpdate and the first layout run.
		graphics.setClip (origClip);
		onUpdate();

		if (firstPaint)
		{
			// Runs only after the first frame is drawn, so that frame uses whatever the column
			// vectors held before layout.
			onScrollChanged (0, 0);
			firstPaint = false;
		}
	}

	@Override
	public void applyAttribute (java.lang.String name, java.lang.String value)
	{
		// Names match ignoring case; boolean attributes become true only for the text "true" in
		// any case, and non-numeric integer attributes throw NumberFormatException; unrecognised
		// names go to the base class.
		if (name.equalsIgnoreCase ("has-force-select-column"))
			forceSelectColumn = (new Boolean (value)).booleanValue();
		else if (name.equalsIgnoreCase ("has-force-select-row"))
			forceSelectRow = (new Boolean (value)).booleanValue();
		else if (name.equalsIgnoreCase ("lower-bound"))
			lowerBound = (new Integer (value)).intValue();
		else if (name.equalsIgnoreCase ("lower-column-bound"))
			lowerColumnBound = (new Integer (value)).intValue();
		else if (name.equalsIgnoreCase ("expr-x-selection"))
			xSelectionExpr = value;
		else if (name.equalsIgnoreCase ("expr-y-selection"))
			ySelectionExpr = value;
		else if (name.equalsIgnoreCase ("expr-table-var"))
			tableVar = value;
		else if (name.equalsIgnoreCase ("expr-column-var"))
			columnVar = value;
		else if (name.equalsIgnoreCase ("additional-array"))
		{
			// The value is skipped only when it equals the attribute name exactly, case included.
			if (!name.equals (value))
				additionalArrays.addElement (value);
		}
		else
			super.applyAttribute (name, value);
	}

	public void addColumn (String columnSymbol, int columnWidth,
		ColumnSpec columnSpec, String horizontalAlign, String verticalAlign,
			boolean useColumnAlignment)
	{
		// remove consumes the entry, so columnVar, lowerBound and rowCount must be set before each
		// call; if the entry is absent, buildRowValues catches each row's failure and the column
		// gets an empty row list.
		Vector ftable = (Vector) (variables.remove (columnVar));
		Vector rVals = buildRowValues (ftable, lowerBound, rowCount, columnCount);
		super.addColumn (new RowRepeater (columnSymbol, columnWidth, rVals, ftable, 
			columnVar, columnSpec, columnCount, this, horizontalAlign, verticalAlign, useColumnAlignment,
			lowerBound, tableVar));
	}

	@Override
	public boolean handleAction (RenvaZa parent, int eventType, int x, int y, String decoded) 
	{
		// Read-only tables handle no events.
		if (isReadOnly())
			return false;

		boolean done = false;

		switch (eventType)
		{
			case 0:
				// getCellAt updates selectedCellColumn and selectedCellRow as a side effect. A miss
				// falls back to the base handler, for example for the scroll bars.
				IntBox inbY2 = new IntBox(y);
				if (!getCellAt (new IntBox(x), inbY2))
					return super.handleAction (parent, eventType, x, y, decoded);

				// The base handler runs first; the column sees the event only if the base did not
				// handle it and the column has children.
				done = super.handleAction (parent, eventType, x, y, decoded);
				try
				{
					// A selectedCellColumn of -1 makes getColumn throw. The catch below absorbs
					// this, and the selection variables are then not written.
					RowRepeater r = getColumn(selectedCellColumn);
					if (r.hasChildren() && !done)
						done = done || r.dispatchEvent (parent, eventType, x, y, decoded);
					// Forcing only column selection clears the row, and forcing only row selection
					// clears the column; with both or neither set, both are kept.
					if (forceSelectColumn && !forceSelectRow)
						selectedCellRow = -1;
					else if (!forceSelectColumn && forceSelectRow)
						selectedCellColumn = -1;
					String xSelection = null;
					String ySelection = null;
					// Each selection expression names an entry in variables, and its first item
					// names the variable to write; a null name skips that write.
					if (xSelectionExpr != null)
						xSelection = VisuAction.firstItemName ((Vector)(variables.get(xSelectionExpr)));
					if (ySelectionExpr != null)
						ySelection = VisuAction.firstItemName ((Vector)(variables.get(ySelectionExpr)));
					VisuLoader loader = RenvaZa.getInstance().getCore();

					if (xSelection != null)
					{
						// Absolute column plus lowerColumnBound, e.g. column 4 with
						// lowerColumnBound 1 writes "5".
						if (selectedCellColumn != -1)
							loader.enqueueWrite (xSelection, Integer.toString (selectedCellColumn + lowerColumnBound),
								false, true);
						else
							loader.enqueueWrite (xSelection, Integer.toString (-1), false, true);
					}
					if (ySelection != null)
					{
						if (selectedCellRow != -1)
							loader.enqueueWrite (ySelection, Integer.toString (selectedCellRow + lowerBound),
								false, true);
						else
							loader.enqueueWrite (ySelection, Integer.toString (-1), false, true);
					}
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					if (RenvaZa.debug)
						System.out.println (e.toString());
				}
				break;
			// This event type is only forwarded to the hit column; the selection variables are not
			// written.
			case 1:
				IntBox inbY4 = new IntBox(y);
				if (!getCellAt (new IntBox(x), inbY4))
					return super.handleAction (parent, eventType, x, y, decoded);

				done = super.handleAction (parent, eventType, x, y, decoded);
				try
				{
					RowRepeater r = getColumn(selectedCellColumn);
					if (r.hasChildren() && !done)
						done = done || r.dispatchEvent (parent, eventType, x, y, decoded);
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					if (RenvaZa.debug)
						System.out.println (e.toString());
				}
				break;
			case 2:
				// Unlike the other event types, a hit here never reaches the base handler; the
				// column receives the event whenever it has children.
				IntBox inbY = new IntBox(y);
				if (!getCellAt (new IntBox(x), inbY))
					return super.handleAction (parent, eventType, x, y, decoded);

				// Guards getColumn against the -1 no-column value.
				if (selectedCellColumn != -1)
				{
					try
					{
						RowRepeater r = getColumn(selectedCellColumn);
						if (r.hasChildren())
							getColumn(selectedCellColumn).dispatchEvent (parent,
								eventType, x, y, decoded);
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						if (RenvaZa.debug)
							System.out.println (e.toString());
					}
				}

				if (forceSelectColumn && !forceSelectRow)
					selectedCellRow = -1;
				else if (!forceSelectColumn && forceSelectRow)
					selectedCellColumn = -1;
				String xSelection = null;
				String ySelection = null;
				if (xSelectionExpr != null)
					xSelection = VisuAction.firstItemName ((Vector)(variables.get(xSelectionExpr)));
				if (ySelectionExpr != null)
					ySelection = VisuAction.firstItemName ((Vector)(variables.get(ySelectionExpr)));
				{
					VisuLoader loader = RenvaZa.getInstance().getCore();
					if (xSelection != null)
					{
						if (selectedCellColumn != -1)
							loader.enqueueWrite (xSelection, Integer.toString (selectedCellColumn + lowerColumnBound),
								false, true);
						else
							loader.enqueueWrite (xSelection, Integer.toString (-1), false, true);
					}
					if (ySelection != null)
					{
						if (selectedCellRow != -1)
							loader.enqueueWrite (ySelection, Integer.toString (selectedCellRow + lowerBound),
								false, true);
						else
							loader.enqueueWrite (ySelection, Integer.toString (-1), false, true);
					}
					// Reported handled whenever the hit test succeeded, even with nothing to
					// write.
					done = true;
				}
				break;
			default:
				break;
		}
		return done;
	}

	public void refreshEntries()
	{
		// Only columns with children are expanded, over rows starting at lowerBound for rowCount
		// rows.
		for (int i=0; i<columnCount; i++)
		{
			RowRepeater r = getColumn(i);
			if (r.hasChildren())
				r.expand (this, lowerBound, rowCount);
		}
	}

	public boolean isSelectable () { return true; }

	@Override
	public void reset()
	{
		// Clearing the scroll offset makes the next layout start again from the top.
		scrollY = 0;
		// Layout is recomputed before the rows are collected again.
		updateLayout();
		onScrollChanged (0, 0);
	}

	/** Updates the selected cell from the visible cell coordinates.
	  */
	@Override
	protected boolean getCellAt (IntBox x, IntBox y)
	{
		// After the base test, the boxes hold the visible column and row, or -1.
		if (!super.getCellAt (x, y))
			return false;
		// The visible column x becomes an absolute column in selectedCellColumn, and the visible
		// row y becomes an absolute row in selectedCellRow.
		if (x.getValue() != -1)
			selectedCellColumn = x.getValue() + scrollX;
		else
			selectedCellColumn = -1;
		if (y.getValue() != -1)
			selectedCellRow = y.getValue() + scrollY;
		else
			selectedCellRow = -1;
		if (selectedCellRow >= rowCount)
			selectedCellRow = -1;
		return true;
	}

	/** Builds the expressions of one cell by replacing the row and column placeholders.
	  */
	public static Vector buildCells (Vector symbVars, int currentRow,
		int currentColumn)
	{
		Vector values = new Vector();
		for (Enumeration e = symbVars.elements(); e.hasMoreElements();)
		{
			Expression exp = (Expression) (e.nextElement());
			int itemType = exp.getType();
			// Lower-cased first, so placeholders and words are matched in lower case.
			String expStr = exp.toString().toLowerCase();
			if (itemType == 3)
			{
				String origExpression = new String (expStr);
				// currentColumn -1 leaves column placeholders in place.
				expStr = StringUtil.replaceAllText (expStr, "$rowconst$", 
					Integer.toString (currentRow));
				if (currentColumn != -1)
					expStr = StringUtil.replaceAllText (expStr, "$colconst$", 
						Integer.toString (currentColumn));
				// Replaced placeholders give a constant if the result is an integer
				if (!origExpression.equals (expStr))
				{
					try
					{
						Integer.parseInt (expStr);
						values.addElement (new Constant (expStr));
					}
					catch (Exception e2)
					{
						values.addElement (new VariableRef (expStr, true, true));
					}
					continue;
				}
			}
		 	// Otherwise "index" is replaced by the row number and, when a column is given, "colnr"
		 	// by the column number.
		 	String replaced = StringUtil.replaceWords (expStr, "index", Integer.toString (currentRow), true);
			String colNr = Integer.toString (currentColumn);
			if (currentColumn != -1)
				replaced = StringUtil.replaceWords (replaced, "colnr", colNr, true);
			// Types 0 to 3 each produce one expression; any other type is dropped from the result.
			switch (itemType)
			{
				case 0:
					values.addElement (new Constant (replaced));
					break;
				case 1:
					values.addElement (new Operator (replaced));
					break;
				case 2:
				case 3:
					values.addElement (new VariableRef (replaced));
					break;
				default:
					break;
			}
		}
		return values;
	}

	/** Constructs vector of cell expressions for each row.
	  * @param column Expressions of the column
	  * @param minRange First row index
	  * @param count Number of rows
	  * @return List vector
	  */
	private Vector buildRowValues (Vector column, int minRange, int count, int columnCount)
	{
		Vector values = new Vector();
		// One cell vector per row from minRange to minRange + count - 1, with column -1; a row
		// that throws is skipped, so the result can be shorter than count.
		for (int i=minRange; i<minRange + count; i++)
		{
			try
			{
				values.addElement (buildCells (column, i, -1));
			}
			catch (Exception e)
			{
				if (RenvaZa.debug)
					System.out.println (e.toString ());
			}
		}
		return values;
	}

	/** Returns visible count of items.
	  */
	@Override
	protected int getItemCount () 
	{ 
		// Scroll bars come first, then the visible cells; the row window loses one row when a
		// horizontal bar exists and the column window loses one column when a vertical bar exists.
		// Example: 2 bars, 6 visible rows, 20 rows, 4 columns and no scrolling gives 2 + 5 * 3 =
		// 17.
		return (getScrollBarsSize() + Math.min ((horizontalScrollBar != null ? visibleRowCount - 1 : visibleRowCount), rowCount - scrollY) *
			Math.min ((verticalScrollBar != null ? columnCount - 1 : columnCount),
			columnCount - scrollX));
	}

	@Override
	protected Rectangle getItemRect (int index)
	{
		int scrollSize = getScrollBarsSize();
		if (index < scrollSize)
			return getScrollBarRect (index);

		index -= scrollSize;
		int rowCount2 = Math.min ((horizontalScrollBar != null ? visibleRowCount - 1 : visibleRowCount), rowCount - scrollY);
		int columnCount2 = Math.min ((verticalScrollBar != null ? columnCount - 1 : columnCount),
			columnCount - scrollX);
		Rectangle rect = null;
		// An empty window gives null.
		if (rowCount2 == 0 || columnCount2 == 0)
			return rect;
		// Cells are numbered column by column, e.g. index 7 with 5 rows is row 2 of column 1.
		int row = index % rowCount2;
		int column = index / rowCount2;
		rect = (Rectangle) (bodyBounds.clone());
		rect.x += (hasFirstColumn ? FIRST_COLUMN_WIDTH : 0);
		// x is the sum of the widths of the preceding visible columns, in unzoomed body
		// coordinates.
		for (int i=0; i<column; i++)
			rect.x += getColumn(i + scrollX).getWidth();
		rect.width = getColumn(column + scrollX).getWidth();
		rect.y += (hasFirstRow ? rowSize : 0) + row*rowSize;
		rect.height = rowSize;
		return rect;
	}
}
