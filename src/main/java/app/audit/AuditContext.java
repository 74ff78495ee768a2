package app.audit;

import app.common.PlatformProvider;

/**
 * Who changed entries, from which platform, when and why: the audit trail values the entry stores
 * write into "$info", "$createdOn" and "$timestamp".
 */
public class AuditContext {

  private final PlatformProvider platform;
  private final String actor;
  private final String actorId;
  private final String comment;
  private final long time;

  public AuditContext(PlatformProvider platform, String actor, String actorId, String comment) {
    this.platform = platform;
    this.actor = actor;
    this.actorId = actorId;
    this.comment = comment;
    this.time = System.currentTimeMillis();
  }

  public PlatformProvider getPlatform() {
    return platform;
  }

  public String getActor() {
    return actor;
  }

  public String getActorId() {
    return actorId;
  }

  public String getComment() {
    return comment;
  }

  public long getTime() {
    return time;
  }

}
