package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.expr.Expression;
import renvaza.expr.TextExpression;
import renvaza.expr.VariableRef;
import renvaza.loader.VisuLoader;
import renvaza.util.StringUtil;
import renvaza.util.VisuAction;

public class RowRepeater extends TableCell {
	private String rowName;
	private String prefix;
	private Vector rows;
	private Hashtable cellsByName = new Hashtable();
	private Vector dataSources;
	private Vector cells = null;
	private DrawContext childRows = null;
	private ColumnSpec rowTemplate = null;
	private int rowOffset = 0;

	public RowRepeater(String text, int width, Vector template_data,
			Vector cell_conditions, String rowname, ColumnSpec rowspec,
			int columnIndex, ScrollableTable table, String horizontalAlign,
			String verticalAlign, boolean useColumnAlignment, int offset,
			String tableVar) {
		super(text, width, columnIndex, table, horizontalAlign, verticalAlign, useColumnAlignment);
		rowName = rowname;
		rowOffset = offset;
		rows = template_data;
		dataSources = cell_conditions;
		rowTemplate = rowspec;
		cells = new Vector();
		prefix = tableVar.toLowerCase();
	}

	/**
	 * Type 0 and type 1 events go to the child rows and report whether a child consumed them.
	 */
	public boolean dispatchEvent(RenvaZa visu, int type, int x, int y,
			String keyname) {
		boolean consumed = false;
		switch (type) {
		case 0:
			if (childRows != null && !consumed) {
				consumed = consumed
						|| childRows.dispatchInput(visu, type, x, y, keyname);
			}
			break;
		case 1:
			if (childRows != null && !consumed) {
				consumed = consumed
						|| childRows.dispatchInput(visu, type, x, y, keyname);
			}
			break;
		case 2:
			if (childRows != null) {
				boolean result = false;
				if (consumed || childRows.dispatchInput(visu, type, x, y, keyname))
					result = true;
			}
			// a release is always reported as not consumed
			consumed = false;
			break;
		}
		return (consumed);
	}
	
	public VisuVariable resolveCell(Vector conditions, int index, Vector vars) {
		VisuVariable var = null;
		
		// A single condition is looked up globally only if its name starts with the index prefix.
		// Otherwise the cell cached at the same index is used, but only when its name matches the
		// condition, ignoring case.
		if (conditions.size() == 1) {
			Expression cond = (Expression)conditions.elementAt(0);
			
			if (cond instanceof VariableRef || cond instanceof TextExpression) {
				String key = ((VariableRef)cond).getName().toLowerCase();

				if (key.startsWith(prefix))
					var = RenvaZa.getInstance().getCore().findVariable(key);
			}

			if (var == null && index < cells.size()) {
				VisuVariable xvar = (VisuVariable)cells.elementAt(index);
				if (xvar != null && cond instanceof VariableRef && xvar.getName().equalsIgnoreCase(((VariableRef)cond).getName()))
					var = xvar;
			}
		} else {
			// With several conditions, vars (when given) receives one entry per condition. A
			// placeholder variable is added wherever no match is found, so positions in vars line
			// up with positions in the condition list.
			for(int i = 0; i < conditions.size(); i++) {
				Expression cond = (Expression)conditions.elementAt(i);

				// Only conditions with the case flag set are resolved. All other conditions get a
				// placeholder in vars.
				if (cond instanceof VariableRef && ((VariableRef)cond).isCaseFlag()) {
					var = RenvaZa.getInstance().getCore().findVariable(((VariableRef)cond).getName().toLowerCase());
					if (var == null && index < cells.size()) {
						VisuVariable xvar = (VisuVariable)cells.elementAt(index);
						if (xvar != null && cond instanceof VariableRef && xvar.getName().equalsIgnoreCase(((VariableRef)cond).getName()))
							var = xvar;
					}
					
					if (var != null && vars != null)
						vars.addElement(var);
					else if (vars != null)
						vars.addElement(new VisuVariable(0,0,0,0,"","",false));
				} else if (vars != null) {
					vars.addElement(new VisuVariable(0,0,0,0,"","",false));
				}
			}
		}

		// In the multi-condition case the result is whatever the last flagged condition resolved
		// to.
		return (var);
	}

	/**
	 * A value comes back only when the cells built for this row hold exactly one element. Any
	 * other count gives null.
	 */
	private String valueAt(int rowNumber) {
		Vector conditions = TableWidget.buildCells(dataSources, rowNumber,
				columnIndex);
		if (conditions != null && conditions.size() == 1) {
			return (conditions.elementAt(0).toString());
		}
		return (null);
	}

	private String substituteIndex(int index, String str) {
		// Both placeholders get the same number, so a name such as "tag_index" with index 3
		// becomes "tag_3". Replacing "index" runs first, so a name that contains "$rowconst$" is
		// still matched by the second replace.
		return (StringUtil.replaceAllText(StringUtil.replaceAllText(str, "index", Integer
				.toString(index)), "$rowconst$", Integer.toString(index)));
	}

	private void layoutRows(VisuVariable template, int dy, Vector lastVals,
			Vector outputValues, Vector additionalArrays, int indx_offset,
			int firstRow, int visibleRows, boolean visibleColumn, boolean create_cells, boolean mergeUpdate, String expression) {
		if (create_cells) {
			for (int i = 0; i < rows.size(); i++) {
				VisuVariable var = (VisuVariable) template.clone();
				String varname = !mergeUpdate ?
					valueAt(i + rowOffset) :
					substituteIndex(i + rowOffset, expression);

				// If no name was derived, the clone keeps the template's name.
				if (varname != null)
					var.setName(varname);
				// Each clone is shifted down by its row number times the row pitch. With origin
				// 100 and dy 20, row 3 lands at 160.
				var.setOriginY(template.getOriginY() + i * dy);
				if (mergeUpdate)
					cellsByName.put(varname, var);
				cells.addElement(var);
			}
		}

		// Only rows from firstRow up to firstRow + visibleRows are laid out, and never
		// past rows.size(). With firstRow 4, visibleRows 3 and 6 rows, rows 4 and 5 are laid
		// out.
		for (int i = firstRow; i < firstRow + visibleRows
				&& i < rows.size(); i++) {
			VisuVariable var = null;
			if (!mergeUpdate)
				var = resolveCell((Vector)rows.elementAt(i), i,null);
			else
				var = (VisuVariable)cellsByName.get(substituteIndex(i + rowOffset, expression));
				
			// A row with no resolved or cached cell gets a fresh clone of the template at its
			// computed position. This clone is not stored in cells.
			if (var == null) {
				var = (VisuVariable) template.clone();
				String varname = !mergeUpdate ?
						valueAt(i + rowOffset) :
						substituteIndex(i + rowOffset, expression);
				
				if (varname != null)
					var.setName(varname);
				var.setOriginY(template.getOriginY() + i * dy);
			}
			
			outputValues.addElement(var);
			
			Vector vertices = new Vector();
			collectTemplateCells(i + rowOffset, dy, vertices);
			for (int j = 0; j < vertices.size(); j++) {
				outputValues.addElement(vertices.elementAt(j));
			}
			RenvaZa.getInstance().getCore().addTableVariables(vertices);
		}
	}

	public void layout(Vector lastVals, Vector outputValues, Vector additionalArrays,
			int indx_offset, int firstRow, int visibleRows,
			boolean visibleColumn) {
		if (visibleColumn) {
			// Cells are only created on the first visible layout, while cells is still empty.
			// Later calls reuse the cells built then; the template cells collected per row are
			// registered with the loader as they are collected, not kept in cells.
			boolean create_cells = (cells.size() == 0);
			// Rows 0 and 1 fix the vertical pitch, so a visible layout needs at least two rows,
			// and both must resolve to a variable.
			VisuVariable firstVar = resolveCell((Vector)rows.elementAt(0), 0,null);
			VisuVariable secondVar = resolveCell((Vector)rows.elementAt(1), 1,null);
			// The pitch is the distance between the first two rows' origins. Origins of 40 and 58
			// give dy 18, so row i sits at 40 + 18 * i.
			layoutRows(firstVar, secondVar.getOriginY()
					- firstVar.getOriginY(), lastVals, outputValues,
					additionalArrays, indx_offset, firstRow, visibleRows,
					visibleColumn, create_cells, false, null);
			for (int i = 0; i < additionalArrays.size(); i++) {
				// Each name in additionalArrays is a pattern. It is filled with rowOffset and
				// rowOffset + 1 to find two neighbouring variables, and their origins give the pitch
				// for that pattern.
				String lwr = additionalArrays.elementAt(i).toString().toLowerCase();
				String myName = StringUtil.replaceAllText(StringUtil.replaceAllText(lwr,
						"index", Integer.toString(rowOffset)), "$rowconst$",
						Integer.toString(rowOffset));
				
				VisuVariable var1 = RenvaZa.getInstance()
						.getCore().findVariable(myName.toLowerCase());
				String nextName = StringUtil.replaceAllText(StringUtil.replaceAllText(
						lwr, "index", Integer.toString(rowOffset + 1)),
						"$rowconst$", Integer.toString(rowOffset + 1));
				VisuVariable var2 = RenvaZa.getInstance()
						.getCore().findVariable(nextName.toLowerCase());
				// Merge mode is passed here, so cells are keyed by their substituted name in
				// cellsByName and can be looked up again when rows are laid out.
				layoutRows(var1, var2.getOriginY()
						- var1.getOriginY(), lastVals, outputValues,
						additionalArrays, indx_offset, firstRow, visibleRows,
						visibleColumn, create_cells, true, lwr);
			}
			// Every cell created above is registered with the loader in one batch, after all
			// patterns have been processed.
			RenvaZa.getInstance().getCore().addTableVariables(cells);
		}
	}

	public void applyStyles(Hashtable visuStyles, Hashtable variableTypes) {
		for (int i = 0; i < rows.size(); i++) {
			Vector rs = (Vector) rows.elementAt(i);
			for (int j = 0; j < rs.size(); j++) {
				if (!(rs.elementAt(j) instanceof Hashtable)) {
					Expression expr = (Expression) rs.elementAt(j);
					if (expr instanceof VariableRef
							|| expr instanceof TextExpression) {
						VisuVariable var = RenvaZa.getInstance().getCore()
								.findVariable(
										((VariableRef) expr).getName()
												.toLowerCase());
						if (var != null) {							
							var.addListener(table);
						}
					}
				}
			}
		}
	}
	
	private void collectCells(String key, int i, int heightY, Vector vertices) {
		VisuVariable var;
		
		Vector vars = new Vector();
		Vector alist = (Vector) rowTemplate.variables.get(key);
		
		var = resolveCell(TableWidget.buildCells(
				alist, i, columnIndex), i, vars);
		
		// When the row's own key cells do not resolve, the first child row's cells act as the
		// template. Their clones are renamed and moved down by (i - rowOffset) rows of heightY
		// each.
		if (var == null) {
			vars.removeAllElements();
			var = resolveCell((Vector) childRows.getElement(0).variables
				.get(key), 0, vars);
			if (var != null) {
				Vector cs = TableWidget.buildCells(alist, i,
						columnIndex);
				if (cs != null && cs.size() == 1) {
					VisuVariable xvar = (VisuVariable) var.clone();
					xvar.setName(cs.elementAt(0).toString());
					xvar.setOriginY(var.getOriginY()
							+ (i - rowOffset) * heightY);
					vertices.addElement(xvar);
				} else if (cs != null && cs.size() > 1 && vars.size() == cs.size()) {
					for(int xi=0; xi<cs.size(); xi++) {
						Expression cond = (Expression) cs.elementAt(xi);
						if (cond instanceof VariableRef && ((VariableRef)cond).isCaseFlag()) {
							VisuVariable xvar = (VisuVariable) ((VisuVariable)vars.elementAt(xi)).clone();
							xvar.setName(cond.toString());
							xvar.setOriginY(((VisuVariable)vars.elementAt(xi)).getOriginY() + (i-rowOffset)*heightY);
							vertices.addElement(xvar);
						}
					}
				}
			}
		} else
			vertices.addElement(var);
	}
	
	/**
	 * The expression keys of a cell template element in ColumnSpec field order; the first is the
	 * text-display key, which expand fills from the column's data row. Unset keys are null. The
	 * zoom expression is left out, because its operand list ends in a placeholder table.
	 */
	private static String[] expressionKeys(ColumnSpec spec) {
		return new String[] {spec.textDisplay, spec.textVarGain, spec.textVarOffset,
			spec.exprAngle, spec.exprBottom, spec.exprInvisible, spec.exprLeft,
			spec.exprLowerBound, spec.exprRight, spec.exprScale, spec.exprTapVar,
			spec.exprToggleColor, spec.exprToggleVar, spec.exprTop, spec.exprUpperBound,
			spec.exprXpos, spec.exprYpos, spec.exprInputDisabled, spec.exprTooltipDisplay,
			spec.exprTextFlags, spec.exprTextColor, spec.exprFontHeight, spec.exprFontFlags,
			spec.exprFontName, spec.exprLineWidth, spec.exprFillColor, spec.exprFillColorAlarm,
			spec.exprFrameColor, spec.exprFrameColorAlarm, spec.exprFillFlags,
			spec.exprFrameFlags};
	}

	private void collectTemplateCells(int i, int heightY, Vector vertices) {
		// There is nothing to collect without a child row template.
		if (!hasChildren())
			return;
		
		// The keys are visited in a fixed order, so vertices keep the same column order for every
		// row. The text-display key is not collected here; layoutRows takes it from the data rows.
		String[] keys = expressionKeys(rowTemplate);
		for (int k = 1; k < keys.length; k++) {
			if (keys[k] != null && rowTemplate.variables.get(keys[k]) != null)
				collectCells(keys[k], i, heightY, vertices);
		}
	}

	public void expand(ScrollableTable table, int offSet, int slotCount) {
		// Each call replaces the child rows completely. There is one cloned template per slot,
		// numbered from offSet.
		childRows = new DrawContext();
		for (int i = offSet; i < offSet + slotCount; i++) {
			ColumnSpec spec = (ColumnSpec) rowTemplate.clone();
			spec.setPage(childRows);
			String[] keys = expressionKeys(spec);
			// The text-display list is rebuilt from the data row for this slot, not from the
			// template's own list. Row i - offSet supplies the data for table index i.
			if (keys[0] != null) {
				spec.variables.remove(keys[0]);
			}
			Vector alist = TableWidget.buildCells((Vector) rows
					.elementAt(i - offSet), i, columnIndex);
			if (keys[0] != null)
				spec.variables.put(keys[0], alist);

			// The other keys rebuild the template's own list for index i. The old list is removed
			// first so the rebuilt list takes its place under the same key.
			for (int k = 1; k < keys.length; k++) {
				if (keys[k] != null && spec.variables.get(keys[k]) != null) {
					alist = (Vector) spec.variables.remove(keys[k]);
					alist = TableWidget.buildCells(alist, i, columnIndex);
					spec.variables.put(keys[k], alist);
				}
			}

			childRows.addElement(spec);
			childRows.setParent(table.getPage().getParent());
		}
	}

	public boolean hasChildren() {
		// This is true once a row template was given, even before expand has created childRows.
		// That is why callers also test childRows for null.
		return (childRows != null || rowTemplate != null);
	}

	public void paintRows(ScrollableTable table, Graphics g,
			VisuLoader loader, GroupElement tileAlloc, Rectangle tileVector[],
			Point offset, int rows_height, int idx_offset, int iter_rows,
			int total_rows, boolean bound, int selectedRow, boolean columnSelected,
			boolean forceSelectColumn, boolean forceSelectRow, Color frameColor,
			boolean thickFrame, int repeatIndex) {
		SimpleElement model = null;
		SimpleElement selection = null;
		boolean selectCell = !forceSelectColumn	&& !forceSelectRow;
		int x = offset.x, y = offset.y;
		Rectangle vr = table.bodyBounds;
		Rectangle rng = table.scaleRect(vr.x, vr.y, vr.width - 2, vr.height - 2);

		// The plain model is only needed when rows are drawn as text cells instead of as child
		// widgets.
		if (!hasChildren() || childRows == null) {
			x = offset.x;
			y = offset.y;

			model = table.createModel();
			model.setShapeType(1);
			model.applyAttribute("has-frame-color", "true");
			model.applyAttribute("has-inside-color", "true");
		}

		if (bound && iter_rows > 0) {
			// Any scale other than 1 on either axis moves the cell box down by one pixel.
			boolean big = (ColumnSpec.scaleX != 1 || ColumnSpec.scaleY != 1);
			g.setColor(ScrollableTable.FACE_COLOR);
			ColumnSpec.drawButtonAt(g, x + 1, y + (big ? 1 : 0), width - 1,
					rows_height, false);
			Rectangle bnd = table.scaleRect(x, y, width - 1, rows_height);
			// The header text is evaluated for the index after the table's current row count plus
			// repeatIndex. An empty result falls back to the raw text.
			String evaluated = resolveText(this.table.getRowCount()
					+ repeatIndex + 1, text, repeatIndex);
			if (evaluated.length() == 0)
				evaluated = text;
			
			if (useColumnAlignment && hasChildren() && childRows != null)
				childRows.getElement(0).drawTextWithFormat(g, loader,
						new Rectangle(x, y, width - 1, rows_height), evaluated);
			else
				this.table.drawText(g, evaluated, bnd, table
						.getSelectionColor(), false, false, null, null, null);
			y += rows_height;
		}

		if (hasChildren() && childRows != null) {
			// Every child is first parked at the view origin as a 1 by 1 rectangle. Only children
			// that are drawn in the loop below get their real bounds.
			for (int i = 0; i < childRows.getElementCount(); i++) {
				BoundedWidget chd = (BoundedWidget)childRows.getElement(i);
				chd.setRect(new Rectangle(rng.x, rng.y, 1, 1));
			}
		}

		// Rows are drawn from idx_offset for at most iter_rows rows, and never past total_rows.
		// For child widgets, row i uses child i.
		for (int i = idx_offset; i < iter_rows + idx_offset && i < total_rows; i++) {
			// A cell is drawn selected if it is in the selected row while whole rows are selected,
			// in the selected column while whole columns are selected, or in both the selected row
			// and column while neither is forced.
			boolean renderSelection = (i == selectedRow && forceSelectRow)
					|| (columnSelected && forceSelectColumn)
					|| (i == selectedRow && columnSelected && selectCell);

			// for nested widgets simply retranslate and recompute positions
			if (hasChildren() && childRows != null) {
				BoundedWidget w = (BoundedWidget) childRows.getElement(i);
				w.setRect(new Rectangle(x, y, width + 1, rows_height + 1));

				ColumnSpec.setClipRect(rng);
				if (renderSelection && thickFrame) {
					w.applyAttribute("line-width", "2");
					selection = (SimpleElement) w.clone();
					selection.setColorByIndex(frameColor, 3);
					selection.setPage(table.getPage());
				}
				w.drawElement(g, loader, tileAlloc, tileVector);
				ColumnSpec.setClipRect(null);

				// The line width is reset after drawing so a thick selection frame does not carry
				// over to the next paint.
				w.applyAttribute("line-width", "1");
			} else {
				model.setRect(new Rectangle(x, y, width + 1, rows_height + 1));

				String text = "";
				Expression result = null;
				try {
					result = VisuAction.evaluate((Vector)rows.elementAt(i));
					
					if (result.getObject() != null)
						text = result.getObject().toString();
					else if (result instanceof VariableRef)
						// obtain the cell text
						text = ((VisuVariable)cells.elementAt(i)).getValue();
				} catch(Exception e) {
					e.printStackTrace(System.out);
				}
				// The text is padded with one space on each side.
				model.applyAttribute("text-format", " " + text + " ");
				ColumnSpec.setClipRect(rng);
				if (renderSelection) {
					model.setColorByIndex(frameColor, 0);
					if (thickFrame)
						model.applyAttribute("line-width", "2");
					selection = (SimpleElement) model.clone();
					selection.setPage(table.getPage());
				} else {
					model.setColorByIndex(Color.white, 0);
					model.applyAttribute("line-width", "1");
				}
				model.drawElement(g, loader, tileAlloc, tileVector);
				ColumnSpec.setClipRect(null);
			}
			y += rows_height;
		}
		// The selection is drawn last, so its frame lies on top of the neighbouring rows.
		if (selection != null) {
			ColumnSpec.setClipRect(rng);
			selection.drawElement(g, loader, tileAlloc, tileVector);
			ColumnSpec.setClipRect(null);
		}

		// Moving offset.x on by this column's width positions the next column.
		offset.x += width;
	}

	@Override
	public Object clone() {
		return new Object();
	}
}
