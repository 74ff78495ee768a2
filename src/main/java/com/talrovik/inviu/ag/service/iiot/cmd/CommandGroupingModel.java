package com.talrovik.inviu.ag.service.iiot.cmd;

/**
 * What pending commands are grouped by.
 */
public enum CommandGroupingModel {
    Facility,
    Section,
    Item
}
