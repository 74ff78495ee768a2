/*
 * Builds the signature screen in code: the pad stretches over all the height above a row of two
 * equal-width buttons. Both buttons go through finishWith, which sets the result and closes the
 * activity.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obrolio.entities.datatypes.DtSignatures;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;

import java.util.HashMap;

/**
 * Full-screen signature pad opened for a result (request 5 by GnCaptureSignature, 6 by GnMediaAction): OK returns the saved
 * PNG file's path in the extra KEY_SIGNATURE_PATH; cancel, back or OK with nothing drawn return RESULT_CANCELED.
 */
public class CaptureSignature extends Activity {
    public static final String KEY_SIGNATURE_PATH = "KEY_SIGNATURE_PATH";

    private GnCaptureSignatureEmbedded pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pad = new GnCaptureSignatureEmbedded(this, 0);
        pad.setTag(new HashMap<String, String>());
        pad.setBackgroundColor(Color.WHITE);
        // A height of 0 with weight 1 makes the pad take all the space the button row leaves.
        root.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finishWith(null));
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        // The pad's data is cast to DtSignatures and its media list decides the result.
        ok.setOnClickListener(v -> finishWith((DtSignatures) pad.getData()));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    private void finishWith(DtSignatures signature) {
        // A signature whose media list is empty is treated like a cancel.
        if (signature == null || signature.getMediaAddress().isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            // Only the first media entry's path is returned, even when there are several.
            setResult(RESULT_OK, new Intent().putExtra(KEY_SIGNATURE_PATH, signature.getMediaAddress().get(0).getMediaAddress()));
        }
        finish();
    }
}
