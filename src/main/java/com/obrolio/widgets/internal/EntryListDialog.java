/*
 * Builds a scrolling column of rows above a bar holding an add button and an OK button. Each row
 * has one EditText per hint and keeps that field array as its tag, which readRows reads back.
 * Subclasses fill the list with setRows and get the non-empty rows in closed(), called from the
 * dismiss listener, so OK and any other dismissal both report. readOnly has to be set before
 * setRows, because it is read only while rows and the add button are being set up.
 */
package com.obrolio.widgets.internal;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obrolio.activities.LayoutActivity;

import java.util.ArrayList;
import java.util.List;

import app.action.ActionHandler;

/**
 * Full-screen list of entries of a few text fields each (GnEmailDialog: name and address,
 * GnPhoneNumberDialog: name, number and info). Rows are added, edited and deleted in place; when
 * the dialog closes, the rows that hold any text are handed to closed().
 */
abstract class EntryListDialog extends Dialog {

    protected final LayoutActivity activity;
    protected final int orientation;
    protected ActionHandler glEvHandler;
    protected boolean readOnly;

    private final String[] hints;
    private final LinearLayout rows;
    private final Button addButton;

    EntryListDialog(LayoutActivity activity, int orientation, String... hints) {
        super(activity);
        this.activity = activity;
        this.orientation = orientation;
        this.hints = hints;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(rows);
        // Height 0 with weight 1 gives the scroll view only the space left over, so the button bar
        // stays visible however many rows there are.
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(activity);
        addButton = new Button(activity);
        addButton.setText("+");
        // A new row gets an array of nulls, and setText(null) leaves each field empty.
        addButton.setOnClickListener(v -> addRow(new String[hints.length]));
        Button close = new Button(activity);
        close.setText(android.R.string.ok);
        close.setOnClickListener(v -> dismiss());
        buttons.addView(addButton);
        buttons.addView(close);
        content.addView(buttons);
        setContentView(content);

        // readRows runs here while the fields still exist, and closed() receives only rows with
        // text.
        setOnDismissListener(d -> closed(readRows()));
    }

    public void setGlEvHandler(ActionHandler glEvHandler) {
        this.glEvHandler = glEvHandler;
    }

    /** The entries shown, each as its field values in the order of the hints; replaces the rows. */
    protected void setRows(List<String[]> entries) {
        rows.removeAllViews();
        for (String[] entry : entries) {
            addRow(entry);
        }
        // The add button's visibility is set only here, from readOnly as it was when setRows ran.
        addButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
    }

    private void addRow(String[] values) {
        final LinearLayout row = new LinearLayout(activity);
        EditText[] fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(activity);
            fields[i].setHint(hints[i]);
            // values needs at least as many items as there are hints; a shorter array throws.
            fields[i].setText(values[i]);
            fields[i].setEnabled(!readOnly);
            row.addView(fields[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // readRows relies on every child of rows carrying this field array as its tag.
        row.setTag(fields);
        addRowButtons(row, fields);
        if (!readOnly) {
            Button delete = new Button(activity);
            delete.setText("-");
            // A deleted row leaves rows at once, so its text is never reported.
            delete.setOnClickListener(v -> rows.removeView(row));
            row.addView(delete);
        }
        rows.addView(row);
    }

    /** Further buttons of a row (the call button of a phone number). */
    protected void addRowButtons(LinearLayout row, EditText[] fields) {
    }

    private List<String[]> readRows() {
        List<String[]> entries = new ArrayList<>();
        for (int r = 0; r < rows.getChildCount(); r++) {
            EditText[] fields = (EditText[]) rows.getChildAt(r).getTag();
            String[] values = new String[fields.length];
            boolean empty = true;
            for (int i = 0; i < fields.length; i++) {
                values[i] = fields[i].getText().toString().trim();
                // A row is kept when any trimmed field has text, e.g. name "  " and number "123"
                // gives {"", "123"}; all values are passed on trimmed.
                empty &= values[i].isEmpty();
            }
            if (!empty) {
                entries.add(values);
            }
        }
        return entries;
    }

    /** The rows holding text when the dialog closed. */
    protected abstract void closed(List<String[]> entries);
}
