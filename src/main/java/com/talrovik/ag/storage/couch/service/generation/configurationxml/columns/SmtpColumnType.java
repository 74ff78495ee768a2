/*
 * Holds an SMTP connector column's host, port, SSL and authentication options as untyped objects
 * and copies them into the settings map. The four fields carry no XML element annotations; their
 * values are set through the setters.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Root;

@Root(strict = false)
public class SmtpColumnType extends DefaultColumnType {

    /**
     * Kept as Object, so any value type given to the setter reaches the settings map unconverted.
     */
    private Object authOption;

    private Object hostName;
    private Object port;
    private Object sslOption;

    public SmtpColumnType() {
        super("smtpConnector");
    }

    public Object getAuthOption() {
        return authOption;
    }

    public Object getHostName() {
        return hostName;
    }

    public Object getPort() {
        return port;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();

        // Each field is stored under a renamed key, for example hostName under "hostFormat". The
        // raw fields are read directly, so unset values appear as null.
        result.put("hostFormat", this.hostName);
        result.put("portFormat", this.port);
        result.put("sslFormat", this.sslOption);
        result.put("authFormat", this.authOption);

        return result;
    }

    public Object getSslOption() {
        return sslOption;
    }

    public void setAuthOption(Object authOption) {
        this.authOption = authOption;
    }

    public void setHostName(Object hostName) {
        this.hostName = hostName;
    }

    public void setPort(Object port) {
        this.port = port;
    }

    public void setSslOption(Object sslOption) {
        this.sslOption = sslOption;
    }
}
