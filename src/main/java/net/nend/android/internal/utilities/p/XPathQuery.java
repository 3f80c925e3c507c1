/*
 * Runs an XPath expression against a DOM context node and wraps each matched node, in document
 * order, as an XmlElement in a new list; an XPathExpressionException from compiling or evaluating
 * the expression leaves that list empty instead of propagating.
 */
package net.nend.android.internal.utilities.p;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

class XPathQuery {

  @NonNull
  static List<XmlElement> select(@NonNull final String expression, final Object queryTarget) {
    XPath xPath = XPathFactory.newInstance().newXPath();
    List<XmlElement> list = new ArrayList<>();
    try {
      NodeList nodes = (NodeList) xPath.evaluate(expression, queryTarget, XPathConstants.NODESET);
      for (int i = 0, size = nodes.getLength(); i < size; i++) {
        list.add(new XmlElement(nodes.item(i)));
      }
    } catch (XPathExpressionException ignored) {
    }
    return list;
  }

}
