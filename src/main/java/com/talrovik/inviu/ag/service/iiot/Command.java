/*
 * Lombok data holder pairing a command name with its tno and string parameters.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Defines a device command.
 *
 */
@Data
@AllArgsConstructor
public class Command {

    String tno;
    String command;
    Map<String, String> parameters;
    
}
