/*
 * Parses an XML string into a DOM once, at construction, and offers XPath selection over the whole
 * document. Parse failures are not thrown: they are kept as a ParseError that callers read with
 * getParseError, and the document stays null. Queries go through XPathQuery with the document as
 * their context node.
 */
package net.nend.android.internal.utilities.p;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDocument {
  private Document document;
  /**
   * Stays NONE when parsing succeeds; each catch below replaces it with the kind of exception that
   * stopped the parse.
   */
  private ParseError parseError = ParseError.NONE;

  public XmlDocument(final String responseBody) {
    document = parse(responseBody);
  }

  @Nullable
  private Document parse(final String responseBody) {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Coalescing turns CDATA sections into text and merges them with neighbouring text, so a URL
    // wrapped in CDATA reads back as one text node.
    factory.setCoalescing(true);
    try {
      final DocumentBuilder builder = factory.newDocumentBuilder();
      // never resolve external entities
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      final InputSource source = new InputSource();
      source.setCharacterStream(new StringReader(responseBody));
      return builder.parse(source);
    } catch (final ParserConfigurationException e) {
      parseError = ParseError.PARSE_CONFIGURATION_EXCEPTION;
      return null;
    } catch (final SAXException e) {
      parseError = ParseError.SAX_EXCEPTION;
      return null;
    } catch (final IOException e) {
      parseError = ParseError.IO_EXCEPTION;
      return null;
    }
  }

  @NonNull
  public List<XmlElement> selectNodes(@NonNull final String query) {
    return XPathQuery.select(query, document);
  }

  public ParseError getParseError() {
    return parseError;
  }
}
