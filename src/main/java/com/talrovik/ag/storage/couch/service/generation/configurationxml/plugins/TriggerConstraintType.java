package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Root;

/**
 * A constraint of a triggered plugin (element triggerConstraint).
 */
@Root(strict = false)
public class TriggerConstraintType {
}
