/*
 * Turns XML resource text and files into the app's objects: typed values, string arrays, single
 * strings, styles, query schemas, variables, referenced layout values and preferences. Every
 * method is static. String resources are read with SAX through a new anonymous handler per call
 * that keeps its state in its own fields. Layout, variable and preference XML goes through
 * LayoutXmlInflater.stripComments and is then walked with a pull parser, while styles are bound
 * with Simple XML. parseValue is the shared conversion step, used by parseVariables for both
 * default values and element text. Read, parse and JSON failures are mostly printed and turned
 * into null, empty or partial results rather than thrown.
 */
package utils;

import android.os.Handler;
import android.util.AttributeSet;
import android.util.Xml;

import com.talrovik.ag.storage.api.forms.ViewType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.GnPreference;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.GnStyleResources;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.layout.LayoutXmlInflater;
import app.resources.ResourceManager;
import app.resources.ResourceUtils;
import app.action.ExpressionEvaluator;
import app.diagnostics.DialogHelper;
import app.diagnostics.NumberUtils;
import logging.Logger;
import files.FileExporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Abstract class with methods for parsing resource files.
 */
public abstract class ResourceParser extends DefaultHandler {

    /** Log tag. */
    private static String logTag = StorageHandler.class.getName();

    /**
     * Reads the given file into an input source.
     *
     * @param xmlDocument - the xml file
     * @return the input source, or null if the file could not be read
     */
    private static InputSource toInputSource(File xmlDocument) {
        // The whole file is copied into memory first, so the returned source reads from a byte
        // array and not from the file itself.
        byte[] bytes;
        try {
            bytes = FileUtils.readFileToByteArray(xmlDocument);
            return new InputSource(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the value from the layout for the chosen type.
     *
     * @param type
     *            - the data type of the variable
     * @param rawValue
     *            - the string value
     * @return the parsed gn value
     */
    public static GnValue parseValue(DataType type, String rawValue) {
        // Stays null when rawValue is null, when the type has no case below, or when a case
        // rejects or fails to parse the text, so callers must expect a null result.
        GnValue returnValue = null;
        if (rawValue != null) {
            switch (type) {
            case TEXT:
                returnValue = new DtText(rawValue);
                break;
            case NUMBER:
                // Text that NumberUtils does not accept as decimal gives null rather than an
                // exception.
                if (NumberUtils.isDecimal(rawValue)) {
                    returnValue = new DtNumber(Double.valueOf(rawValue));
                }
                break;
            case DATETIME:
            case DATE:
                // DATETIME and DATE are both stored as a DtDateTime built from the text read as a
                // long. This case has no check or catch, so text that Long.valueOf rejects, such
                // as an empty string, throws to the caller.
                DtDateTime dateTimeValue = new DtDateTime();
                dateTimeValue.setDateTime(Long.valueOf(rawValue));
                returnValue = dateTimeValue;
                break;
            case COUNTER:
                // The decimal check runs first, and the catch covers text it accepts that
                // Long.valueOf still rejects; on either path the result stays null.
                if (NumberUtils.isDecimal(rawValue)) {
                    try {
                        returnValue = new DtCounter(Long.valueOf(rawValue));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ENUM:
                returnValue = new DtEnum(rawValue);
                break;
            case FREQUENCY:
                // An empty string gives null; any other text is passed to the frequency lookup by
                // name.
                if (!rawValue.equals("")) {
                    DtFrequency frequency = new DtFrequency(DtFrequency.Frequencies.getFrequencyByName(rawValue));
                    returnValue = frequency;
                }
                break;
            case GPS:
                // Accepts exactly two comma-separated decimals, latitude first: "48.2,16.3" sets
                // latitude 48.2 and longitude 16.3. "1,2,3" splits into three parts and "1," into
                // one, because split drops trailing empty strings, so both give null.
                if (rawValue.contains(",") && rawValue.split(",").length == 2 &&
                        NumberUtils.isDecimal(rawValue.split(",")[0]) &&
                        NumberUtils.isDecimal(rawValue.split(",")[1])) {
                    DtGps gpsValue = new DtGps();
                    gpsValue.setLatitude(Double.valueOf(rawValue.split(",")[0]));
                    gpsValue.setLongitude(Double.valueOf(rawValue.split(",")[1]));
                    returnValue = gpsValue;
                }
                break;
            case WEEKDAY:
                // The DtWeekDay is created before the checks but is only returned when the text is
                // non-empty and every comma-separated part passes WeekDays.isInEnum. Parts are not
                // trimmed, so a space after a comma is checked as part of the name. One failing
                // part logs the whole raw text and leaves the result null.
                DtWeekDay weekDays = new DtWeekDay();
                if (!rawValue.equals("")) {
                    List<String> weekdays = new ArrayList<String>(Arrays.asList(rawValue.split(",")));
                    boolean correctValue = true;
                    for (String weekDay : weekdays) {
                        correctValue = correctValue && DtWeekDay.WeekDays.isInEnum(weekDay);
                    }
                    if (correctValue) {
                        weekDays.setWeekdays(DtWeekDay.WeekDays.getSelectedWeekdaysSetFromStringList(weekdays));
                        returnValue = weekDays;
                    } else {
                        Logger.log(Logger.LogCategory.ACTION, logTag, "Invalid weekday value provided in weekdays set: "
                                + rawValue);
                    }
                }
                break;
            case STATUS:
                // BooleanUtils.toBoolean maps its recognised true words, such as true, yes and on
                // in any case, to true. Other text, including an empty string, gives a false
                // status rather than null.
                returnValue = new DtStatus(BooleanUtils.toBoolean(rawValue));
                break;
            case POINTER:
                // An empty string gives an empty DtPointer instead of null. Other text is read as
                // JSON with the shared object mapper, and a JSON or IO failure is printed and
                // leaves the result null.
                try {
                    DtPointer pointerValue = new DtPointer();
                    if (!rawValue.equals("")) {
                        pointerValue = ObrolioLauncherApplication.objectMapper.readValue(rawValue, DtPointer.class);
                    }
                    returnValue = pointerValue;
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case ASSIGNMENT:
                try {
                    // Unlike POINTER and LOOKUP, this case and the JSON cases after it have no
                    // empty-string shortcut. Empty or malformed text makes the mapper throw, which
                    // is caught and leaves the result null.
                    returnValue = ObrolioLauncherApplication.objectMapper.readValue(rawValue, DtAssignment.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                break;
            case LOOKUP:
                try {
                    // Same rule as POINTER: an empty string gives a fresh DtLookup, and any other
                    // text must be JSON for DtLookup.
                    DtLookup lookupValue = new DtLookup();
                    if (!rawValue.equals("")) {
                        lookupValue = ObrolioLauncherApplication.objectMapper.readValue(rawValue, DtLookup.class);
                    }
                    returnValue = lookupValue;
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case EMAIL:
                try {
                    returnValue = ObrolioLauncherApplication.objectMapper.readValue(rawValue, DtEmail.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                break;
            case ROWS:
                try {
                    returnValue = ObrolioLauncherApplication.objectMapper.readValue(rawValue, DtRows.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                break;
            case ROWSCOLUMN:
                try {
                    returnValue = ObrolioLauncherApplication.objectMapper.readValue(rawValue, DtRowsColumn.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                break;
            case BANKDETAILS:
                try {
                    returnValue = ObrolioLauncherApplication.objectMapper.readValue(rawValue, DtBankDetails.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                break;
            case PHONENUMBERS:
                try {
                    returnValue = ObrolioLauncherApplication.objectMapper.readValue(rawValue, DtPhoneNumbers.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                break;
            case IBEACON:
                try {
                    returnValue = ObrolioLauncherApplication.objectMapper.readValue(rawValue, DtIBeacon.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                break;
            // Any DataType value without its own case gives null.
            default:
                break;
            }
        }
        return returnValue;
    }

    /**
     * Read string array from a source and given name of the resource.
     *
     * @param source
     *            - the source
     * @param arrayName
     *            - the name of the array from strings resources
     * @return the string array
     */
    public static String[] readStringArray(InputSource source, final String arrayName) {
        // Items are collected from every string-array whose name attribute equals arrayName,
        // ignoring case, so two such arrays in one source are merged in document order.
        final List<String> array = new ArrayList<String>();

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            // The handler keeps the text of the current item in text and adds it to the list only
            // when a later character event arrives outside an item, which in indented XML is the
            // whitespace after the closing item tag.
            DefaultHandler handler = new DefaultHandler() {
                String text = "";
                boolean inArray;
                boolean inItem = false;

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);

                    if (qName.equals("string-array")) {
                        inArray = false;
                    } else if (qName.equals("item")) {
                        inItem = false;
                    }

                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);

                    // Only the string-array name is checked. The item flag is set for items of any
                    // array, but characters ignores it unless inArray is true.
                    if (qName.equals("string-array")) {
                        if (attributes.getValue("name").equalsIgnoreCase(arrayName)) {
                            inArray = true;
                        }
                    } else if (qName.equals("item")) {
                        inItem = true;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    super.characters(ch, start, length);
                    if (inArray) {
                        // Example: for an item One, a newline, an item Two and a newline, text
                        // becomes "One", the first newline flushes "One", and "Two" is flushed the
                        // same way by the second newline. Whitespace before the first item is
                        // absorbed while text is still empty and removed later by trim. Text
                        // delivered by SAX in several calls inside one item is joined here.
                        if (inItem || text.equals("")) {
                            text += String.copyValueOf(ch, start, length);
                        } else {
                            // Plain text is added trimmed. Text containing
                            // ResourceUtils.STRING_PREFIX is handed to ResourceManager, and the
                            // resolved string is added instead. Whitespace-only text adds nothing.
                            if (text.trim().length() > 0 && !text.contains(ResourceUtils.STRING_PREFIX)) {
                                array.add(text.trim());
                            } else if (text.contains(ResourceUtils.STRING_PREFIX)) {
                                array.add(ResourceManager.getInstance().resolveString(text.trim()));
                            }
                            // Resetting here drops the whitespace that triggered the flush, so it
                            // never becomes the start of the next item.
                            text = "";
                        }
                    }
                }

            };
            // With a null source nothing is parsed and an empty array is returned.
            if (source != null) {
                saxParser.parse(source, handler);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // Only an IllegalArgumentException makes the result null. Parser setup, SAX and IO
            // failures fall through and return the items read before the failure.
            e.printStackTrace();
            return null;
        }
        return array.toArray(new String[0]);
    }

    /**
     * Read string array from a given name of the resource. Values are returned
     * as written, without resolving string references.
     *
     * @param source
     *            - the source
     * @param arrayName
     *            - the name of the array from strings resources
     * @return the string array
     */
    public static String[] readStringArrayPlain(InputSource source, final String arrayName) {
        // Name matching, buffering and flushing work exactly as in readStringArray; the two differ
        // only in what characters adds to the list.
        final List<String> array = new ArrayList<String>();

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                String text = "";
                boolean inArray;
                boolean inItem = false;

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);

                    if (qName.equals("string-array")) {
                        inArray = false;
                    } else if (qName.equals("item")) {
                        inItem = false;
                    }

                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);

                    if (qName.equals("string-array")) {
                        if (attributes.getValue("name").equalsIgnoreCase(arrayName)) {
                            inArray = true;
                        }
                    } else if (qName.equals("item")) {
                        inItem = true;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    super.characters(ch, start, length);
                    if (inArray) {
                        if (inItem || text.equals("")) {
                            text += String.copyValueOf(ch, start, length);
                        } else {
                            // Any non-blank text is added trimmed, with no STRING_PREFIX check, so
                            // resource references stay in the array as written; whitespace-only
                            // text is skipped.
                            if (text.trim().length() > 0) {
                                array.add(text.trim());
                            }
                            text = "";
                        }
                    }
                }

            };
            if (source != null) {
                saxParser.parse(source, handler);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // As in readStringArray, only this exception turns the result into null, while other
            // failures return the items gathered so far.
            return null;
        }
        return array.toArray(new String[0]);
    }

    /**
     * Loads defined style from the given styles file.
     *
     * @param appId
     *            the application id
     * @param stylesXml
     *            the file from which the style will be read
     * @param styleName
     *            the name of the style to read
     * @return the read style
     */
    public static GnStyle loadStyle(String appId, File stylesXml, String styleName) {
        // A null file gives null before any parsing; a file that does not exist is logged and also
        // ends with null.
        if (stylesXml == null) {
            return null;
        }
        GnStyleResources styles = null;
        try {
            // Simple XML binds the whole file to GnStyleResources. Any failure in that binding is
            // printed and swallowed, leaving styles null.
            Serializer serializer = new Persister();
            if (stylesXml.exists()) {
                styles = serializer.read(GnStyleResources.class, stylesXml);
            } else {
                Logger.log(Logger.LogCategory.PARSING, logTag, "Style file not found: " + stylesXml.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (styles != null) {
            // The style is picked from the bound resources by name. When found, it is stamped with
            // appId before it is returned; an unknown name returns null.
            GnStyle style = styles.getGnStyleByName(styleName);
            if (style != null) {
                style.setAppId(appId);
            }
            return style;
        } else
            return null;
    }

    /**
     * Read string value from resource.
     *
     * @param xmlDocument
     *            - the xml file
     * @param key
     *            - the string key
     * @return the string resource
     */
    public static String readStringFromFile(File xmlDocument, String key) {
        // If the file cannot be read, toInputSource gives null, and readStringResource then skips
        // parsing and returns what its empty builder holds.
        return readStringResource(toInputSource(xmlDocument), key);
    }

    /**
     * Read string value from a file; an empty string when the file or the key is missing.
     *
     * @param xmlDocument
     *            - the xml file
     * @param key
     *            - the string key
     * @return the string resource
     */
    public static String readValue(File xmlDocument, String key) {
        return readStringFromFile(xmlDocument, key);
    }

    /**
     * Read string value from xml text; an empty string when the text is null or lacks the key.
     *
     * @param xml
     *            - the xml text
     * @param key
     *            - the string key
     * @return the string resource
     */
    public static String getValue(String xml, String key) {
        // The text is handed to SAX as a character stream, so it is parsed as characters and not
        // as bytes. That source has no byte stream for readStringResource to close afterwards.
        return readStringResource(xml == null ? null : new InputSource(new StringReader(xml)), key);
    }

    /**
     * Read string value from resource.
     *
     * @param inputStream
     *            - the stream
     * @param key
     *            - the string key
     * @return the string resource
     */
    public static String readStringFromStream(InputStream inputStream, String key) {
        // The stream is wrapped as it is, and readStringResource closes it after parsing, so the
        // caller cannot read from it again.
        return readStringResource(new InputSource(inputStream), key);
    }

    /**
     * Read string value from resource.
     *
     * @param inputStream
     *            - the source
     * @param key
     *            - the string key
     * @return the string resource
     */
    @SuppressWarnings("resource")
    public static String readStringResource(InputSource inputStream, final String key) {
        // Collects the character data of each string element whose name attribute equals key,
        // ignoring case. If several match, their texts are appended together in document order.
        final StringBuilder text = new StringBuilder();
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                boolean inValue;

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);

                    // Any closing tag ends capture, not only the string tag. For a string k
                    // holding "A", a b element with "B", then "C", the result is "AB", because the
                    // C after the closing b tag is no longer captured.
                    inValue = false;
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    // The null check on the name attribute lets string elements without a name be
                    // skipped instead of failing on equalsIgnoreCase.
                    if (qName.equals("string") && attributes.getValue("name") != null
                            && attributes.getValue("name").equalsIgnoreCase(key)) {
                        inValue = true;
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    super.characters(ch, start, length);
                    if (inValue) {
                        // Text is appended raw, without trimming, so whitespace inside the element
                        // is kept. Each piece SAX delivers for the same text is appended in turn.
                        text.append(ch, start, length);
                    }
                }
            };
            // With a null source nothing is parsed and the builder stays empty.
            if (inputStream != null) {
                saxParser.parse(inputStream, handler);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The byte stream is closed after parsing, whether or not parsing succeeded. Any
            // failure while closing is ignored, including a source that is null or has no byte
            // stream.
            inputStream.getByteStream().close();
        } catch (Exception e) {}
        // Parse failures are printed and return whatever was captured before them; no matching
        // element gives an empty string.
        return text.toString();
    }

    /**
     * Parses the query schemas of a database view from the specified layout
     * xml.
     *
     * @param layoutXml
     *            - the layout xml
     * @return the query schemas map
     */
    public static Map<String, QuerySchema> parseQuerySchemas(String layoutXml) {
        // A null layout gives an empty map, not null; null comes back only when a view name is
        // repeated.
        Map<String, QuerySchema> querySchemas = new HashMap<String, QuerySchema>();
        if (layoutXml != null) {
            try {
                layoutXml = LayoutXmlInflater.stripComments(layoutXml);
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser parser = xmlFactoryObject.newPullParser();
                parser.setInput(new StringReader(layoutXml));
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                    // Every start tag, at any depth, is turned into a QuerySchema from its
                    // attributes; all other events are skipped.
                    case XmlPullParser.START_TAG:
                        QuerySchema query = new QuerySchema();
                        AttributeSet attrSet = Xml.asAttributeSet(parser);
                        for (int i = 0; i < attrSet.getAttributeCount(); i++) {
                            // Attribute names are compared exactly as the parser reports them,
                            // values are trimmed, and attributes with other names are ignored.
                            if (attrSet.getAttributeName(i).equals("id")) {
                                query.setViewName(attrSet.getAttributeValue(i).trim());
                            } else if (attrSet.getAttributeName(i).equals("type")) {
                                query.setViewType(ViewType.getEnumByValue(attrSet.getAttributeValue(i).trim()));
                            } else if (attrSet.getAttributeName(i).equals("columns")) {
                                // Columns, and keys below, may be separated by commas or
                                // semicolons; tabs are removed and each part is trimmed, so "a,
                                // b;\tc" gives a, b and c. The empty middle part of "a,,b" is
                                // passed on as an empty string, while trailing separators add
                                // nothing because split drops trailing empty strings.
                                String[] commaSemicolonSeparated = attrSet.getAttributeValue(i).split(",|;");
                                for (int j = 0; j < commaSemicolonSeparated.length; j++) {
                                    query.addColumn(commaSemicolonSeparated[j].replace("\t", "").trim());
                                }
                            } else if (attrSet.getAttributeName(i).equals("keys")) {
                                String[] commaSemicolonSeparated = attrSet.getAttributeValue(i).split(",|;");
                                for (int j = 0; j < commaSemicolonSeparated.length; j++) {
                                    query.addKey(commaSemicolonSeparated[j].replace("\t", "").trim());
                                }
                            } else if (attrSet.getAttributeName(i).equals("appId")) {
                                query.setAppId(attrSet.getAttributeValue(i).trim());
                            } else if (attrSet.getAttributeName(i).equals("table")) {
                                query.setTableName(attrSet.getAttributeValue(i).trim());
                            } else if (attrSet.getAttributeName(i).equals("emitType")) {
                                query.setEmitType(attrSet.getAttributeValue(i).trim());
                            }
                        }
                        // Tags named xml or queries are not stored, wherever they occur; every
                        // other tag is keyed by its view name.
                        if (!parser.getName().equals("xml") && !parser.getName().equals("queries")) {
                            if (!querySchemas.containsKey(query.getViewName())) {
                                querySchemas.put(query.getViewName(), query);
                            } else {
                                // A second tag with the same view name shows a warning naming it
                                // and ends the whole parse, returning null instead of the schemas
                                // read so far.
                                DialogHelper.INSTANCE.showSimpleDialog(
                                        DialogHelper.DialogType.WARNING,
                                        null,
                                        ResourceManager.getInstance().resolveString("@string/$msgBoxXmlUtilsErrorDuplicateDbReq")
                                                + query.getViewName());
                                return null;
                            }
                        }
                        break;
                    }
                    event = parser.next();
                }

            } catch (XmlPullParserException e) {
                // A malformed document or read error ends the loop, and the schemas collected
                // until then are returned.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return querySchemas;
    }

    /**
     * Parses the variables defined in the specified xml.
     *
     * @param layoutXml
     *            - the variables xml
     * @return the variables map
     */
    public static Map<String, Variable> parseVariables(String layoutXml) {
        // Builds one Variable per element, keyed by its id attribute, and stores it only when its
        // end tag is reached.
        Map<String, Variable> variables = new HashMap<String, Variable>();
        try {
            layoutXml = LayoutXmlInflater.stripComments(layoutXml);
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(layoutXml));
            int event = parser.getEventType();
            // parsedVariable holds the element currently open and is replaced by each start tag.
            // The end tag stores it under id and clears both, so an element that contains other
            // elements is no longer held when its own end tag arrives.
            Variable parsedVariable = null;
            String id = null;

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    parsedVariable = new Variable();
                    AttributeSet attrSet = Xml.asAttributeSet(parser);
                    // dfValue keeps the raw default text, so a defaultValue attribute met before
                    // the type attribute can still be parsed once the type is known.
                    String dfValue = null;
                    for (int i = 0; i < attrSet.getAttributeCount(); i++) {
                        if (attrSet.getAttributeName(i).equals("id")) {
                            id = attrSet.getAttributeValue(i);
                            parsedVariable.setId(id);
                        }
                        // The duplicate check runs after every attribute once an id is known. A
                        // repeated id shows a warning with that id, and the break stops reading
                        // the rest of this element's attributes.
                        if (variables.containsKey(id)) {
                            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().resolveString("@string/$msgBoxXmlUtilsErrorDuplicateVariable")
                                    + id);
                            break;
                        }
                        if (attrSet.getAttributeName(i).equals("type")) {
                            // An unknown type name shows an exit dialog naming the variable id and
                            // stops reading this element's attributes, so the variable keeps no
                            // data type.
                            if (DataType.getDataTypeByValue(attrSet.getAttributeValue(i)) == null) {
                                DialogHelper.INSTANCE.showExitDialog(DialogHelper.DialogType.WARNING, null,
                                        ResourceManager.getInstance().resolveString("@string/$msgBoxXmlUtilsNonExistingDatatype") + id);
                                break;
                            } else {
                                parsedVariable.setDataType(DataType.getDataTypeByValue(attrSet.getAttributeValue(i)));
                                // Example: with defaultValue="5" before a type attribute naming
                                // the number type, the default is only remembered when seen, then
                                // parsed here into a DtNumber of 5.0 once the type is set. With
                                // the type first, the defaultValue branch below parses it at once.
                                if (parsedVariable.getDefaultValue() == null && dfValue != null) {
                                    parsedVariable.setDefaultValue(parseValue(parsedVariable.getDataType(), dfValue));
                                }
                            }

                        }
                        if (attrSet.getAttributeName(i).equals("columnType")) {
                            parsedVariable.setColumnType(DataType.getDataTypeByValue(attrSet.getAttributeValue(i)));
                        }
                        if (attrSet.getAttributeName(i).equals("defaultValue")) {
                            dfValue = attrSet.getAttributeValue(i);
                            // Parsed immediately only when the type is already known and no
                            // default has been set yet.
                            if (parsedVariable.getDefaultValue() == null && parsedVariable.getDataType() != null) {
                                parsedVariable.setDefaultValue(parseValue(parsedVariable.getDataType(),
                                        attrSet.getAttributeValue(i)));
                            }
                        }

                        if (attrSet.getAttributeName(i).equals("getPointerValue")) {
                            // Boolean.valueOf gives true only for the text true in any case;
                            // anything else is false.
                            parsedVariable.setGetPointerValue(Boolean.valueOf(attrSet.getAttributeValue(i)));
                        }
                        // The value is matched case-sensitively, so only the exact text true marks
                        // the variable persistent; any other value leaves the flag untouched.
                        if (attrSet.getAttributeName(i).equals("keepOnAppUpdate")
                                && attrSet.getAttributeValue(i).equals("true")) {
                            parsedVariable.setPersistent(true);
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Element text becomes the variable's data, parsed with its type. Text that
                    // arrives when no element is open, or before a type is known, is ignored.
                    if (parsedVariable != null && parsedVariable.getDataType() != null) {
                        parsedVariable.setData(parseValue(parsedVariable.getDataType(), parser.getText()));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Elements that never received an id are not stored.
                    if (parsedVariable != null && id != null) {
                        variables.put(id, parsedVariable);
                    }
                    parsedVariable = null;
                    id = null;
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Malformed XML ends the loop, and the variables completed before the error are
            // returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return variables;
    }

    /**
     * Collect static data for template parsing.
     *
     * @param layoutXml
     *            - the xml that defines the layout
     * @return set of found data reference values
     */
    public static HashSet<String> collectLayoutValues(String layoutXml) {
        // Gathers, from every start tag, attribute values that look like resource references. A
        // value containing a variable reference is replaced by its expanded form when the
        // expression evaluates to text.
        HashSet<String> set = new HashSet<String>();
        final XmlPullParserFactory xmlFactoryObject;
        try {
            xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            // A null layout returns null rather than an empty set.
            if (layoutXml == null) {
                return null;
            }

            layoutXml = LayoutXmlInflater.stripComments(layoutXml);
            parser.setInput(new StringReader(layoutXml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    AttributeSet attrSet = Xml.asAttributeSet(parser);
                    String id = null;
                    DtText val = null;
                    for (int i = 0; i < attrSet.getAttributeCount(); i++) {
                        if (attrSet.getAttributeName(i).contains("android:id") &&
                                attrSet.getAttributeValue(i).contains("@+id/")) {
                            id = attrSet.getAttributeValue(i);
                        }
                        // A value is collected when it matches .*@.+?/.*, meaning an @, at least
                        // one character, then a slash, as in @string/title, while user@host and
                        // @/x do not match. Attributes whose names contain gn:to, gn:query,
                        // android:layout_, gn:act_, gn:data_ or gn:imeActionNext, and values
                        // containing ]|[, are excluded.
                        if (!attrSet.getAttributeName(i).contains("gn:to") &&
                                !attrSet.getAttributeName(i).contains("gn:query") &&
                                attrSet.getAttributeValue(i).matches(".*@.+?/.*") &&
                                !attrSet.getAttributeName(i).contains("android:layout_") &&
                                !attrSet.getAttributeName(i).contains("gn:act_") &&
                                !attrSet.getAttributeValue(i).contains("]|[") &&
                                !attrSet.getAttributeName(i).contains("gn:data_") &&
                                !attrSet.getAttributeName(i).contains("gn:imeActionNext")) {
                            val = new DtText(attrSet.getAttributeValue(i));
                            // Values containing ResourceUtils.VARIABLE_PREFIX are evaluated with
                            // no context. A DtText result replaces the raw value; any other result
                            // keeps the raw text.
                            if (val.getText().contains(ResourceUtils.VARIABLE_PREFIX)) {
                                if (ExpressionEvaluator.evaluate(null, null, val.getText()) instanceof DtText) {
                                    val = ExpressionEvaluator.evaluate(null, null, val.getText()).getValue(
                                            DtText.class);
                                }
                            }
                        }
                        // val is not reset between attributes of one tag, so once it is set its
                        // text is added again for each later attribute; the set removes those
                        // repeats.
                        if (val != null) {
                            if (id == null) {
                                id = "-1/" + val;
                            }
                            set.add(val.getText());
                        }
                    }
                    break;
                }
                event = parser.next();
            }
        } catch (final XmlPullParserException e) {
            e.printStackTrace();
            // The exception is final so the posted Runnable can read its message, and
            // StorageHandler must hold a context to supply the main looper. The values collected
            // before the error are still returned.
            Handler handler = new Handler(StorageHandler.getInstance().getContext().getMainLooper());
            // The warning is posted to the main looper, so it runs on the UI thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().resolveString("@string/$msgBoxXmlUtilsErrorParsingException")
                            + e.getMessage());
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return set;
    }

    /**
     * Reads the preferences from the given file.
     *
     * @param prefsXmlFile - the preferences xml file
     * @return the preferences by key, or null if the file could not be read
     */
    public static Map<String, GnPreference> readPreferences(File prefsXmlFile) {
        // prefsXmlFile must not be null, since exists is called on it directly. A missing file is
        // only logged and gives an empty map, while null comes back only when its text cannot be
        // read.
        Map<String, GnPreference> prefs = new HashMap<String, GnPreference>();

        if (prefsXmlFile.exists()) {
            try {
                String layoutXml = FileExporter.INSTANCE.readText(prefsXmlFile);
                if (layoutXml == null) {
                    return null;
                }
                layoutXml = LayoutXmlInflater.stripComments(layoutXml);
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser parser = xmlFactoryObject.newPullParser();
                parser.setInput(new StringReader(layoutXml));
                int event = parser.getEventType();
                GnPreference preference = null;

                while (event != XmlPullParser.END_DOCUMENT) {
                    // Only tags named exactly Preference are read, so setType records Preference
                    // for every entry; all other tags, containers included, are passed over.
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("Preference")) {
                        // Each GnPreference is built with the context held by StorageHandler, so
                        // that context must be available before preferences are read.
                        preference = new GnPreference(StorageHandler.getInstance().getContext());
                        preference.setType(parser.getName());
                        AttributeSet attrSet = Xml.asAttributeSet(parser);
                        for (int i = 0; i < attrSet.getAttributeCount(); i++) {
                            if (attrSet.getAttributeName(i).equals("gn:key")) {
                                preference.setKey(attrSet.getAttributeValue(i));
                            } else if (attrSet.getAttributeName(i).equals("gn:isVisible")) {
                                // Boolean.valueOf makes the preference visible only for the text
                                // true in any case; other text gives false.
                                preference.setIsVisible(Boolean.valueOf(attrSet.getAttributeValue(i)));
                            }
                        }
                        // Entries are keyed by gn:key, and a later Preference with the same key
                        // replaces the earlier one in the map.
                        prefs.put(preference.getKey(), preference);

                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException e) {
                // Malformed XML stops the loop, and the preferences read so far are returned.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            Logger.log(Logger.LogCategory.GNVALUE, logTag, "File " + prefsXmlFile.getName() + " not present!");
        }
        return prefs;
    }
}
