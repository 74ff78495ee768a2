/*
 * Stores entry attachments and serves them back through the injected file, table and entry stores.
 * saveFiles walks the FILE-type values of an entry and calls saveAttachment for each upload that
 * has no id yet, then rewrites that value map in place. saveAttachment picks the store call from
 * the column's data type, and pictures and signatures also get a lazily scaled thumbnail.
 * getFileById opens the stored stream and resolves a display name, falling back to the entry's own
 * column values. addEntryIdToFilesSecurityFields points the owner row of files and their
 * thumbnails at an entry.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;

import app.resource.StreamResource;

import messages.LocalizedMessage;

import settings.SettingsHelper;

import content.BytesContent;
import content.ContentSource;

import app.columns.definition.Field;
import app.media.ImageScaler;

import storage.service.EntryStore;
import storage.service.FileStore;
import storage.service.TableStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import util.FileNameHelper;
import util.FileTypes;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import exceptions.AttachmentException;
import exceptions.SettingsException;
import exceptions.ValidationException;

/**
 * Implementation of FileService.
 * 
 */
public class FileServiceImpl implements FileService {

    /**
     * The stores are set once in the constructor; the class holds no other state, so calls share
     * only what these stores hold.
     */
    private final FileStore fileDao;
    private final TableStore tableDao;
    private final EntryStore entryDao;
    private final ImageScaler imageResizer;

    /**
     * Constructor.
     * 
     * @param fileDao File store.
     * @param tableDao Table store.
     * @param entryDao Entry store.
     * @param imageResizer Image resizer.
     */
    public FileServiceImpl(FileStore fileDao, TableStore tableDao, EntryStore entryDao, ImageScaler imageResizer) {
        this.fileDao = fileDao;
        this.tableDao = tableDao;
        this.entryDao = entryDao;
        this.imageResizer = imageResizer;
    }

    /*
     * Crunch for Data Imports
     */
    private boolean isIgnoreTableAttachments(Table table) {
        // True only for a system table of app "system" named "System: Data Imports";
        // saveAttachment passes this only for documents columns, as the third-from-last argument
        // of createFileContainer.
        return table.isSystem() && "system".equals(table.getAppId())
                && table.getName().equals("System: Data Imports");
    }

    @Override
    public void addEntryIdToFilesSecurityFields(List<FileContainer> files, String entryId) {
        // An empty list returns at once, so the store is never asked to update an empty set.
        if (files.isEmpty()) {
            return;
        }

        // Thumbnails are separate containers referenced by id; they are loaded so they get the
        // same owner row as their parent file.
        List<String> thumbnailIds = new ArrayList<>();
        for (FileContainer file : files) {
            if (file.getThumbnailId() != null) {
                thumbnailIds.add(file.getThumbnailId());
            }
        }
        // Copying keeps the caller's list from being extended with the loaded thumbnails.
        Collection<FileContainer> allFiles = new ArrayList<>(files);
        if (!thumbnailIds.isEmpty()) {
            allFiles.addAll(this.fileDao.getFiles(thumbnailIds));
        }
        for (FileContainer file : allFiles) {
            // Files without an owner object are left unchanged here but are still passed to
            // updateFileOwners.
            if (file.getFileOwner() != null) {
                file.getFileOwner().setRowId(entryId);
            }
        }
        this.fileDao.updateFileOwners(allFiles);
    }

    @Override
    public NamedInputStream getFileById(String entryId, String id) {
        return getFileById(entryId, id, false);
    }

    @Override
    public FileContainer getFileContainerById(String id) {
        return this.fileDao.getFileContainerById(id);
    }

    @Override
    @SneakyThrows
    public FileContainer saveAttachment(final ContentSource inputStream, String fileName, String storageName, Table table,
            Column column, String entryId, Map<String, Object> values) {

        // The mime type comes from the file name and is used for both the stored file and its
        // thumbnail.
        String type = FileTypes.getMimeType(fileName);

        FileContainer container = null;

        // For images the content is read fully into a byte array so the thumbnail is built from
        // its own copy, apart from the stream the store reads later.
        if ("pictures".equals(column.getDataTypeDefinitionId())
                || "signature".equals(column.getDataTypeDefinitionId())) {

            byte[] bytes = null;
            InputStream source = null;
            try {
                source = inputStream.getInputStream();
                bytes = IOUtils.toByteArray(source);
            } catch (IOException e) {
                // The IOException is wrapped unchecked; the finally block closes the source stream
                // whether the read succeeds or fails.
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(source);
            }
            final byte[] imageData = bytes;
            final String mime = type;
            final String thumbnailFileName = "$thumbnail." + FileTypes.getExtension(fileName);
            // getInputStream is overridden so scaling happens each time the thumbnail stream is
            // requested, always starting from the buffered bytes.
            StreamResource source2 = new StreamResource(new BytesContent(imageData) {
                @Override
                public InputStream getInputStream() {
                    final InputStream input = new ByteArrayInputStream(imageData);
                    return imageResizer.scale(input, ImageScaler.forMimeType(mime), 80, 50);
                }
            }, thumbnailFileName, mime);

            // Replication is on only when the column setting is exactly Boolean.TRUE; a missing
            // setting or the string "true" counts as false.
            container = this.fileDao.createThumbnailContainer(new StreamResource(inputStream, storageName, type), source2,
                    fileName, table, column, entryId, Boolean.TRUE.equals(column.getSettings().get("replicate")));

        } else if ("audio".equals(column.getDataTypeDefinitionId())) {

            // Audio and video containers always pass false for the ignore flag that documents take
            // from isIgnoreTableAttachments.
            container = this.fileDao.createFileContainer(new StreamResource(inputStream, storageName, type), fileName,
                    table, column, entryId, false, Boolean.TRUE.equals(column.getSettings().get("replicate")));
        } else if ("video".equals(column.getDataTypeDefinitionId())) {

            container = this.fileDao.createFileContainer(new StreamResource(inputStream, storageName, type), fileName,
                    table, column, entryId, false, Boolean.TRUE.equals(column.getSettings().get("replicate")));
        } else if ("documents".equals(column.getDataTypeDefinitionId())) {

            container = this.fileDao.createFileContainer(new StreamResource(inputStream, storageName, type), fileName,
                    table, column, entryId, isIgnoreTableAttachments(table),
                    Boolean.TRUE.equals(column.getSettings().get("replicate")));
        } else {

            // Any other data type, including a null one, is rejected with ATTACHMENT_DISABLED and
            // zero sizes.
            throw new AttachmentException(values, column, AttachmentException.Reason.ATTACHMENT_DISABLED, 0L, 0L);
        }

        return container;
    }

    @Override
    public List<FileContainer> saveFiles(final String entryId, final Map<String, Object> values, final Table table)
            throws SettingsException {

        // Filled by the callback and holding only the containers created in this call; files that
        // already had an id are not added.
        final List<FileContainer> containers = new ArrayList<>();

        try {

            SettingsHelper.processFieldValues(values, Field.FieldType.FILE, table,
                    new SettingsHelper.ValueCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public Object perform(Object value, String fieldName, Long updatedAt, String convertedFieldName) {
                    Map<String, Object> file = (Map<String, Object>) value;
                    FileContainer container = null;
                    // A file map that already has an id is treated as stored and returned
                    // untouched; only id-less maps are new uploads.
                    if (file.get("id") == null) {
                        if (!(file.get("file") instanceof ContentSource)) {
                            // Thrown inside the callback and converted to SettingsException by the
                            // catch below.
                            throw new ValidationException(SettingsException.ErrorCode.ENTRY_COLUMN_VALUE_INVALID,
                                    new LocalizedMessage("Attachment does not have content. Entry: {0}", values),
                                    "column", fieldName);
                        }

                        String fileName = (String) file.get("filename");
                        String storageName = FileNameHelper.getFileNameWithoutExtension(fileName);
                        // An overlong base name is replaced by a generated one, e.g. a
                        // 250-character name becomes a generated name, while a 150-character one
                        // is kept.
                        if (storageName.length() > 200) {
                            storageName = FileNameHelper.generateFileName();
                        }

                        ContentSource inputStream = (ContentSource) file.get("file");
                        container = saveAttachment(inputStream, fileName, storageName, table,
                                table.getColumnByFieldName(fieldName), entryId, values);
                        containers.add(container);
                        // The value map is changed in place, gaining the stored id and size and
                        // losing the raw content, so later calls see it as already saved.
                        file.put("id", container.getId());
                        file.put("size", container.getAttachmentsSize());
                        file.remove("file");
                    }
                    return value;
                }
            });

            return containers;

        } catch (ValidationException e) {
            // Error code, field and details are carried over so callers of saveFiles see the same
            // failure as a SettingsException.
            throw new SettingsException(e, e.getErrorCode(), e.getField(), e.getDetails());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public NamedInputStream getFileById(String entryId, String id, boolean includeDeleted) {

        // A null or empty id is rejected before any store access.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("fileId is null or empty");
        }

        NamedInputStream result = null;

        NamedInputStream resource = fileDao.getFile(id, false);

        // An unknown id yields null rather than an exception.
        if (resource == null) {
            return null;
        }

        String fileName = null;
        // The name comes first from the container; if that is empty, the stored resource's name is
        // used unless the entry supplies one below.
        FileContainer fileContainer = fileDao.findFileContainer(id, false);
        if (fileContainer != null) {
            fileName = fileContainer.getFileName();
        }

        if (StringUtils.isEmpty(fileName)) {
            fileName = resource.getName();
            if (StringUtils.isNotEmpty(entryId)) {
                // The entry's $tableId selects the table whose columns tell which entry fields may
                // hold file maps.
                Map<String, Object> entry = entryDao.getEntryById(entryId);
                if (entry != null) {
                    String tableId = (String) entry.get("$tableId");
                    Table table = tableDao.getTableById(tableId);
                    // Look up the file name in the entry's attachment and assignment columns
                    columns: for (Column column : table.getColumns()) {
                        // Attachment fields hold lists of maps with id and filename; the first map
                        // whose id matches wins, and the labeled break leaves both loops.
                        if ("pictures".equals(column.getDataTypeDefinitionId())
                                || "audio".equals(column.getDataTypeDefinitionId())
                                || "video".equals(column.getDataTypeDefinitionId())
                                || "documents".equals(column.getDataTypeDefinitionId())
                                || "signature".equals(column.getDataTypeDefinitionId())) {
                            List<Map<String, Object>> fileDefinitions = (List<Map<String, Object>>) entry
                                    .get(column.getField());
                            if (fileDefinitions == null) {
                                continue;
                            }
                            for (Map<String, Object> fileDef : fileDefinitions) {
                                if (id.equals(fileDef.get("id"))) {
                                    fileName = (String) fileDef.get("filename");
                                    break columns;
                                }
                            }
                        } else if ("assignment".equals(column.getDataTypeDefinitionId())) {
                            // Assignment values may carry file maps inside a "name" list; values
                            // whose name is not a list, and list items that are not maps, are
                            // skipped.
                            List<Map<String, Object>> assignmentValues = (List<Map<String, Object>>) entry
                                    .get(column.getField());
                            if (assignmentValues == null) {
                                continue;
                            }
                            for (Map<String, Object> assignmentValue : assignmentValues) {
                                if (!(assignmentValue.get("name") instanceof List)) {
                                    continue;
                                }
                                List<Object> assignmentValueFiles = (List<Object>) assignmentValue.get("name");
                                for (Object obj : assignmentValueFiles) {
                                    if (!(obj instanceof Map)) {
                                        continue;
                                    }
                                    Map<String, Object> fileDef = (Map<String, Object>) obj;
                                    if (id.equals(fileDef.get("id"))) {
                                        fileName = (String) fileDef.get("filename");
                                        break columns;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The returned stream wraps the stored resource with the resolved name and the resource's
        // own id, content type and length.
        result = new NamedInputStream(fileName, resource.getId(), resource, resource.getContentType(),
                resource.getContentLength());

        return result;
    }

}
