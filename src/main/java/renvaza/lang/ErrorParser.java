/*
 * Reads an error-definition XML document through MinML's SAX callbacks into a caller-supplied
 * Hashtable that maps each error code to an ErrorEntry. startElement opens an entry on an error
 * element and notes a parameter name or a language attribute. characters collects text, and
 * endElement stores that text into the open entry according to the closing tag. The table, text
 * buffer and current-entry fields are shared across callbacks, so the parser depends on the SAX
 * call order.
 */
package renvaza.lang;

import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.co.wilson.xml.MinML;

import renvaza.RenvaZa;
import renvaza.util.ErrorEntry;

public class ErrorParser extends MinML
{
    /**
     * Owned by the caller; it is cleared at document start and filled in place with one entry per
     * closed error element.
     */
    private Hashtable  errors = null;
	private StringBuffer text = new StringBuffer();
	private String errorCode;
	private boolean inError = false;
	private ErrorEntry message = null;
	private String paramName;
	private String language = null;
	
	public ErrorParser(Hashtable savedErrors)
	{
		errors = savedErrors;
	}
	
	public void startDocument() 
	{
		errors.clear();
	}
	public void endDocument() 
	{
	}
	
	public void startElement(String name, AttributeList atts)
    {
		if (name.equalsIgnoreCase("error"))
		{
			inError = true;
			message = new ErrorEntry();
		    // The code is taken by position from the sole attribute, whatever its name; with zero
		    // or several attributes errorCode is left unchanged.
		    if (atts.getLength() == 1) 
		    { 
		    	errorCode = new String(atts.getValue(0));
		    }
		}
		else if (name.equalsIgnoreCase("parameter"))
		{
			// Reset first, so a parameter without a name attribute is skipped at its end tag
			// instead of reusing the previous name.
			paramName = null;
			for (int i = 0; i < atts.getLength(); i++)
    		{
				if (atts.getName(i).equalsIgnoreCase("name"))
				{
			    	paramName = atts.getValue(i);
					break;
				}
    		}
		}
		else if (
				(name.equalsIgnoreCase("status-text")) ||
				(name.equalsIgnoreCase("default-text")) ||
				(name.equalsIgnoreCase("html-file"))
		)
			language = atts.getValue("language");
		
		// Every start tag empties the buffer, so at an end tag text holds only the characters
		// since the most recent start tag.
		text = new StringBuffer();
    }
	
	public void characters(char ch[], int start, int length)
    {
		if (RenvaZa.debug)
		{
			System.out.println("Wert: \"" + new String(ch, start, length) + "\"");
		}
		
		// A parser may deliver one element's text in several chunks, so the chunks are appended
		// rather than assigned.
		text.append (ch, start, length);
    }
	
	public void endElement(String name)
	{
		if (name.equalsIgnoreCase("html-file"))
		{
	    	// message is not cleared when an error closes, so the inError check keeps text
	    	// elements outside an error from going into the last entry.
	    	if (text.length() > 0 && message != null && inError)
	    	{
	    		message.setHtmlFile(language, text.toString());				    		
	    	}
		}
		else if (name.equalsIgnoreCase("default-text"))
		{
	    	if (text.length() > 0 && message != null && inError)
	    	{
	    		message.setDefaultText(language, text.toString());				    		
	    	}
		}
		else if (name.equalsIgnoreCase("status-text"))
		{
	    	if (text.length() > 0 && message != null && inError)
	    	{
	    		message.setStatusText(language, text.toString());				    		
	    	}
		}
		else if (name.equalsIgnoreCase("error"))
		{
			// The entry is stored only when its error closes; a later error with the same code
			// replaces it.
			errors.put(errorCode, message);			
			inError = false;
		}
		else if (name.equalsIgnoreCase("width"))
		{
			// A non-numeric value, e.g. "50%", makes parseInt throw; the exception is swallowed
			// and the width is left unset.
			try
			{
		    	if (text.length() > 0 && message != null && inError)
		    	{
		    		message.setWidthPercent(Integer.parseInt(text.toString()));				    		
		    	}
			}
			catch(Exception e)
			{
			}
		}
		else if (name.equalsIgnoreCase("height"))
		{
			try
			{
		    	if (text.length() > 0 && message != null && inError)
		    	{
		    		message.setHeightPercent(Integer.parseInt(text.toString()));				    		
		    	}
			}
			catch(Exception e)
			{
			}
		}
		else if (name.equalsIgnoreCase("xpos"))
		{
			try
			{
		    	if (text.length() > 0 && message != null && inError)	    	    	
		    	{
		    		message.setLeftPercent(Integer.parseInt(text.toString()));				    		
		    	}
			}
			catch(Exception e)
			{
			}
		}
		else if (name.equalsIgnoreCase("ypos"))
		{
			try
			{
		    	if (text.length() > 0 && message != null && inError)
		    	{
		    		message.setTopPercent(Integer.parseInt(text.toString()));				    		
		    	}
			}
			catch(Exception e)
			{
			}
		}
		else if (name.equalsIgnoreCase("parameter"))
		{
	    	if (text.length() > 0 && message != null && inError && paramName != null)
	    	{
	    		message.putValue(paramName, text.toString());				    		
	    	}
		}
	}
	
	/**
	 * Rethrowing ends the parse, so the table may be left partly filled.
	 */
	public void fatalError(SAXParseException e) throws SAXException
    {
    	System.out.println("Error: "+e);
    	throw e;
    }
   
}
