package app.diagnostics;

import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Expression;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.obrolio.storage.StorageHandler;

import app.action.ActionHandler;
import app.model.ActionSet;
import logging.Logger;

/**
 * Runs the commands that the server sends to the launcher (pulled into the "system" database from
 * the launcher_generalCommands and launcher_companyCommands_* channels) at a given moment of the
 * login flow, e.g. "APPSTART" or "LOGIN". A command document {"$type":"command", "trigger":...,
 * "action":"gn:act_...", "value":...} runs its action on the main thread.
 */
public class CommandsExecutor {

    private static final String TAG = CommandsExecutor.class.getSimpleName();

    public void runCommands(String trigger) {
        try {
            Database db = StorageHandler.getInstance().getDatabase().getDatabase("system");
            if (db == null) {
                return;
            }
            try (ResultSet rs = QueryBuilder.select(SelectResult.property("action"), SelectResult.property("value"))
                    .from(DataSource.collection(db.getDefaultCollection()))
                    .where(Expression.property("$type").equalTo(Expression.string("command"))
                            .and(Expression.property("trigger").equalTo(Expression.string(trigger))))
                    .execute()) {
                for (Result result : rs.allResults()) {
                    ActionSet actionSet = new ActionSet(result.getString("action"), result.getString("value"));
                    Logger.log(Logger.LogCategory.INFO, TAG, "runCommands(" + trigger + "): " + actionSet.getType());
                    new Handler(Looper.getMainLooper()).post(() -> ActionHandler.getInstance().executeAction(actionSet, null));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
