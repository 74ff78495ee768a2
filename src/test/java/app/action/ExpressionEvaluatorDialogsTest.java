/*
 * Runs dialog, progress, flow-break, navigation, date and time, sound and validator actions on a
 * screen inflated from XML, and finds its widgets by their id tags. Dialogs are taken from
 * ShadowDialog.getLatestDialog and answered by clicking their buttons. Work that the actions post
 * to the main looper is run with AppRun.idle before the "out" text view is checked; inflate puts
 * that view first on every screen. inflate also sets the screen field, which out reads, so inflate
 * has to run first.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.AppRun;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.widgets.ExpandedListAdapter;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.internal.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

import app.diagnostics.LayoutUtils;
import app.diagnostics.PrefsHelper;
import app.model.ActionSet;

/** Dialog, feedback, flow and validator actions run on an inflated screen as its widgets run them. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorDialogsTest {

    private ViewGroup screen;

    private ViewGroup inflate(LayoutActivity activity, String widgets) {
        screen = (ViewGroup) new LayoutXmlInflater(activity, "$defaultApp").inflateLayout("d.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/d\">"
                        + "<TextView android:id=\"@+id/out\" />" + widgets + "</LinearLayout>");
        return screen;
    }

    private String out() {
        return ((TextView) LayoutUtils.findViewByTagId(screen, "out")).getText().toString();
    }

    /**
     * Unlike the other test classes, this helper ignores lastResult; outcomes are read from the
     * screen.
     */
    private static void run(String type, String value, View view) {
        ActionHandler.getInstance().executeAction(new ActionSet(type, value), view);
    }

    @Test
    public void yesNoDialogRunsTheAnswersActions() throws Exception {
        // The event attributes on the asking button hold the scripts that run when the dialog is
        // answered yes or no.
        inflate(AppRun.start(), "<Button android:id=\"@+id/ask\""
                + " gn:event_afterYesNoDialogYes=\"[gn:act_changeText]|[@+id/out,yes]\""
                + " gn:event_afterYesNoDialogNo=\"[gn:act_changeText]|[@+id/out,no]\" />");
        View ask = LayoutUtils.findViewByTagId(screen, "ask");

        // The parameters are the title, the message, the positive label and the negative label.
        run("gn:act_showYesNoDialog", "Delete,Delete the row?,Yes,No", ask);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(10);
        assertEquals("yes", out());

        run("gn:act_showYesNoDialog", "Delete,Delete the row?,Yes,No", ask);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle(10);
        assertEquals("no", out());
    }

    @Test
    public void rowDeletionWaitsForTheAnswer() throws Exception {
        // The delete script shows the dialog, and the update-UI break holds the row removal. Only
        // the yes answer runs resumeDeleteRow, which finishes it.
        inflate(AppRun.start(), "<com.obrolio.widgets.ExpandedListAdapter android:id=\"@+id/rows\""
                + " gn:act_setOnDeleteRowClick=\"[gn:act_showYesNoDialog]|[Delete,Sure?,Yes,No][gn:act_updateUIbreak]|[]\""
                + " gn:event_afterYesNoDialogYes=\"[gn:act_resumeDeleteRow]|[]\"/>");
        ExpandedListAdapter rows = AppRun.find(screen, ExpandedListAdapter.class);
        rows.addView(new TextView(screen.getContext()));
        rows.addView(new TextView(screen.getContext()));

        // Removing row 0 leaves both children in place until the dialog is answered; after yes,
        // the count drops from 2 to 1.
        rows.removeRow(0);
        AppRun.idle(10);
        assertEquals(2, rows.getChildCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(10);
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void progressDialogIsShownMovedOnAndHidden() throws Exception {
        inflate(AppRun.start(), "");

        // The parameters are the title, the start progress, the maximum and a script. The script
        // has not run at once, but it has run after the looper has idled for 700 ms.
        run("gn:act_showProgressDialog", "Loading,0,10,[gn:act_changeText]|[@+id/out,loaded]", screen);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(10, dialog.getMax());
        assertEquals("", out());
        AppRun.idle(700);
        AppRun.idle(10);
        assertEquals("loaded", out());

        run("gn:act_changeProgressDialog", "4,10", screen);
        // A lower value does not move the bar back, so after 4 and then 2 the progress stays at 4.
        run("gn:act_changeProgressDialog", "2,10", screen);
        assertEquals(4, dialog.getProgress());

        run("gn:act_hideProgressDialog", "", screen);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void breaksHoldTheRestOfTheActions() throws Exception {
        inflate(AppRun.start(), "<Button android:id=\"@+id/go\" gn:act_setClick=\"[gn:act_changeText]|[@+id/out,clicked]\" />");

        // breakPoint shows a dialog and holds the actions after it until the positive button is
        // clicked.
        run("gn:act_set", "[gn:act_changeText]|[@+id/out,a][gn:act_breakPoint]|[bp1][gn:act_changeText]|[@+id/out,b]", screen);
        assertEquals("a", out());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(10);
        assertEquals("b", out());

        // updateUIbreak lets the rest of the script run on a later turn of the looper, so "d"
        // appears only after the idle.
        run("gn:act_set", "[gn:act_changeText]|[@+id/out,c][gn:act_updateUIbreak]|[][gn:act_changeText]|[@+id/out,d]", screen);
        assertEquals("c", out());
        AppRun.idle(10);
        assertEquals("d", out());

        // setAsync runs its inner script later while the actions after it run at once, so "now" is
        // written before "later".
        run("gn:act_set", "[gn:act_setAsync]|[[gn:act_changeText]|[@+id/out,later]][gn:act_changeText]|[@+id/out,now]", screen);
        assertEquals("now", out());
        AppRun.idle(10);
        assertEquals("later", out());

        // Fires the named event script of the widget with that id, as a click on it would.
        run("gn:callWidgetEvent", "@+id/go,gn:act_setClick", screen);
        AppRun.idle(100);
        assertEquals("clicked", out());

        // This action does nothing while develop mode is off and runs its script once the
        // preference is true.
        run("gn:act_developerTestingAction", "[gn:act_changeText]|[@+id/out,dev]", screen);
        assertEquals("clicked", out());
        PrefsHelper.putDefaultBoolean("PREF_KEY_DEVELOP_MODE", true);
        run("gn:act_developerTestingAction", "[gn:act_changeText]|[@+id/out,dev]", screen);
        assertEquals("dev", out());
    }

    @Test
    public void disableWidgetIsABreakLikeUpdateUiBreak() throws Exception {
        inflate(AppRun.start(), "<Button android:id=\"@+id/go\" />");

        // disableWidget disables the button at once and, like updateUIbreak, holds the actions
        // after it until the looper runs.
        run("gn:act_set", "[gn:act_changeText]|[@+id/out,a][gn:act_disableWidget]|[@+id/go][gn:act_changeText]|[@+id/out,b]", screen);
        assertFalse(LayoutUtils.findViewByTagId(screen, "go").isEnabled());
        assertEquals("a", out());
        AppRun.idle(10);
        assertEquals("b", out());
        run("gn:act_set", "[gn:act_changeText]|[@+id/out,c][gn:act_updateUIbreak]|[]", screen);
        AppRun.idle(10);
        assertEquals("c", out());
    }

    @Test
    public void validateScreenShowsTheMessagesOfTheFailingFields() throws Exception {
        inflate(AppRun.start(), "<com.obrolio.widgets.GnEditText android:id=\"@+id/name\" gn:s_sourceType=\"input\""
                + " gn:act_validate=\"[name:RequiredValidator],[message=Name missing]\" />"
                + "<com.obrolio.widgets.GnEditText android:id=\"@+id/city\" gn:s_sourceType=\"input\""
                + " gn:act_validate=\"[name:RequiredValidator],[message=City missing]\" />");
        // setupWidgets reads the gn:act_validate attributes and attaches the validators that
        // validateScreen checks.
        ActionHandler.getInstance().setupWidgets(screen);

        // Both fields are empty, so both required validators fail. The dialog joins their messages
        // with a newline in widget order, and each field also shows its own error.
        run("gn:act_validateScreen", "@+id/d", screen);
        assertFalse(ActionHandler.getInstance().lastResult);
        assertEquals("Name missing\nCity missing", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("City missing", ((GnEditText) LayoutUtils.findViewByTagId(screen, "city")).getEditText().getError().toString());
    }

    @Test
    public void goToLoginScreenShowsTheFirstScreenAgain() throws Exception {
        LayoutActivity activity = AppRun.start();
        // Moving to another layout changes the pager page, and goToLoginScreen then returns to
        // page 0 with the login widget and an empty screen stack.
        run("gn:act_toLayoutClick", "@layout/appManager.xml", activity.pager.getCurrentView());
        AppRun.idle(100);
        assertNotEquals(0, activity.pager.getCurrentItem());

        run("gn:act_goToLoginScreen", "", activity.pager.getCurrentView());
        assertEquals(0, activity.pager.getCurrentItem());
        assertTrue(activity.hasLoginWidget());
        assertTrue(activity.screenStack.isEmpty());
    }

    @Test
    public void dateTimeDialogWritesTheChosenMoment() throws Exception {
        inflate(AppRun.start(), "");

        // The date dialog leads to a time dialog once it is confirmed, and the combined moment is
        // written to the out view.
        run("gn:act_showDateTimeDialog", "@+id/out", screen);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(10);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(10);

        Calendar expected = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the expected value matches a moment
        // picked to the minute; Calendar months start at 0.
        expected.clear();
        expected.set(2024, 0, 15, 8, 30);
        assertEquals(new DtDateTime(expected.getTimeInMillis()).toString(), out());
    }

    @Test
    public void soundsArePlayedAndStopped() throws Exception {
        inflate(AppRun.start(), "<com.obrolio.widgets.GnTextView android:id=\"@+id/clip\" android:text=\"/sdcard/clip.mp3\" />"
                + "<com.obrolio.widgets.GnEditText android:id=\"@+id/tag\" gn:s_sourceType=\"input\" />");
        // The Robolectric player needs media info for the path, here a duration of 5000 ms, before
        // it can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/clip.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer player = ObrolioLauncherApplication.getMediaPlayer();

        // The clip path is read from the widget's text and played on the application's shared
        // player, which the stop action then halts.
        run("gn:act_playSoundFromTarget", "@+id/clip", screen);
        assertTrue(player.isPlaying());
        run("gn:act_stopMediaReproduction", "", screen);
        assertFalse(player.isPlaying());

        // The beep is played through a ToneGenerator, and the Robolectric shadow records the
        // tone's type.
        run("gn:act_beep", "150", screen);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

        run("gn:act_nfcWidgetSoundChange", "@+id/tag,beep.mp3", screen);
        assertEquals("beep.mp3", ((GnEditText) LayoutUtils.findViewByTagId(screen, "tag")).getNfcSoundPathAssets());
    }

    @Test
    public void validatorsAreSwitchedOffAndListed() throws Exception {
        // The two validators are numbered 1 and 2 on one widget. "Al" has 2 characters, below the
        // minimum of 3, so TextValidator fails while RequiredValidator passes.
        inflate(AppRun.start(), "<com.obrolio.widgets.GnEditText android:id=\"@+id/name\" gn:s_sourceType=\"input\""
                + " gn:act_validate1=\"[name:RequiredValidator],[message=Name missing]\""
                + " gn:act_validate2=\"[name:TextValidator],[minLength=3],[message=Too short]\" />");
        ActionHandler.getInstance().setupWidgets(screen);
        GnEditText name = (GnEditText) LayoutUtils.findViewByTagId(screen, "name");
        name.getEditText().setText("Al");

        // The names of the widget's validators are written to the out view, joined by commas in
        // their order.
        run("gn:act_listValidators", "@+id/name,@+id/out", screen);
        assertEquals("RequiredValidator,TextValidator", out());
        assertFalse(ActionHandler.getInstance().getLayoutHelper().validate(name));

        // Turning TextValidator off leaves only RequiredValidator, which "Al" satisfies, so
        // validation then succeeds.
        run("gn:act_validators", "@+id/name,false,TextValidator", screen);
        run("gn:act_listValidators", "@+id/name,@+id/out", screen);
        assertEquals("RequiredValidator", out());
        assertTrue(ActionHandler.getInstance().getLayoutHelper().validate(name));
    }
}
