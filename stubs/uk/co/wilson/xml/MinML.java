/*
 * Stand-in for the third-party SAX1-style parser class MinML, which no package registry serves.
 * It holds only what the program's handlers (ErrorParser, LanguageParser, ResponseXmlHandler,
 * VariableValueXmlHandler, VisuXmlHandler) override or call, and hands the real parsing to the
 * JDK's own SAX parser through XMLReaderAdapter, which keeps the attributes in document order.
 */
package uk.co.wilson.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderAdapter;

public class MinML extends HandlerBase implements Parser {

  private DocumentHandler documentHandler = this;
  private ErrorHandler errorHandler = this;
  private DTDHandler dtdHandler = this;
  private EntityResolver entityResolver = this;

  public void parse(InputSource source) throws SAXException, IOException {
    XMLReaderAdapter adapter;
    try {
      adapter = new XMLReaderAdapter(SAXParserFactory.newInstance().newSAXParser().getXMLReader());
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    adapter.setDocumentHandler(documentHandler);
    adapter.setErrorHandler(errorHandler);
    adapter.setDTDHandler(dtdHandler);
    adapter.setEntityResolver(entityResolver);
    adapter.parse(source);
  }

  public void parse(String systemId) throws SAXException, IOException {
    parse(new InputSource(systemId));
  }

  public void parse(Reader reader) throws SAXException, IOException {
    parse(new InputSource(reader));
  }

  public void setDocumentHandler(DocumentHandler handler) {
    documentHandler = handler;
  }

  public void setErrorHandler(ErrorHandler handler) {
    errorHandler = handler;
  }

  public void setDTDHandler(DTDHandler handler) {
    dtdHandler = handler;
  }

  public void setEntityResolver(EntityResolver resolver) {
    entityResolver = resolver;
  }

  public void setLocale(Locale locale) throws SAXException {
  }
}
