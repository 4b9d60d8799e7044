package app.xml;

import app.util.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Small helpers over the W3C DOM for the e-book parsers. Every lookup takes a null node and gives
 * null back, so lookups can be chained.
 */
public final class DomUtils {

	/**
	 * A namespace-aware document read from the bytes in the given charset, or null when they are
	 * not well-formed XML. The caller class names the log entry.
	 */
	public static Document parseDocument(Class<?> caller, byte[] data, String charset) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			return builder.parse(new InputSource(new InputStreamReader(new ByteArrayInputStream(data), charset)));
		} catch (Exception e) {
			DebugLog.logErrorTag(caller.getSimpleName(), "XML: " + e.getMessage());
			return null;
		}
	}

	/** The first element below parent with the namespace and local name, at any depth. */
	public static Element getFirstElement(Element parent, String namespace, String localName) {
		if (parent == null) {
			return null;
		}
		NodeList list = parent.getElementsByTagNameNS(namespace, localName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	/** The trimmed text of the node and its descendants. */
	public static String getElementText(Node node) {
		return node == null ? null : node.getTextContent().trim();
	}

	/**
	 * The attribute in the namespace or, as package documents mostly write it, without a
	 * namespace; null when the element has neither.
	 */
	public static String getAttrNs(Element element, String namespace, String name) {
		if (element == null) {
			return null;
		}
		if (element.hasAttributeNS(namespace, name)) {
			return element.getAttributeNS(namespace, name);
		}
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** The node written out as XML, without a declaration. */
	public static String toXmlString(Node node) {
		try {
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			DebugLog.logErrorTag("DomUtils", e.getMessage());
			return "";
		}
	}
}
