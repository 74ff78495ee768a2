/*
 * Plain holder of an application's resource application and flavour, plus an active flag with the
 * reason it was last toggled. It has no JSON annotations and no document base class.
 */
package com.talrovik.ag.storage.api.entity;

public class CustomResourceTable {

  private String appId;
  private boolean active;
  private String toggleReason;
  private String resourceApplication;
  private String resourceFlavour;

  public String getAppId() {
    return appId;
  }

  public String getResourceApplication() {
    return resourceApplication;
  }

  public String getResourceFlavour() {
    return resourceFlavour;
  }

  public String getToggleReason() {
    return toggleReason;
  }

  public boolean isActive() {
    return active;
  }

  /**
   * The flag and the reason are set together, and neither has a separate setter. Each change of
   * active therefore replaces the reason, with null included.
   */
  public void setActive(final boolean active, final String vlToggleReason) {
    this.active = active;
    this.toggleReason = vlToggleReason;
  }

  public void setAppId(final String appId) {
    this.appId = appId;
  }

  public void setResourceApplication(final String vlResourceApplication) {
    this.resourceApplication = vlResourceApplication;
  }

  public void setResourceFlavour(final String vlResourceFlavour) {
    this.resourceFlavour = vlResourceFlavour;
  }

  @Override
  public String toString() {
    // Produces key=value pairs that each end in ';', e.g.
    // active=true;appId=a1;resourceApplication=r;resourceFlavour=f;toggleReason=null;
    return new StringBuffer()//
            .append("active=")//
            .append(active)//
            .append(';')//
            .append("appId=")//
            .append(this.appId)//
            .append(';')//
            .append("resourceApplication=")//
            .append(this.resourceApplication)//
            .append(';')//
            .append("resourceFlavour=")//
            .append(this.resourceFlavour)//
            .append(';')//
            .append("toggleReason=")//
            .append(this.toggleReason)//
            .append(';')//
            .toString();
  }

}
