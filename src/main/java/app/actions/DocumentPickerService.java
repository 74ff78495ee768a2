/*
 * Lets the user pick any openable document and copies its content into the media folder.
 * pickDocument() registers this object with the hosting activity and starts the picker for request
 * 8. The activity then calls processDocument with the picked URI or calls cancel(). Only a
 * successful copy reaches the response. Any failure is only logged.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.obrolio.activities.LayoutActivity;

import callbacks.AsyncResponse;
import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a document through the system picker (request 8) for a GnMediaAction and copies it under the app's files folder
 * "media"; the copy's path goes to the response under "DOCUMENT_DATA".
 */
public class DocumentPickerService {
    private static final String TAG = DocumentPickerService.class.getName();

    private final Context context;
    private final AsyncResponse response;
    private final int orientation;

    public DocumentPickerService(Context context, AsyncResponse response, int orientation) {
        this.context = context;
        this.response = response;
        this.orientation = orientation;
    }

    public void pickDocument() {
        ((LayoutActivity) context).setDocumentService(this);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        ((Activity) context).startActivityForResult(intent, 8);
    }

    /** uri: the picked document's URI text. */
    public void processDocument(String uri) {
        if (uri == null) {
            return;
        }
        Uri source = Uri.parse(uri);
        try {
            // newMediaFile is used only to get and create the media folder, and its own file name
            // is dropped. For example, "report.pdf" picked at time 12345 becomes
            // media/12345_report.pdf.
            File target = new File(PhotoCaptureService.newMediaFile(context, "document", "").getParentFile(), displayName(source));
            try (InputStream in = context.getContentResolver().openInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                // openInputStream may return null. Throwing sends this case to the catch, so the
                // response is not told.
                if (in == null) {
                    throw new IOException("cannot read " + uri);
                }
                in.transferTo(out);
            }
            Bundle bundle = new Bundle();
            bundle.putString("DOCUMENT_DATA", target.getAbsolutePath());
            response.processFinish(bundle);
        } catch (IOException e) {
            Logger.error(TAG, "copying the document failed: " + e);
        }
    }

    /** The document's name as the provider gives it, else the last segment of the URI, prefixed with the time. */
    private String displayName(Uri uri) {
        // Used when the provider gives no display name or the query fails.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger.info(TAG, "no display name: " + e);
        }
        // getName() drops any folder part of the name, so "a/b.txt" becomes "b.txt". The time
        // prefix keeps two picks with the same name apart.
        return System.currentTimeMillis() + "_" + new File(name == null ? "document" : name).getName();
    }

    public void cancel() {
        Logger.info(TAG, "no document picked");
    }
}
