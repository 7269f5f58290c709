package renvaza.lang;

import java.util.Hashtable;
import java.util.StringTokenizer;

import renvaza.VisuVariable;

public class ShapeTable
{
	private Hashtable shapes = new Hashtable();

	/**
	 * Shape is a comma list "rdType,type,color,count[,name=color...]"; fewer than four numbers
	 * throws, and non-numbers throw NumberFormatException.
	 */
	public void addShape(String descr, String shape)
	{
		if (shape.length() > 0)
		{
			String descriptor = descr.toLowerCase().trim();
			// A leading dot is dropped so ".foo" and "foo" name the same shape.
			if (descriptor.startsWith("."))
				descriptor = descriptor.substring(1);
			
			VisuVariable var = null;
			StringTokenizer strTok = new StringTokenizer(shape.toString().trim(), ",");
			int rdType = new Integer(strTok.nextToken()).intValue();
			int type = new Integer(strTok.nextToken()).intValue();
			int color = new Integer(strTok.nextToken()).intValue();
			int anzPoints = new Integer(strTok.nextToken()).intValue();

			var = new VisuVariable(rdType, type, color, anzPoints, "0", descriptor, false);
			// Only a count of 10 carries the trailing name/color pairs.
			if (anzPoints == 10) 
				parseParams(var, strTok);

			// The first definition of a descriptor wins; later duplicates are ignored.
			if (shapes.get(descriptor) == null)
				shapes.put(descriptor, var);
		}
	}

	/**
	 * Each remaining token is split on ':' or '=', e.g. "on=4" gives name "on", color "4"; a token
	 * without a separator throws NoSuchElementException.
	 */
	public static void parseParams(VisuVariable var, StringTokenizer strTok)
	{
		if ((var == null) || (strTok == null))
			return;

		Hashtable enumTable = new Hashtable();
		
		while (strTok.hasMoreTokens())
		{
			StringTokenizer colors = new StringTokenizer(strTok.nextToken(), ":=");
			String defName = colors.nextToken();
			String defColor = colors.nextToken();
			enumTable.put(defName, defColor);
			
			VisuVariable.putGlobalValue(defColor, defName);
		}
		
		var.setEnumValues(enumTable);
	}
	
	public Hashtable getShapes()
	{
		return shapes;
	}
}
