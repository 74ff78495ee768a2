/*
 * Reads the variables declared in the current app's variables.xml and keeps their persisted copies
 * in PersistentVariableStore in step with them. loadVariables parses the file into a map, and
 * restoreVariableValues copies stored values onto the map held by StorageHandler.
 * processPersistentVariables deletes stored entries that no longer match a declaration, and load
 * inserts or updates stored entries for declarations marked persistent. processPersistentVariables
 * and load each call loadVariables, so each of them reads and parses the file again.
 */
package com.obrolio.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;

import logging.Logger;

import app.backup.PersistentVariable;
import app.backup.PersistentVariableStore;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utils.ResourceParser;

import files.AppStorage;
import files.FileExporter;

/**
 * Retrieve {@link Variable}s from (backup) storage
 */
public abstract class VariablesLoader {

    public static final String TAG = "com.obrolio.storage.k";

    /**
     * Obtains all {@link Variable}s persisted as XML in variables.xml
     *
     * @return collection of all variables
     */
    public static Map<String, Variable> loadVariables() {

        // An app id exactly equal to $defaultApp gets null without any file being read.
        if (ObrolioLauncherApplication.application.getObrolioApp().getAppId().equals("$defaultApp")) return null;

        File variableXmlFile = AppStorage.INSTANCE.getCurrentAppDirectory().resolveFile("variables.xml");
        if (variableXmlFile.exists()) {
            String variablesXmlData = FileExporter.INSTANCE.readFileContent(variableXmlFile);
            if (variablesXmlData != null) {
                return ResourceParser.parseVariables(variablesXmlData);
            } else {
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "File variables.xml invalid content!");
            }
        } else if (AppStorage.INSTANCE.getCurrentAppDirectory().exists()) {
            // The missing-file log is written only when the app directory itself exists; either
            // way the result is null.
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "File variables.xml not present!");
        }
        return null;
    }

    /**
     * Restores saved variable values of the current application
     *
     */
    public static void restoreVariableValues() {

        // Set the persisted values on the loaded variables
        List<PersistentVariable> persistentVariableList =
                PersistentVariableStore.INSTANCE.listVariablesByAppId(ObrolioLauncherApplication.application.getObrolioApp().getAppId());
        // StorageHandler.getVariables must already hold the loaded map; otherwise it is an empty
        // map and nothing is restored.
        for (PersistentVariable persistentVariable : persistentVariableList) {
            Variable variableFromMap = StorageHandler.getInstance().getVariables().
                    get(persistentVariable.getId());
            // Stored entries whose id is not declared are skipped here, not deleted.
            if (variableFromMap != null) {
                variableFromMap.setData(persistentVariable.getValue());
            }
        }
    }

    /**
     * Processing persistent variables
     *
     * @param appId App identifier
     */
    public static void processPersistentVariables(String appId) {

        // The persisted list is taken for appId, but the declared variables come from the current
        // app's variables.xml. Nothing is processed when loadVariables returns null.
        List<PersistentVariable> persistentVariableList = PersistentVariableStore.INSTANCE.listVariablesByAppId(appId);
        Map<String, Variable> variablesList = loadVariables();
        if (variablesList == null) return;
        for (PersistentVariable variable : persistentVariableList) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "processPersistentVariables() persistentVariable: " + variable.getId());
            // Three cases delete the stored entry: the id is no longer declared, the data type
            // differs, or both defaults exist and their JSON forms differ.
            if (variablesList.get(variable.getId()) == null) {
                PersistentVariableStore.INSTANCE.deleteVariable(variable.getId(), variable.getAppId());
            } else {
                Variable variablesXml = variablesList.get(variable.getId());
                if (variablesXml.getDataType() != DataType.getDataTypeByValue(variable.getType())) {
                    PersistentVariableStore.INSTANCE.deleteVariable(variable.getId(), variable.getAppId());
                } else {
                    try {
                        // A null default on either side skips the comparison, so the entry is
                        // kept.
                        if (    variablesXml.getDefaultValue() != null &&
                                variable.getDefaultValue() != null &&
                                !(variablesXml.getDefaultValue().dtToJsonString()).equals(variable.getDefaultValue().dtToJsonString())) {
                            PersistentVariableStore.INSTANCE.deleteVariable(variable.getId(), variable.getAppId());
                        }
                    } catch (JsonProcessingException e) {
                        // A default that cannot be serialized also causes the entry to be deleted.
                        PersistentVariableStore.INSTANCE.deleteVariable(variable.getId(), variable.getAppId());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Persistent variable synchronization
     * @param appId App identifier
     */
    public static boolean load(String appId) {

        // loadVariables runs twice here, once for the null check and once for the iteration.
        if (loadVariables() != null) {
            Iterator variables = loadVariables().entrySet().iterator();
            while (variables.hasNext()) {
                Map.Entry variable = (Map.Entry) variables.next();
                // Only declarations marked persistent are stored; the others are ignored.
                if (((Variable) variable.getValue()).isPersistent()) {
                    if (!PersistentVariableStore.INSTANCE.variableExists((String) variable.getKey(), appId)) {
                        // A new entry is stored with the declared type, the declared default and
                        // the current data.
                        PersistentVariableStore.INSTANCE.insertVariable((String) variable.getKey(), appId,
                                ((Variable) variable.getValue()).getDataType(),
                                ((Variable) variable.getValue()).getDefaultValue(),
                                ((Variable) variable.getValue()).getData());
                    } else {
                        PersistentVariable persistentVariableString =
                                PersistentVariableStore.INSTANCE.getVariable((String) variable.getKey(), appId);

                        // The stored type string is compared with the declared type's value.
                        if (persistentVariableString.getType().equals(((Variable) variable.getValue()).getDataType().getValue())) {
                            // The defaults are compared with !=, that is, by object identity. When
                            // they differ, the stored default is replaced and the stored value is
                            // kept.
                            if (persistentVariableString.getDefaultValue() != ((Variable) variable.getValue()).getDefaultValue()) {
                                PersistentVariableStore.INSTANCE.updateVariable(persistentVariableString.getId(),
                                        persistentVariableString.getAppId(),
                                        ((Variable) variable.getValue()).getDefaultValue(),
                                        persistentVariableString.getValue());
                            }
                        } else {
                            // On a type change the entry is deleted and inserted again, so the
                            // stored value is replaced by the declaration's current data.
                            PersistentVariableStore.INSTANCE.deleteVariable((String) variable.getKey(), appId);
                            PersistentVariableStore.INSTANCE.insertVariable((String) variable.getKey(), appId,
                                    ((Variable) variable.getValue()).getDataType(),
                                    ((Variable) variable.getValue()).getDefaultValue(),
                                    ((Variable) variable.getValue()).getData());
                        }
                    }
                }
            }
            return true;
        }
        // False only when loadVariables returned null; nothing is stored in that case.
        return false;
    }
}
