/*
 * Splits an INI-style text into named sections of key/value pairs. parse first reads the
 * [Sprachen] section, whose values name the sections to load and are added to the shared languages
 * table. It then finds each named header at a line start, orders those positions, and cuts the
 * text between consecutive headers. parseEntries unescapes the values in each body and merges them
 * into the sections table under the lower-cased section name.
 */
package renvaza.lang;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class LanguageSectionParser
{
	private Hashtable sections;
	private String source;
	
	Hashtable languages = null;
	
	public LanguageSectionParser(String src, Hashtable language, Hashtable table)
	{
		if (table != null)
			sections = table;
		else
			sections = new Hashtable();
		source = src;
		languages = language;
	}
	
	public void parse()
	{
		StringTokenizer tokens = new StringTokenizer(source, "[]", false);
		String token;
		StringTokenizer parts;
		Vector foundSections = new Vector();
		
		/* process [Sprachen] section */
		while (tokens.hasMoreTokens())
		{
			token = tokens.nextToken().trim().toLowerCase();
			if (token.equals("sprachen"))
			{
				token = tokens.nextToken().trim();
				// Each line reads name=value, e.g. "1=Deutsch"; the name is skipped and the value
				// names a section, so an odd number of tokens throws NoSuchElementException.
				parts = new StringTokenizer(token, "=\n\r", false);
				while (parts.hasMoreTokens())
				{
					parts.nextToken();
					token = parts.nextToken();
					foundSections.addElement(token);
					if (languages.get(token) == null)
						languages.put(token, token);
				}
			}
		}

		/* find location of all sections */
		int sectionCount = foundSections.size();
		int[] sectionIdx = new int[sectionCount];
		
		for (int idx = 0; idx < sectionCount; idx++)
		{
			int location = source.indexOf("[" + (String) foundSections.elementAt(idx) + "]");
			// Only a header at the start of a line counts; a header at position 0, or one not
			// found, is recorded as position 0.
			while ((location > 0) && (source.charAt(location - 1) != '\n'))
			{
				location = source.indexOf("[" + (String) foundSections.elementAt(idx) + "]", location + 1);
			}
			if (location > 0)
				sectionIdx[idx] = location;
			else
				sectionIdx[idx] = 0;
		}
		
		/* sort section locations ascending */
		int[] sortedIdx = new int[sectionCount];
		int insertPos;
		
		for (int idx = 0; idx < sectionCount; idx++)
			sortedIdx[idx] = Integer.MAX_VALUE;
		
		// Insertion sort into sortedIdx, pre-filled with MAX_VALUE so unused slots sort last; e.g.
		// positions {50, 10, 30} give [50], then [10, 50], then [10, 30, 50].
		for (int idx1 = 0; idx1 < sectionCount; idx1++)
		{
			insertPos = 0;
			while ((sortedIdx[insertPos] < sectionIdx[idx1]) && (idx1 < sectionCount))
			{
				insertPos++;
			}
			if (insertPos < idx1)
			{
				for (int idx2 = (sectionCount - 1); idx2 > insertPos; idx2--)
					sortedIdx[idx2] = sortedIdx[idx2 - 1];
			}
			sortedIdx[insertPos] = sectionIdx[idx1];
		}
		
		String temp = null;
		
		/* process sections */
		for (int idx = 0; idx < sectionCount; idx++)
		{
			if (idx < (sectionCount - 1))
			{
				temp = source.substring(sortedIdx[idx], sortedIdx[idx + 1]);
			}
			else
				temp = source.substring(sortedIdx[idx]);
			
			String sectionName = temp.substring(1, temp.indexOf("]"));
			if (foundSections.contains(sectionName))
			{
			
				// The header line is dropped, and a section with no newline after its header is
				// skipped.
				int end = temp.indexOf('\n');
				if (end > 0)
				{
					temp = temp.substring(end + 1);
					Hashtable values = null;
					
					if (sections.get(sectionName.toLowerCase()) != null)
						values = (Hashtable) sections.get(sectionName.toLowerCase());
					else
						values = new Hashtable();
					
					parseEntries(values, temp);
					sections.put(sectionName.toLowerCase(), values);
				}
			}			
		}
	}
	
	public Hashtable getSections()
	{
		return sections;
	}
	
	public void dump()
	{
		System.out.println(sections);
	}
	
	private void parseEntries(Hashtable entries, String value)
	{
		boolean escaped = false;
		int len = value.length();
		int idx = 0;
		String key = "";
		String val = "";
		
		while (idx < len)
		{
			while ((idx < len) && ((value.charAt(idx) == ' ') || (value.charAt(idx) == '\r') || (value.charAt(idx) == '\n')))
				idx++;

			int start = idx;
			while ((idx < len) && (value.charAt(idx) != '='))
				idx++;

			if (idx == len)
				return;

			key = value.substring(start, idx);
			if ((key == null) || (key.length() == 0))
				return;
				
			// Skips the '=' and the two single quotes that open a value written as key=''value''.
			idx += 3;
			start = idx;
			while (idx < len)
			{
				// escaped tells whether the current character follows an unescaped '$', so in
				// "$$''" the second '$' is literal and the quotes still close the value.
				if ((value.charAt(idx - 1) == '$') && (!escaped))
					escaped = true;
				else
					escaped = false;

				if ((value.charAt(idx) == '\'') && (value.charAt(idx + 1) == '\'') && (!escaped))
				{
					break;
				}
				idx++;
			}

			val = value.substring(start, idx);
			entries.put(key.toLowerCase(), unescape(val));
			/* skip the closing quotes */
			idx += 2;
		}
	}
	
	private String unescape(String value)
	{
		StringBuffer result = new StringBuffer();
		int idx = 0;
		char current;
		char next;

		while (idx < value.length())
		{
			current = value.charAt(idx);
			if (current == '$')
			{
				next = value.charAt(idx + 1);
				// $N becomes a newline, $R and $T are dropped, and '$' before any other character
				// keeps just that character, e.g. "a$'b" gives "a'b".
				if ((next == 'R') || (next == 'T'))
				{
					/* ignore $R's and $T's */
				}
				else if (next == 'N')
					result.append("\n");
				else
					result.append(next);
				idx += 2;
			}
			else
			{
				result.append(current);
				idx++;
			}
		}
		
		return result.toString();
	}
}
