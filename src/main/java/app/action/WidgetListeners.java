/*
 * Wires Android widget callbacks (touch swipes, clicks, long clicks, check changes, dropdown
 * selections and text edits) to ActionSet objects run through one shared ActionHandler. Most
 * action-firing listeners follow the same steps: clear the handler's active state, then call
 * executeAction with the configured action name and value and the source view. Several of them
 * first hand the event to the view itself when the view implements the same listener interface.
 * Inner classes share outer state: the swipe state that the gesture detector writes and touch
 * listeners read, and cursorPosition/cursorPending passed between the two decimal watchers. Text
 * watchers that rewrite their own text set a skip flag first, because setText or replace re-enters
 * the watcher synchronously.
 */
package app.action;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DropdownData;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.configuration.GnSelectionWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.iban4j.CountryCode;
import org.iban4j.bban.BbanStructure;

import app.diagnostics.DialogHelper;
import app.diagnostics.TagUtils;
import logging.Logger;
import app.model.ActionSet;
import app.resources.ResourceManager;
import app.validation.ValidationRunner;

public class WidgetListeners {
    private static String logTag = "x4.s";

    private ActionHandler actionDispatcher;
    /**
     * Swipe direction codes: stateNone (0) means no pending swipe, and left (1) and right (2) are
     * matched against the "left"/"right" values of a gn:disableSwipe tag in TouchSwipeListener.
     */
    private static int stateLeft = 1;
    static int stateRight = 2;
    static int stateNone = 0;
    /**
     * One swipe state per WidgetListeners instance, written by SwipeGestureListener.onFling and
     * reset to stateNone by TouchSwipeListener after a dispatch.
     */
    private int swipeState = stateNone;

    public WidgetListeners(ActionHandler actionDispatcher) {
        this.actionDispatcher = actionDispatcher;
    }

    /**
     * Static accessors let the inner listener classes reach the outer instance's fields; each one
     * takes the owning WidgetListeners explicitly.
     */
    static ActionHandler getActionDispatcher(WidgetListeners listeners) {
        return listeners.actionDispatcher;
    }

    static int getSwipeState(WidgetListeners listeners) {
        return listeners.swipeState;
    }

    static void setSwipeState(WidgetListeners listeners, int state) {
        listeners.swipeState = state;
    }

    static int getLeftState() {
        return stateLeft;
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * Shared by the decimal watchers: DecimalSeparatorWatcher stores its cursor here before its
     * setText, and DecimalDigitsWatcher sets cursorPending when it rolls the text back inside that
     * nested call, so the separator watcher keeps the cursor the rollback chose.
     */
    int cursorPosition = 0;
    boolean cursorPending = false;

    /**
     * Only classifies a fling into the outer swipeState; it never dispatches anything itself.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes GestureDetector.onTouchEvent report it as
            // handled, so TouchSwipeListener consumes ACTION_DOWN and the view keeps receiving the
            // move and up events that a fling needs.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            try {
                // A fling whose vertical travel exceeds 250 px resets the state and is rejected;
                // otherwise horizontal travel over 120 px with horizontal speed over 200 px/s
                // picks a direction. Example: x going from 400 to 250 with vx -900 gives 150 > 120
                // and 900 > 200, so stateLeft. A short or slow horizontal fling falls through to
                // false and leaves the previous state untouched.
                if (!((Math.abs(e1.getY() - e2.getY()) > 250))) {
                    if (e1.getX() - e2.getX() > 120 && Math.abs(vx) > 200) {
                        swipeState = stateLeft;
                        return true;
                    } else if (e2.getX() - e1.getX() > 120 && Math.abs(vx) > 200) {
                        swipeState = stateRight;
                        return true;
                    }
                } else {
                    swipeState = stateNone;
                    return false;
                }
            } catch (Exception ex) {
                // Any exception from the event coordinates is printed and the fling is reported as
                // not handled.
                ex.printStackTrace();
            }
            return false;
        }
    }

    class TouchSwipeListener implements View.OnTouchListener {
        final private String leftKey = "left";
        final private String rightKey = "right";

        /**
         * Maps each gn:disableSwipe tag value to the direction it blocks; any other tag value
         * counts as an invalid restriction and only shows a warning.
         */
        private final Map swipeTargets = new HashMap();

        {
            swipeTargets.put(leftKey, stateLeft);
            swipeTargets.put(rightKey, stateRight);
        }

        String actionName;
        String actionValue;
        private GestureDetector gestureDetector;

        TouchSwipeListener(String actionName, String actionValue) {
            this.actionName = actionName;
            this.actionValue = actionValue;
            // Each listener has its own detector, but all of them write the same outer swipeState
            // through the inner SwipeGestureListener.
            this.gestureDetector = new GestureDetector(StorageHandler.getInstance().getContext(), new WidgetListeners.SwipeGestureListener());
        }

        /**
         * Order matters: the layout helper receives the direction before swipeState goes back to
         * stateNone, and the configured action runs only after the active state has been cleared.
         */
        private void dispatchSwipe(View view) {
            WidgetListeners.getActionDispatcher(WidgetListeners.this).getLayoutHelper().handleSwipe(WidgetListeners.getSwipeState(WidgetListeners.this));
            WidgetListeners.setSwipeState(WidgetListeners.this, WidgetListeners.stateNone);
            WidgetListeners.getActionDispatcher(WidgetListeners.this).clearActive();
            ActionSet action = new ActionSet(this.actionName, this.actionValue);
            action.setActionName(this.actionName);
            action.setActionValue(this.actionValue);
            WidgetListeners.getActionDispatcher(WidgetListeners.this).executeAction(action, view);
        }

        /**
         * A view that handles touches itself gets the event, and true is returned. Otherwise only
         * the gn:act_toLayoutSwipe action feeds the detector; every other action name returns
         * false, so the event continues to the view.
         */
        public boolean onTouch(View view, MotionEvent event) {
            if (view instanceof View.OnTouchListener) {
                ((View.OnTouchListener) view).onTouch(view, event);
                return true;
            } else {
                ActionSet actionSet = new ActionSet(this.actionName, this.actionValue);

                if(actionSet.getActionName().equals("gn:act_toLayoutSwipe")) {
                    if (this.gestureDetector.onTouchEvent(event)) {
                        if (WidgetListeners.getSwipeState(WidgetListeners.this) != stateNone) {
                            // A gn:disableSwipe tag blocks one direction. A swipe in the blocked
                            // direction is consumed without a dispatch, and swipeState is left as
                            // it is; the opposite direction dispatches. Example: tag value "right"
                            // with a left swipe compares 2 with 1, so the swipe dispatches.
                            if ((view.getTag() != null) && TagUtils.hasTag("gn:disableSwipe", view.getTag())) {
                                String swipeTag = TagUtils.getTagValue("gn:disableSwipe", view.getTag());

                                if (swipeTargets.get(swipeTag) == null) {
                                    DialogHelper.INSTANCE.showSimpleDialog(DialogHelper.DialogType.WARNING, null, ResourceManager.getInstance().getString("@string/$msgBoxEventSwipeRestriction"));
                                    return true;
                                } else if ((Integer)swipeTargets.get(swipeTag) != WidgetListeners.getSwipeState(WidgetListeners.this)) {
                                    dispatchSwipe(view);
                                }
                            } else {
                                dispatchSwipe(view);
                            }
                        }
                        // True for every event the detector handled, including the down event,
                        // whether or not a swipe was dispatched.
                        return true;
                    }
                }
            }
            return false;
        }
    }



    /**
     * Reformats IBAN input as it is typed: it upper-cases the text, removes non-alphanumerics,
     * regroups by the country's BBAN length and places the cursor at the end. It must be attached
     * to the same EditText it rewrites.
     */
    public class IbanTextWatcher implements TextWatcher {

        EditText editText;
        /**
         * Set before setText, which calls onTextChanged again; that nested call only records
         * previousText and clears the flag, so the watcher never reformats its own output.
         */
        boolean skipNextChange;

        IbanTextWatcher(EditText editText) {
            this.editText = editText;
        }

        /**
         * Last stripped text; comparing its length with the current one tells typing (longer) from
         * deleting (same or shorter).
         */
        String previousText = "";

        String stripNonAlphanumeric(String text) {
            // Removes every character outside 0-9, a-z and A-Z, so the spaces the formatter
            // inserted disappear before each reformat.
            return text.replaceAll("[^0-9a-zA-Z]*", "");
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String currentText = stripNonAlphanumeric(charSequence.toString().toUpperCase());

            // In the template '#' is one character slot and a space is a group break. With fewer
            // than two characters, or a first pair that iban4j's CountryCode enum doesn't know, it
            // stays '##'. For a known country it is four slots (country code plus check digits),
            // then the BBAN slots, with a space after BBAN positions 3, 7, 11 and so on, where
            // (position + 5) % 4 == 0. Example: BBAN length 18 gives '#### #### #### #### ####
            // ##', 22 slots in groups of four.
            String ibanFormat = "##";
            if (currentText.length() != 0 && currentText.length() != 1) {
                CountryCode code;
                try {
                    code = CountryCode.valueOf(currentText.substring(0, 2));
                } catch (IllegalArgumentException e) {
                    Logger.log(Logger.LogCategory.ACTION, getLogTag(), "No country code for IBAN" + currentText);
                    code = null;
                }
                // without a known country the two-character format stays
                if (code != null) {
                    BbanStructure forCountry = BbanStructure.forCountry(code);
                    ibanFormat = "#### ";
                    // Without a BBAN structure from iban4j the template stays '#### ', so at most
                    // four characters are kept.
                    if (forCountry != null) {
                        for (int position = 0; position < forCountry.getBbanLength(); position++) {
                            ibanFormat += "#";
                            if ((position + 5) % 4 == 0) {
                                ibanFormat += " ";
                            }
                        }
                    }
                }
            }

            if (skipNextChange) {
                previousText = currentText;
                skipNextChange = false;
                return;
            }

            char[] ibanFormatCharacters = ibanFormat.toCharArray();
            int characterPosition = 0;
            String formattedIban = "";
            // A separator is copied when the text grew, or when it didn't grow but characters
            // remain, so a deletion never gets a trailing separator put back. Example: after
            // "DE89" is formatted as "DE89 ", previousText is "DE89"; backspacing the space gives
            // "DE89" again, the length is equal and characterPosition 4 equals the length, so the
            // result stays "DE89".
            for (char symbol : ibanFormatCharacters) {
                if ((symbol != '#' && currentText.length() > previousText.length())
                        || (symbol != '#' && currentText.length() <= previousText.length() && currentText.length() != characterPosition)) {
                    formattedIban += symbol;
                    continue;
                }
                try {
                    // The first two slots accept only letters; a non-letter doesn't advance
                    // characterPosition and is retried at the next slot, so with the '##' template
                    // a typed "1" yields an empty field and "D1" yields "D". When the text runs
                    // out, charAt throws and the catch ends the loop.
                    if (characterPosition > 1) {
                        formattedIban += currentText.charAt(characterPosition);
                        characterPosition++;
                    } else if (Character.isLetter(currentText.charAt(characterPosition))) {
                        formattedIban += currentText.charAt(characterPosition);
                        characterPosition++;
                    }
                } catch (Exception e) {
                    break;
                }
            }
            skipNextChange = true;
            this.editText.setText(formattedIban);
            // The cursor always goes to the end, so an edit in the middle moves the caret to the
            // end.
            this.editText.setSelection(formattedIban.length());
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Runs radio actions for a group. The group must be a GnRadioGroup and its checked view a
     * GnRadioButton, since both are cast unconditionally.
     */
    public class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
        String actionName;
        String actionValue;
        View view;

        public RadioGroupListener(String actionName, String actionValue, View view) {
            this.actionName = actionName;
            this.actionValue = actionValue;
            this.view = view;
        }

        public void onCheckedChanged(RadioGroup group, int checkedId) {
            ActionSet action;
            // When the listener is built for a GnRadioButton, the action value comes from the
            // gn:act_setRadioCheck tag of that button's group rather than from the constructor's
            // value.
            if (this.view instanceof GnRadioButton) {
                RadioButton rd = (RadioButton) this.view;
                GnRadioGroup rg = (GnRadioGroup) ((GnRadioButton) this.view).getRadioGroup(rd);
                action = new ActionSet(this.actionName, TagUtils.getTagValue("gn:act_setRadioCheck", rg.getTag()));

            } else {
                action = new ActionSet(this.actionName, this.actionValue);
            }

            View checkedButton = ((GnRadioGroup) group).getCheckedRadioButton();
            // There are three outcomes. A reported checked button that isn't actually checked is
            // set unchecked, and no action runs. No checked button, or a pending isEventTrigger on
            // the group, runs the tagged actions. Otherwise the button is simply checked again.
            if (checkedButton != null && !((GnRadioButton) checkedButton).isChecked()) {
                ((GnRadioButton) checkedButton).setChecked(false);
                return;
            } else if (checkedButton == null || ((GnRadioGroup) group).isEventTrigger) {
                // The group's action runs on the group view, then the checked button's own
                // gn:act_setRadioCheck action runs on the button. isEventTrigger is cleared only
                // in that second branch, so a group with a trigger but an untagged button keeps
                // the flag.
                if (TagUtils.hasTag("gn:act_setRadioCheck", group.getTag())) {
                    WidgetListeners.getActionDispatcher(WidgetListeners.this).clearActive();
                    WidgetListeners.getActionDispatcher(WidgetListeners.this).executeAction(action, (View) group);
                }

                if (checkedButton != null && (TagUtils.hasTag("gn:act_setRadioCheck", checkedButton.getTag()))) {
                    WidgetListeners.getActionDispatcher(WidgetListeners.this).clearActive();
                    ActionSet action2 = new ActionSet("gn:act_setRadioCheck", TagUtils.getTagValue("gn:act_setRadioCheck", checkedButton.getTag()));
                    WidgetListeners.getActionDispatcher(WidgetListeners.this).executeAction(action2, ((GnRadioGroup) group).getCheckedRadioButton());
                    ((GnRadioButton) checkedButton).setChecked(true);
                    ((GnRadioGroup) group).isEventTrigger = false;
                }

            } else {
                ((GnRadioButton) checkedButton).setChecked(true);
            }
        }
    }

    /**
     * Strips a leading and a trailing space from a GnEditText's text and moves the cursor to match
     * the length change.
     */
    static class TrimSpacesWatcher implements TextWatcher {

        private GnEditText editText;
        int cursorStart = 0;
        int previousLength = 0;
        /**
         * Set before each editable.replace; replace re-enters this watcher, and the nested
         * beforeTextChanged uses the flag to skip recording, so cursorStart and previousLength
         * still describe the user's own edit.
         */
        boolean skipNext = false;

        public TrimSpacesWatcher(GnEditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            if (skipNext) {
                skipNext = false;
                return;
            }
            this.cursorStart = editText.getEditText().getSelectionStart();
            this.previousLength = editText.getEditText().getText().length();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {


            // Each replace runs afterTextChanged again on the shortened text, so repeated spaces
            // at either end go one per nested pass. The trailing check needs more than one
            // character, so a lone space is removed by the leading check.
            if (editable.length() > 0) {
                if (editable.subSequence(0, 1).toString().equals(" ")) {
                    this.skipNext = true;
                    editable.replace(0, 1, "");
                }
                if ((editable.length() > 1) && (editable.subSequence(editable.length() - 1, editable.length()).toString().equals(" "))) {
                    this.skipNext = true;
                    editable.replace(editable.length() - 1, editable.length(), "");
                }
            }
            // Longer text puts the cursor one past the recorded start, shorter text one before it,
            // and an unchanged length with the cursor at 0 keeps it at 0. Example: "ab" with the
            // cursor at 2 and a space typed at the end; the space is removed, the length is 2
            // again and cursorStart is 2, so the selection is left alone. A selection out of range
            // throws and is ignored.
            try {
                if (editable.length() > this.previousLength) {
                    editText.getEditText().setSelection(cursorStart + 1);
                } else if (editable.length() < this.previousLength) {
                    editText.getEditText().setSelection(cursorStart - 1);
                } else if (cursorStart == 0) {
                    editText.getEditText().setSelection(cursorStart);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Upper-cases the first character; the replace re-enters afterTextChanged, which then stops
     * because the first character already equals its upper-case form.
     */
    class CapitalizeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if ((editable.length() > 0) && !editable.subSequence(0, 1).toString().equals(editable.subSequence(0, 1).toString().toUpperCase())) {
                editable.replace(0, 1, editable.subSequence(0, 1).toString().toUpperCase()).toString();
            }
        }
    }

    class AutoAdjustWatcher implements TextWatcher {

        GnAutoCompleteTextView autoCompleteView;
        GnEditText gnEditText;
        EditText editText;
        String savedHint;
        boolean updating = false;

        /**
         * Only GnEditText and GnAutoCompleteTextView are recognised; for any other view every
         * field stays null and afterTextChanged does nothing. The GnEditText hint is saved here so
         * it can be restored later.
         */
        AutoAdjustWatcher(View view) {
            {
                if (view instanceof GnEditText) {
                    gnEditText = (GnEditText) view;
                    editText = gnEditText.getEditText();
                    if (gnEditText.getHint() != null)
                        savedHint = gnEditText.getHint();
                } else if (view instanceof GnAutoCompleteTextView) {
                    autoCompleteView = (GnAutoCompleteTextView) view;
                    editText = autoCompleteView.getAutoCompleteTextView();
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // With auto-adjust height on, the hint is hidden while the field has text and restored
            // when it becomes empty. A non-empty hint seen in either state refreshes savedHint, so
            // a hint changed later is the one restored.
            if((gnEditText != null) && (gnEditText.isAutoAdjustHeight()) && (editText != null)) {
                if (gnEditText.getEditText().length() > 0) {
                    if ((gnEditText.getHint() != null) && !gnEditText.getHint().isEmpty())
                        savedHint = gnEditText.getHint();
                    gnEditText.sets_Hint(new SpannableStringBuilder().append(""));
                } else {
                    if ((gnEditText.getHint() != null) && !gnEditText.getHint().isEmpty() && !(gnEditText.getHint()).equals(savedHint))
                        savedHint = gnEditText.getHint();
                    if (savedHint==null) savedHint = "";
                    gnEditText.sets_Hint(new SpannableStringBuilder().append(savedHint));
                }
            } else if ((autoCompleteView != null) && (editText != null)) {
                // Without a selected item, non-empty text makes the field single-line and empty
                // text lets it wrap. With a selection, the text's drawn width decides: wider than
                // the measured field wraps to several lines, otherwise single-line.
                if (autoCompleteView.getSelectedData() == null) {
                    if (editText.getText().length() > 0) {
                        updating = true;
                        // On API 29 and above, setSingleLine(true) is called only when the field
                        // isn't already single-line, and the cursor is then moved to the end; on
                        // older levels it is called on every change.
                        if (android.os.Build.VERSION.SDK_INT >= 29) {
                            if (!editText.isSingleLine()) {
                                editText.setSingleLine(true);
                                editText.setSelection(editText.length());
                            }
                        } else {
                            editText.setSingleLine(true);
                        }
                    } else {
                        updating = true;
                        editText.setSingleLine(false);
                    }
                } else {
                    if (editText.getPaint().measureText(editText.getText().toString()) > editText.getMeasuredWidth()) {
                        updating = true;
                        editText.setSingleLine(false);
                    } else {
                        updating = true;
                        if (android.os.Build.VERSION.SDK_INT >= 29) {
                            if (!editText.isSingleLine()) {
                                editText.setSingleLine(true);
                                editText.setSelection(editText.length());
                            }
                        } else {
                            editText.setSingleLine(true);
                        }
                    }
                }
            }

            if (updating) {
                updating = false;
            }
        }
    }


    /**
     * Allows one decimal separator and at most the GnEditText's configured number of decimal
     * digits; the separator is '.' for locale code "en" and ',' for any other.
     */
    class DecimalDigitsWatcher implements TextWatcher {

        EditText editText;
        String lastText=null;
        /**
         * Read once from the GnEditText at construction; it stays -1 when the view isn't one.
         */
        int maxDecimals = -1;
        boolean skipNext=false;

        DecimalDigitsWatcher(View view) {
            if (view instanceof GnEditText) {
                GnEditText gnEditText = (GnEditText) view;
                editText = gnEditText.getEditText();
                maxDecimals = gnEditText.getNumberOfDecimalDigits();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {
            // Records the text before each change as the rollback target. In other locales a text
            // still holding a '.' is not recorded, so the target stays the last text seen without
            // a dot.
            if (ObrolioLauncherApplication.getLocaleCode().equals("en") || (!cs.toString().contains("."))) {
                lastText = cs.toString();
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String str, sep;

            try {
                if (editable.length() > 0) {

                    // Consumes the nested call caused by this watcher's own setText below.
                    if (skipNext) {
                        skipNext = false;
                        return;
                    }

                    str = editText.getText().toString();
                    if (ObrolioLauncherApplication.getLocaleCode().equals("en")) {
                        sep=".";
                    } else {
                        sep=",";
                    }
                    int matchCount = StringUtils.countMatches(str, sep);
                    // Two separators roll the text back to lastText. A cursor saved in
                    // cursorPosition is used when set, and cursorPending tells
                    // DecimalSeparatorWatcher that the rollback happened inside its setText.
                    // Example: "12,5" becomes "12,5," with the cursor at 5; the text returns to
                    // "12,5" and the cursor goes to 4.
                    if (matchCount > 1) {
                        cursorPending = true;
                        skipNext = true;
                        int cursorPos = cursorPosition;
                        if (cursorPos <= 0) cursorPos = editText.getSelectionStart();
                        editText.setText(lastText);
                        editText.setSelection(cursorPos-1);
                        return;
                    }
                    if (matchCount > 0)
                    {
                        int dotPos = StringUtils.indexOf(str, sep);
                        // The digits after the separator number length - (dotPos + 1); any beyond
                        // maxDecimals are cut, and the cursor is clamped to the new end. Example
                        // with maxDecimals 2: "3,145" has dotPos 1 and three digits, so
                        // substring(0, 4) leaves "3,14".
                        if (editable.length() - (dotPos + 1) > maxDecimals) {
                            String modifiedStr = str.substring(0, dotPos + maxDecimals + 1);
                            skipNext = true;
                            int cursorPos = editText.getSelectionStart();
                            editText.setText(modifiedStr);
                            if (cursorPos > modifiedStr.length()) cursorPos = modifiedStr.length();
                            editText.setSelection(cursorPos);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Outside locale "en", replaces every '.' with ',' while keeping the cursor where it was.
     */
    class DecimalSeparatorWatcher implements TextWatcher {

        EditText editText;

        DecimalSeparatorWatcher(View view) {
            if (view instanceof GnEditText) {
                GnEditText gnEditText = (GnEditText) view;
                editText = gnEditText.getEditText();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            if ((!ObrolioLauncherApplication.getLocaleCode().equals("en")) && (editText != null) && editable.toString().contains(".")) {
                String tempText = editable.toString().replace(".", ",");
                SpannableStringBuilder spn = new SpannableStringBuilder(tempText);
                // Stored before setText so that DecimalDigitsWatcher, when it runs inside that
                // setText, can use it for a rollback. If it did, cursorPending is set and the
                // cursor it chose is kept; otherwise the saved position is restored. Example:
                // typing '.' after "12,5" gives "12,5," with the cursor at 5, and a rollback
                // inside setText leaves "12,5" with the cursor at 4.
                cursorPosition = editText.getSelectionStart();
                int cursorPos = editText.getSelectionStart();
                editText.setText(spn);
                if (cursorPending) {
                    cursorPosition = editText.getSelectionStart();
                    cursorPending = false;
                } else {
                    cursorPosition = cursorPos;
                }

                // The selection is skipped when the position lies past the rewritten text. The
                // field is then reset to 0, so a later rollback falls back to the live selection.
                if (cursorPosition <= editText.getText().length()) {
                    editText.setSelection(cursorPosition);
                }
                cursorPosition = 0;
            }
        }
    }

    /**
     * Runs an action after text changes. While the view has focus the run waits 100 ms and
     * restarts on every change, so continuous typing fires one action after a pause.
     */
    class DelayedValidationWatcher implements TextWatcher {
        String actionName;
        String actionValue;

        private View view;

        private DelayHandler handler = new DelayHandler();

        /**
         * Built with Handler's no-argument constructor, so it uses the Looper of the thread that
         * creates the watcher. scheduleCheck drops a pending message 0 before posting a new one,
         * which gives the restart-on-change delay.
         */
        class DelayHandler extends Handler {
            public void scheduleCheck(long delay) {
                this.removeMessages(0);
                this.sendMessageDelayed(this.obtainMessage(0), delay);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    WidgetListeners.getActionDispatcher(WidgetListeners.this).clearActive();
                    WidgetListeners.getActionDispatcher(WidgetListeners.this).executeAction(new ActionSet(actionName, actionValue), view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DelayedValidationWatcher(String actionName, String actionValue, View view) {
            this.actionName = actionName;
            this.actionValue = actionValue;
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // No action runs while expression events are suspended or layout strings are being
            // replaced.
            if (ExpressionEvaluator.eventsSuspended || (LayoutActivity.replacingStrings)) {
                return;
            }
            // An unfocused view runs the action immediately, with no delay.
            if (view.isFocused()) {
                this.handler.scheduleCheck(100);
            } else {
                WidgetListeners.getActionDispatcher(WidgetListeners.this).clearActive();
                ActionSet action = new ActionSet(actionName, actionValue);
                action.setActionName(actionName);
                action.setActionValue(actionValue);
                WidgetListeners.getActionDispatcher(WidgetListeners.this).executeAction(action, view);
            }
        }
    }

    /**
     * Forwards each callback to its watchers in the order they were added. addWatcher must be
     * called before the composite receives any callback, since the list is created on the first
     * add.
     */
    class CompositeTextWatcher implements TextWatcher {
        ArrayList watchers;

        void addWatcher(TextWatcher watcher) {
            if (this.watchers == null) {
                this.watchers = new ArrayList();
            }
            // Duplicates by equals are ignored, so a watcher is called once per callback.
            if (!this.watchers.contains(watcher)) {
                this.watchers.add(watcher);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            for (TextWatcher x : (ArrayList<TextWatcher>) this.watchers) {
                x.beforeTextChanged(charSequence, i, i1, i2);
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            for (TextWatcher x : (ArrayList<TextWatcher>) this.watchers) {
                x.onTextChanged(charSequence, i, i1, i2);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            for (TextWatcher x : (ArrayList<TextWatcher>) this.watchers) {
                x.afterTextChanged(editable);
            }
        }

    }

    class CheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener {
        String actionName;
        String actionValue;

        CheckBoxChangeListener(String actionName, String actionValue) {
            this.actionName = actionName;
            this.actionValue = actionValue;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            GnCheckBox gnCheckBox;
            if (buttonView instanceof GnCheckBox) {
                gnCheckBox = (GnCheckBox) buttonView;
                // One-shot suppression: the flag is cleared and this check change runs no action.
                if (gnCheckBox.isDisableItemCheckEventState()) {
                    gnCheckBox.setDisableItemCheckEventState(false);
                    return;
                }
            }
            // A button that is its own listener is notified first, but unlike the click and touch
            // listeners the action still runs afterwards.
            if (buttonView instanceof CompoundButton.OnCheckedChangeListener) {
                ((CompoundButton.OnCheckedChangeListener) buttonView).onCheckedChanged(buttonView, isChecked);

            }
            WidgetListeners.getActionDispatcher(WidgetListeners.this).clearActive();
            ActionSet action = new ActionSet(actionName, actionValue);
            action.setActionName(actionName);
            action.setActionValue(actionValue);
            WidgetListeners.getActionDispatcher(WidgetListeners.this).executeAction(action, buttonView);

        }
    }

    /**
     * Runs actions and validation for adapter-view selections, with extra rules for GnDropDown and
     * GnDropDownSelection that depend on position, loaded data and zero-item settings.
     */
    public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        String actionName;
        String actionValue;
        private ValidationRunner validator;
        /**
         * Last dropdown position acted on; it starts at 0, so a first selection of position 0 is
         * ignored. setSelectedPosition lets callers align it without an event.
         */
        private int selectedPosition = 0;
        private boolean hasSelected = false;
        private boolean selectionChanged = false;
        /**
         * When false, dispatchIfEnabled skips actions, but validateView still runs.
         */
        private boolean eventEnabled = true;

        public ItemSelectedListener(String actionName, String actionValue, ValidationRunner validator) {
            this.actionName = actionName;
            this.actionValue = actionValue;
            this.validator = validator;
        }

        public boolean isEventEnabled() {
            return eventEnabled;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public void setEventEnabled(boolean eventEnabled) {
            this.eventEnabled = eventEnabled;
        }

        /** Whether the position changed since the last call; the call clears it. */
        public boolean hasSelectionChanged() {
            boolean changed = selectionChanged;
            selectionChanged = false;
            return changed;
        }

        private void dispatchIfEnabled(ActionSet action, View view, ItemSelectedListener listener) {
            if (!listener.isEventEnabled()) {
                return;
            }
            WidgetListeners.getActionDispatcher(WidgetListeners.this).clearActive();
            WidgetListeners.getActionDispatcher(WidgetListeners.this).executeAction(action, view);
        }

        private void validateView(View view) {
            // Validates only views tagged gn:act_validate, and not while events are suspended or
            // strings are being replaced.
            if (view.getTag() != null && TagUtils.hasTag("gn:act_validate", view.getTag())) {
                if (!ExpressionEvaluator.eventsSuspended && !(LayoutActivity.replacingStrings)) {
                    this.validator.isValid(view);
                }

            }
        }

        public void onItemSelected(AdapterView parent, View view, int position, long id) {
            // parent.getTag() must be non-null, since the log message calls toString on it.
            Logger.log(Logger.LogCategory.ACTION, getLogTag(), "Item Selection changed in dropdown : " + parent.getTag().toString());
            ActionSet action = new ActionSet(this.actionName, this.actionValue);
            action.setActionName(this.actionName);
            action.setActionValue(this.actionValue);
            if (parent instanceof GnSelectionWidget) {
                GnSelectionWidget widget = (GnSelectionWidget) parent;
                // One-shot suppression: the flag is cleared and the event is ignored.
                if (widget.isDisableItemSelectEventState()) {
                    widget.setDisableItemSelectEventState(false);
                    return;
                }
            }
            // A parent that is its own selection listener handles the event instead; no action or
            // validation runs here.
            if (parent instanceof AdapterView.OnItemSelectedListener) {
                ((AdapterView.OnItemSelectedListener) parent).onItemSelected(parent, view, position, id);
                return;
            }
            if ((parent instanceof GnDropDown) || (parent instanceof GnDropDownSelection)) {
                Logger.log(Logger.LogCategory.ACTION, getLogTag(), "POSITION DROPDOWN :" + String.valueOf(position));
                // Dropdowns act only when the position differs from the last recorded one.
                if (this.selectedPosition != position) {
                    GnDropDown dd = (GnDropDown) parent;
                    List<DropdownData> dropDownData = dd.getDropdownData();
                    // The branches run in order. A non-zero position with data clears the error
                    // and dispatches. Position 0 with data dispatches when the dropdown isn't
                    // tagged for validation and zero-item events are on. A refreshEnListView
                    // action dispatches after a first selection. Zero-item events on dispatch and
                    // then validate, unless the action is itself validate. Otherwise, outside a
                    // data load, only validation runs. Example: going from 3 back to 0 with
                    // zero-item events off and no load only validates.
                    if ((dropDownData != null) && (position!=0)) {
                        dd.validationError(false);
                        dispatchIfEnabled(action, parent, this);
                    }
                    else if ((dropDownData != null) && (parent.getTag() != null) && (!TagUtils.hasTag("gn:act_validate", parent.getTag())) && (dd.isZeroItemEventEnabled())) {
                        dispatchIfEnabled(action, parent, this);
                    } else if (action.getActionValue().contains("gn:act_refreshEnListView") && hasSelected) {
                        dispatchIfEnabled(action, parent, this);
                    } else if (dd.isZeroItemEventEnabled()) {
                        dispatchIfEnabled(action, parent, this);
                        if (!action.getActionName().equals("gn:act_validate")) {
                            validateView(parent);
                        }
                    } else if (!dd.isDataLoad() && !dd.isZeroItemEventEnabled()) {
                        validateView(parent);
                    }
                    // The load flag is cleared after one selection. The position is recorded even
                    // when nothing was dispatched, so hasSelectionChanged still reports true.
                    dd.setDataLoad(false);
                    this.selectedPosition = position;
                    this.selectionChanged = true;
                    if (!hasSelected) hasSelected = true;
                }
            } else {
                // Other adapter views dispatch (when enabled) and validate on every callback,
                // whatever the position.
                dispatchIfEnabled(action, parent, this);
                validateView(parent);
            }
        }

        public void onNothingSelected(AdapterView parent) {
        }
    }


    class LongClickListener implements View.OnLongClickListener {

        String actionName;
        String actionValue;

        LongClickListener(String actionName, String actionValue) {
            this.actionName = actionName;
            this.actionValue = actionValue;
        }

        @Override
        public boolean onLongClick(View v) {

            if (v instanceof View.OnLongClickListener) {
                ((View.OnLongClickListener) v).onLongClick(v);
            } else {
                WidgetListeners.getActionDispatcher(WidgetListeners.this).clearActive();
                ActionSet action = new ActionSet(actionName, actionValue);
                WidgetListeners.getActionDispatcher(WidgetListeners.this).executeAction(action, v);
            }
            // Always true, so the long press is consumed whether the view or the action handled
            // it.
            return true;
        }

    }

    class ClickListener implements View.OnClickListener {
        String actionName;
        String actionValue;

        ClickListener(String actionName, String actionValue) {
            this.actionName = actionName;
            this.actionValue = actionValue;
        }

        @Override
        public void onClick(View view) {

            // The soft keyboard is hidden first, with the window token of the focused view, or of
            // a newly created View when nothing has focus.
            if (LayoutActivity.instance != null) {
                InputMethodManager imm = (InputMethodManager) LayoutActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                View current = LayoutActivity.instance.getCurrentFocus();
                if(current == null) {
                    current = new View(LayoutActivity.instance);
                }
                imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
            }

            // The action runs 50 ms later on the main thread, after the focused view has lost
            // focus. LayoutActivity.instance must still be set when the posted block runs.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(LayoutActivity.instance.getCurrentFocus() != null) {
                        LayoutActivity.instance.getCurrentFocus().clearFocus();
                    }
                    if (view instanceof View.OnClickListener) {
                        ((View.OnClickListener) view).onClick(view);
                    } else {
                        WidgetListeners.getActionDispatcher(WidgetListeners.this).clearActive();
                        ActionSet action = new ActionSet(actionName, actionValue);
                        // The action's view id is read from the android:id entry of the view's
                        // tag.
                        action.setViewId(TagUtils.getTagValue("android:id", view.getTag()));
                        WidgetListeners.getActionDispatcher(WidgetListeners.this).executeAction(action, view);
                    }
                }
            }, 50);
        }
    }
}
