/*
 * Stand-in for the third-party SAX1-style parser class MinML, which no package registry serves.
 * It holds only what the program's handlers (ErrorParser, LanguageParser, ResponseXmlHandler,
 * VariableValueXmlHandler, VisuXmlHandler) override or call, and hands the real parsing to the
 * JDK's own SAX parser through XMLReaderAdapter, which keeps the attributes in document order.
 */
package uk.co.wilson.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

public class MinML extends HandlerBase {

  public void parse(Reader reader) throws SAXException, IOException {
    XMLReaderAdapter adapter;
    try {
      adapter = new XMLReaderAdapter(SAXParserFactory.newInstance().newSAXParser().getXMLReader());
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    adapter.setDocumentHandler(this);
    adapter.setErrorHandler(this);
    adapter.setDTDHandler(this);
    adapter.setEntityResolver(this);
    adapter.parse(new InputSource(reader));
  }
}
