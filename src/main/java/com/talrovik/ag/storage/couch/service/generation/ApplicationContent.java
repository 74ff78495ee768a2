/*
 * Gathers one application's generated content in memory: a configuration parsed from XML, string
 * resources and initial data per language, data attachments, layout files, web MVC JSON, and two
 * graphic sets, the graphics referenced from XML and the graphics found per directory. Callers
 * fill it through the add, register, analyze and set methods and read it back through the getters.
 * Language codes go through I18N_LOCALE_MAP, so aliases such as eg and ar end up under one key.
 * XML is parsed with Simple XML through convert, and setConfigurationXml can check the XML against
 * a bundled schema and retry once with a patched XML.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.ResourceXmlException;
import com.talrovik.ag.storage.couch.service.generation.resourcesxml.ResourcesType;
import com.talrovik.ag.storage.couch.service.generation.resourcesxml.StringType;

import context.ThreadLocalRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import messages.LocalizedMessage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import util.AttributeValueResolver;

/**
 * Class to collect and generate content of the application.
 * 
 */
public class ApplicationContent {

	/**
	 * Turns incoming language or country codes into output codes: the empty code becomes de, eg
	 * becomes ar, and il and iw both become iw. generateDataAttachmentKey, addDataResource and
	 * getInitialData pass unknown codes through unchanged, getI18nResources keeps them through
	 * firstNonNull, and getI18nResourceValues and getSupportedLanguages drop them.
	 */
	private static final Map<String, String> I18N_LOCALE_MAP = new HashMap<String, String>() {
		{
			put("", "de");
			put("de", "de");
			put("en", "en");
			put("es", "es");
			put("fr", "fr");
			put("ar", "ar");
			put("eg", "ar");
			put("il", "iw");
			put("iw", "iw");
			put("it", "it");
		}
	};

	private static final Logger log = LoggerFactory
			.getLogger(ApplicationContent.class);

	private static final Pattern GRAPHICS_PATTERN = Pattern
			.compile("@drawable/(\\w+(\\.9)?)");

	private ConfigurationType configuration;

	/**
	 * Seeded with the spinner and app icon names, so these count as used even when no XML refers
	 * to them; the TreeSet keeps the names sorted.
	 */
	private final Set<String> usedGraphics = new TreeSet<String>(
			Arrays.asList("spinner1", "spinner2", "spinner3", "spinner4",
					"spinner5", "spinner6", "spinner7", "spinner8", "spinner9",
					"spinner10", "appIcon"));

	/**
	 * Directory name mapped to a sorted set of graphic names; registerGraphic creates the empty
	 * set for a directory even when the name it gets is empty.
	 */
	private final Map<String, Set<String>> existingGraphics = new HashMap<String, Set<String>>();

	/**
	 * getLayoutXmlFiles hands out this map itself, not a copy, so changes made through it land
	 * here, sorted by key.
	 */
	private SortedMap<String, String> layoutXmlFiles = new TreeMap<String, String>();

	/**
	 * Keyed by the language code exactly as passed to addLanguageResources; the getters map the
	 * codes only when they read.
	 */
	private Map<String, Map<String, String>> resourcesByLanguages = new HashMap<String, Map<String, String>>();

	/**
	 * Keyed by the mapped code, so the same mapping must be applied on write and on read.
	 */
	private Map<String, String> dataByLanguages = new HashMap<String, String>();

	/**
	 * Keyed by the "lang/filename" string from generateDataAttachmentKey.
	 */
	private Map<String, byte[]> dataAttachmentsByLanguages = new HashMap<String, byte[]>();

	private String webMvcJson;

	private <T> T convert(final String xml, final Class<T> clazz)
			throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, ParseException,
			XMLStreamException, ConvertException, PersistenceException,
			NodeException, XmlPullParserException, Exception {
		// Every parse in this class goes through here and so through Simple XML; convertWithJaxb
		// is not called from this path.
		return convertWithSimpleXml(xml, clazz);
	}

	private String generateDataAttachmentKey(String locale, String filename) {
		// Examples: locale "eg" with "data.json" gives "ar/data.json", unknown "pt" gives
		// "pt/data.json", and a null locale is not in the map, so string concatenation gives
		// "null/data.json".
		String lang = I18N_LOCALE_MAP.containsKey(locale) ? I18N_LOCALE_MAP
				.get(locale) : locale;
		return lang + '/' + filename;
	}

	/**
	 * Patches the xml with {@link HistoricizePatcher} if the system property
	 * "TableTypeHistoricizeBooleanToIntegerConversionRequired" is set.
	 * 
	 * @throws UnsupportedEncodingException
	 */
	private String preProcessXml(String xml, Exception e)
			throws UnsupportedEncodingException {
		// Boolean.getBoolean is true only if the system property exists and equals "true",
		// ignoring case; when it is unset, the XML comes back unchanged.
		Boolean patchHistoricize = Boolean
				.getBoolean("TableTypeHistoricizeBooleanToIntegerConversionRequired");
		log.info("patchHistoricize {}", patchHistoricize);
		if (patchHistoricize) {
			final HistoricizePatcher historicizePatcher = new HistoricizePatcher();
			xml = historicizePatcher.preProcessXml(xml);
		}
		return xml;
	}

	public void addDataAttachment(String locale, String filename, byte[] data) {
		dataAttachmentsByLanguages.put(generateDataAttachmentKey(locale,
				filename), data);
	}

	public void addDataResource(String language, String content) {
		// Content is stored under the mapped code, and getInitialData maps the given code the
		// same way, so data added as eg can be read with eg or ar.
		dataByLanguages.put(I18N_LOCALE_MAP.containsKey(language) ? I18N_LOCALE_MAP
				.get(language) : language, content);
	}

	public void addLanguageResources(String language, String xml)
			throws ResourceXmlException {
		try {
			final ResourcesType resources = convert(xml, ResourcesType.class);
			Map<String, String> resourcesMap = new HashMap<String, String>();
			// The empty map is put in place before it is filled, so a failure in the loop still
			// leaves this language registered with the entries read so far. A second call for the
			// same language replaces the earlier map.
			resourcesByLanguages.put(language, resourcesMap);
			for (final StringType resource : resources.getStrings()) {
				// If a name occurs twice, the later value overwrites the earlier one.
				resourcesMap.put(resource.getName(), resource.getValue());
			}
		} catch (final Exception e) {
			throw new ResourceXmlException(new LocalizedMessage(
					"resources.xml can''t be converted to java classes: {0}",
					e.getMessage()), e);
		}

	}

	/**
	 * Collects the graphics referenced in the given xml.
	 * 
	 * @see #registerGraphic(String, String)
	 */
	public void analyzeXmlForGraphics(final String xml) {
		final Matcher matcher = GRAPHICS_PATTERN.matcher(xml);
		// Duplicate references collapse in the set; unlike registerGraphic, no
		// underscore-to-camel-case alias is added here.
		while (matcher.find()) {
			// group 0 is whole match, group 1 is the name
			usedGraphics.add(matcher.group(1));
		}
	}

	/**
	 * Use JAXB to convert xml.
	 * 
	 * @throws JAXBException
	 */
	public <T> T convertWithJaxb(final String xml, final Class<T> clazz)
			throws JAXBException {
		// A new JAXB context is built on every call.
		final JAXBContext context = JAXBContext.newInstance(clazz);
		final Unmarshaller unmarshaller = context.createUnmarshaller();
		// parse without DTDs and external entities
		final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(
				XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			return (T) unmarshaller.unmarshal(inputFactory
					.createXMLStreamReader(new StringReader(xml)));
		} catch (XMLStreamException e) {
			// Wraps stream-reader failures so callers deal with a single exception type.
			throw new JAXBException(e);
		}
	}

	/**
	 * Use simpleXml to convert xml.
	 */
	public <T> T convertWithSimpleXml(final String xml, final Class<T> clazz)
			throws IOException, ClassNotFoundException,
			IllegalAccessException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, ParseException,
			XMLStreamException, ConvertException, PersistenceException,
			NodeException, XmlPullParserException, Exception {
		// A new Persister is built per call; AnnotationStrategy applies the converters declared in
		// annotations on the target classes.
		final Persister persister = new Persister(
				new AnnotationStrategy(),
				new SimpleXmlMatcher());
		return persister.read(clazz, xml);
	}

	/**
	 * Returns the configuration part of the application.
	 * 
	 * @return the configuration
	 */
	public ConfigurationType getConfiguration() {
		return configuration;
	}

	public byte[] getDataAttachment(String locale, String filename) {
		return dataAttachmentsByLanguages.get(generateDataAttachmentKey(locale,
				filename));
	}

	public Set<String> getExistingGraphicDirectories() {
		return existingGraphics.keySet();
	}

	/**
	 * Returns all existing graphic files of a directory sorted by name.
	 */
	public Set<String> getExistingGraphics(String dir) {
		// The view follows later registrations; a directory never registered gives null to
		// unmodifiableSet, which throws NullPointerException.
		return Collections.unmodifiableSet(existingGraphics.get(dir));
	}

	/**
	 * Use this method for processing and returning all resource values from all
	 * languages for one resource key.
	 */
	public Map<String, String> getI18nResourceValues(String name) {
		Map<String, String> ret = new TreeMap<String, String>();
		for (Map.Entry<String, Map<String, String>> locale : resourcesByLanguages
				.entrySet()) {
			String value = locale.getValue().get(name);
			// Skips empty values and unmapped languages. When two raw codes map to one code (eg
			// and ar), the one the HashMap visits last wins, and that order is not defined.
			if (StringUtils.isNotEmpty(value)
					&& I18N_LOCALE_MAP.containsKey(locale.getKey())) {
				ret.put(I18N_LOCALE_MAP.get(locale.getKey()), value);
			}
		}
		return TablesGeneratorUtil.mergeResources(ret, null, null);
	}

	/**
	 * Returns resources for every translation.
	 * 
	 * @return map of [name, [language, value]]
	 */
	public Map<String, Map<String, String>> getI18nResources() {
		Map<String, Map<String, String>> ret = new TreeMap<String, Map<String, String>>();
		for (Map.Entry<String, Map<String, String>> resources : resourcesByLanguages
				.entrySet()) {
			for (Map.Entry<String, String> resource : resources.getValue()
					.entrySet()) {
				// Builds name -> (language -> value). Example: "en" {title: "Hi"} and "pt" {title:
				// "Oi"} give title -> {en: "Hi", pt: "Oi"}; unlike getI18nResourceValues, empty
				// values and unmapped codes are kept.
				if (!ret.containsKey(resource.getKey())) {
					ret.put(resource.getKey(), new TreeMap<String, String>());
				}
				ret.get(resource.getKey()).put(
						ObjectUtils.firstNonNull(
								I18N_LOCALE_MAP.get(resources.getKey()),
								resources.getKey()), resource.getValue());
			}
		}
		return ret;
	}

	public String getInitialData(String language) {
		return dataByLanguages.get(I18N_LOCALE_MAP.containsKey(language) ? I18N_LOCALE_MAP
				.get(language) : language);
	}

	/**
	 * Returns the layout xml files.
	 */
	public SortedMap<String, String> getLayoutXmlFiles() {
		return layoutXmlFiles;
	}

	/**
	 * Returns a set of languages, that are known from the resources entity.
	 */
	public Set<String> getSupportedLanguages() {
		Set<String> locales = new TreeSet<String>();
		for (Map.Entry<String, Map<String, String>> resources : resourcesByLanguages
				.entrySet()) {
			// Only mapped codes count, and a set is used, so loading both eg and ar gives a single
			// "ar".
			if (I18N_LOCALE_MAP.containsKey(resources.getKey())) {
				locales.add(I18N_LOCALE_MAP.get(resources.getKey()));
			}
		}
		return locales;
	}

	/**
	 * Returns all used graphics sorted by name.
	 */
	public Set<String> getUsedGraphics() {
		return Collections.unmodifiableSet(usedGraphics);
	}

	public String getWebMvcJson() {
		return webMvcJson;
	}

	/**
	 * Registers a graphic file found in the given directory.
	 */
	public void registerGraphic(String dir, String name) {
		// The directory entry is created even for an empty name, so the directory still appears in
		// getExistingGraphicDirectories.
		if (!existingGraphics.containsKey(dir)) {
			existingGraphics.put(dir, new TreeSet<String>());
		}
		if (StringUtils.isNotEmpty(name)) {
			registerGraphic(existingGraphics.get(dir), name);
		}
	}

	/**
	 * @param configuration
	 *            the configuration xml to set
	 * @param validate
	 *            whether the xml is validated against configuration.xsd
	 * @throws ConfigurationXmlException
	 */
	public void setConfigurationXml(String configuration, boolean validate)
			throws ConfigurationXmlException {
		try {
			// add the namespace to xml without one and skip its validation
			if (configuration.contains("<configuration>")) {
				configuration = configuration
						.replace(
								"<configuration>",
								"<configuration xmlns=\"http://www.configuration.example/schema/configuration\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
				validate = false;
			}

			if (validate) {
				ByteArrayInputStream input = new ByteArrayInputStream(
						configuration.getBytes("UTF-8"));
				InputStream schemas = getClass().getResourceAsStream(
						"/schema/configuration/configuration.xsd");
				try {
					AttributeValueResolver.validateXml(input, schemas);
				} finally {
					// closeQuietly also accepts a null stream, for example when the schema
					// resource is not found.
					IOUtils.closeQuietly(input);
					IOUtils.closeQuietly(schemas);
				}
			}
			// Holds the first parse failure so it can be rethrown unchanged when no retry is
			// allowed.
			Exception exception;
			try {
				this.configuration = convert(configuration,
						ConfigurationType.class);
				return;
			} catch (Exception e) {
				log.error(e.getMessage());
				exception = e;
			}
			// The patched retry happens only while the AppUpdateThreadLocal entry is set.
			// Otherwise the failure is wrapped like a failure of the retry.
			if (ThreadLocalRegistry.get("AppUpdateThreadLocal") != null) {
				// If the patched XML also fails to convert, that exception goes to the generic
				// catch below.
				String ret = preProcessXml(configuration, exception);
				this.configuration = convert(ret, ConfigurationType.class);
			} else {
				throw exception;
			}
		} catch (SAXException e) {
			// Schema failures from validateXml get their own message; every other exception, parse
			// failures included, goes to the next catch.
			throw new ConfigurationXmlException(new LocalizedMessage(
					"configuration.xml does not fit configuration.xsd: {0}",
					e.getMessage()), e);
		} catch (Exception e) {
			throw new ConfigurationXmlException(new LocalizedMessage(
					"configuration.xml can''t be converted to java classes: {0}",
					e.getMessage()), e);
		}
	}

	public void setWebMvc(String json, boolean validate) {
		this.webMvcJson = json;
		// TODO validation
	}

	private void registerGraphic(Set<String> target, String name) {
		// Always adds the given name; for the eleven underscore names listed below it also adds
		// the camel-case alias, so "spinner_3" registers both "spinner_3" and "spinner3". For any
		// other name the second add does nothing.
		target.add(name);
		// also register the spinner and app icon graphics under their
		// camel case names
		if ("spinner_1".equals(name)) {
			name = "spinner1";
		} else if ("spinner_2".equals(name)) {
			name = "spinner2";
		} else if ("spinner_3".equals(name)) {
			name = "spinner3";
		} else if ("spinner_4".equals(name)) {
			name = "spinner4";
		} else if ("spinner_5".equals(name)) {
			name = "spinner5";
		} else if ("spinner_6".equals(name)) {
			name = "spinner6";
		} else if ("spinner_7".equals(name)) {
			name = "spinner7";
		} else if ("spinner_8".equals(name)) {
			name = "spinner8";
		} else if ("spinner_9".equals(name)) {
			name = "spinner9";
		} else if ("spinner_10".equals(name)) {
			name = "spinner10";
		} else if ("app_icon".equals(name)) {
			name = "appIcon";
		}
		target.add(name);
	}
}
