/*
 * Serializable snapshot of a command: hex string, type code, timeout in seconds and creation time.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommandMemento implements Serializable {

  private static final long serialVersionUID = 1L;
  String hex;

  int type;
  int timeoutSeconds;
  long creationTime;
}
