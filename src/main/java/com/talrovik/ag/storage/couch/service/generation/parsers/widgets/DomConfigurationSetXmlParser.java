/*
 * Parses XML held in strings with a DOM builder that does not load external entities or DTDs,
 * through three entry points: widget extraction, settings and database schema. Widget extraction
 * walks every element of the document and keeps those that carry field and request attributes and
 * whose local tag name is a known column class. Settings and schema parsing flatten the direct
 * children of one element into maps. Parser setup and XML syntax errors surface as IOException.
 */
package com.talrovik.ag.storage.couch.service.generation.parsers.widgets;

import messages.LocalizedMessage;

import com.talrovik.ag.storage.couch.service.generation.ColumnFactory;
import com.talrovik.ag.storage.couch.service.generation.Widget;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses configuration set using DOM parser only
 */
public class DomConfigurationSetXmlParser implements ConfigurationSetXmlParser {

	/**
	 * Tag name of the element whose children getSettings reads; the first such element at any
	 * depth is used.
	 */
	public static final String SETTING_ROOT = "commonResources";

	/**
	 * Attribute of each string setting that supplies its map key.
	 */
	public static final String SETTING_ROOT_NAME = "name";

	/**
	 * Creates a DOM factory that does not resolve external entities or DTDs.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		final DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();
		try {
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser; keep its defaults
		}
		domFactory.setXIncludeAware(false);
		return domFactory;
	}

	/**
	 * Copies every attribute under its qualified name, so prefixes stay in the keys, e.g.
	 * "gn:data_field" rather than "data_field".
	 */
	private Map<String, String> getAllAttributes(Element element) {
		Map<String, String> result = new HashMap<String, String>();
		final NamedNodeMap attributes = element.getAttributes();
		int length = attributes.getLength();

		for (int i = 0; i < length; i++) {
			Attr attr = (Attr) attributes.item(i);
			result.put(attr.getNodeName(), attr.getNodeValue());
		}
		return result;
	}

	private String getFieldAttribute(Element element) {
		// The gn: attribute wins; DOM getAttribute yields an empty string when the attribute is
		// absent, so the ek: value is used only when the gn: one is missing or empty. The two
		// helpers below follow the same rule.
		return StringUtils.defaultIfEmpty(
				element.getAttribute("gn:data_field"),
				element.getAttribute("ek:data_field"));
	}

	private String getIgnoreAttribute(Element element) {
		return StringUtils.defaultIfEmpty(
				element.getAttribute("gn:serverTableGenerator"),
				element.getAttribute("ek:serverTableGenerator"));
	}

	private String getRequestAttribute(Element element) {
		return StringUtils.defaultIfEmpty(
				element.getAttribute("gn:data_request"),
				element.getAttribute("ek:data_request"));
	}

	/**
	 * Recursively extract widgets from XML file.
	 * 
	 * @param node
	 *            XML node, XML Document or XML Element
	 * @return widgets found in the node and its descendants
	 */
	private Collection<Widget> recursivelyExtractWidgets(Node node) {
		List<Widget> result = new ArrayList<Widget>();
		if (node instanceof Element) {
			Element element = (Element) node;
			// An element counts as a widget only with non-empty field and request attributes and a
			// generator attribute other than "ignore" in any letter case.
			if (StringUtils.isNotEmpty(getFieldAttribute(element))
					&& StringUtils.isNotEmpty(getRequestAttribute(element))
					&& !"ignore".equalsIgnoreCase(getIgnoreAttribute(element))) {
				// Pick only widgets which are defined in possible class names
				String className = element.getTagName().substring(
						element.getTagName().lastIndexOf(".") + 1);
				// The class name is the text after the last dot, so tag "x.y.TextBox" gives
				// "TextBox"; a tag with no dot has lastIndexOf -1 and keeps its whole name.
				if (ColumnFactory.getPossibleClassNames().contains(className)) {
					result.add(new Widget(className, getAllAttributes(element)));
				}
			}
		}
		// Children are visited whether or not this element matched, so nested widgets are also
		// collected, in document order.
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node childNode = childNodes.item(i);
			if (Node.ELEMENT_NODE == childNode.getNodeType()) {
				result.addAll(recursivelyExtractWidgets(childNode));
			}
		}
		return result;
	}

	@Override
	public Collection<Widget> getAllWidgetsFromXml(final String path,
			final String xmlContent) throws IOException {
		final DocumentBuilderFactory domFactory = newDocumentBuilderFactory();

		// Walking starts at the document element, so the root itself can be a widget.
		try {
			// Content is parsed as characters, so no charset encoding step is involved.
			return recursivelyExtractWidgets(domFactory.newDocumentBuilder().parse(
					new InputSource(new StringReader(xmlContent)))
					.getDocumentElement());
		} catch (ParserConfigurationException e) {
			// Both parser failures become IOException whose message ends with the given path, so
			// callers handle a single exception type.
			throw new IOException(e.getMessage() + " - Incorrect file: " + path, e);
		} catch (SAXException e) {
			throw new IOException(e.getMessage() + " - Incorrect file: " + path, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Object> getSettings(final String file
            , final String content)
			throws InvalidArchiveException, IOException {
		final DocumentBuilderFactory domFactory = newDocumentBuilderFactory();

		try {
			final NodeList resourcesList = domFactory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(content)))
					.getElementsByTagName(SETTING_ROOT);

			// getElementsByTagName searches the whole tree; only the first match is read, and
			// finding none raises InvalidArchiveException.
			final Node resourcesNode = resourcesList.item(0);
			if (resourcesNode == null) {
				throw new InvalidArchiveException(new LocalizedMessage(
						"{0} should have {1} as root element", "settings/common.xml",
						SETTING_ROOT));
			}

			final NodeList settingsList = resourcesNode.getChildNodes();
			Map<String, Object> settings = new HashMap<String, Object>();

			// Only direct children are read; text nodes, comments and other tags fall through both
			// name checks below.
			for (int index = 0; index < settingsList.getLength(); index++) {
				final Node settingNode = settingsList.item(index);

				// Each string element needs a name attribute; its value is the key and the element
				// text the value, and a repeated name replaces the earlier entry.
				if ("string".equals(settingNode.getNodeName())) {
					settings.put(settingNode.getAttributes()
							.getNamedItem(SETTING_ROOT_NAME).getTextContent(),
							settingNode.getTextContent());
				} else if ("isApk".equals(settingNode.getNodeName())) {
					// Stored under the key "isApk" as a Boolean; parseBoolean yields true only for
					// "true" in any letter case, so any other text gives false.
					settings.put(settingNode.getNodeName(),
							Boolean.parseBoolean(settingNode.getTextContent()));
				}
			}
			return settings;
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage() + " - Incorrect file: " + file,
					e);
		} catch (SAXException e) {
			throw new IOException(e.getMessage() + " - Incorrect file: " + file,
					e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Collection<String>> parseDbSchema(final String xmlContent) throws IOException {
		Map<String, Collection<String>> result = new HashMap<String, Collection<String>>();

		final DocumentBuilderFactory domFactory = newDocumentBuilderFactory();

		try {
			final Document document = domFactory.newDocumentBuilder().parse(
					new InputSource(new StringReader(xmlContent)));

			// Only direct children of the root are examined; DbRequest elements deeper down are
			// not.
			final NodeList list = document.getDocumentElement().getChildNodes();

			if (list != null && list.getLength() > 0) {

				for (int i = 0; i < list.getLength(); i++) {
					if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) list.item(i);
						if (element.getNodeName().equals("DbRequest")) {
							String id = element.getAttribute("id");
							String fields = element.getAttribute("fields");
							// Fields are split on commas without trimming, so "a, b" gives {"a", "
							// b"}; duplicates collapse in the set and a repeated id replaces the
							// earlier entry.
							result.put(id, new HashSet<String>(Arrays.asList(fields.split(","))));
						}
					}
				}
			}

		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		return result;
	}

}
