/*
 * Read-only contract for firmware metadata: codename, type, release time, notes and comments.
 */
package com.talrovik.inviu.ag.service.iiot;

public interface Firmware {

  public String getCodename();

  public String getComments();

  public String getReleaseNote();

  public Long getTimeOfRelease();

  public String getType();

}
