package renvaza.lang;

import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.co.wilson.xml.MinML;

import renvaza.DrawContext;

/**
 *  XML parser for e.g. language and font files
 */
public class LanguageParser extends MinML
{
	/**
	 * Nested table, keyed first by the prefix attribute of a text element, then by its other
	 * attribute (the text id), then by the lower-cased language tag of each text value.
	 */
	Hashtable languages = null;
	Hashtable fonts = null;	
	Hashtable prefixTable = null;
	Hashtable textTable = null;
	String elementKey = null;
	String currentLanguage = null;
	String fontName = null;
	String defaultLanguage = null;
	boolean inText = false;
	boolean inValue = false;
	StringBuffer buffer = new StringBuffer();
	
	Hashtable allKeys = null;
	DrawContext owner = null;

/**
 * constructor
 * 
 * @param tmpOwner context providing the hierarchical language table and the font table to fill
 * @param tmpAllKeys collects every text key that was read
 */
	public LanguageParser (DrawContext tmpOwner, Hashtable tmpAllKeys)
	{
		languages = tmpOwner.getDynamicTexts();
		fonts = tmpOwner.getLanguageFonts();
		allKeys = tmpAllKeys;
		owner = tmpOwner;
	}

	public void startDocument() 
	{ 
	}
	
	public void endDocument() 
	{
		if (defaultLanguage != null)
		{
			DrawContext.setLanguage(defaultLanguage);
		}
	}
	
	/**
	 * A text element must carry both attributes, in either order: prefixIdx points at the prefix and
	 * idIdx at the other one, the text id. Children of text are read as text values named by
	 * their tag.
	 */
	public void startElement(String name, AttributeList atts)
	{
		if (name.equalsIgnoreCase("text"))
	    {
	    	int prefixIdx = 0;
	    	int idIdx = 1;
	    	
	    	if (!atts.getName(0).toLowerCase().equals("prefix"))
	    	{
	    		prefixIdx = 1;
	    		idIdx = 0;
	    	}
	    	// Both lookup keys are lower-cased, so attribute values differing only in case share
	    	// one table.
	    	prefixTable = (Hashtable) languages.get(atts.getValue(prefixIdx).toLowerCase());
			if (prefixTable == null)
			{
				prefixTable = new Hashtable();
				languages.put(atts.getValue(prefixIdx).toLowerCase(), prefixTable);
			}
			
	    	textTable = (Hashtable) prefixTable.get(atts.getValue(idIdx).toLowerCase());
			if (textTable == null)
			{
				textTable = new Hashtable();
				prefixTable.put(atts.getValue(idIdx).toLowerCase(), textTable);
			}	
	    	
			inText = true;
	    }
		else if (
				name.equalsIgnoreCase("default-language") ||
				name.equalsIgnoreCase("language")	 ||
				name.equalsIgnoreCase("font-name")
		)
			buffer = new StringBuffer();
		else if (inText)
		{
    		// Overwritten again once the value element ends; the stored entry is keyed by the
    		// element name, not by this field.
    		currentLanguage = name;
			inValue = true;
			buffer = new StringBuffer();
		}	
	}

	public void characters(char ch[], int start, int length)
	{
		buffer.append (ch, start, length);
	}

	public void endElement(String name)
	{
		if (name.equalsIgnoreCase("text"))
		{
			inText = false;
		}
		else if (name.equalsIgnoreCase("default-language"))
		{
			defaultLanguage = buffer.toString().trim().toLowerCase();
		}
		else if (name.equalsIgnoreCase("language"))
		{
			currentLanguage = buffer.toString().trim().toLowerCase();
		}
		else if (name.equalsIgnoreCase("font-name"))
		{
			fontName = buffer.toString().trim();
		}
		else if (
				name.equalsIgnoreCase("default-font") &&
				(currentLanguage != null) && (currentLanguage.length() > 0) && 
				(fontName != null) && (fontName.length() > 0)
		)
		{
			fonts.put(currentLanguage, fontName);
		}
		else if (inValue)
		{
    		if (textTable != null)
    		{
				textTable.put(name.toLowerCase(), buffer.toString().trim());
				// Keeps the first lower-cased spelling, so a key seen in several languages is
				// recorded once.
				if (allKeys.get(name.toLowerCase()) == null)
					allKeys.put(name.toLowerCase(), name.toLowerCase());
			}
    		
    		inValue = false;
		}	
	}
	
	/**
	 * Prints the error and rethrows it so the caller aborts the load.
	 */
	public void fatalError(SAXParseException e) throws SAXException
	{
		System.out.println("Error: "+e);
		throw e;
	}
	
}
