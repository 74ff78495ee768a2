/*
 * Checks how gn:act_* scripts are parsed and how a scripted widget runs them. The first test
 * parses a script string directly and inspects the action list, including an if-action with its
 * condition expression and its true and false branches. The second test inflates a layout whose
 * button carries the same if-script, clicks the button, lets the main looper run, and reads the
 * target text view. The checkbox state decides which branch writes the text.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obrolio.AppRun;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutXmlInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.diagnostics.LayoutUtils;
import app.model.ActionList;
import app.model.ActionSet;

/** Action scripts of gn:act_* attributes: parsed into actions, run when their widget is clicked. */
@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTest {

    /**
     * Two conditions joined by "**", which the parser turns into "(a)&&(b)"; "--" opens the true
     * actions and "::" the false ones. The true branch writes the app-name string resource into
     * the out view, and the false branch writes "no".
     */
    private static final String IF_CHECKED = "[gn:act_if]|[([gn:act_isChecked]|[@+id/agree])**([gn:act_isWidgetLoaded]|[@+id/out])"
            + "--[gn:act_changeText]|[@+id/out,@string/appName]::[gn:act_changeText]|[@+id/out,no]]";

    @Test
    public void parsesActionsWithTheirParametersAndConditions() {
        // The part between "<!--" and "-->" is dropped, so only the setVariable action and the
        // if-action remain, which gives the count of 2.
        ActionList list = ActionParser.parse("[gn:act_setVariable]|[@variable/n,1] <!-- [gn:act_toast]|[old] --> " + IF_CHECKED, null, null, null);

        assertEquals(2, list.size());
        assertEquals("gn:act_setVariable", list.get(0).getType());
        assertEquals("@variable/n,1", list.get(0).getValue());
        ActionSet ifAction = list.get(1);
        assertEquals("gn:act_if", ifAction.getType());
        // Each condition stands in the expression as a letter in its order: a for isChecked and b
        // for isWidgetLoaded.
        assertEquals("(a)&&(b)", ifAction.getExpression());
        assertEquals("gn:act_isWidgetLoaded", ifAction.getConditions().get(1).getType());
        assertEquals("@+id/out,@string/appName", ifAction.getTrueActions().get(0).getValue());
        assertEquals("@+id/out,no", ifAction.getFalseActions().get(0).getValue());
        // A bracket left open makes the whole script parse to an empty list rather than to a
        // partial one.
        assertTrue(ActionParser.parse("[gn:act_toast]|[[unclosed]", null, null, null).isEmpty());
    }

    @Test
    public void clickRunsTheWidgetsActionsThroughTheEvaluator() throws Exception {
        LayoutActivity activity = AppRun.start();
        View screen = new LayoutXmlInflater(activity, "$defaultApp").inflateLayout("form.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " xmlns:gn=\"http://schemas.android.com/apk/res-auto\" android:id=\"@+id/form\">"
                        + "<CheckBox android:id=\"@+id/agree\" />"
                        + "<TextView android:id=\"@+id/out\" android:text=\"start\" />"
                        + "<Button android:id=\"@+id/go\" gn:act_setClick=\"" + IF_CHECKED.replace("&", "&amp;") + "\" />"
                        + "</LinearLayout>");
        TextView out = (TextView) LayoutUtils.findViewByTagId((ViewGroup) screen, "out");
        View go = LayoutUtils.findViewByTagId((ViewGroup) screen, "go");

        // The checkbox starts unchecked, so the first condition fails and the false branch runs;
        // the idle lets the work posted by the click finish before the text is read.
        go.performClick();
        AppRun.idle(100);
        assertEquals("no", out.getText().toString());

        ((CheckBox) LayoutUtils.findViewByTagId((ViewGroup) screen, "agree")).setChecked(true);
        // Now both conditions hold, since the out view is loaded, so the true branch writes the
        // resolved app-name text.
        go.performClick();
        AppRun.idle(100);
        assertEquals("Obrolio", out.getText().toString());
    }
}
