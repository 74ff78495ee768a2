package com.talrovik.ag.storage.couch.service.generation;

import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Rewrites a configuration XML that an older app version wrote before it is read again.
 */
public abstract class ConfigurationXmlPreProcessor {

    protected final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    public abstract String preProcessXml(String configurationXml) throws UnsupportedEncodingException;
}
