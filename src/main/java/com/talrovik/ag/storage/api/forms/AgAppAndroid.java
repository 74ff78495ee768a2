/*
 * Jackson bean for one app entry offered by the server. Unknown JSON keys are ignored, and null
 * fields are not written. Two booleans are bound to JSON keys that differ from their Java field
 * names. getDisplayNameByLocale picks the label to show, trying the translation for the language
 * first, then the display name, then the name.
 */
package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An app the server offers a user: its archive (or APK), versions and display names, and whether
 * it is installed on this device.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgAppAndroid {

    private String name;
    private String version;
    private String shamVersion;
    private String minLauncherVersion;
    /**
     * Jackson would otherwise derive the property name apk from isApk()/setApk. A JSON key isApk
     * would then be silently dropped under ignoreUnknown.
     */
    @JsonProperty("isApk")
    private boolean apk;
    private boolean hidden;
    private String filename;
    private String displayName;
    private Map<String, String> displayNameI18n;
    /**
     * The annotation pins the JSON key on the field, matching what getIsInstalled/setIsInstalled
     * would derive anyway.
     */
    @JsonProperty("isInstalled")
    private boolean isInstalled;

    /**
     * The translation for lang when there is a non-empty one, else the display name, else the
     * app's name.
     */
    public String getDisplayNameByLocale(final String lang) {
        // Example: with lang "de" and translations {"de": ""}, the empty string fails isNotEmpty
        // and the method falls through. A null lang or a null map skips translations entirely.
        if (lang != null && displayNameI18n != null && StringUtils.isNotEmpty(displayNameI18n.get(lang))) {
            return displayNameI18n.get(lang);
        }
        // Returns name when displayName is null; returns null only if both are null.
        return displayName != null ? displayName : name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<String, String> getDisplayNameI18n() {
        return displayNameI18n;
    }

    public String getFilename() {
        return filename;
    }

    public boolean getIsInstalled() {
        return isInstalled;
    }

    public String getMinLauncherVersion() {
        return minLauncherVersion;
    }

    public String getName() {
        return name;
    }

    public String getShamVersion() {
        return shamVersion;
    }

    public String getVersion() {
        return version;
    }

    public boolean isApk() {
        return apk;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setApk(final boolean apk) {
        this.apk = apk;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayNameI18n(final Map<String, String> displayNameI18n) {
        this.displayNameI18n = displayNameI18n;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public void setIsInstalled(final boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    public void setMinLauncherVersion(final String minLauncherVersion) {
        this.minLauncherVersion = minLauncherVersion;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setShamVersion(final String shamVersion) {
        this.shamVersion = shamVersion;
    }

    public void setVersion(final String version) {
        this.version = version;
    }
}
