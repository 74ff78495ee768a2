/*
 * Converts PhoneNumber objects to three-field rows for EntryListDialog and back. setPhoneNumbers
 * fills the rows, and closed turns the returned rows into new PhoneNumber objects for the
 * listener. The addRowButtons override can add a dial button to each row. The button reads that
 * row's number field when tapped, so it dials the text as edited at that moment.
 */
package com.obrolio.widgets.internal;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the phone numbers (name, number, info) of a GnPhoneNumber, or only shows them
 * (setReadOnlyDialog); each row may carry a button that dials its number. The list reaches the
 * listener when the dialog closes.
 */
public class GnPhoneNumberDialog extends EntryListDialog {

    public interface OnPhoneNumberDialogEventListener {
        void onDialogClosed(List<PhoneNumber> list);
    }

    private OnPhoneNumberDialogEventListener listener;
    private boolean displayCallButton;

    public GnPhoneNumberDialog(LayoutActivity activity, int orientation) {
        // The label order fixes the field indexes: 0 name, 1 number, 2 info. setPhoneNumbers, the
        // dial button and closed all index by this order.
        super(activity, orientation, "Name", "Number", "Info");
    }

    /**
     * displayCallButton is read only inside addRowButtons, so changing it affects only rows whose
     * buttons are added afterwards.
     */
    public void setDisplayCallButton(boolean displayCallButton) {
        this.displayCallButton = displayCallButton;
    }

    public void setReadOnlyDialog(boolean readOnlyDialog) {
        this.readOnly = readOnlyDialog;
    }

    public void setOnPhoneNumberDialogEventListener(OnPhoneNumberDialogEventListener listener) {
        this.listener = listener;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        List<String[]> entries = new ArrayList<>();
        for (PhoneNumber number : phoneNumbers) {
            entries.add(new String[] {number.getName(), number.getPhoneNumber(), number.getInfo()});
        }
        setRows(entries);
    }

    @Override
    protected void addRowButtons(LinearLayout row, final EditText[] fields) {
        if (displayCallButton) {
            Button call = new Button(activity);
            call.setText("\u260E");
            // fields[1] is the Number column. trim removes surrounding spaces before the text goes
            // into the tel: URI. ACTION_DIAL opens the dialer with the number filled in and does
            // not place the call itself.
            call.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + fields[1].getText().toString().trim()))));
            row.addView(call);
        }
    }

    @Override
    protected void closed(List<String[]> entries) {
        List<PhoneNumber> list = new ArrayList<>();
        for (String[] entry : entries) {
            PhoneNumber number = new PhoneNumber();
            number.setName(entry[0]);
            number.setPhoneNumber(entry[1]);
            number.setInfo(entry[2]);
            list.add(number);
        }
        // Without a listener the rebuilt list is discarded.
        if (listener != null) {
            listener.onDialogClosed(list);
        }
    }
}
