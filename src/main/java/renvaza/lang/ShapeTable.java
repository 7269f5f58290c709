package renvaza.lang;

import java.util.Hashtable;
import java.util.StringTokenizer;

import renvaza.VisuVariable;

public class ShapeTable
{
	private Hashtable variables = new Hashtable();

	/**
	 * A definition reads "data,offset,length,type[,value=name...]"; fewer than four numbers
	 * throws, and non-numbers throw NumberFormatException.
	 */
	public void addVariable(String descr, String definition)
	{
		if (definition.length() > 0)
		{
			String descriptor = descr.toLowerCase().trim();
			// A leading dot is dropped so ".foo" and "foo" name the same variable.
			if (descriptor.startsWith("."))
				descriptor = descriptor.substring(1);
			
			VisuVariable var = null;
			StringTokenizer strTok = new StringTokenizer(definition.trim(), ",");
			int data = new Integer(strTok.nextToken()).intValue();
			int offset = new Integer(strTok.nextToken()).intValue();
			int length = new Integer(strTok.nextToken()).intValue();
			int type = new Integer(strTok.nextToken()).intValue();

			var = new VisuVariable(data, offset, length, type, "0", descriptor, false);
			// Only type 10, an enumeration, carries the trailing value/name pairs.
			if (type == 10) 
				parseParams(var, strTok);

			// The first definition of a descriptor wins; later duplicates are ignored.
			if (variables.get(descriptor) == null)
				variables.put(descriptor, var);
		}
	}

	/**
	 * Each remaining token is split on ':' or '=', e.g. "4=on" gives value "4", name "on"; a token
	 * without a separator throws NoSuchElementException.
	 */
	public static void parseParams(VisuVariable var, StringTokenizer strTok)
	{
		if ((var == null) || (strTok == null))
			return;

		Hashtable enumTable = new Hashtable();
		
		while (strTok.hasMoreTokens())
		{
			StringTokenizer pair = new StringTokenizer(strTok.nextToken(), ":=");
			String value = pair.nextToken();
			String name = pair.nextToken();
			enumTable.put(value, name);
			
			VisuVariable.putGlobalValue(name, value);
		}
		
		var.setEnumValues(enumTable);
	}
	
	public Hashtable getVariables()
	{
		return variables;
	}
}
