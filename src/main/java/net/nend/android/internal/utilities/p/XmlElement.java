/*
 * Wraps one DOM node and offers lookups relative to it: its full text, one attribute, XPath
 * selection of descendants, and the direct text of the first match of a query. Instances are made
 * inside the package, as XPathQuery does for each matched node.
 */
package net.nend.android.internal.utilities.p;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlElement {
  private Node node;

  XmlElement(final Node node) {
    this.node = node;
  }

  public String getText() {
    // Returns the text of the node and all its descendants joined together, with surrounding
    // whitespace removed.
    return node.getTextContent().trim();
  }

  @Nullable
  public String getAttribute(@NonNull final String name) {
    // A non-element node, or an element with no attributes, gives null here.
    if (!hasAttributes()) {
      return null;
    }
    final NamedNodeMap attributes = node.getAttributes();
    final Node attribute = attributes.getNamedItem(name);
    if (attribute != null) {
      return attribute.getNodeValue();
    }
    return null;
  }

  @NonNull
  public List<XmlElement> selectNodes(@NonNull final String query) {
    return XPathQuery.select(query, node);
  }


  public boolean hasAttributes() {
    return node.hasAttributes();
  }

  @Nullable
  public String selectText(@NonNull final String query) {
    final XPath xPath = XPathFactory.newInstance().newXPath();
    try {
      final NodeList nodeList = (NodeList) xPath.evaluate(query, node, XPathConstants.NODESET);
      if (nodeList.getLength() > 0) {
        // Only the first match is used, and only its first direct text child, so for
        // <A>x<B>y</B></A> this gives "x" where getText gives "xy". A match with no text child
        // gives an empty string; no match or a bad expression gives null.
        return xPath.evaluate("./text()", nodeList.item(0)).trim();
      }
    } catch (final XPathExpressionException ignored) {
    }

    return null;
  }
}
