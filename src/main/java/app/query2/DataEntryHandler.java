/*
 * Turns a row of typed values (a DtRow of GnValue objects) into a plain map keyed by column field,
 * writes it through the storage layer, and also deletes entries by id, as the DataHandler
 * operations. insertRow and updateRowForApp look up the table for the current user's company and
 * call prepareValuesForDb. They give up when it returns null, or when _uploadLimitHit was set
 * while media were prepared, and they clear the flag in that second case; otherwise they pass the
 * map to insertEntry or updateEntry. prepareValuesForDb first rejects duplicates for unique-key
 * groups and for single unique columns by querying existing rows, then converts each value by its
 * data type, sending media columns through prepareMediaList. insertEntry, updateEntry and
 * deleteEntry either enqueue a StorageTransaction, when isAndroidOriginated is false and the
 * transaction queue is enabled, or call the request service at once.
 */
package app.query2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.talrovik.ag.storage.api.forms.UserLimitsAndroid;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtDocuments;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;
import com.obrolio.storage.StorageTransaction;
import com.obrolio.storage.TableTemplateRegistry;

import app.data.DataHandler;
import app.diagnostics.DateFormatter;
import app.diagnostics.DialogHelper;
import app.diagnostics.DocumentFields;
import app.diagnostics.NumberUtils;
import app.diagnostics.PrefsHelper;
import app.diagnostics.TagUtils;
import app.diagnostics.XmlDocuments;
import exceptions.EntryException;
import exceptions.NotUniqueException;
import exceptions.SettingsException;
import exceptions.TableNotFoundException;
import logging.Logger;
import logging.ToastHelper;
import app.replication.DatabaseManager;
import app.resources.ResourceManager;
import app.resources.ResourceUtils;
import content.BytesContent;
import content.ContentSource;
import content.FileContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DataEntryHandler implements DataHandler {

    /**
     * Tag passed with every log message this class writes.
     */
    private static final String logTag = "o5.o";
    /**
     * Set to true by isWithinUploadLimit whenever a media file is refused. prepareMediaList only
     * drops that one file and carries on, so insertRow and updateRowForApp read this flag after
     * preparing values, return false for the whole write, and reset it to false. Code that calls
     * the public prepareValuesForDb directly has to check and reset the flag itself, or the next
     * write through those two methods is refused.
     */
    private boolean _uploadLimitHit = false;

    /**
     * Decides how an existing row with the same value is judged: under CREATE any match rejects
     * the write, and otherwise a match is rejected only when its _id differs from the row being
     * written. Under UPDATE, keys with no column still go on to conversion; under CREATE and READ,
     * unknown keys other than _id are reported and skipped.
     */
    public enum WriteMode {
        CREATE,
        UPDATE,
        READ
    }

    /**
     * Checks if the size of a media file is within the allowed user limits based on its type.
     * Shows a warning and marks the upload limit as hit when it is not.
     *
     * @param uri      The path of the media file.
     * @param mimeType The data type of the media ("pictures", "audio", "video" or "documents").
     * @return true if the file size is within the allowed limit, false otherwise.
     */
    private boolean isWithinUploadLimit(String uri, String mimeType) {
        // Retrieve user limits and calculate file size
        UserLimitsAndroid userLimits = ObrolioLauncherApplication.getCurrentUser().getUserLimits();
        // File.length() is 0 when nothing exists at that path, which is the case for a content URI
        // string, so such entries pass all three size tests and can only be refused by the type's
        // enabled flag.
        File file = new File(uri);
        long fileSize = file.length();
        // Check media type and compare with corresponding user limits
        switch (mimeType) {
            // Each media type runs the same four tests in order, and the first that fails shows
            // its warning, sets _uploadLimitHit and returns false: uploads of the type disabled,
            // file larger than the per-file maximum, larger than the free bytes left for that
            // type, larger than the account's free bytes. Example: a 3,000,000-byte picture with a
            // 5,000,000 maximum and 2,000,000 free picture bytes passes the second test and fails
            // the third. A type string outside the four cases skips the switch and is accepted.
            case "pictures":
                if (!userLimits.isPictureUploadEnabled()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizePictureUploadDisabled"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getMaxSizePerPicture()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizePictureFileSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getFreeBytesPerPicture()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizePictureFreeSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getAccountFreeBytes()) {
                    // The account-wide test reuses the per-type free-size message, so the user
                    // sees the same text for both free-space failures; the same holds for audio,
                    // video and documents below.
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizePictureFreeSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                }
                break;
            case "audio":
                if (!userLimits.isAudioUploadEnabled()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeAudioUploadDisabled"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getMaxSizePerAudio()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeAudioFileSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getFreeBytesPerAudio()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeAudioFreeSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getAccountFreeBytes()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeAudioFreeSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                }
                break;
            case "video":
                if (!userLimits.isVideoUploadEnabled()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeVideoUploadDisabled"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getMaxSizePerVideo()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeVideoFileSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getFreeBytesPerVideo()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeVideoFreeSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getAccountFreeBytes()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeVideoFreeSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                }
                break;
            case "documents":
                if (!userLimits.isDocumentUploadEnabled()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeDocumentUploadDisabled"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getMaxSizePerDocument()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeDocumentFileSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getFreeBytesPerDocument()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeDocumentFreeSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                } else if (fileSize > userLimits.getAccountFreeBytes()) {
                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$mediaSizeDocumentFreeSizeLimit"));
                    _uploadLimitHit = true;
                    return false;
                }
                break;
        }

        // File size is within limits

        return true;
    }

    /**
     * Builds the display file name "table - column - row - date.ext" for a media file, records it
     * in uniqueFileNames and returns it. When the file at pathToFile decodes as a bitmap, it also
     * writes a copy of the image into the same directory under a millisecond-stamped name. table
     * and column must be non-null because their lengths are read, and pathToFile must contain a
     * '.', since a missing dot makes the extension substring throw
     * StringIndexOutOfBoundsException.
     */
    private String saveUniqueFileName(String table,
                                      String column,
                                      String row,
                                      String pathToFile,
                                      String dateTimeFormat,
                                      Set uniqueFileNames) {

        // Labels longer than 60 characters are cut to their first 57 characters plus "...", giving
        // exactly 60: a 75-character table name becomes 57 characters and the ellipsis, while one
        // of exactly 60 is kept whole.
        String outputTableLabel = table.length() > 60 ? table.substring(0, 57) + "..." : table;
        String outputColumnLabel = column.length() > 60 ? column.substring(0, 57) + "..." : column;
        String outputRowLabel = "";
        // The row label is optional: a null row adds nothing; otherwise newlines become spaces and
        // " - " is appended. The name then reads "Orders - Photo - Order 17 - <date>.jpg", or
        // "Orders - Photo - <date>.jpg" without a row.
        if (row != null) {
            outputRowLabel = row.length() > 60 ? row.substring(0, 57) + "..." : row;
            outputRowLabel = outputRowLabel.replace("\n", " ") + " - ";
        }
        String outputDate;
        // The default pattern separates the time fields with hyphens, so the date part holds no
        // ':' character. A null result from DateFormatter leaves the date part empty.
        if (dateTimeFormat == null) dateTimeFormat = "yyyy-MM-dd HH-mm-ss";
        outputDate = DateFormatter.format(System.currentTimeMillis(), dateTimeFormat, null, null);
        outputDate = outputDate == null ? "" : outputDate;

        // The extension keeps its dot and is taken from the last '.', and the directory keeps its
        // trailing '/': for "/dir/pic.jpg" these are ".jpg" and "/dir/". A path with no '/' gives
        // an empty directory part, because lastIndexOf returns -1 and the substring ends at 0.
        String fileExtension = pathToFile.substring(pathToFile.lastIndexOf("."), pathToFile.length());
        String pathBody = pathToFile.substring(0, pathToFile.lastIndexOf("/") + 1);

        Bitmap b;
        FileInputStream bitmapStream = null;
        try {
            // Images are told apart from other media by decoding the whole file.
            // BitmapFactory.decodeStream returns null for data it can't decode, and a missing file
            // also leaves b null, so in both cases no image copy is written and only the name is
            // produced.
            bitmapStream = new FileInputStream(pathToFile);
            b = BitmapFactory.decodeStream(bitmapStream);
        } catch (FileNotFoundException e) {
            b = null;
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bitmapStream);
        }

        //newFileName that wil stay the name of the file that goes into the uri
        String newFileName = outputTableLabel + " - " + outputColumnLabel + " - " + outputRowLabel + outputDate + fileExtension;
        // All names built during one prepareMediaList call use a date with one-second resolution,
        // so two files named in the same second clash. The later one gets "-" plus the set size
        // plus one: with two names already in the set and a clash, the new name ends in "-3.jpg".
        if (uniqueFileNames.contains(newFileName)) {
            newFileName = outputTableLabel + " - " + outputColumnLabel + " - " + outputRowLabel + outputDate + "-" + (uniqueFileNames.size() + 1) + fileExtension;
        }

        //if it is an image then create new full size image file. Label it with the milisecond time so it will not colide.
        if (b != null) {
            // The written image copy gets a millisecond timestamp instead of the seconds-based
            // date. Any '/' in its labels becomes a space before saving, since a slash inside the
            // name would be read as a directory separator. Only the returned name goes into
            // uniqueFileNames, not this copy's name.
            String photoName = outputTableLabel + " - " + outputColumnLabel + " - " + outputRowLabel + DateFormatter.format(System.currentTimeMillis(), "yyyy-MM-dd HH-mm-ss SSS", null, null) + fileExtension;
            //check for uniqueness in the uri
            if (uniqueFileNames.contains(newFileName)) {
                newFileName = outputTableLabel + " - " + outputColumnLabel + " - " + outputRowLabel + outputDate + "-" + (uniqueFileNames.size() + 1) + fileExtension;
            }
            XmlDocuments.saveBitmap(pathBody + photoName.replace("/", " "), b);
        }

        // Recording the name lets later calls that share the same set detect a clash.
        // prepareMediaList passes one set per media column, whereas the documents branch of
        // prepareValuesForDb passes a new empty set each time.
        uniqueFileNames.add(newFileName);
        return newFileName;
    }

    /**
     * Picks the value used as the row part of generated file names. With no label column, it walks
     * the row's keys in keySet order and stops at the first text, number, date, date-time or time
     * value; if none qualifies, the last value visited falls through the type chain below and the
     * label is "". With a label column, that column's value is used, and any other type also gives
     * "".
     */
    private static String getRecordLabel(DtRow row, String recordLabelColumn) {
        GnValue headerLabel = null;

        if (recordLabelColumn == null) {
            for (String key : row.keySet()) {
                headerLabel = row.get(key);
                if (headerLabel instanceof DtText ||
                        headerLabel instanceof DtNumber ||
                        headerLabel instanceof DtDate ||
                        headerLabel instanceof DtDateTime ||
                        headerLabel instanceof DtTime) {
                    break;
                }
            }
        } else {
            headerLabel = row.get(recordLabelColumn);
        }

        String newName = null;
        // Dates and times are rendered as their raw long values, not formatted, so a date value of
        // 86400000 yields "86400000". Numbers use Number.toString, so 12.5 gives "12.5"; a missing
        // value gives "".
        if (headerLabel != null) {
            if (headerLabel instanceof DtText) {
                newName = ((DtText) headerLabel).getText();
            } else if (headerLabel instanceof DtNumber) {
                newName = ((DtNumber) headerLabel).getNumber().toString();
            } else if (headerLabel instanceof DtDate) {
                newName = Long.toString(((DtDate) headerLabel).getDate());
            } else if (headerLabel instanceof DtDateTime) {
                newName = Long.toString(((DtDateTime) headerLabel).getDateTime());
            } else if (headerLabel instanceof DtTime) {
                newName = Long.toString(((DtTime) headerLabel).getTime());
            }
        }

        return newName == null ? "" : newName;
    }

    /**
     * Returns a ContentSource for a media file, or null. Pictures and signatures with a positive
     * fileSizeKB are read fully into memory from a filesystem path; fileSizeKB only selects this
     * branch, and its size isn't compared with anything here. Every other call, including
     * documents passed with 0, resolves pathToFile through XmlDocuments.resolvePath and wraps the
     * resolved file in a FileContent, showing a file-not-found toast when no path results.
     */
    private ContentSource loadMediaFile(String pathToFile, int fileSizeKB, String dataDefinitionType) {
        String fileName = null;
        ContentSource answer = null;
        try {
            if (fileSizeKB > 0 && (dataDefinitionType.equals("pictures") || dataDefinitionType.equals("signature"))) {
                File sourceFile = new File(pathToFile);
                if (!sourceFile.exists()) {
                    Logger.log(Logger.LogCategory.OTHER, logTag, "Document file not found: " + pathToFile);
                    return null;
                }
                FileInputStream inputStream = new FileInputStream(pathToFile);
                try {
                    // The stream is closed in finally even when reading fails. An IOException from
                    // the read leaves answer null; one from the close comes after answer was set,
                    // so the loaded bytes are still returned.
                    answer = new BytesContent(IOUtils.toByteArray(inputStream));
                } finally {
                    inputStream.close();
                }
            } else {
                // Uri.parse accepts plain paths as well as content URIs, so both kinds go through
                // XmlDocuments.resolvePath with the application context.
                Uri pathToFileUri = Uri.parse(pathToFile);
                String path = XmlDocuments.resolvePath(ObrolioLauncherApplication.getInstance().getApplicationContext(), pathToFileUri);
                String fileNameTemp = FilenameUtils.getBaseName(path);
                String extension = FilenameUtils.getExtension(path);
                fileName = fileNameTemp + "." + extension;
                answer = path != null ? new FileContent(new File(path)) : null;
                if (answer == null) {
                    ToastHelper.show(ObrolioLauncherApplication.getAppContext(), ResourceManager.getInstance().getString("@string/$msgBoxFileNotFound"), 0);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file returns null at once and skips the unresolved-path handling below;
            // other IOExceptions fall through to it with whatever answer holds.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // fileName is assigned only once the URI branch reaches its name step. The byte-array
        // branch, and any IOException raised before that step, leave it null and pass pathToFile
        // to TagUtils.handleUnresolvedPath. A URI that resolves to no path still sets fileName.
        if (fileName == null) {
            TagUtils.handleUnresolvedPath(pathToFile);
        }

        return answer;
    }

    /**
     * Gives the column's name for the app's locale, falling back first to the table's name and
     * then to the table id when that name is null or empty. It returns null when the table is null
     * or has no column with that name; callers pass the result straight to saveUniqueFileName,
     * which needs a non-null value.
     */
    private String getColumnLabel(Table table, String originalName) {
        if (table != null) {
            Column col = table.getColumnByName(originalName);
            if (col != null) {
                String tn = col.getNameByLocale(ObrolioLauncherApplication.getLocaleCode());
                if (tn == null || tn.equals("")) {
                    tn = table.getName();
                }
                if (tn == null || tn.equals("")) {
                    tn = table.getId();
                }
                return tn;
            }
        }
        return null;
    }

    /**
     * Same fallback chain for the table itself: locale name, then plain name, then id. The result
     * is null only when no table is given.
     */
    private String getTableLabel(Table table) {
        if (table != null) {
            String tn = table.getNameByLocale(ObrolioLauncherApplication.getLocaleCode());
            if (tn == null || tn.equals("")) {
                tn = table.getName();
            }
            if (tn == null || tn.equals("")) {
                tn = table.getId();
            }
            return tn;
        }
        return null;
    }

    /**
     * Returns false when the value would duplicate an existing row, after logging and toasting a
     * localized message, and true otherwise. values holds the write table's id first and the value
     * under test last; prepareValuesForDb builds it that way for each single-column unique check.
     * A match is judged by writeMode as described on WriteMode.
     */
    private boolean checkUniqueViolation(String NailedDownKey, String tableId, ArrayList<GnValue> values, WriteMode writeMode, DtRow row, TableType templateTable, Column column, Map.Entry kvPair) {
        // An empty text value never counts as a duplicate, so any number of rows may leave a
        // unique text column blank.
        if (values.get(values.size() - 1) instanceof DtText && values.get(values.size() - 1).getValue(DtText.class).getText().isEmpty()) {
            return true;
        }
        Table table2 = StorageHandler.getInstance().createTableAccessor(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getTableByName(tableId);
        ArrayList<String> columnNames = new ArrayList<>();
        columnNames.add(column.getName());
        DtRows foundItem = StorageHandler.getInstance().createFileStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).queryRowsByFields(tableId, columnNames, values, null, QueryType.REGULAR, 0, 0, null);
        // The criteria built for the same column and values are only used for the message: for
        // most types, the last criterion's value is the text shown as the duplicate value. A null
        // result or an empty row list means no conflict.
        List<CouchbaseRowQuery.FilterCriterion> criteria = CouchbaseRowQuery.buildCriteria(table2, columnNames, values);
        if (foundItem != null && foundItem.getRows().size() > 0) {
            if (writeMode == WriteMode.CREATE) {
                String value;
                // The duplicate value is rendered by the column's data type. Pointers and
                // assignments come from the value itself; times, dates and date-times read the
                // criterion value as epoch milliseconds and format it with the user's account
                // pattern in the default locale. Example: a date column with pattern "dd.MM.yyyy"
                // and criterion value 0 shows "01.01.1970" where the default time zone is UTC.
                switch (DataType.getDataTypeByValue(column.getDataTypeDefinitionId())) {
                    case POINTER:
                        value = ((DtPointer) values.get(1)).getValue().toString();
                        break;
                    case ASSIGNMENT:
                        value = values.get(1).toString();
                        break;
                    case TIME:
                        value = new SimpleDateFormat(LayoutActivity.instance.getAgUser().getAccountSettings().getTimeFormat(), Locale.getDefault()).format(new Date(Long.parseLong(criteria.get(criteria.size() - 1).value.toString())));
                        break;
                    case DATE:
                        value = new SimpleDateFormat(LayoutActivity.instance.getAgUser().getAccountSettings().getDateFormat(), Locale.getDefault()).format(new Date(Long.parseLong(criteria.get(criteria.size() - 1).value.toString())));
                        break;
                    case DATETIME:
                        value = new SimpleDateFormat(LayoutActivity.instance.getAgUser().getAccountSettings().getDateTimeFormat(), Locale.getDefault()).format(new Date(Long.parseLong(criteria.get(criteria.size() - 1).value.toString())));
                        break;
                    default:
                        value = criteria.get(criteria.size() - 1).value.toString();
                        break;
                }
                // Looks up the template column whose id equals the column's field and uses its
                // name as the resource key for the column label. The outer loop always ends after
                // one pass. If no column matches, errorString stays the empty string, and the
                // label key is STRING_PREFIX alone.
                Iterator columnIterator = templateTable.getColumns().iterator();

                String errorString = null;
                while (true) {
                    BaseColumnType item1 = null;
                    do {
                        if (!columnIterator.hasNext()) {
                            errorString = "";
                            break;
                        }

                        item1 = (BaseColumnType) columnIterator.next();
                    } while (!item1.getId().equals(column.getField()));

                    if (errorString == null || !errorString.isEmpty()) {
                        errorString = item1.getName();
                    }
                    break;
                }
                // The message template's ${column} and ${value} placeholders take the localized
                // column name and the quoted value, so a value 42 appears as "42" in quotes. The
                // log and the toast share the text. An exception from the toast is only printed,
                // so the result stays false.
                Logger.log(Logger.LogCategory.DATABASE, logTag, ResourceManager.getInstance().getString("@string/$errorUniqueViolationSave").replace("${column}", ResourceManager.getInstance().getString(ResourceUtils.STRING_PREFIX + errorString)).replace("${value}", "\"" + value + "\""));

                try {
                    ToastHelper.show(ObrolioLauncherApplication.getAppContext(), "@string/$errorUniqueViolationSave", ResourceManager.getInstance().getString("@string/$errorUniqueViolationSave").replace("${column}", ResourceManager.getInstance().getString(ResourceUtils.STRING_PREFIX + errorString)).replace("${value}", "\"" + value + "\""), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            // On any mode other than CREATE, the row must carry an _id value. Its text comes from
            // a pointer's id, a lookup's reference or plain text; any other type gives null, which
            // never equals the found id, so every match then counts as a violation. Only the first
            // matching row is compared, so the write passes when that row is the one being
            // updated.
            Object ownId = row.get("_id").getDataType() == DataType.POINTER ? row.get("_id").getValue(DtPointer.class).getId().getText() : (row.get("_id").getDataType() == DataType.LOOKUP ? row.get("_id").getValue(DtLookup.class).getReference().getText() : (row.get("_id").getDataType() == DataType.TEXT ? row.get("_id").getValue(DtText.class).getText() : null));
            String ownItem = foundItem.getRows().get(0).get("_id").getValue(DtText.class).getText();
            if (!ownItem.equals(ownId)) {
                criteria.get(criteria.size() - 1).value.toString();
                String value;
                switch (DataType.getDataTypeByValue(column.getDataTypeDefinitionId())) {
                    case POINTER:
                        value = ((DtPointer) values.get(1)).getValue().toString();
                        break;
                    case ASSIGNMENT:
                        value = values.get(1).toString();
                        break;
                    case TIME:
                        value = new SimpleDateFormat(LayoutActivity.instance.getAgUser().getAccountSettings().getTimeFormat(), Locale.getDefault()).format(new Date(Long.parseLong(criteria.get(criteria.size() - 1).value.toString())));
                        break;
                    case DATE:
                        value = new SimpleDateFormat(LayoutActivity.instance.getAgUser().getAccountSettings().getDateFormat(), Locale.getDefault()).format(new Date(Long.parseLong(criteria.get(criteria.size() - 1).value.toString())));
                        break;
                    case DATETIME:
                        value = new SimpleDateFormat(LayoutActivity.instance.getAgUser().getAccountSettings().getDateTimeFormat(), Locale.getDefault()).format(new Date(Long.parseLong(criteria.get(criteria.size() - 1).value.toString())));
                        break;
                    default:
                        value = criteria.get(criteria.size() - 1).value.toString();
                        break;
                }
                // The update message takes the column name from TableTemplateRegistry by template
                // name and field, instead of scanning the template's columns as the create branch
                // does.
                Logger.log(Logger.LogCategory.DATABASE, logTag, ResourceManager.getInstance().getString("@string/$errorUniqueViolationUpdate").replace("${column}", ResourceManager.getInstance().getString(ResourceUtils.STRING_PREFIX + TableTemplateRegistry.getColumn(templateTable.getName(), column.getField()).getName())).replace("${value}", "\"" + value + "\""));

                try {
                    ToastHelper.show(ObrolioLauncherApplication.getAppContext(), "@string/$errorUniqueViolationUpdate", ResourceManager.getInstance().getString("@string/$errorUniqueViolationUpdate").replace("${column}", ResourceManager.getInstance().getString(ResourceUtils.STRING_PREFIX + TableTemplateRegistry.getColumn(templateTable.getName(), column.getField()).getName())).replace("${value}", "\"" + value + "\""), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        }
        return true;
    }

    // Prepares a list of media entries (e.g., images, audio, video, signatures)
    // for a given row and column in a database table
    private List prepareMediaList(Table table, DtRow row, Map.Entry kvPair) {
        // value must be a DtMedia; prepareValuesForDb calls this only for non-null values of the
        // picture, signature, audio and video types. The result is null when no media address is
        // present or the only one is null, which stores null for the field. It is an empty list
        // when every element was refused or dropped.
        GnValue value = (GnValue) kvPair.getValue();

        // Retrieve metadata settings from the GnValue (e.g., max file size, file name source)
        int fileSizeKB = 75; // Default max file size in KB
        String recordLabelColumn = null;
        // gn:maxFileSize is parsed with Integer.valueOf, so a non-numeric setting throws
        // NumberFormatException, and a setting of 0 or below makes loadMediaFile take its URI
        // branch for pictures too. gn:fileNameColumn names the column that getRecordLabel reads;
        // null lets it pick the first suitable value in the row.
        if (value != null && value.getXmlSettings() != null) {
            if (value.getXmlSettings().get("gn:maxFileSize") != null) {
                fileSizeKB = Integer.valueOf(value.getXmlSettings().get("gn:maxFileSize"));
            }
            recordLabelColumn = value.getXmlSettings().get("gn:fileNameColumn");
        }

        List objFiles = new ArrayList();
        DtMedia mediaList = (DtMedia) value;

        // If no media is attached, return null
        if (mediaList.getMediaAddress().size() == 0) {
            return null;
        }

        boolean isSkipped = false;

        // Handle case where media list has a single null value
        if (mediaList.getMediaAddress().size() == 1 && mediaList.getMediaAddress().get(0) == null) {
            return null;
        }

        // Keep track of used names to avoid duplicates
        Set uniqueFileNames = new HashSet();

        // Iterate over each media element in the list
        for (MediaAddress mediaElement : mediaList.getMediaAddress()) {
            // isSkipped marks an element whose record already went into objFiles as stored file
            // info, so the block at the end of the loop doesn't add it a second time.
            isSkipped = false;

            // Determine the URI or path of the file
            Object pathToFile = mediaElement.getSourceType() == MediaAddress.MediaSourceType.PATH ?
                    mediaElement.getMediaAddress() :
                    mediaElement.getFileInfo() != null ?
                            mediaElement.getFileInfo().getId() :
                            mediaElement.getMediaAddress();

            // A PATH source uses its address; other sources use the stored file's id when file
            // info exists, and the address otherwise. Each element is checked against the upload
            // limits before loading. A refused one is skipped here, and the flag it sets makes
            // insertRow or updateRowForApp drop the whole write.
            boolean uploadLimitCheck;
            uploadLimitCheck = isWithinUploadLimit((String) pathToFile, value.getDataType().getValue());
            if (!uploadLimitCheck) {
                continue;
            }

            // Load the media file into a ContentSource (triggers actual file loading)
            ContentSource fileData = loadMediaFile((String) pathToFile, fileSizeKB, value.getDataType().getValue());

            // Create a map to store file metadata
            Map fileRecord = new HashMap();

            // No loadable content means the element refers to a file that may already be stored.
            // The record id comes from _id or, failing that, $tableId, and it decides the
            // handling: a pointer keeps the file info; an assignment keeps it only if the file
            // service finds the file; any other id keeps it for PATH sources and for elements with
            // file info, and otherwise falls back to reading the path as a FileContent. With no
            // record id, the file service is asked by file info id, or by the address when there
            // is no file info.
            if (fileData == null) {
                // Primary record ID
                GnValue recordId = null;
                try {
                    // Attempt to retrieve record ID from various possible fields
                    if ((recordId = row.get("_id")) == null) {
                        recordId = row.get("$tableId");
                    }
                    if (recordId != null) {
                        if (recordId instanceof DtPointer) {
                            fileRecord.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaElement.getFileInfo(), Map.class));
                            objFiles.add(fileRecord);
                            isSkipped = true;
                        } else if (recordId instanceof DtAssignment) {
                            DtAssignment assignmentValue = (DtAssignment) recordId;
                            if (StorageHandler.getInstance().createFileService(table.getAppId()).getFileById(mediaElement.getFileInfo().getId(), (String) pathToFile) != null) {
                                fileRecord.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaElement.getFileInfo(), Map.class));
                                objFiles.add(fileRecord);
                                isSkipped = true;
                            }
                        } else {
                            // Handle PATH-based media
                            if (mediaElement.getSourceType() == MediaAddress.MediaSourceType.PATH) {
                                fileRecord.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaElement.getFileInfo(), Map.class));
                                objFiles.add(fileRecord);
                                isSkipped = true;
                            } else { // Handle file info from storage
                                if (mediaElement.getFileInfo() == null) {
                                    // No file info: load from local path
                                    fileData = new FileContent(new File((String) pathToFile));
                                } else {
                                    fileRecord.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaElement.getFileInfo(), Map.class));
                                    objFiles.add(fileRecord);
                                    isSkipped = true;
                                }
                            }
                        }
                    } else {
                        // Fallback: Check local storage from media address
                        if (mediaElement.getFileInfo() != null) {
                            if (StorageHandler.getInstance().createFileService(table.getAppId()).getFileById(mediaElement.getFileInfo().getId(), mediaElement.getFileInfo().getId()) != null) {
                                fileRecord.putAll(ObrolioLauncherApplication.objectMapper.convertValue(mediaElement.getFileInfo(), Map.class));
                                objFiles.add(fileRecord);
                                isSkipped = true;
                            }
                        } else {
                            // Check local file by path; with no file info, the address is the
                            // stored file's id
                            if (StorageHandler.getInstance().createFileService(table.getAppId()).getFileById(mediaElement.getMediaAddress(), mediaElement.getMediaAddress()) != null) {
                                fileRecord.put("id", mediaElement.getMediaAddress());
                                objFiles.add(fileRecord);
                                isSkipped = true;
                            }
                        }
                    }
                } catch (Exception exception) {
                    // Any exception here, such as missing file info on the assignment path, is
                    // printed. The element is then left out, unless its record was added before
                    // the failure.
                    exception.printStackTrace();
                }

                // Add filename metadata for a file loaded from its local path
                if (fileData != null) {
                    // Only the FileContent fallback reaches here with content. Paths whose text
                    // contains ".jpg" or ".png" anywhere get a generated name; other paths keep
                    // their own file name. The test is case-sensitive, so a path ending in ".JPG"
                    // keeps its name.
                    if (!((String) pathToFile).toString().contains(".jpg") && !((String) pathToFile).toString().contains(".png")) {
                        fileRecord.put("filename", FilenameUtils.getName((String) pathToFile));
                    } else {
                        fileRecord.put("filename", saveUniqueFileName(getTableLabel(table),
                                getColumnLabel(table, (String) kvPair.getKey()),
                                getRecordLabel(row, recordLabelColumn),
                                (String) pathToFile,
                                ResourceManager.getInstance().getString("@string/$mediaFilenameDateTimeFormat"),
                                uniqueFileNames));
                    }
                }
            } else {
                // Add filename metadata
                String filename;
                // Loaded content: a PATH element marked as renamed keeps the last segment of its
                // address as its name, and every other element gets a generated name. For non-PATH
                // sources, a failure while building the name, such as a path without a '.', is
                // ignored and leaves the name empty.
                if (mediaElement.getSourceType() == MediaAddress.MediaSourceType.PATH) {
                    if (mediaElement.isFileRenamed()) {
                        String fileNamePaff = mediaElement.getMediaAddress();
                        filename = fileNamePaff.substring(fileNamePaff.lastIndexOf("/") + 1, fileNamePaff.length());
                    } else {
                        filename = saveUniqueFileName(getTableLabel(table),
                                getColumnLabel(table, (String) kvPair.getKey()),
                                getRecordLabel(row, recordLabelColumn),
                                (String) pathToFile,
                                ResourceManager.getInstance().getString("@string/$mediaFilenameDateTimeFormat"),
                                uniqueFileNames);
                    }
                } else {
                    filename = "";
                    try {
                        filename = saveUniqueFileName(getTableLabel(table),
                                getColumnLabel(table, (String) kvPair.getKey()),
                                getRecordLabel(row, recordLabelColumn),
                                (String) pathToFile,
                                ResourceManager.getInstance().getString("@string/$mediaFilenameDateTimeFormat"),
                                uniqueFileNames);
                    } catch (Exception ignored) {
                    }
                }
                fileRecord.put("filename", filename);
                isSkipped = false;
            }

            // Add file content and metadata if file exists
            if (fileData != null) {
                // Records with content get the content, the uploader's user id and the byte size,
                // plus creation time and duration for audio and video. Records already added as
                // stored file info aren't added again.
                try {
                    fileRecord.put("file", fileData);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                fileRecord.put("uploadedBy", ObrolioLauncherApplication.getCurrentUser().getUserId());
                fileRecord.put("size", fileData.getContentLength());
                // Add audio/video-specific metadata
                if (mediaElement.getMediaType() == MediaType.AUDIO || mediaElement.getMediaType() == MediaType.VIDEO) {
                    fileRecord.put("createdOn", mediaElement.getTimeOfCreation());
                    fileRecord.put("duration", mediaElement.getDuration());
                }
                if (!isSkipped) {
                    objFiles.add(fileRecord);
                }
            }
        }

        return objFiles;
    }

    /**
     * Updates in the current app; the lookup and conversion happen in updateRowForApp.
     */
    @Override
    public boolean updateRow(String tableId, DtRow row) {
        return this.updateRowForApp(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), tableId, row);
    }

    /**
     * Finds the table by the current user's company and tableId in the current app, converts the
     * row with CREATE, and writes it with isAndroidOriginated false, so the transaction queue is
     * used when enabled. A missing table shows a toast and returns false; a null conversion or a
     * refused media file also returns false without writing.
     */
    @Override
    public boolean insertRow(String tableId, DtRow row) {
        Logger.log(Logger.LogCategory.ACTION, logTag, "FIELDS FOR WRITE : " + row.toString());
        Table tempTable = StorageHandler.getInstance().createTableAccessor(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getTableByCompanyAndTableName(ObrolioLauncherApplication.getCurrentUser().getCompany(), tableId);
        if (tempTable == null) {
            Logger.log(Logger.LogCategory.ACTION, logTag, "Write table does not exist.2");
            ToastHelper.show(ObrolioLauncherApplication.getAppContext(), ResourceManager.getInstance().getString("@string/$msgBoxShandlerErrorNoTable") + tableId, 0);
            return false;
        } else {
            Logger.log(Logger.LogCategory.ACTION, logTag, "Preparing to transform data to save to db.");
            Map tempEntryValues = prepareValuesForDb(tempTable, tableId, row, WriteMode.CREATE, null);
            if (tempEntryValues == null) {
                return false;
            } else if (_uploadLimitHit) {
                // A media file refused during conversion fails the whole insert; clearing the flag
                // here lets the next write start unblocked.
                _uploadLimitHit = false;
                return false;
            } else {
                return insertEntry(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), tableId, tempTable, tempEntryValues, false);
            }
        }
    }


    /**
     * Update an existing entry in data storage.
     *
     * @return true - success, false - failure
     */
    @Override
    public boolean updateEntry(String appId, String tableId, Table writeTable, Map tempEntryValues, boolean isAndroidOriginated) {
        boolean success = false;
        try {
            Logger.log(Logger.LogCategory.ACTION, logTag, "Updating to table : " + writeTable.getName() + " , id : " + writeTable.getId());
            //table id is now included as part of the rows field, so that it can be updated
            tempEntryValues.put("$tableId", writeTable.getId());
            // tempEntryValues must contain _id, whose string form names the entry to update. The
            // map is changed in place by the $tableId put just before, so the caller's map carries
            // it afterwards.
            String entry = tempEntryValues.get("_id").toString();
            Logger.log(Logger.LogCategory.ACTION, logTag,
                    "Updating entry to existing table: " + writeTable.getName() + "\nEntry: " + tempEntryValues);
            // The write is queued when isAndroidOriginated is false and the queue is enabled;
            // otherwise it goes straight to the request service with the PREF_SERIAL_IMEI
            // preference, empty by default. success only means the write was queued or handed over
            // without an exception.
            if (!isAndroidOriginated && StorageHandler.getInstance().getTransactionQueue().isEnabled()) {
                StorageHandler.getInstance().getTransactionQueue().enqueue(new StorageTransaction(appId, tableId, entry, writeTable, tempEntryValues, ObrolioLauncherApplication.getCurrentUser()));
            } else {
                StorageHandler.getInstance().createRequestService(appId).updateEntryValues(entry, writeTable.getId(), tempEntryValues, ObrolioLauncherApplication.getCurrentUser(), PrefsHelper.getDefaultString("PREF_SERIAL_IMEI", ""));
            }
            success = true;
        } catch (SettingsException sx) {
            // Each storage exception type gets its own toast text, and EntryException is only
            // printed. Exceptions of other types aren't caught here and reach the caller.
            String message = ResourceManager.getInstance().getString("@string/$msgBoxShandlerErrorValidation") + sx.getDetails() + "<BR/>" + sx.getType();
            ToastHelper.show(ObrolioLauncherApplication.getAppContext(), message, 0);
            sx.printStackTrace();
        } catch (EntryException ex) {
            ex.printStackTrace();
        } catch (TableNotFoundException ex) {
            Logger.log(Logger.LogCategory.ACTION, logTag, "Update table does not exist.tblNotFound");
            ToastHelper.show(ObrolioLauncherApplication.getAppContext(), ResourceManager.getInstance().getString("@string/$msgBoxShandlerErrorNoTable") + tableId, 0);
            ex.printStackTrace();
        } catch (NotUniqueException ex) {
            String message = ResourceManager.getInstance().getString("@string/$msgBoxShandlerErrorNoNUnique");
            ToastHelper.show(ObrolioLauncherApplication.getAppContext(), message, 0);
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Same flow as insertRow for the given app, converting with UPDATE. The row needs an _id
     * value, because updateEntry reads it from the converted map.
     */
    @Override
    public boolean updateRowForApp(String forApp, String tableId, DtRow row) {
        Logger.log(Logger.LogCategory.ACTION, logTag, "FIELDS FOR UPDATE : " + row.toString());
        Table tempTable = StorageHandler.getInstance().createTableAccessor(forApp).getTableByCompanyAndTableName(ObrolioLauncherApplication.getCurrentUser().getCompany(), tableId);
        if (tempTable == null) {
            Logger.log(Logger.LogCategory.ACTION, logTag, "Update table does not exist.2");
            ToastHelper.show(ObrolioLauncherApplication.getAppContext(), ResourceManager.getInstance().getString("@string/$msgBoxShandlerErrorNoTable") + tableId, 0);
            return false;
        } else {
            Map tempEntryValues = prepareValuesForDb(tempTable, tableId, row, WriteMode.UPDATE, null);
            if (tempEntryValues == null) {
                return false;
            } else if (_uploadLimitHit) {
                _uploadLimitHit = false;
                return false;
            } else {
                return updateEntry(forApp, tableId, tempTable, tempEntryValues, false);
            }
        }

    }

    /**
     * Add new entry to data storage.
     *
     * @return true - success, false - failure
     */
    @Override
    public boolean insertEntry(String appId, String tableId, Table writeTable, Map tempEntryValues, boolean isAndroidOriginated) {
        boolean success = false;
        try {
            Logger.log(Logger.LogCategory.ACTION, logTag, "\nWriting to table : " + writeTable.getName() + " , id : " + writeTable.getId());

            // Only users with create access to the table may write. Without it, a toast is shown
            // and false is returned, with nothing queued or sent; the queue-or-direct choice below
            // matches updateEntry.
            if (ObrolioLauncherApplication.getCurrentUser().hasCreateEntryAccess(writeTable)) {
                Logger.log(Logger.LogCategory.ACTION, logTag,
                        "Writing entry to existing table: " + writeTable.getName() + "\nEntry: " + tempEntryValues);
                if (!isAndroidOriginated && StorageHandler.getInstance().getTransactionQueue().isEnabled()) {
                    StorageHandler.getInstance().getTransactionQueue().enqueue(new StorageTransaction(appId, tableId, writeTable, tempEntryValues, ObrolioLauncherApplication.getCurrentUser()));
                } else {
                    StorageHandler.getInstance().createRequestService(appId).addEntry(writeTable, tempEntryValues, ObrolioLauncherApplication.getCurrentUser(), PrefsHelper.getDefaultString("PREF_SERIAL_IMEI", ""));
                }
                success = true;
            } else {
                Logger.log(Logger.LogCategory.ACTION, logTag, "No write rights on table: " + writeTable.getName());
                ToastHelper.show(ObrolioLauncherApplication.getAppContext(), ResourceManager.getInstance().getString("@string/$msgBoxErrorNoRights"), 0);
            }
        } catch (SettingsException sx) {
            // The structural-error text is a format string filled with the exception's details and
            // type, in that order. Any other exception shows its message after the
            // configuration-error text and also returns false.
            String message = String.format(ResourceManager.getInstance().getString("@string/$msgBoxStructuralError"), sx.getDetails().toString(), sx.getType().toString());
            ToastHelper.show(ObrolioLauncherApplication.getAppContext(), message, 0);
            sx.printStackTrace();
        } catch (Exception nfe) {
            String message = ResourceManager.getInstance().getString("@string/$msgBoxConfigurationSetHandlerError") + nfe.getMessage();
            ToastHelper.show(ObrolioLauncherApplication.getAppContext(), message, 0);
            nfe.printStackTrace();
        }
        return success;
    }

    /**
     * Delete given document from database.
     *
     * @return true - success, false - failure
     */
    @Override
    public boolean deleteEntry(String appId, String id, boolean isAndroidOriginated) {
        boolean success = false;
        try {
            Logger.log(Logger.LogCategory.ACTION, logTag, "Deleting entry id: " + id);
            // Same queue-or-direct choice as the other writes; a queued delete carries only the
            // app id and the entry id. Any exception is logged with the id and turns into false.
            if (!isAndroidOriginated && StorageHandler.getInstance().getTransactionQueue().isEnabled()) {
                StorageHandler.getInstance().getTransactionQueue().enqueue(new StorageTransaction(appId, id));
            } else {
                StorageHandler.getInstance().createRequestService(appId).deleteEntryById(id, ObrolioLauncherApplication.getCurrentUser());
            }
            success = true;
        } catch (Exception ex) {
            Logger.log(Logger.LogCategory.ACTION, logTag, "Error during document deletion! (" + id + ")");
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Returns a map from column field to storage value, or null when a uniqueness check fails or a
     * pointer or lookup points at an entry outside its reference table; a null means nothing may
     * be written. Unique-key groups are checked first across all fields; single unique columns are
     * checked as each field is converted.
     */
    public Map prepareValuesForDb(Table writeTable, String tableId, DtRow row, WriteMode action, String exId) {
        // table id without the external table prefix
        String strippedTableId = tableId;
        TableTemplate templateTable;
        // Tables whose id starts with ResourceUtils.EXTERNAL_TABLE_PREFIX get a template built
        // from writeTable's own columns and name, and the prefix is removed for storage queries;
        // replace removes it wherever it occurs in the id. Other tables use the registered
        // template, or the same built template when none is registered.
        if (tableId.startsWith(ResourceUtils.EXTERNAL_TABLE_PREFIX)) {
            templateTable = new TableTemplate();
            templateTable.setColumns(writeTable.getColumns());
            templateTable.setName(writeTable.getName());
            strippedTableId = tableId.replace(ResourceUtils.EXTERNAL_TABLE_PREFIX, "");
        } else {
            templateTable = TableTemplateRegistry.getTableTemplate(tableId);
            if (templateTable == null) {
                templateTable = new TableTemplate();
                templateTable.setColumns(writeTable.getColumns());
                templateTable.setName(writeTable.getName());
            }
        }

        Map tempEntryValues = new HashMap();
        List<Column> uniqueColumns = null;

        // First pass: collect every column of the row that belongs to at least one unique-key
        // group. With none, the group check below is skipped.
        for (Map.Entry<String, GnValue> kvPair : row.entrySet()) {
            Column column = templateTable.getColumnByFieldName(kvPair.getKey());
            if (column != null && column.getUniqueKeys() != null && column.getUniqueKeys().size() > 0) {
                if (uniqueColumns == null) {
                    uniqueColumns = new ArrayList<Column>();
                }
                uniqueColumns.add(column);
            }
        }

        if (uniqueColumns != null) {
            Map<String, List<String>> uniqueKeyColumnsFourChecking = DatabaseManager.buildUniqueKeyMap(uniqueColumns);
            Iterator<Map.Entry<String, List<String>>> iterator = uniqueKeyColumnsFourChecking.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<String>> entry = iterator.next();
                List<String> currentColumnList = entry.getValue();
                // Each query matches $tableId against the write table's id, followed by every
                // column of the group with this row's value, so a hit is a row of the same table
                // that is equal in all group columns. A group of firstName and lastName queries
                // ["$tableId", "firstName", "lastName"].
                ArrayList<String> colNamesForQuery = new ArrayList<String>();
                colNamesForQuery.add("$tableId");
                ArrayList<GnValue> colValuesForQuery = new ArrayList<GnValue>();
                colValuesForQuery.add(new DtText(writeTable.getId()));
                for (String currentColumn : currentColumnList) {
                    colValuesForQuery.add(row.get(currentColumn));
                    colNamesForQuery.add(currentColumn);
                }

                DtRows dt = StorageHandler.getInstance().createFileStorage(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).queryRowsByFields(strippedTableId, colNamesForQuery, colValuesForQuery, null, QueryType.REGULAR, 0, 0, null);
                if (dt != null && dt.getRows().size() > 0) {
                    // On CREATE, any hit rejects the write. The message lists the group's
                    // localized column names separated by ", ", for example "First name, Last
                    // name".
                    if (action == WriteMode.CREATE) {
                        String errorString = ResourceManager.getInstance().getString("@string/$errorUniqueViolationSaveGroup");
                        StringBuilder sb = new StringBuilder();
                        for (String currentColumn : currentColumnList) {
                            sb.append(ResourceManager.getInstance().getString(ResourceUtils.STRING_PREFIX + currentColumn));
                            sb.append(", ");
                        }
                        // A group needs at least one column here, since an empty builder would be
                        // given a negative length and throw.
                        sb.setLength(sb.length() - 2); // drop the trailing separator
                        errorString = errorString.replace("${column}", sb);
                        Logger.log(Logger.LogCategory.DATABASE, logTag, errorString);

                        try {
                            ToastHelper.show(ObrolioLauncherApplication.getAppContext(), "@string/$errorUniqueViolationSave", errorString, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    } else {
                        // For other modes, the row needs an _id. The hit is a violation only when
                        // the first matching row isn't this row, whose id is read as a pointer id,
                        // a lookup reference or text.
                        Object rowId = row.get("_id").getDataType() == DataType.POINTER ? row.get("_id").getValue(DtPointer.class).getId().getText() : (row.get("_id").getDataType() == DataType.LOOKUP ? row.get("_id").getValue(DtLookup.class).getReference().getText() : (row.get("_id").getDataType() == DataType.TEXT ? row.get("_id").getValue(DtText.class).getText() : null));
                        String ownItem = dt.getRows().get(0).get("_id").getValue(DtText.class).getText();
                        if (!ownItem.equals(rowId)) {
                            String errorString = ResourceManager.getInstance().getString("@string/$errorUniqueViolationUpdateGroup");
                            StringBuilder sb = new StringBuilder();
                            for (String currentColumn : currentColumnList) {
                                sb.append(ResourceManager.getInstance().getString(ResourceUtils.STRING_PREFIX + currentColumn));
                                sb.append(", ");
                            }
                            sb.setLength(sb.length() - 2); // drop the trailing separator
                            errorString = errorString.replace("${column}", sb);
                            Logger.log(Logger.LogCategory.DATABASE, logTag, errorString);

                            try {
                                ToastHelper.show(ObrolioLauncherApplication.getAppContext(), "@string/$errorUniqueViolationSave", errorString, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }
                    }
                }
            }
        }

        // Loaded at the first unique column only and reused for the rest of the row;
        // checkUniqueViolation takes column names for its messages from it.
        TableType templateTable2 = null;

        for (Map.Entry<String, GnValue> kvPair : row.entrySet()) {
            Column column = templateTable.getColumnByFieldName(kvPair.getKey());

            // Keys without a column: on CREATE, _id is dropped, since the entry's id isn't a
            // column; on CREATE and READ, any other key is reported as a structural error and
            // skipped. Under UPDATE, and for _id under READ, the key goes on below, where only _id
            // gets a Column made on the spot.
            if (column == null) {
                // the row id has no column of its own when creating
                if (action == WriteMode.CREATE && kvPair.getKey().equals("_id")) {
                    continue;
                }
                if (action != WriteMode.UPDATE && !kvPair.getKey().equals("_id")) {
                    GnValue value = kvPair.getValue();
                    String errorString = String.format(ResourceManager.getInstance().getString("@string/$msgBoxStructuralError"), kvPair.getKey(), value);
                    Logger.log(Logger.LogCategory.EXCEPTION, logTag, errorString);

                    try {
                        ToastHelper.show(ObrolioLauncherApplication.getAppContext(), "@string/$errorUniqueViolationSave", errorString, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    continue;
                }
            }

            // A null value is stored as an explicit null under the column's field rather than
            // being left out.
            if (kvPair.getValue() == null) {
                tempEntryValues.put(column.getField(), (Object) null);
            } else {
                if (column == null && kvPair.getKey().equals("_id")) {
                    column = new Column();
                    column.setField("_id");
                }

                // $tableId and _rev are never copied into the map; updateEntry sets $tableId
                // itself.
                if (!kvPair.getKey().equals("$tableId") && !kvPair.getKey().equals("_rev")) {
                    if (column.isUnique()) {
                        if (templateTable2 == null) {
                            templateTable2 = TableTemplateRegistry.findTableType(strippedTableId);
                        }

                        String itemId;
                        // The key passed along combines the item id, the field and "_unique":
                        // external tables use the bare id, others prefix the app id. App a1, table
                        // orders and field email give "<UNIQUE_KEY_PATH>/a1_orders_email_unique".
                        if (tableId.startsWith(ResourceUtils.EXTERNAL_TABLE_PREFIX)) {
                            itemId = strippedTableId;
                        } else {
                            itemId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + "_" + strippedTableId;
                        }

                        String NailedDownKey = String.format("%s/%s", DocumentFields.UNIQUE_KEY_PATH, itemId + "_" + column.getField() + "_unique");
                        // List-valued types are checked one element at a time, each wrapped alone
                        // in a new container of its type, so a single duplicate IBAN, e-mail
                        // address, phone number or assignment item rejects the whole write. Only
                        // the IBAN of each bank entry, the address of each e-mail and the number
                        // of each phone go into the probe.
                        if (kvPair.getValue() instanceof DtBankDetails) {
                            List<BankDetails> bankNumberList = ((DtBankDetails) kvPair.getValue()).getBankDetails();
                            Iterator bankIterator = bankNumberList.iterator();

                            BankDetails currentBankNumber;
                            do {
                                if (!bankIterator.hasNext()) {
                                    break;
                                }

                                currentBankNumber = (BankDetails) bankIterator.next();
                                ArrayList<GnValue> items = new ArrayList<GnValue>();
                                items.add(new DtText(writeTable.getId()));

                                // Filter with only this one bank number, fail it it already exists
                                BankDetails bankDetails = new BankDetails();
                                bankDetails.setIban(currentBankNumber.getIban());
                                List<BankDetails> currentBankNumbers = new ArrayList<BankDetails>();
                                currentBankNumbers.add(bankDetails);

                                DtBankDetails dtBankDetails = new DtBankDetails();
                                dtBankDetails.setBankDetails(currentBankNumbers);
                                items.add(dtBankDetails);

                                if (!checkUniqueViolation(NailedDownKey, tableId, items, action, row, templateTable2, column, kvPair)) {
                                    return null;
                                }
                            } while (true);
                        } else {
                            List bankNumberList;
                            Iterator valueIterator;
                            if (kvPair.getValue() instanceof DtEmail) {
                                bankNumberList = ((DtEmail) kvPair.getValue()).getEmails();
                                valueIterator = bankNumberList.iterator();

                                while (true) {
                                    if (!valueIterator.hasNext()) {
                                        break;
                                    }

                                    EmailAddress currentEmail = (EmailAddress) valueIterator.next();
                                    ArrayList<GnValue> items = new ArrayList<GnValue>();
                                    items.add(new DtText(writeTable.getId()));

                                    EmailAddress email = new EmailAddress();
                                    email.setEmail(currentEmail.getEmail());
                                    List<EmailAddress> currentEmails = new ArrayList<EmailAddress>();
                                    currentEmails.add(email);
                                    DtEmail dtEmail = new DtEmail();
                                    dtEmail.setEmails(currentEmails);
                                    items.add(dtEmail);

                                    if (!checkUniqueViolation(NailedDownKey, tableId, items, action, row, templateTable2, column, kvPair)) {
                                        return null;
                                    }
                                }
                            } else if (kvPair.getValue() instanceof DtPhoneNumbers) {
                                bankNumberList = ((DtPhoneNumbers) kvPair.getValue()).getPhoneNumbers();
                                valueIterator = bankNumberList.iterator();

                                while (true) {
                                    if (!valueIterator.hasNext()) {
                                        break;
                                    }

                                    PhoneNumber currentPhone = (PhoneNumber) valueIterator.next();
                                    ArrayList<GnValue> items = new ArrayList<GnValue>();
                                    items.add(new DtText(writeTable.getId()));

                                    PhoneNumber phone = new PhoneNumber();
                                    phone.setPhoneNumber(currentPhone.getPhoneNumber());
                                    List<PhoneNumber> currentPhones = new ArrayList<PhoneNumber>();
                                    currentPhones.add(phone);
                                    DtPhoneNumbers dtPhoneNumbers = new DtPhoneNumbers();
                                    dtPhoneNumbers.setPhoneNumbers(currentPhones);
                                    items.add(dtPhoneNumbers);

                                    if (!checkUniqueViolation(NailedDownKey, tableId, items, action, row, templateTable2, column, kvPair)) {
                                        return null;
                                    }
                                }
                            } else if (kvPair.getValue() instanceof DtAssignment) {
                                bankNumberList = ((DtAssignment) kvPair.getValue()).getAssignmentList();
                                valueIterator = bankNumberList.iterator();

                                while (true) {
                                    if (!valueIterator.hasNext()) {
                                        break;
                                    }

                                    DtAssignmentItem assignmentItem = (DtAssignmentItem) valueIterator.next();
                                    ArrayList<GnValue> items = new ArrayList<GnValue>();
                                    items.add(new DtText(writeTable.getId()));

                                    new ArrayList<>().add(assignmentItem);
                                    DtAssignment currentAssignments = new DtAssignment();
                                    currentAssignments.getAssignmentList().add(assignmentItem);
                                    items.add(currentAssignments);
                                    if (!checkUniqueViolation(NailedDownKey, tableId, items, action, row, templateTable2, column, kvPair)) {
                                        return null;
                                    }
                                }
                            } else if (kvPair.getValue() instanceof DtGps) {
                                ArrayList<GnValue> items = new ArrayList<GnValue>();
                                items.add(new DtText(writeTable.getId()));

                                DtGps gps = (DtGps) kvPair.getValue();
                                // GPS values are compared as text with eight decimals and '.' as
                                // the separator: latitude 52.5 and longitude 13.4 become
                                // "52.50000000, 13.40000000".
                                NumberFormat numberFormat = new DecimalFormat("0.00000000", new DecimalFormatSymbols(Locale.US));
                                items.add(new DtText(numberFormat.format(gps.getLatitude()) + ", " + numberFormat.format(gps.getLongitude())));
                                if (!checkUniqueViolation(NailedDownKey, tableId, items, action, row, templateTable2, column, kvPair))
                                    return null;

                            } else {
                                // Every other type is compared with its value unchanged.
                                ArrayList<GnValue> items = new ArrayList<GnValue>();
                                items.add(new DtText(writeTable.getId()));
                                items.add(kvPair.getValue());
                                if (!checkUniqueViolation(NailedDownKey, tableId, items, action, row, templateTable2, column, kvPair))
                                    return null;
                            }
                        }
                    }

                    // Second step: convert the value into a plain storage form by its data type.
                    // Types the switch doesn't list store the GnValue object itself.
                    switch (kvPair.getValue().getDataType()) {
                        case POINTER: {
                            HashMap pointerMap = new HashMap();
                            if (kvPair.getValue() instanceof DtPointer) {
                                DtPointer pointerItem = kvPair.getValue().getValue(DtPointer.class);
                                // A pointer under _id stores only its id as text.
                                if (kvPair.getKey().equals("_id")) {
                                    tempEntryValues.put(column.getField(), pointerItem.getId().toString());
                                } else {
                                    if (writeTable != null) {
                                        // The column's reference setting gives the category entry
                                        // and the field to show, and the category entry's appId
                                        // names the app whose entry service holds the target. A
                                        // target found outside the category table, or lacking the
                                        // field when that field isn't a counter, rejects the whole
                                        // write with null; the test reads !sameTable || (!hasField
                                        // && !isCounter).
                                        HashMap references = (HashMap) writeTable.getColumnByName(column.getField()).getSettings().get("reference");
                                        String categoryField = (String) references.get("category");
                                        String tableField = (String) references.get("item");
                                        String appId = TableRepository.extractIdPart(categoryField);
                                        String categoryId = StorageHandler.getInstance().getEntryService(appId).getEntryById(categoryField).get("appId").toString();
                                        HashMap entry = (HashMap) StorageHandler.getInstance().getEntryService(categoryId).getEntryById(pointerItem.getId().toString());
                                        boolean isCounter = false;
                                        Column col = null;
                                        if (entry != null) {
                                            String entryTableId = entry.get(DocumentFields.TABLE_ID).toString();
                                            Table tableRow = StorageHandler.getInstance().createTableAccessor(categoryId).getTableById(entryTableId);
                                            col = tableRow.getColumnByName(tableField);
                                            if (col != null && DataType.getDataTypeByValue(col.getDataTypeDefinitionId()) == DataType.COUNTER) {
                                                isCounter = true;
                                            }
                                            if (!categoryField.equals(entryTableId) || !entry.containsKey(tableField) && !isCounter) {
                                                Logger.log(Logger.LogCategory.EXCEPTION, logTag,
                                                        "prepareGnValuesForDb(): Trying to write wrong pointer " + pointerItem.getId() + " into " + column.getField() + " column!");
                                                return null;
                                            }
                                        }

                                        Object pointerValueTemp = null;
                                        if (entry != null) {
                                            pointerValueTemp = entry.get(tableField);
                                        }
                                        // List or map field values from the target are stored as
                                        // both value and original. Scalar fields and targets that
                                        // weren't found fall back to the pointer's own value and
                                        // original, each as text or null. The id is added in every
                                        // case.
                                        if (pointerValueTemp instanceof List || pointerValueTemp instanceof Map) {
                                            pointerMap.put("value", pointerValueTemp);
                                            pointerMap.put("original", pointerValueTemp);
                                        } else {
                                            if (pointerItem.getValue() != null) {
                                                pointerMap.put("value", pointerItem.getValue().toString());
                                            } else {
                                                pointerMap.put("value", (String) null);
                                            }

                                            if (pointerItem.getOriginalValue() != null) {
                                                pointerMap.put("original", pointerItem.getOriginalValue().toString());
                                            } else {
                                                pointerMap.put("original", (String) null);
                                            }
                                        }
                                    } else {
                                        if (pointerItem.getValue() != null) {
                                            pointerMap.put("value", pointerItem.getValue().toString());
                                        } else {
                                            pointerMap.put("value", (String) null);
                                        }

                                        if (pointerItem.getOriginalValue() != null) {
                                            pointerMap.put("original", pointerItem.getOriginalValue().toString());
                                        } else {
                                            pointerMap.put("original", (String) null);
                                        }
                                    }

                                    pointerMap.put("id", pointerItem.getId().toString());
                                    tempEntryValues.put(column.getField(), pointerMap);
                                }
                            }
                            break;
                        }
                        case LOOKUP: {
                            HashMap lookupMap = new HashMap();
                            if (kvPair.getValue() instanceof DtLookup) {
                                DtLookup lookupItem = kvPair.getValue().getValue(DtLookup.class);
                                if (kvPair.getKey().equals("_id")) {
                                    tempEntryValues.put(column.getField(), lookupItem.getReference().toString());
                                } else {
                                    // A lookup without a reference skips the target check and
                                    // keeps only its own value. A target that passes the same
                                    // checks as pointers is then judged by the column's relation
                                    // setting: false copies the target field's text as the value,
                                    // and true leaves the value to the lookup itself, as does a
                                    // target that isn't found. The relation setting must be
                                    // present, since its Boolean is unboxed.
                                    if (lookupItem.getReference() != null) {
                                        if (writeTable != null) {
                                            HashMap references = (HashMap) writeTable.getColumnByName(column.getField()).getSettings().get("reference");
                                            String categoryField = (String) references.get("category");
                                            String tableField = (String) references.get("item");
                                            String appId = TableRepository.extractIdPart(categoryField);
                                            String categoryId = StorageHandler.getInstance().getEntryService(appId).getEntryById(categoryField).get("appId").toString();
                                            HashMap entry = (HashMap) StorageHandler.getInstance().getEntryService(categoryId).getEntryById(lookupItem.getReference().toString());
                                            boolean isCounter = false;
                                            Column col = null;
                                            if (entry != null) {
                                                String entryTableId = entry.get(DocumentFields.TABLE_ID).toString();
                                                Table tableRow = StorageHandler.getInstance().createTableAccessor(categoryId).getTableById(entryTableId);
                                                col = tableRow.getColumnByName(tableField);
                                                if (col != null && DataType.getDataTypeByValue(col.getDataTypeDefinitionId()) == DataType.COUNTER) {
                                                    isCounter = true;
                                                }
                                                if (!categoryField.equals(entryTableId) || !entry.containsKey(tableField) && !isCounter) {
                                                    Logger.log(Logger.LogCategory.EXCEPTION, logTag,
                                                            "prepareGnValuesForDb(): Trying to write wrong lookup " + lookupItem.getReference() + " into " + column.getField() + " column!");
                                                    return null;
                                                } else {
                                                    Boolean relation = (Boolean) ((HashMap) column.getSettings().get("relation")).get("value");
                                                    if (!relation) {
                                                        lookupMap.put("value", new DtText(entry.get(tableField).toString()));
                                                    }
                                                }
                                            }
                                        }

                                        lookupMap.put("reference", lookupItem.getReference().toString());
                                    }

                                    // Without a value from the target, the lookup's own value is
                                    // converted by type: GPS is rounded to eight decimals, phone
                                    // numbers, e-mails and status keep their lists or status, and
                                    // anything else becomes text. A lookup with no value at all
                                    // stores nothing for the field, even when a reference was
                                    // found.
                                    Object lookupItemTemp = lookupMap.get("value");
                                    if (lookupItemTemp != null) {
                                        tempEntryValues.put(column.getField(), lookupMap);
                                    } else {
                                        if (lookupItem.getValue() != null) {
                                            switch (lookupItem.getValue().getDataType()) {
                                                case GPS:
                                                    // NumberFormat for Locale.US groups thousands with
                                                    // ',', which Double.parseDouble can't read;
                                                    // coordinates within ±180 stay under 1000, so their
                                                    // text parses back. Example: 13.123456789 becomes
                                                    // 13.12345679.
                                                    NumberFormat nf = NumberFormat.getInstance(Locale.US);
                                                    nf.setMaximumFractionDigits(8);
                                                    DtGps gpsItem = lookupItem.getValue().getValue(DtGps.class);
                                                    Map<String, Double> gpsMap = new HashMap<String, Double>();
                                                    gpsMap.put("latitude", Double.parseDouble(nf.format(gpsItem.getLatitude())));
                                                    gpsMap.put("longitude", Double.parseDouble(nf.format(gpsItem.getLongitude())));
                                                    lookupMap.put("value", gpsMap);
                                                    break;
                                                case PHONENUMBERS:
                                                    lookupMap.put("value", lookupItem.getValue().getValue(DtPhoneNumbers.class).getPhoneNumbers());
                                                    break;
                                                case EMAIL:
                                                    lookupMap.put("value", lookupItem.getValue().getValue(DtEmail.class).getEmails());
                                                    break;
                                                case STATUS:
                                                    lookupMap.put("value", lookupItem.getValue().getValue(DtStatus.class).getStatus());
                                                    break;
                                                default:
                                                    lookupMap.put("value", lookupItem.getValue().toString());
                                            }
                                            tempEntryValues.put(column.getField(), lookupMap);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case TEXT:
                            DtText textItem = kvPair.getValue().getValue(DtText.class);
                            if (textItem != null) {
                                tempEntryValues.put(column.getField(), textItem.getText());
                            }
                            break;
                        case GPS:
                            // A plain GPS value gets the same eight-decimal rounding and is stored
                            // as a map with latitude and longitude keys.
                            HashMap gpsItem = null;
                            if (kvPair.getValue() != null) {
                                NumberFormat nf = NumberFormat.getInstance(Locale.US);
                                nf.setMaximumFractionDigits(8);
                                DtGps gpsTemp = kvPair.getValue().getValue(DtGps.class);
                                gpsItem = new HashMap();
                                gpsItem.put("latitude", Double.parseDouble(nf.format(gpsTemp.getLatitude())));
                                gpsItem.put("longitude", Double.parseDouble(nf.format(gpsTemp.getLongitude())));
                            }

                            tempEntryValues.put(column.getField(), gpsItem);
                            break;
                        case PHONENUMBERS:
                            DtPhoneNumbers dtPhones = kvPair.getValue().getValue(DtPhoneNumbers.class);
                            tempEntryValues.put(column.getField(), dtPhones.getPhoneNumbers());
                            break;
                        case EMAIL:
                            DtEmail dtEmails = kvPair.getValue().getValue(DtEmail.class);
                            tempEntryValues.put(column.getField(), dtEmails.getEmails());
                            break;
                        case STATUS:
                            DtStatus dtStatus = kvPair.getValue().getValue(DtStatus.class);
                            tempEntryValues.put(column.getField(), dtStatus.getStatus());
                            break;
                        // Weekdays are stored as a list holding each weekday's value string, in
                        // the set's iteration order.
                        case WEEKDAY:
                            DtWeekDay dtWeekDay = kvPair.getValue().getValue(DtWeekDay.class);
                            List<String> weekdays = new ArrayList<String>();
                            Iterator<DtWeekDay.WeekDays> weekdaysIterator = dtWeekDay.getWeekdays().iterator();

                            while (weekdaysIterator.hasNext()) {
                                DtWeekDay.WeekDays weekday = weekdaysIterator.next();
                                weekdays.add(weekday.getValue());
                            }

                            tempEntryValues.put(column.getField(), weekdays);
                            break;
                        // Media columns store prepareMediaList's result, which may be null. That
                        // call may also set _uploadLimitHit, which the caller has to check.
                        case PICTURES:
                        case SIGNATURES:
                        case AUDIO:
                        case VIDEO:
                            List objFiles = prepareMediaList(writeTable, row, kvPair);
                            tempEntryValues.put(column.getField(), objFiles);
                            break;
                        case ASSIGNMENT:
                            DtAssignment dtAssignment = kvPair.getValue().getValue(DtAssignment.class);
                            List<Map<String, Object>> assignmentList = new ArrayList<Map<String, Object>>();

                            Map assignmentItemMap;
                            DtAssignmentItem assignmentItem;
                            // The loop's update clause adds each item's map after the body has
                            // filled it. Every item needs an "id" held as text; name and original
                            // are stored as text or null.
                            for (Iterator assignmentIterator = dtAssignment.getAssignmentList().iterator(); assignmentIterator.hasNext(); assignmentList.add(assignmentItemMap)) {
                                assignmentItem = (DtAssignmentItem) assignmentIterator.next();
                                assignmentItemMap = new HashMap();
                                assignmentItemMap.put("id", assignmentItem.get("id").getValue(DtText.class).getText());
                                if (assignmentItem.get("name") != null) {
                                    assignmentItemMap.put("name", assignmentItem.get("name").toString());
                                } else {
                                    assignmentItemMap.put("name", (String) null);
                                }

                                if (assignmentItem.get("original") != null) {
                                    assignmentItemMap.put("original", assignmentItem.get("original").toString());
                                } else {
                                    assignmentItemMap.put("original", (String) null);
                                }
                            }

                            tempEntryValues.put(column.getField(), assignmentList);
                            break;
                        case IBEACON:
                            DtIBeacon iBeaconItem = kvPair.getValue().getValue(DtIBeacon.class);
                            tempEntryValues.put(column.getField(), iBeaconItem.getIBeacon());
                            break;
                        // Times, dates and date-times are stored as their long values.
                        case TIME:
                            DtTime timeItem = kvPair.getValue().getValue(DtTime.class);
                            tempEntryValues.put(column.getField(), timeItem.getTime());
                            break;
                        case DATE:
                            DtDate dateItem = kvPair.getValue().getValue(DtDate.class);
                            tempEntryValues.put(column.getField(), dateItem.getDate());
                            break;
                        case DATETIME:
                            DtDateTime dateTimeItem = kvPair.getValue().getValue(DtDateTime.class);
                            tempEntryValues.put(column.getField(), dateTimeItem.getDateTime());
                            break;
                        case NUMBER:
                            DtNumber dtNumber = kvPair.getValue().getValue(DtNumber.class);
                            Number tempValue = dtNumber.getNumber();
                            // Trimming keeps only the integer part; for a Double this truncates
                            // toward zero, so 7.9 becomes 7 and -7.9 becomes -7.
                            if (dtNumber.isTrim()) {
                                tempValue = dtNumber.getNumber().intValue();
                            }

                            Logger.log(Logger.LogCategory.DATABASE, logTag,
                                    "prepareGnValuesForDb() DtNumber before formatting: Table: " + strippedTableId + " Entry: " + kvPair.getKey() + " value: " + tempValue);
                            // The decimalPlaces setting is checked as text by
                            // NumberUtils.isDecimal but then cast to Integer. It must be stored
                            // as an Integer object, or the cast throws ClassCastException.
                            if (column.getSettings().get("decimalPlaces") != null && NumberUtils.isDecimal(column.getSettings().get("decimalPlaces").toString())) {
                                // decimalPlaces sets a pattern of optional digits: 2 gives "#.##"
                                // and 0 gives "#". The formatted text becomes an Integer when it
                                // reads as one and a Double otherwise: 3.14159 with 2 gives "3.14"
                                // and the Double 3.14, 5.0 gives "5" and the Integer 5, and
                                // 3000000000 with 0 overflows Integer.valueOf and ends as a
                                // Double. DecimalFormat rounds half-even, so 2.5 with 0 places
                                // gives 2; 0.5 with 2 places formats as ".5", which still parses
                                // as a Double.
                                int decPrecision = (Integer) column.getSettings().get("decimalPlaces");
                                String precision = "";
                                if (decPrecision == 0) {
                                    precision = "#";
                                } else {
                                    precision = "#.";

                                    for (int i = 0; i < decPrecision; ++i) {
                                        precision = precision + "#";
                                    }
                                }

                                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                                DecimalFormat formater = new DecimalFormat(precision, symbols);
                                String numberFormatted = formater.format(tempValue);

                                try {
                                    if (numberFormatted.equals(Integer.valueOf(numberFormatted).toString())) {
                                        tempValue = Integer.parseInt(formater.format(tempValue));
                                    } else {
                                        tempValue = Double.parseDouble(formater.format(tempValue));
                                    }
                                } catch (NumberFormatException e) {
                                    tempValue = Double.parseDouble(formater.format(tempValue));
                                }
                            }

                            Logger.log(Logger.LogCategory.DATABASE, logTag,
                                    "prepareGnValuesForDb() DtNumber after formatting: Table: " + strippedTableId + " Entry: " + kvPair.getKey() + " value: " + tempValue);
                            tempEntryValues.put(column.getField(), tempValue);
                            break;
                        case COUNTER:
                            DtCounter counterItem = kvPair.getValue().getValue(DtCounter.class);
                            tempEntryValues.put(column.getField(), counterItem.getLongNumber());
                            break;
                        case ENUM:
                            DtEnum dtEnum = kvPair.getValue().getValue(DtEnum.class);
                            // When the column's data type id is "pointer", the enum is stored like
                            // a pointer, with the containing row's id and the current key as
                            // value; otherwise only the key is stored.
                            if (column.getDataTypeDefinitionId().equals("pointer")) {
                                HashMap<String, Object> mapEnum = new HashMap();
                                mapEnum.put("id", dtEnum.getContainingRow_Id());
                                mapEnum.put("value", dtEnum.getCurrentKey());
                                tempEntryValues.put(column.getField(), mapEnum);
                            } else {
                                tempEntryValues.put(column.getField(), dtEnum.getCurrentKey());
                            }
                            break;
                        case FREQUENCY:
                            DtFrequency dtFrequency = kvPair.getValue().getValue(DtFrequency.class);
                            tempEntryValues.put(column.getField(), dtFrequency.getFrequency().getValue());
                            break;
                        case DOCUMENTS:
                            List objDocFiles = new ArrayList();
                            // Documents with file info were uploaded before and keep their stored
                            // metadata. Documents with only an address are loaded through
                            // loadMediaFile's URI branch and stamped with the current time and
                            // user. Items with neither are left out.
                            if (kvPair.getValue().getDataType() == DataType.DOCUMENTS) {
                                DtDocuments mediaDocList = (DtDocuments) kvPair.getValue(); // FileInfo

                                for (MediaAddress mediaItem : mediaDocList.getMediaAddress()) {
                                    if (mediaItem.getFileInfo() != null) {
                                        FileInfo docFileInfo = mediaItem.getFileInfo();
                                        Map fileDocumentMap = new HashMap();
                                        fileDocumentMap.put("id", docFileInfo.getId());
                                        fileDocumentMap.put("timestamp", docFileInfo.getTimestamp());
                                        fileDocumentMap.put("filename", docFileInfo.getFilename());
                                        fileDocumentMap.put("size", docFileInfo.getSize());
                                        fileDocumentMap.put("uploadedBy", docFileInfo.getUploadedBy());
                                        objDocFiles.add(fileDocumentMap);
                                    } else if (mediaItem.getMediaAddress() != null) {
                                        ContentSource fileDocument = loadMediaFile(mediaItem.getMediaAddress(), 0, "documents");
                                        Map fileDocumentMap = new HashMap();
                                        // content: URIs and /storage/ paths take their name from
                                        // the resolved file path. Other addresses get a generated
                                        // name checked against a fresh set, so names aren't
                                        // compared across documents.
                                        if (!mediaItem.getMediaAddress().startsWith("content:") && !mediaItem.getMediaAddress().startsWith("/storage/")) {
                                            String objDocFileName = saveUniqueFileName(getTableLabel(writeTable),
                                                    getColumnLabel(writeTable, column.getField()),
                                                    getRecordLabel(row, column.getField()),
                                                    mediaItem.getMediaAddress(),
                                                    ResourceManager.getInstance().getString("@string/$mediaFilenameDateTimeFormat"),
                                                    new HashSet());
                                            fileDocumentMap.put("filename", objDocFileName);
                                        } else {
                                            Uri pathToFileUri = Uri.parse(mediaItem.getMediaAddress());
                                            String path = XmlDocuments.resolvePath(ObrolioLauncherApplication.getAppContext(), pathToFileUri);
                                            String fileNameTemp = FilenameUtils.getBaseName(path);
                                            String extension = FilenameUtils.getExtension(path);
                                            fileNameTemp = fileNameTemp + "." + extension;
                                            fileDocumentMap.put("filename", fileNameTemp);
                                        }

                                        // file holds the loaded content, or null when loading
                                        // failed; the entry is added either way.
                                        fileDocumentMap.put("file", fileDocument);
                                        fileDocumentMap.put("timestamp", System.currentTimeMillis());
                                        fileDocumentMap.put("uploadedBy", ObrolioLauncherApplication.getCurrentUser().getId());
                                        objDocFiles.add(fileDocumentMap);
                                    }
                                }

                                tempEntryValues.put(column.getField(), objDocFiles);
                            }
                            break;
                        case BANKDETAILS:
                            DtBankDetails dtBankDetails = kvPair.getValue().getValue(DtBankDetails.class);
                            tempEntryValues.put(column.getField(), dtBankDetails.getBankDetails());
                            break;
                        default:
                            // An _id of a type the switch doesn't list must hold text and is
                            // stored under "_id"; other unlisted values go in as GnValue objects.
                            if (kvPair.getKey().equals("_id")) {
                                tempEntryValues.put("_id", kvPair.getValue().getValue(DtText.class).getText());
                            } else {
                                tempEntryValues.put(column.getField(), kvPair.getValue());
                            }
                    }
                }
            }
        }

        Logger.log(Logger.LogCategory.DATABASE, logTag, "prepareGnValuesForDb(): Table: " + strippedTableId + "Action: " + action + " Data: " + tempEntryValues);
        return tempEntryValues;
    }
}
