/*
 * Converts between a DtEmail and the generic row editor of EntryListDialog. setEmails turns each
 * EmailAddress into a two-field row, and closed builds a new DtEmail from the rows the dialog
 * returns. It does not write back into the DtEmail passed in. The listener is called only from
 * closed, so it must be set before the dialog closes or the result is dropped.
 */
package com.obrolio.widgets.internal;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.datatypes.DtEmail;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the e-mail addresses (name and address) of a GnEmail; the edited list reaches the listener
 * when the dialog closes.
 */
public class GnEmailDialog extends EntryListDialog {

    public interface OnEmailDialogEventListener {
        void onDialogClosed(DtEmail emails);
    }

    private OnEmailDialogEventListener listener;

    public GnEmailDialog(LayoutActivity activity, int orientation) {
        // The label order fixes each row's field indexes: 0 is the name and 1 the address. Both
        // setEmails and closed rely on this order.
        super(activity, orientation, "Name", "E-mail");
    }

    public void setOnEmailDialogEventListener(OnEmailDialogEventListener listener) {
        this.listener = listener;
    }

    public void setEmails(DtEmail emails) {
        List<String[]> entries = new ArrayList<>();
        for (EmailAddress email : emails.getEmails()) {
            entries.add(new String[] {email.getName(), email.getEmail()});
        }
        setRows(entries);
    }

    @Override
    protected void closed(List<String[]> entries) {
        DtEmail emails = new DtEmail();
        for (String[] entry : entries) {
            EmailAddress email = new EmailAddress();
            email.setName(entry[0]);
            email.setEmail(entry[1]);
            emails.getEmails().add(email);
        }
        if (listener != null) {
            listener.onDialogClosed(emails);
        }
    }
}
