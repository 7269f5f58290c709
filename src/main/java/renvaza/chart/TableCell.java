package renvaza.chart;

import java.util.Hashtable;

import renvaza.loader.VisuLoader;
import renvaza.util.TextBuffer;

/** Table cell element used inside row repeater control.
  */
public class TableCell
{
	protected String text;
	protected ScrollableTable table;
	protected int columnIndex;
	protected int width;
	protected String horizontalAlign = "left";
	protected String verticalAlign = "top";
	protected boolean useColumnAlignment = false;

	/** Constructs cell.
	  */
	public TableCell (String text, int width, int columnIndex, ScrollableTable table, String horizontalAlign,
		String verticalAlign, boolean useColumnAlignment)
	{
		// The text is padded by one space on each side, so getText returns the padded value.
		this.text = " " + text + " ";
		this.table = table;
		this.columnIndex = columnIndex;
		this.width = width;
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
		this.useColumnAlignment = useColumnAlignment;
	}

	/** Returns width of a cell.
	  */
	public int getWidth () { return width; }

	/** Returns text of a cell.
	  */
	public String getText () { return text; }

	/** Sets width of a cell.
	  */
	public void setWidth (int width)
	{
		this.width = width;
	}

	/** Returns horizontal align for this cell.
	  */
	public String getHorizontalAlign () { return horizontalAlign; }

	/** Returns vertical align for this cell.
	  */
	public String getVerticalAlign () { return verticalAlign; }

	/** Returns True if the column's own alignment is used for this cell.
	  */
	public boolean usesColumnAlignment () { return useColumnAlignment; }


	/** Returns the text to display for this cell.
	  */
	public String resolveText (int cellIndex, String value, int rowIndex) 
	{
		// Modes 0 and 3 show the value itself, with percent placeholders expanded. Mode 1 looks up
		// a translation. Any other mode yields an empty string.
		int displayMode = table.getPage().getFileType();
		String retText = "";
		switch (displayMode)
		{
			case 0:
			case 3:
				retText = value;
				if (retText.indexOf("%") >= 0)
				{
					TextBuffer tbf = new TextBuffer();
					table.substituteTextVariables(retText, null, tbf, rowIndex);
					// If expansion produces nothing, the raw value is kept.
					if (tbf.text != null && tbf.text.length() > 0)
						retText = tbf.text;
				}
				break;
			case 1:
				String symbolName;
				String key;
				Hashtable allTranslations = table.getPage().getLanguageTable ();
				Hashtable translations = null;
				String language = VisuLoader.getCurrentLanguage().trim();
				symbolName = table.getPage().getName();
				// The translation key is the lowercased symbol name plus the cell index. For
				// example, "Tab" and 2 give "tab.2".
				key = symbolName.toLowerCase () + "." + cellIndex;
				if (allTranslations != null)
					translations = (Hashtable) (allTranslations.get (language));

				if (translations != null)
					retText = (String) (translations.get (key));
				break;
			default:
				break;
		}
		return retText;
	}
}
