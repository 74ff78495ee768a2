/*
 * Models an application's configuration set as a JSON document: app id, company, versions,
 * uploader data, proxies, references, view options and a table-to-column mapping. The class-level
 * inclusion rule leaves null fields out of the written JSON. Two pairs of derived methods build
 * attachment names from appId and look them up in the attachment map inherited from
 * AbstractAgDocument. These are JsonIgnore, so they never become properties. getType always
 * returns the configurationSet constant.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import options.ViewOptions;
import refs.AppRefs;
import proxies.Proxies;

/**
 * Describes an uploaded configuration set of an application.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigurationSet extends AbstractAgDocument {

  public static final String APP_ID = "appId";

  public static final String COMPANY = "company";

  public static final String RESOURCE_APPLICATION = "resourceApplication";

  public static final String TYPE = "configurationSet";

  /**
   * Primitive booleans are never null, so the NON_NULL rule still writes apk and
   * ignoreServerGeneration, as false when unset.
   */
  private boolean apk;

  @JsonProperty("appId")
  private String appId;

  private AppRefs appRefs;

  /**
   * Besides the class-wide null exclusion, company is also left out when it is an empty string.
   */
  @JsonProperty("company")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
  private String company;

  private String displayName;
  /**
   * Starts as an empty ViewOptions, so getHiddenState returns an object unless setHiddenState was
   * given null.
   */
  private ViewOptions hiddenState = new ViewOptions();

  private boolean ignoreServerGeneration;

  private String minLauncherVersion;
  private Proxies proxies;

  @JsonProperty("resourceApplication")
  private String resourceApplication;

  private String resourceFlavour;
  private String shamVersion;
  private Collection<String> systemApplicationsUsed;
  private Map<String, List<String>> tableColumnMapping;
  private String uploadedBy;
  /**
   * Boxed Long, so an unset upload time stays null and is omitted from the JSON instead of being
   * written as 0.
   */
  private Long uploadedOn;
  private String version;
  private String webMvc;

  public ConfigurationSet() {

  }

  /**
   * Both argument constructors leave every other field at its default, including the empty
   * hiddenState.
   */
  public ConfigurationSet(final String vlAppId) {
    super();
    this.appId = vlAppId;
  }

  public ConfigurationSet(final String vlAppId, final String vlCompany) {
    super();
    this.appId = vlAppId;
    this.company = vlCompany;
  }

  /**
   * Return attachment containing icon file.
   *
   * @return attachment or null if not found.
   */
  @JsonIgnore
  public Attachment getAppIconAttachment() {
    if (super.getAttachments() != null) {
      return super.getAttachments().get(getAppIconAttachmentName());
    } else {
      return null;
    }
  }

  /**
   * Return attachment name for icon file.
   *
   * @return attachment name
   */
  @JsonIgnore
  public String getAppIconAttachmentName() {
    // Example: appId "crm" gives "crm.png". A null appId gives "null.png" through string
    // concatenation.
    return appId + ".png";
  }

  /**
   * Returns application id.
   *
   * @return application id
   */
  public String getAppId() {
    return this.appId;
  }

  /**
   * Return attachment containing name file.
   *
   * @return attachment or null if not found.
   */
  @JsonIgnore
  public Attachment getAppNameAttachment() {
    if (super.getAttachments() != null) {
      return super.getAttachments().get(getAppNameAttachmentName());
    } else {
      return null;
    }
  }

  /**
   * Return attachment name for name file.
   *
   * @return attachment name
   */
  @JsonIgnore
  public String getAppNameAttachmentName() {
    // Same pattern as the icon name with a .zip suffix: appId "crm" gives "crm.zip".
    return appId + ".zip";
  }

  public AppRefs getAppRefs() {
    return appRefs;
  }

  /**
   * Returns name of company.
   *
   * @return name of company
   */
  public String getCompany() {
    return company;
  }

  public String getDisplayName() {
    return displayName;
  }

  public ViewOptions getHiddenState() {
    return this.hiddenState;
  }

  public String getMinLauncherVersion() {
    return this.minLauncherVersion;
  }

  public Proxies getProxies() {
    return proxies;
  }

  public String getResourceApplication() {
    return resourceApplication;
  }

  public String getResourceFlavour() {
    return this.resourceFlavour;
  }

  public String getShamVersion() {
    return this.shamVersion;
  }

  public Collection<String> getSystemApplicationsUsed() {
    return this.systemApplicationsUsed;
  }

  public Map<String, List<String>> getTableColumnMapping() {
    return this.tableColumnMapping;
  }

  /**
   * Returns document type.
   *
   * @return document type
   */
  @Override
  public String getType() {
    // Fixed at TYPE whatever the fields hold, so every instance reports the same document type.
    return TYPE;
  }

  public String getUploadedBy() {
    return uploadedBy;
  }

  public Long getUploadedOn() {
    return uploadedOn;
  }

  public String getVersion() {
    return version;
  }

  public String getWebMvc() {
    return webMvc;
  }

  public boolean isApk() {
    return apk;
  }

  public boolean isIgnoreServerGeneration() {
    return this.ignoreServerGeneration;
  }

  public void setApk(final boolean vlIsApk) {
    this.apk = vlIsApk;
  }

  public void setAppId(final String vlAppId) {
    this.appId = vlAppId;
  }

  public void setAppRefs(final AppRefs vlAppRefs) {
    this.appRefs = vlAppRefs;
  }

  public void setCompany(final String company) {
    this.company = company;
  }

  public void setDisplayName(final String displayName) {
    this.displayName = displayName;
  }

  public void setHiddenState(final ViewOptions hiddenState) {
    this.hiddenState = hiddenState;
  }

  public void setIgnoreServerGeneration(final boolean vlIgnoreServerGeneration) {
    this.ignoreServerGeneration = vlIgnoreServerGeneration;
  }

  public void setMinLauncherVersion(final String vlMinLauncherVersion) {
    this.minLauncherVersion = vlMinLauncherVersion;
  }

  public void setProxies(final Proxies vlProxies) {
    this.proxies = vlProxies;
  }

  public void setResourceApplication(final String vlResourceApplication) {
    this.resourceApplication = vlResourceApplication;
  }

  public void setResourceFlavour(final String vlResourceFlavour) {
    this.resourceFlavour = vlResourceFlavour;
  }

  public void setShamVersion(final String vlShamVersion) {
    this.shamVersion = vlShamVersion;
  }

  public void setSystemApplicationsUsed(final Collection<String> vlSystemApplicationsUsed) {
    this.systemApplicationsUsed = vlSystemApplicationsUsed;
  }

  public void setTableColumnMapping(final Map<String, List<String>> vlTableColumnMapping) {
    this.tableColumnMapping = vlTableColumnMapping;
  }

  public void setUploadedBy(final String vlUploadedBy) {
    this.uploadedBy = vlUploadedBy;
  }

  public void setUploadedOn(final Long vlUploadedOn) {
    this.uploadedOn = vlUploadedOn;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public void setWebMvc(final String vlWebMvc) {
    this.webMvc = vlWebMvc;
  }

  @Override
  public String toString() {
    // Prints only appId, version, minLauncherVersion, company and displayName. The other fields
    // never appear in this text.
    return "ConfigurationSet{"
            + "appId='"
            + appId
            + '\''
            + ", version='"
            + version
            + '\''
            + ", minLauncherVersion='"
            + minLauncherVersion
            + '\''
            + ", company='"
            + company
            + '\''
            + ", displayName='"
            + displayName
            + '\''
            + '}';
  }

}
