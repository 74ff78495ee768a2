package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import content.ContentSource;

import java.util.List;
import java.util.Map;

import exceptions.SettingsException;

/**
 * Service interface for attachment related operation.
 * 
 */
public interface FileService {

    /**
     *
     * Add entry id to files security fields.
     *
     * @param files Files to process.
     * @param entryId Entry id to add.
     */
    void addEntryIdToFilesSecurityFields(List<FileContainer> files, String entryId);

    /**
     * Get file by id.
     * 
     * @param entryId Id of entry that holds file.
     * @param fileId Id of file to get.
     * @return File input stream.
     */
    NamedInputStream getFileById(String entryId, String fileId);

    /**
     * Get file by id.
     *
     * @param entryId Id of entry that holds file.
     * @param fileId Id of file to get.
     * @param includeDeleted True to include deleted files.
     * @return File input stream with given file id.
     */
    NamedInputStream getFileById(String entryId, String fileId, boolean includeDeleted);

    /**
     * Get file container by id.
     *
     * @param id File storage id.
     * @return File container associated with id.
     */
    FileContainer getFileContainerById(String id);

    /**
     * Save an attachment.
     *
     * @param inputStream Stream of file container.
     * @param fileName Name of file.
     * @param storageName Name of file in storage.
     * @param table Table of file container.
     * @param column Column of file container.
     * @param entryId Id of entry that holds file container.
     * @param values Values of the entry.
     * @return The saved FileContainer.
     */
    FileContainer saveAttachment(ContentSource inputStream, String fileName, String storageName, Table table, Column column,
            String entryId, Map<String, Object> values);

    /**
     * Save multiple files.
     * 
     * @param entryId Id of the files' entry.
     * @param values Values of the file containers.
     * @param table Table meta data of the entry.
     * @return File containers.
     */
    List<FileContainer> saveFiles(String entryId, Map<String, Object> values, Table table) throws SettingsException;
}
