/*
 * Saves two command documents in the default collection of the "system" database, one triggered by
 * LOGIN and one by APPSTART, each setting the variable cmd. Then only the LOGIN commands are run.
 * The variable ending as "login" shows that the LOGIN command ran and the APPSTART command did
 * not.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;

import com.couchbase.lite.Collection;
import com.couchbase.lite.MutableDocument;
import com.obrolio.AppRun;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.StorageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Server commands kept in the "system" database run at the login step they name, and only there. */
@RunWith(RobolectricTestRunner.class)
public class CommandsExecutorTest {

    @Test
    public void commandsOfTheGivenTriggerRunTheirAction() throws Exception {
        AppRun.start();
        Variable variable = new Variable();
        variable.setId("cmd");
        // Starting from empty text lets the final value show which command, if any, wrote to the
        // variable.
        variable.setData(new DtText(""));
        StorageHandler.getInstance().getVariables().put("cmd", variable);
        Collection commands = StorageHandler.getInstance().getDatabase().getDatabase("system").getDefaultCollection();
        // The value holds the variable name and its new value, separated by a comma, as arguments
        // to gn:act_setVariable.
        commands.save(new MutableDocument("c1", Map.of("$type", "command", "trigger", "LOGIN", "action", "gn:act_setVariable", "value", "cmd,login")), com.couchbase.lite.ConcurrencyControl.LAST_WRITE_WINS);
        commands.save(new MutableDocument("c2", Map.of("$type", "command", "trigger", "APPSTART", "action", "gn:act_setVariable", "value", "cmd,appstart")), com.couchbase.lite.ConcurrencyControl.LAST_WRITE_WINS);

        new CommandsExecutor().runCommands("LOGIN");
        // Gives queued main-looper work 200 ms to run before the variable is read.
        AppRun.idle(200);

        assertEquals("login", variable.getData().toString());
    }
}
