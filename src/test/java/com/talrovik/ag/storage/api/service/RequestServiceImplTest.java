/*
 * Drives RequestServiceImpl, which turns entry creates, updates and deletes into request objects
 * kept in an in-memory request store. It is wired to a real EntryServiceImpl and FileServiceImpl
 * over in-memory stores, with a record checker that accepts everything and a time check forced to
 * pass. Table t1 has a required "name" column and an optional "note" column. The tests check
 * document ids, refusal of incomplete entries, the content of update requests, and refusal to
 * delete an entry that another entry references.
 */
package com.talrovik.ag.storage.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import app.query2.PermissiveTableFilter;
import checks.ModificationTracker;
import checks.RecordChecker;
import exceptions.EntryReferencedException;
import exceptions.SettingsException;
import storage.service.MemoryEntries;
import storage.service.MemoryStores;

public class RequestServiceImplTest {

    /**
     * Entry store shared by the entry service, the file service and the stored() helper, so
     * entries placed directly are visible to the request service.
     */
    private final MemoryEntries entries = new MemoryEntries();
    /**
     * Every request the service saves lands in requests.requests, which the tests inspect.
     */
    private final MemoryStores.Requests requests = new MemoryStores.Requests();
    private final MemoryStores.Tables tables = new MemoryStores.Tables();
    private final AgUser actor = new AgUser("7", "acme", "ann");
    private RequestServiceImpl service;

    @Before
    public void setUp() {
        Table table = new Table();
        table.setId("t1");
        table.setCompany("acme");
        table.setAppId("demo");
        Column name = new Column("Name", "name", "text", new HashMap<>());
        // Only name is required, so an entry that carries just a note must be refused.
        name.setRequired(true);
        table.setColumns(Arrays.asList(name, new Column("Note", "note", "text", new HashMap<>())));
        tables.tables.put("t1", table);
        MemoryStores.Attachments attachments = new MemoryStores.Attachments();
        FileService files = new FileServiceImpl(new MemoryStores.Files(attachments), tables, entries, null);
        // Accepts every record, so record checks never block a request in these tests.
        RecordChecker acceptAll = (typeId, type, columns) -> Boolean.TRUE;
        EntryService entryService = new EntryServiceImpl(entries, files, tables, new PermissiveTableFilter(),
                acceptAll, new ModificationTracker());
        // An anonymous subclass whose isTimeCheating always returns false, so the time check never
        // rejects a request here. The device id "device-1" is given to the service.
        service = new RequestServiceImpl(requests, tables, attachments, entryService, files, "device-1") {
            @Override
            public boolean isTimeCheating() {
                return false;
            }
        };
    }

    /**
     * Writes an entry straight into the store, bypassing the service, so no request is created.
     * The map is copied into a LinkedHashMap because callers pass Collections.singletonMap, which
     * cannot take the added _id and $tableId keys.
     */
    private void stored(String id, Map<String, Object> values) {
        Map<String, Object> entry = new LinkedHashMap<>(values);
        entry.put("_id", id);
        entry.put("$tableId", "t1");
        entries.entries.put(id, entry);
    }

    @Test
    public void aCreateRequestForANewEntryGetsDocIdEPlusItsId() {
        String docId = service.addEntry("t1", new HashMap<>(Collections.singletonMap("name", "Box")), actor);

        // One request is expected in the store, so the first value is the create request.
        CreateEntryRequest request = (CreateEntryRequest) requests.requests.values().iterator().next();
        // The document id is "e" followed by the request id; a request with id 5 gives "e5".
        assertEquals("e" + request.getId(), docId);
        assertEquals(docId, request.getDocId());
        assertTrue(request.isReady());
        assertEquals("Box", request.getContent().get("name"));
    }

    @Test
    public void anEntryMissingARequiredValueGetsNoRequest() {
        try {
            // Only note is sent, so the required name is missing.
            service.addEntry("t1", new HashMap<>(Collections.singletonMap("note", "n")), actor);
            fail("a missing required value must be refused");
        } catch (SettingsException e) {
            assertEquals(SettingsException.ErrorCode.ENTRY_COLUMN_VALUE_MISSED, e.getType());
        }
        // Validation fails before anything is saved, so the request store stays empty.
        assertTrue(requests.requests.isEmpty());
    }

    @Test
    public void anUpdateKeepsOnlyTheFieldsSent() {
        Map<String, Object> values = new HashMap<>();
        values.put("name", "Box");
        values.put("note", "old");
        stored("e1", values);

        UpdateEntryRequest request = service.updateEntryValues("e1", "t1",
                new HashMap<>(Collections.singletonMap("note", "new")), actor, "device-1");

        // Only the sent field and $tableId make up the content; name, though stored on e1, is not
        // copied in.
        assertEquals(new HashSet<>(Arrays.asList("note", "$tableId")), request.getContent().keySet());
        assertEquals("new", request.getContent().get("note"));
        assertEquals("e1", request.getDocId());
    }

    @Test
    public void deletingAnEntryThatAnotherEntryRefersToIsRefused() {
        stored("e1", Collections.singletonMap("name", "Box"));
        Map<String, Object> reference = new HashMap<>();
        reference.put("id", "e1");
        reference.put("field", "box");
        // e2's $references list holds a map with id e1 and field box, which marks e1 as
        // referenced.
        stored("e2", Collections.singletonMap("$references", Collections.singletonList(reference)));

        try {
            // Deleting e1 throws EntryReferencedException before any request is saved.
            service.deleteEntryById("e1", actor);
            fail("a referenced entry must not be deleted");
        } catch (EntryReferencedException expected) {
            assertTrue(requests.requests.isEmpty());
        }
        // No entry references e2, so its delete goes through and yields exactly one
        // DeleteEntryRequest.
        service.deleteEntryById("e2", actor);
        assertEquals("e2", ((DeleteEntryRequest) requests.requests.values().iterator().next()).getDocId());
    }
}
