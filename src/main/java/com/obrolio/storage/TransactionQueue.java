/*
 * Collects storage transactions in insertion order and commits them per app id, each app's group
 * inside a Couchbase Lite batch. enqueue adds a transaction unless the set already holds an equal
 * one. commit groups the pending set by app id and runs each group through runTableTransaction
 * inside that app database's inBatch. The queue is emptied only by clear or setActive, and commit
 * returns true only when every app's group succeeded.
 */
package com.obrolio.storage;

import com.couchbase.lite.CouchbaseLiteException;

import app.replication.DatabaseManager;

import logging.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TransactionQueue {

    /**
     * Null until the first enqueue; a LinkedHashSet, so transactions run in the order they were
     * added.
     */
    private Set<StorageTransaction> pendingTransactions;
    private boolean active = false;
    private static final String TAG = "com.obrolio.storage.n";

    private void runTableTransaction(String appId, Map<String, Boolean> resultMap) {
        boolean result = true;
        // The whole set is walked for each app id. Transactions of other apps are passed over, and
        // when none belong to this app the result stays true.
        for (StorageTransaction transaction : pendingTransactions) {
            // After a false result, the loop logs the next transaction it reaches and stops,
            // leaving the rest unrun.
            if (!result) {
                Logger.log(Logger.LogCategory.DATABASE, TAG, "Transaction failed, transaction table name: " +
                        transaction.getTableName() + ", transaction entry: " + transaction.getEntry());
                break;
            }
            if (transaction.getAppId().equals(appId)) {
                if (transaction.getTransactionType() == StorageTransaction.TransactionType.WRITE) {
                    result = StorageHandler.getInstance().createStorageBackend().insertEntry(
                            transaction.getAppId(), transaction.getTableName(),
                            transaction.getTable(),
                            transaction.getEntry(), true);
                } else if (transaction.getTransactionType() == StorageTransaction.TransactionType.UPDATE) {
                    result = StorageHandler.getInstance().createStorageBackend().updateEntry(
                            transaction.getAppId(), transaction.getTableName(),
                            transaction.getTable(),
                            transaction.getEntry(), true);
                } else if (transaction.getTransactionType() == StorageTransaction.TransactionType.DELETE) {
                    result = StorageHandler.getInstance().createStorageBackend().deleteEntry(
                            transaction.getAppId(), transaction.getEntryId(), true
                    );
                }
            }
        }
        // Holds the last run result, which is false whenever a run transaction for this app
        // failed.
        resultMap.put(appId, result);
    }

    public void enqueue(StorageTransaction transaction) {

        if (pendingTransactions == null) {
            pendingTransactions = new LinkedHashSet<>();
        }
        // Equality is decided by the set, so a second equal transaction is dropped with a log
        // line.
        if (!pendingTransactions.contains(transaction)) {
            pendingTransactions.add(transaction);
        } else {
            Logger.log(Logger.LogCategory.DATABASE, TAG, "Row already added to pending transactions, skipping.");
        }

    }

    public void clear() {
        if (pendingTransactions != null) {
            pendingTransactions.clear();
        }
    }

    public boolean commit() {

        // Before any enqueue there is nothing to run and the result is false; an emptied set
        // instead has no app ids and returns true.
        if (pendingTransactions == null) {
            Logger.log(Logger.LogCategory.DATABASE, TAG, "No transactions in queue, aborting.");
        } else {
            Set<String> appIdSet = new HashSet<>();
            for (StorageTransaction transaction : pendingTransactions) {
                appIdSet.add(transaction.getAppId());
            }

            Map<String, Boolean> resultMap = new HashMap<>();
            Map<String, Boolean> internalResultMap = new HashMap<>();

            for (String appId : appIdSet) {
                try {
                    final String appIdArg = appId;
                    // Each app id gets its own batch, run one after another. A failed
                    // transaction or an exception there marks only that app as failed.
                    DatabaseManager.getInstance().getDatabase(appId).inBatch(
                            () -> runTableTransaction(appIdArg, internalResultMap));
                    // A missing entry, as when inBatch ends without the lambda storing one, counts
                    // as a failure.
                    resultMap.put(appId, Boolean.TRUE.equals(internalResultMap.get(appId)));
                } catch (CouchbaseLiteException e) {
                    // An exception for one app is recorded as false, and the other apps still run.
                    resultMap.put(appId, false);
                }
            }
            // Waits until every application has a result
            while (resultMap.size() != appIdSet.size()) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            for (String key: resultMap.keySet()) {
                if (!resultMap.get(key)) return false;
            }

            return true;
        }
        return false;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Any change of the flag also discards the pending transactions.
        clear();
    }

}
