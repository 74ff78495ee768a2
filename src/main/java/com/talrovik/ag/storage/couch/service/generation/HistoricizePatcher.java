/*
 * Rewrites the boolean historicize attributes on table elements of a configuration XML to
 * integers, before the rest of the configuration handling sees the XML. preProcessXml returns the
 * input unchanged unless the text contains "historicize". Otherwise patchBooleanToInteger parses
 * it with a builder from the inherited dbf, finds the first "tables" element under the root, lets
 * updateTables visit each direct "table" child, and serializes the changed DOM back to a string
 * with docXml.
 */
package com.talrovik.ag.storage.couch.service.generation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HistoricizePatcher extends ConfigurationXmlPreProcessor {

    private static final Logger log = LoggerFactory.getLogger(HistoricizePatcher.class);

    /**
     * An identity transform from TransformerFactory writes the whole DOM as XML text.
     */
    private String docXml(Document doc) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    private void updateTable(Node table) {
        // the attribute to update is "historicize"

        Node historicizeAttr = table.getAttributes().getNamedItem("historicize");

        if (historicizeAttr != null) {
            try {
                // Boolean.parseBoolean ignores case and gives false for anything but "true", so
                // "TRUE" becomes "-1" while "yes", "1" or "" become "0".
                boolean bool = Boolean.parseBoolean(historicizeAttr.getNodeValue());

                if (bool) {
                    historicizeAttr.setNodeValue("-1");
                } else {
                    historicizeAttr.setNodeValue("0");
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private void updateTables(Node tables) {

        NodeList children = tables.getChildNodes();
        int length = children.getLength();

        for (int i = 0; i < length; i++) {
            Node child = children.item(i);

            // Only direct children named "table" change; text nodes and other elements between
            // them are skipped.
            if ("table".equals(child.getNodeName())) {
                updateTable(child);
            }
        }
    }

    public String patchBooleanToInteger(String configurationXml) throws UnsupportedEncodingException {
        log.info("PATCHING\n {}", configurationXml);
        // The string is encoded as UTF-8 bytes before parsing, so the parser reads bytes, not
        // characters.
        ByteArrayInputStream is = new ByteArrayInputStream(configurationXml.getBytes("UTF-8"));
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = dbf.newDocumentBuilder();
            Document doc = documentBuilder.parse(is);
            NodeList nodeList = doc.getChildNodes();
            // The root's children are searched, and the loop stops at the first "tables" element,
            // so any later "tables" element keeps its boolean values.
            NodeList config = nodeList.item(0).getChildNodes();
            int length = config.getLength();
            for (int i = 0; i < length; i++) {
                Node child = config.item(i);
                if ("tables".equals(child.getNodeName())) {
                    updateTables(child);
                    break;
                }
            }

            String ret = docXml(doc);
            log.info("PATCHED\n {}", ret);
            return ret;

        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            // Parse, configuration and serialization failures are rethrown unchecked with the
            // original as cause; only the encoding error is declared.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String preProcessXml(String originalConfiguration) throws UnsupportedEncodingException {

        // The plain substring test skips the parse for XML that cannot hold the attribute; a match
        // anywhere, even in text, still triggers the full parse.
        if (!originalConfiguration.contains("historicize")) {
            return originalConfiguration;
        }

        return patchBooleanToInteger(originalConfiguration);
    }

}
