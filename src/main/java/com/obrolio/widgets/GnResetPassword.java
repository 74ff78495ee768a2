/*
 * Builds two password fields and a save button in code, stacked in the order they are created.
 * Save checks the input, disables the button and starts SsoUpdatePasswordTask on the app executor
 * with a user carrying the ticket and the new password. The task answers through processFinish,
 * which either shows a success toast and removes the overlay from its parent or enables the button
 * again.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.SsoUser;

import app.diagnostics.DialogHelper;
import app.resources.ResourceManager;
import async.SsoUpdatePasswordTask;
import callbacks.GinstrWidget;
import logging.ToastHelper;

/**
 * Overlay shown for an SSO password-reset link (LayoutActivity.showPasswordReset): the new
 * password is entered twice and sent with the link's ticket (SsoUpdatePasswordTask). On success
 * the overlay removes itself.
 */
public class GnResetPassword extends LinearLayout implements GinstrWidget {

    private final EditText etNewPassword;
    private final EditText etRepeatPassword;
    private final Button bSave;
    /**
     * Null until setTicket is called, and sent exactly as set.
     */
    private String ticket;

    public GnResetPassword(Context context, int orientation) {
        super(context);
        setOrientation(VERTICAL);
        etNewPassword = passwordField(context, "@string/$resetPasswordNew");
        etRepeatPassword = passwordField(context, "@string/$resetPasswordRepeat");
        bSave = new Button(context);
        bSave.setText(ResourceManager.getInstance().getString("@string/$resetPasswordSave"));
        bSave.setOnClickListener(v -> save());
        addView(bSave);
    }

    private EditText passwordField(Context context, String hint) {
        EditText field = new EditText(context);
        field.setHint(ResourceManager.getInstance().getString(hint));
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Each field is added as it is created, so the constructor's call order decides the order
        // on screen.
        addView(field);
        return field;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    private void save() {
        String password = etNewPassword.getText().toString();
        // The comparison is exact and case-sensitive with no trimming, so "abc " and "abc" count
        // as a mismatch; an empty first field gets the same warning.
        if (password.isEmpty() || !password.equals(etRepeatPassword.getText().toString())) {
            DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null,
                    ResourceManager.getInstance().getString("@string/$msgBoxResetPasswordMismatch"));
            return;
        }
        // Disabled so a second tap can't start another task while one runs; it is enabled again
        // only when the task fails.
        bSave.setEnabled(false);
        SsoUser user = new SsoUser();
        user.setTicket(ticket);
        user.setPassword(password);
        new SsoUpdatePasswordTask(getContext(), this, 0).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), user);
    }

    @Override
    public <T> void processFinish(T output) {
        // Handled like a result with no status.
        processFinish(output, null);
    }

    /** The task's callback: a user with code "0" has the new password; else the button is enabled again. */
    @Override
    public <T> void processFinish(T output, String status) {
        // The output must be an SsoUser or null; null or any code other than "0" counts as
        // failure, and no message is shown for it here.
        SsoUser user = (SsoUser) output;
        if (user != null && "0".equals(user.getCode())) {
            ToastHelper.showToast(getContext(), "@string/$msgBoxResetPasswordUpdateSuccess",
                    ResourceManager.getInstance().getString("@string/$msgBoxResetPasswordUpdateSuccess"), Toast.LENGTH_LONG);
            // The overlay removes itself only when it is attached to a parent.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
        } else {
            bSave.setEnabled(true);
        }
    }
}
