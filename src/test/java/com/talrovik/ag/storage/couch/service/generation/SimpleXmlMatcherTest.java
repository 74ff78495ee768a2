/*
 * Checks the Transform that SimpleXmlMatcher returns for enum classes. The transform maps XML
 * attribute text to enum constants and writes constants back as that text. The fallback for
 * unknown text depends on the enum type.
 */
package com.talrovik.ag.storage.couch.service.generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.simpleframework.xml.transform.Transform;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableMode;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableReplication;

public class SimpleXmlMatcherTest {

    /**
     * The match result is used as a transform of enums, an unchecked cast kept in this one helper.
     */
    @SuppressWarnings("unchecked")
    private static Transform<Enum<?>> transformFor(Class<?> type) {
        return new SimpleXmlMatcher().match(type);
    }

    @Test
    public void enumAttributeIsReadAndWrittenByItsXmlValue() throws Exception {
        Transform<Enum<?>> transform = transformFor(TableMode.class);

        assertEquals(TableMode.BIG_DATA, transform.read("bigData"));
        assertEquals("smallData", transform.write(TableMode.SMALL_DATA));
    }

    @Test
    public void unknownValueGivesNullOrTheEnumsDefault() throws Exception {
        // Reading is case-insensitive here: "BIGDATA" still gives BIG_DATA.
        assertEquals(TableMode.BIG_DATA, transformFor(TableMode.class).read("BIGDATA"));
        // Unknown text gives null for TableMode but TableReplication.ALL for TableReplication, so
        // the fallback differs per enum.
        assertNull(transformFor(TableMode.class).read("hugeData"));
        assertEquals(TableReplication.ALL, transformFor(TableReplication.class).read("hugeData"));
    }
}
