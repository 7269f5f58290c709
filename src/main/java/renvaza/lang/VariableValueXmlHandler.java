/*
 * Each var element's first attribute value is looked up in the caller's variable table, and any
 * VisuVariable found gets the second attribute value through setValueDebounced; names not in the
 * table are ignored.
 */
package renvaza.lang;

import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.co.wilson.xml.MinML;

import renvaza.VisuVariable;

public class VariableValueXmlHandler extends MinML {

  // Contains the RenvaZa variable definitions.
  protected Hashtable variables = new Hashtable();

  public VariableValueXmlHandler(Hashtable variables){
    // The caller's table replaces the default empty one.
    this.variables = variables;
	}

  public void startElement(java.lang.String tag, AttributeList attrs){

    if (tag.equalsIgnoreCase("var") && attrs.getLength()>0) {
      // The first attribute is used as the key whatever its name.
      VisuVariable variable = (VisuVariable)variables.get(attrs.getValue(0));
      if (variable!=null) {
        variable.setValueDebounced(attrs.getValue(1));
      }
    }

	}

  public void fatalError(SAXParseException x) throws SAXException {
    System.out.println("Error: " + x);
    // Rethrowing stops the parse after the error is printed.
    throw x;
  }

}
