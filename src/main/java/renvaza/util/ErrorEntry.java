package renvaza.util;

import java.awt.Dimension;
import java.util.Hashtable;

import renvaza.RenvaZa;

/**
 * Holds text settings per name, name/value pairs and the relative
 * bounds of a panel.
 */
public class ErrorEntry
{
	/**
	 * Key of the default entry. A name that trims and lowercases to this key reaches the default
	 * entry too.
	 */
	private static final String DEFAULT_KEY = "__default__";
	
	// Panel dimensions
	private int widthPercent = 100;
	private int heightPercent = 100;
	private int leftPercent = 0;
	private int topPercent = 0;
	// Name/value pairs
	private Hashtable values = new Hashtable();
	// Style entries, contains the default entry
	private Hashtable entries = new Hashtable();
	
	/**
	 * The default entry exists from construction on and is never removed, so findEntry never
	 * returns null.
	 */
	public ErrorEntry() 
	{
		// Create default style entry
		entries.put(DEFAULT_KEY, new StyleEntry());
	}
	
	/** 
	 * Set the html file of the entry with the given name (null: default entry).
	 */
	public void setHtmlFile(String name, String htmlFile)
	{
		if (name == null) {
			findEntry(DEFAULT_KEY, false).htmlFile = htmlFile;
		} else {
			// A non-null name creates its entry on first use; names are trimmed and lowercased.
			findEntry(name, true).htmlFile = htmlFile;
		}
	}
	
	/** 
	 * Set the default text of the entry with the given name (null: default entry).
	 */
	public void setDefaultText(String name, String defaultText)
	{
		if (name == null) {
			findEntry(DEFAULT_KEY, false).defaultText = defaultText;
		} else {
			findEntry(name, true).defaultText = defaultText;
		}
	}
	
	/** 
	 * Set the status text of the entry with the given name (null: default entry).
	 */
	public void setStatusText(String name, String statusText)
	{
		if (name == null) {
			findEntry(DEFAULT_KEY, false).statusText = statusText;
		} else {
			findEntry(name, true).statusText = statusText;
		}
	}
	
	/** 
	 * Get the html file of the entry with the given name, falling back to the default entry.
	 */
	public String getHtmlFile(String name)
	{
		// An unknown name yields the default entry. The fallback is per field: a named entry with
		// only a default text set still takes its html file from the default.
		StyleEntry entry = findEntry(name, false);
		if (entry.htmlFile != null) {
			return entry.htmlFile;
		}
		
		return findEntry(DEFAULT_KEY, false).htmlFile;
	}
	
	/** 
	 * Get the default text of the entry with the given name, falling back to the default entry.
	 */
	public String getDefaultText(String name)
	{
		StyleEntry entry = findEntry(name, false);
		if (entry.defaultText != null) {
			return entry.defaultText;
		}
		
		return findEntry(DEFAULT_KEY, false).defaultText;
	}
	
	/** 
	 * Get the status text of the entry with the given name, falling back to the default entry.
	 */
	public String getStatusText(String name)
	{
		StyleEntry entry = findEntry(name, false);
		if (entry.statusText != null) {
			return entry.statusText;
		}
		
		return findEntry(DEFAULT_KEY, false).statusText;
	}
	
	/**
	 * Set panel width in percent of RenvaZa window's size [0...100]. 
	 */
	public void setWidthPercent(int widthPercent)
	{
		// Clamped to 0..100; for example 150 becomes 100 and -5 becomes 0.
		widthPercent = Math.min(Math.max(widthPercent,0),100);
		this.widthPercent = widthPercent;
	}

	/**
	 * Set panel height in percent of RenvaZa window's size [0...100]. 
	 */
	public void setHeightPercent(int heightPercent)
	{
		heightPercent = Math.min(Math.max(heightPercent,0),100);
		this.heightPercent = heightPercent;
	}
	
	/**
	 * Set left position of panel in percent of RenvaZa window's size [0...100]. 
	 */
	public void setLeftPercent(int leftPercent)
	{
		leftPercent = Math.min(Math.max(leftPercent,0),100);
		this.leftPercent = leftPercent;
	}
	
	/**
	 * Set top position of panel in percent of RenvaZa window's size [0...100]. 
	 */
	public void setTopPercent(int topPercent)
	{
		topPercent = Math.min(Math.max(topPercent,0),100);
		this.topPercent = topPercent;
	}
	
	/**
	 * Get XYConstraints of the panel.
	 */
	public XYConstraints getBounds()
	{
		Dimension d = RenvaZa.getInstance().getSize();
		// Multiplies before dividing so integer division loses less: a 1024-pixel width at 33
		// percent gives 337. Left plus width over 100 places the panel past the window edge.
		return new XYConstraints(
			d.width * leftPercent / 100,
			d.height * topPercent / 100,
			d.width * widthPercent / 100,
			d.height * heightPercent / 100);
	}

	/** 
	 * Get current value of the param/value pair. 
	 */
	public String getValue(String name)
	{
		// Names are lowercased but not trimmed, unlike style names; a null name throws
		// NullPointerException.
		return (String)values.get(name.toLowerCase());
	}

	/** 
	 * Set current value of the param/value pair. 
	 */
	public void putValue(String name, String value)
	{
		// Hashtable rejects a null value with NullPointerException.
		values.put(name.toLowerCase(), value);
	}
	
	/**
	 * Find or create StyleEntry based on name.
	 */
	private StyleEntry findEntry(String name, boolean create) 
	{
		if (name == null) {
			return (StyleEntry)entries.get(DEFAULT_KEY);
		} else {
			// " Foo" and "foo" share one entry.
			StyleEntry entry = (StyleEntry)entries.get(name.trim().toLowerCase());
			if (entry == null) {
				if (create) {
					entry = new StyleEntry();
					entries.put(name.trim().toLowerCase(), entry);
				} else {
					entry = (StyleEntry)entries.get(DEFAULT_KEY);
				}
			} 
			
			return entry;
		}
	}
	
	/**
	 * Texts stored for one name.
	 */
	private class StyleEntry
	{
		/**
		 * null means unset, so the getters fall back to the default entry.
		 */
		public String htmlFile;
		public String defaultText;
		public String statusText;
	}
}
