/*
 * Lombok data holder for a command reply: its tno, an error code and a response map of arbitrary
 * values.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents a response to a command
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CommandResponse {
    Long tno;
    Integer errorCode;
    Map<String, Object> response;
}
