/*
 * Checks how a user's entry ACLs decide access to a table and to a single entry. A table is
 * allowed only when an ACL names its id and holds the action. An entry check also refuses ids that
 * the ACL's id set lists.
 */
package com.talrovik.ag.storage.api.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class AgUserTest {

    @Test
    public void tableAndEntryAccessFollowTheTablesAcl() {
        AgUser user = new AgUser("42", "acme", "u");
        // The ACL grants READ and UPDATE on table t1 of app demo and lists only e2. The assertions
        // below expect a listed id to be refused and any other id to be allowed.
        user.getEntryAcls().add(new EntryAcl("t1", "demo", EnumSet.of(Action.READ, Action.UPDATE),
                new HashSet<>(Collections.singleton("e2"))));
        Table orders = table("t1");
        Map<String, Object> allowedEntry = Collections.singletonMap("_id", "e1");
        Map<String, Object> deniedEntry = Collections.singletonMap("_id", "e2");

        assertTrue(user.hasAccessToTable(Action.READ, orders));
        assertFalse(user.hasAccessToTable(Action.DELETE, orders));
        // No ACL names t2, so even READ is refused there.
        assertFalse(user.hasAccessToTable(Action.READ, table("t2")));
        assertTrue(user.hasAccessToEntry(Action.UPDATE, orders, allowedEntry));
        assertFalse(user.hasAccessToEntry(Action.UPDATE, orders, deniedEntry));
        // An entry that is not listed still needs the action in the ACL's set, so DELETE is
        // refused for e1.
        assertFalse(user.hasAccessToEntry(Action.DELETE, orders, allowedEntry));
    }

    private static Table table(String id) {
        Table table = new Table();
        table.setId(id);
        table.setAppId("demo");
        return table;
    }
}
