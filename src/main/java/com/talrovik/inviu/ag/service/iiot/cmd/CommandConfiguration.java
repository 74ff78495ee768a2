/*
 * Command type and timeout pair checked by Bean Validation. The copy constructor builds a new
 * BinaryModelCommand from the source's type, so the copy does not share that type object with its
 * source.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import javax.persistence.Embedded;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class CommandConfiguration {

  @Embedded
  @NotNull
  @Valid
  private IoTCommandModels.BinaryModelCommand type;

  @Min(0)
  private Integer timeoutSeconds;

  public CommandConfiguration(@NotNull IoTCommandModels.BinaryModelCommand type, Integer timeoutSeconds) {
    this.type = type;
    this.timeoutSeconds = timeoutSeconds;
  }

  public CommandConfiguration() {
    // Leaves type null, which fails the NotNull constraint until it is set.
    this.timeoutSeconds = 0;
  }

  public CommandConfiguration(CommandConfiguration commandCnfiguration) {
    this.timeoutSeconds = 0;
    this.type = new IoTCommandModels.BinaryModelCommand(commandCnfiguration.getType());
    // Overwrites the 0 set above, so a null source timeout is copied as null. A null source type
    // is passed straight to the BinaryModelCommand constructor.
    this.timeoutSeconds = commandCnfiguration.getTimeoutSeconds();
  }
}
