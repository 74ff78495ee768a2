package com.talrovik.inviu.ag.service.iiot;

/**
 * A facility, section or item that pending commands can be grouped under by name.
 */
public interface Grouping {

    String getName();
}
