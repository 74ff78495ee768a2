/*
 * JSON request to send a command to a device, identified by dsn, carrying the command's type and
 * data, an optional non-negative timeout and external sender details. Nested types give the
 * command body and two shapes of external parameters.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Device command request structure.
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommandRequest {

  @NotNull
  private String dsn;

  /**
   * A null timeout passes the Min constraint; only negative values fail.
   */
  @Min(0)
  private Integer timeoutSeconds;

  @NotNull
  private Command command;

  @NotNull
  private ExternalParams externalParams;

  @Data
  public static class Command {

    @NotNull
    private String type;

    @NotNull
    private String data;

    /**
     * Declaring the two-argument constructor removes Java's implicit default one, so this no-arg
     * constructor is written out.
     */
    public Command() {}

    public Command(@NotNull String type, @NotNull String data) {
      super();
      this.type = type;
      this.data = data;
    }
  }

  /**
   * When reading JSON, Jackson always builds ExternalCommandRequest.MandatoryExternalParams for
   * this interface. NonMandatoryExternalParams is never chosen by this annotation.
   */
  @JsonDeserialize(as = ExternalCommandRequest.MandatoryExternalParams.class)
  public static interface ExternalParams {
    String getSender();

    String getCommandId();
  }

  @NoArgsConstructor
  @AllArgsConstructor
  @Data
  public static class NonMandatoryExternalParams implements ExternalParams {

    private String sender;
    private String commandId;


  }
}
