/*
 * Lombok bean holding uploaded firmware metadata that implements Firmware and adds pcbType;
 * codename, type, timeOfRelease and pcbType are marked @NotNull.
 */
package com.talrovik.inviu.ag.service.iiot;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FirmwareUpload implements Firmware {

  @NotNull
  String codename;

  @NotNull
  String type;

  @NotNull
  Long timeOfRelease;

  @NotNull
  String pcbType;

  String releaseNote;

  String comments;

}
