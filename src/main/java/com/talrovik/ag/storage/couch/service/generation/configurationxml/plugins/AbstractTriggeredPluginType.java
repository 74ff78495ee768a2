package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

/**
 * Base of the plugins that a change of table records triggers.
 */
public abstract class AbstractTriggeredPluginType extends BasePluginType {
}
