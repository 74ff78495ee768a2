package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;

import content.ContentSource;

import java.util.Map;

import lombok.Data;

import exceptions.ConflictException;
import exceptions.DependencyException;
import exceptions.EntryException;
import exceptions.NotFoundException;
import exceptions.SettingsException;

/**
 * Service interface for request related operations.
 * 
 */
public interface RequestService {

    /**
     * Add command execution request. 
     * 
     * @param appId App Id of request.
     * @param tableId Table Id of request.
     * @param entryId Entry Id of request.
     * @param file Attachment of command execution.
     * @param command Command execution definition.
     * @param user User for which request is added.
     * @param token Token of request.
     * @return Added request.
     */
    CommandExecutionRequest addCommandExecution(String appId, String tableId, String entryId, ContentSource file,
            String command, AgUser user, String token);

    /**
     * Add entry request.
     * 
     * @param table Table of entry.
     * @param entry Values of entry.
     * @param user User for which request is added.
     * @param token Token of request.
     * @return Added request.
     */
    CreateEntryRequest addEntry(Table table, Map<String, Object> entry, AgUser user, String token)
            throws SettingsException, EntryException;

    /**
     * Add entry request.
     * 
     * @param tableId Id of entry's table.
     * @param entry Values of entry.
     * @param user User for which request is added.
     * @return Request Id for added request.
     */
    String addEntry(String tableId, Map<String, Object> entry, AgUser user)
            throws SettingsException, EntryException, DependencyException;

    /**
     * Add remote confirm entry request.
     * 
     * @param appId App Id of request.
     * @param tableId Table Id of request.
     * @param entryId Entry Id of request.
     * @param entryValue Entity value of request.
     * @param requestId Request Id of request.
     * @param status Modify entry status.
     * @param message Message of request.
     * @param token Token of request.
     * @param user User for which request is added.
     */
    void addRemoteConfirmRequest(String appId, String tableId, String entryId, String entryValue, String requestId,
            String status, String message, String token, AgUser user);

    /**
     * Add reporting request.
     * 
     * @param requestId Request id of request.
     * @param token Token of request.
     * @param initiator User for which request is added.
     */
    void addReport(String requestId, String token, AgUser initiator);

    /**
     * Delete entry request.
     * 
     * @param entryId Id of entry to delete.
     * @param user User for which request is added.
     */
    void deleteEntryById(String entryId, AgUser user) throws ConflictException, NotFoundException;

    /**
     * Update values of an entry.
     * 
     * @param tableId Id of entry's table.
     * @param entryId Id of entry.
     * @param values Values to update.
     * @param user User for which request is added.
     * @param token Token of request.
     * @return Request for updating entry values.
     */
    UpdateEntryRequest updateEntryValues(String tableId, String entryId, Map<String, Object> values, AgUser user,
            String token) throws SettingsException, ConflictException, EntryException, DependencyException;

    /**
     * Defines possible state of a request.
     * 
     */
    public enum StateInfo {
        /**
         * Reordering these changes their ordinal() values. Anything relying on ordinals would
         * shift.
         */
        DOES_NOT_EXIST, DELETED, IN_PROGRESS;
    }

    @Data
    public static class ModifyRequestState {

        private String id;
        private StateInfo stateInfo;
        private boolean touched;

        /**
         * All three fields are set together. stateInfo may be null, since nothing here checks it.
         */
        public ModifyRequestState(String id, StateInfo stateInfo, boolean touched) {
            this.id = id;
            this.stateInfo = stateInfo;
            this.touched = touched;
        }
    }
}
