package com.dalleno.jsweb.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Wraps dom4j. It reads XML from a classpath resource, a stream or a file using a reader with
 * external entities and external DTD loading turned off. XPath helpers return typed Elements, or
 * null or an empty list. Attributes are looked up and set by local name, ignoring any prefix in
 * the key. Output is indented UTF-8 written to a string or a file. The write methods swallow
 * exceptions: elementToString falls back to "", and the save methods fail without any sign.
 */
public class XmlUtils {

	// reader that does not resolve external entities or DTDs
	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		try {
			// All three features are set in one try, so if the parser rejects one, the features
			// after it are left at their defaults.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// parser does not support these features; keep its defaults
		}
		return reader;
	}

	public static Document readDocumentFromResource(String resource) throws DocumentException {
		// Class.getResource resolves a name without a leading "/" relative to this class's
		// package.
		URL url = XmlUtils.class.getResource(resource);
		SAXReader reader = createReader();
		Document document = reader.read(url); // 读取XML文件
		return document;
	}

	public static Document readDocumentFromStream(InputStream resourceStream) throws DocumentException {
		SAXReader reader = createReader();
		Document document = reader.read(resourceStream); // 读取XML文件
		return document;
	}

	public static Document readDocumentFromFile(File xmlfile) throws DocumentException {
		SAXReader reader = createReader();
		Document document = reader.read(xmlfile); // 读取XML文件
		return document;
	}

	public static String getAttributeValue(Element element, String key) {
		// A prefix is dropped before matching: "ns:id" looks for local name "id", and "a:b:c"
		// looks for "b". The first attribute with that local name wins. An absent attribute gives
		// "", the same as a present empty one.
		String name = "";
		if (key.contains(":"))
			name = key.split("(:)")[1];
		else
			name = key;

		List<Attribute> list = element.attributes();
		for (Attribute attr : list) {
			if (Objects.equals(attr.getQName().getName(), name)) {
				return attr.getValue();
			}
		}
		return "";
	}

	public static Element selectElement(Element element, String xpath) {
		Element returnelement = null;
		// Only an Element result is kept. Any other result, such as a list from several matches or
		// a string value, gives null.
		Object o = element.selectObject(xpath);
		if (o instanceof Element) {
			returnelement = (Element) o;
		}

		return returnelement;

	}

	public static List<Element> selectElements(Element element, String xpath) {

		try {
			// Any exception, such as one from a malformed XPath, gives an empty list instead of
			// propagating.
			return element.selectNodes(xpath);
		} catch (Exception e) {
			return new ArrayList<>();
		}

	}

	public static Element selectSingleElement(Document doc, String xpath) {

		// Only the first matching node is considered, and it gives null if it is not an Element.
		Node singleNode = doc.selectSingleNode(xpath);
		Element element = null;
		if (singleNode instanceof Element) {
			element = (Element) singleNode;
		}
		return element;

	}

	public static List<Element> selectDocumentElements(Document doc, String xpath) {
		// Unlike selectElements, exceptions from the XPath propagate to the caller.
		return doc.selectNodes(xpath);
	}

	/**
	 * 元素转字符串
	 * 
	 * @param element
	 * @return
	 */
	public static String elementToString(Element element) {
		try {
			OutputFormat format = new OutputFormat();
			format.setEncoding("UTF-8");
			format.setNewlines(true);
			format.setIndent(true);

			StringWriter sw = new StringWriter();
			XMLWriter xw = new XMLWriter(sw, format);
			xw.write(element);
			xw.flush();
			xw.close();

			StringBuffer buf = sw.getBuffer();
			return buf.toString();
		} catch (Exception e) {
		}
		// Reached only when serialising threw, so callers cannot tell a failure from empty output.
		return "";
	}

	public static void saveElement(Element element, String xmlpath) {
		try {
			OutputFormat format = new OutputFormat();
			format.setEncoding("UTF-8");
			format.setNewlines(true);
			format.setIndent(true);

			// FileOutputStream creates or truncates the file at xmlpath. Any failure is ignored
			// below.
			Writer sw = new OutputStreamWriter(new FileOutputStream(xmlpath), StandardCharsets.UTF_8);
			XMLWriter xw = new XMLWriter(sw, format);
			xw.write(element);
			xw.flush();
			xw.close();

		} catch (Exception e) {
		}
	}

	public static void saveDocument(Document doc, String xmlpath) {
		try {
			OutputFormat format = new OutputFormat();
			format.setEncoding("UTF-8");
			format.setNewlines(true);
			format.setIndent(true);

			Writer sw = new OutputStreamWriter(new FileOutputStream(xmlpath), StandardCharsets.UTF_8);
			XMLWriter xw = new XMLWriter(sw, format);
			// Writing the whole Document, unlike an Element, also writes the XML declaration.
			xw.write(doc);
			xw.flush();
			xw.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A prefixed key updates an existing attribute whose local name matches its second part:
	 * "xml:lang" updates "lang". If no attribute matches, a new one is added under the full key.
	 * Values go through String.valueOf, so null is stored as the text "null".
	 */
	public static void setAttributeValue(Element ele, String key, Object value) {
		if (key.contains(":")) {
			String[] arr = key.split(":");
			List<Attribute> list = ele.attributes();
			for (Attribute attr : list) {
				if (Objects.equals(attr.getQName().getName(), arr[1])) {
					attr.setValue(String.valueOf(value));
					return;
				}
			}
			Attribute attr = DocumentHelper.createAttribute(ele, key, String.valueOf(value));
			ele.add(attr);
		} else {
			List<Attribute> list = ele.attributes();
			for (Attribute attr : list) {
				if (Objects.equals(attr.getQName().getName(), key)) {
					attr.setValue(String.valueOf(value));
					return;
				}
			}
			Attribute attr = DocumentHelper.createAttribute(ele, key, String.valueOf(value));
			ele.add(attr);
		}
	}
}
