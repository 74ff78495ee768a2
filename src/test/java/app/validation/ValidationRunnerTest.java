/*
 * Inflates small screens from XML with gn:act_validate rules, wires them through
 * ActionHandler.setupWidgets, and checks the messages ValidationRunner.getValidationMessage
 * returns per widget and the overall verdict of ExpressionEvaluator.validateAll. Text is set on a
 * widget's inner EditText before each check, so each call sees the current input. Bank-details
 * widgets are checked for their IBAN and BIC messages, and a comparator rule is checked against
 * another field's text.
 */
package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.action.ActionHandler;
import app.action.ExpressionEvaluator;

@RunWith(RobolectricTestRunner.class)
public class ValidationRunnerTest {

    /**
     * The first %s is the view id, the second the extra attributes, such as the field's rules; an
     * empty second argument gives a field with no rules.
     */
    private static final String FIELD = "<com.obrolio.widgets.GnEditText android:id=\"@+id/%s\" gn:s_sourceType=\"input\" %s />";

    /** Each gn:act_validate rule of a screen's fields: required, length, pattern and e-mail. */
    @Test
    public void theScreensRulesCatchWrongInputAndPassRightInput() throws Exception {
        LayoutActivity activity = AppRun.start();
        ViewGroup screen = (ViewGroup) new LayoutXmlInflater(activity).inflateLayout("form.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/form\">"
                        + String.format(FIELD, "name", "gn:act_validate1=\"[name:RequiredValidator],[message=Name missing]\""
                                + " gn:act_validate2=\"[name:TextValidator],[minLength=3],[maxLength=5],[message=Three to five]\"")
                        + String.format(FIELD, "code", "gn:act_validate=\"[name:TextValidator],[inputType=REGEX],[pattern=[A-Z]{2}-[0-9]+],[REGEXErrMsg=Bad code]\"")
                        + String.format(FIELD, "mail", "gn:act_validate=\"[name:TextValidator],[inputType=EMAIL],[message=Bad mail]\"")
                        + "</LinearLayout>");
        // Runs before any validation; the runner and evaluator below share the same ActionHandler
        // instance.
        ActionHandler.getInstance().setupWidgets(screen);
        ValidationRunner runner = new ValidationRunner(ActionHandler.getInstance());
        ExpressionEvaluator evaluator = new ExpressionEvaluator(ActionHandler.getInstance());
        GnEditText name = (GnEditText) screen.getChildAt(0);
        GnEditText code = (GnEditText) screen.getChildAt(1);
        GnEditText mail = (GnEditText) screen.getChildAt(2);

        // Whitespace only counts as missing for RequiredValidator.
        assertEquals("Name missing", message(runner, name, "  "));
        // Lengths: "Al" is 2, below minLength 3; "Albert" is 6, above maxLength 5; "Anna" is 4 and
        // passes.
        assertEquals("Three to five", message(runner, name, "Al"));
        assertEquals("Three to five", message(runner, name, "Albert"));
        assertNull(message(runner, name, "Anna"));
        // Lowercase letters do not match [A-Z]{2}, so "ab-12" fails and "AB-12" passes.
        assertEquals("Bad code", message(runner, code, "ab-12"));
        assertNull(message(runner, code, "AB-12"));
        assertEquals("Bad mail", message(runner, mail, "anna@"));
        // An empty mail passes since that field has no RequiredValidator.
        assertNull(message(runner, mail, ""));
        // At this point name holds "Anna", code "AB-12" and mail is empty, so every rule passes.
        assertTrue(evaluator.validateAll(screen, null));

        mail.getEditText().setText("anna.example.org");
        assertFalse(evaluator.validateAll(screen, null));
        // A field set to GONE is no longer counted, so the same wrong mail no longer fails the
        // screen.
        mail.setVisibility(View.GONE);
        assertTrue(evaluator.validateAll(screen, null));
    }

    /** A rule's message given as a string resource shows the resource's text. */
    @Test
    public void aWrongIbanShowsItsMessageText() throws Exception {
        GnBankDetails account = bankDetails("[name:TextValidator],[inputType=IBAN]");
        // Only the IBAN message comes back, so the eight-character BIC here passes.
        account.getGnEditTextIBAN().getEditText().setText("DE00 1234");
        account.getGnEditTextBIC().getEditText().setText("DEUTDEFF");

        assertEquals("The IBAN is not valid.", new ValidationRunner(ActionHandler.getInstance()).getValidationMessage(account));
    }

    /** Fixing the IBAN while the BIC stays wrong leaves only the BIC error in the summary. */
    @Test
    public void aFixedIbanLosesItsErrorWhileTheBicIsStillWrong() throws Exception {
        GnBankDetails account = bankDetails("[name:TextValidator],[inputType=IBAN],[message=Check the bank details]");
        ValidationRunner runner = new ValidationRunner(ActionHandler.getInstance());
        account.getGnEditTextIBAN().getEditText().setText("DE00 1234");
        account.getGnEditTextBIC().getEditText().setText("COBADE");
        // Both messages come back joined by two <BR/> tags, and the rule's own message text does
        // not appear.
        assertEquals("The IBAN is not valid.<BR/><BR/>The BIC is not valid.", runner.getValidationMessage(account));

        account.getGnEditTextIBAN().getEditText().setText("DE89 3704 0044 0532 0130 00");

        // The same runner re-evaluates on each call, so the fixed IBAN's message is gone.
        assertEquals("The BIC is not valid.", runner.getValidationMessage(account));
    }

    /** An equalLength rule compares the typed length with the number a text field holds. */
    @Test
    public void anEqualLengthRulePassesWhenTheTypedLengthMatchesTheTargetFieldsText() throws Exception {
        LayoutActivity activity = AppRun.start();
        ViewGroup screen = (ViewGroup) new LayoutXmlInflater(activity).inflateLayout("pin.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/pinForm\">"
                        + String.format(FIELD, "pinLength", "")
                        + String.format(FIELD, "pin", "gn:act_validate=\"[name:ComparatorValidator],[comparator=equalLength],[targetWidget=@+id/pinLength],[message=Wrong length]\"")
                        + "</LinearLayout>");
        ActionHandler.getInstance().setupWidgets(screen);
        ValidationRunner runner = new ValidationRunner(ActionHandler.getInstance());
        ((GnEditText) screen.getChildAt(0)).getEditText().setText("4");

        // pinLength holds "4" and "1234" has 4 characters, so equalLength passes and no message is
        // returned.
        assertNull(message(runner, (GnEditText) screen.getChildAt(1), "1234"));
    }

    /** Starts the app and sets up a screen whose one bank-details widget has the given rule. */
    private static GnBankDetails bankDetails(String rule) throws Exception {
        LayoutActivity activity = AppRun.start();
        ViewGroup screen = (ViewGroup) new LayoutXmlInflater(activity, "$defaultApp").inflateLayout("bank.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/bank\">"
                        + "<com.obrolio.widgets.GnBankDetails android:id=\"@+id/account\" gn:act_validate=\"" + rule + "\" />"
                        + "</LinearLayout>");
        ActionHandler.getInstance().setupWidgets(screen);
        // The bank-details widget is the screen's only child.
        return (GnBankDetails) screen.getChildAt(0);
    }

    private static String message(ValidationRunner runner, GnEditText field, String text) {
        field.getEditText().setText(text);
        // Null when every rule on the field passes.
        return runner.getValidationMessage(field);
    }
}
