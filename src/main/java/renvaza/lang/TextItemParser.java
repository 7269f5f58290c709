/*
 * Extracts VISUALTEXT_ITEM blocks from '#'-delimited text into a table mapping each item name,
 * wrapped in '#', to its lower-cased field names and trimmed values.
 */
package renvaza.lang;

import java.util.Hashtable;
import java.util.StringTokenizer;

import renvaza.RenvaZa;

public class TextItemParser
{
	private Hashtable items = null;
	private String source = null;
	
	Hashtable sink = null;
	
	public TextItemParser(String src, Hashtable language)
	{
		items = new Hashtable();
		source = src;
		sink = language;
	}
	
	public void parse()
	{
		String valueStart = "VISUALTEXT_ITEM";
		String valueEnd = "END_VISUALTEXT_ITEM";
		String delimiter = "#";
		StringTokenizer tokens = new StringTokenizer(source, delimiter, false);
		String token;
		
		while (tokens.hasMoreTokens())
		{
			token = tokens.nextToken();
			if (token.trim().startsWith(valueStart))
			{
				// The name is whatever follows the last ']' of the start token, e.g.
				// "VISUALTEXT_ITEM [1] Title" gives "#Title#".
				String key = token.substring(token.lastIndexOf("]")+1, token.length());
				key = delimiter + key.trim() + delimiter;
				Hashtable values = new Hashtable();

				token = tokens.nextToken();
				while (!(token.trim().endsWith(valueEnd)))
				{
					// Fields read name:value; only the text up to the next ':' is kept as the
					// value.
					StringTokenizer parts = new StringTokenizer(token, ":", false);
					String key1 = parts.nextToken().trim().toLowerCase();								
					values.put(key1, parts.nextToken().trim());
					
					token = tokens.nextToken();
				}
				
				items.put(key, values);
			}
		}
			
		if (RenvaZa.debug)
		{
			dump();
		}
	}
	
	public Hashtable getItems()
	{
		return items;
	}
	
	public void dump()
	{
		System.out.println(items);
	}
}
