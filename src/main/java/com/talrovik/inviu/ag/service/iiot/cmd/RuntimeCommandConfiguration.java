package com.talrovik.inviu.ag.service.iiot.cmd;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A command configuration as requested at run time, with the system that sent it and its id
 * there.
 */
@Getter
@AllArgsConstructor
public class RuntimeCommandConfiguration {

    private CommandConfiguration config;

    private String sender;

    private String externalCommandId;
}
