package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

/**
 * The files of an app archive, whether a ZIP stream or an unpacked folder.
 */
public interface ApplicationContainer extends Iterable<FileContainer> {
}
