package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Root;

/**
 * A table's map pop-up as read from the configuration XML. The template only carries it; nothing
 * reads its content yet.
 */
@Root(strict = false)
public class MapPopupType {
}
