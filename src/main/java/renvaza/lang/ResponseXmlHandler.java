package renvaza.lang;

import java.awt.TextArea;
import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.co.wilson.xml.MinML;

public class ResponseXmlHandler extends MinML {

  // The text output field listing the received variables.
  TextArea output;

  /**
   * This table is stored but never read in this class.
   */
  Hashtable variableNames;

  public ResponseXmlHandler(Hashtable variableNames, TextArea output){
    this.variableNames = variableNames;
    this.output = output;
	}

  public void startDocument() {
  }

  public void endDocument() {
  }

  // Called at the start of each XML tag.
  public void startElement(java.lang.String tag, AttributeList attrs) {

    // Each response starts by clearing the previous listing.
    if (tag.equalsIgnoreCase("response")) {

      // <response> element. Remove text from previous response.
      output.setText("");

    }

    else if (tag.equalsIgnoreCase("var") && attrs.getLength()>0 &&
             attrs.getName(0).equalsIgnoreCase("name")) {

      // <var> element. Append the variable name and value to the output area.
    	StringBuffer text = new StringBuffer(output.getText());
      // The value is taken from the second attribute without a length check, so a var element with
      // only a name attribute fails on getValue(1).
      text.append(attrs.getValue(0) + " : " + attrs.getValue(1) + "\n");
    	output.setText(text.toString());
    }

	}

  /**
   * Parse errors are logged and then rethrown so that parsing stops.
   */
  public void fatalError(SAXParseException x) throws SAXException {
    System.out.println("Error: " + x);
    throw x;
  }

}
