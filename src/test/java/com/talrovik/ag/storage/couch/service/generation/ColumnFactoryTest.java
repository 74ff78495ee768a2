/*
 * Checks that ColumnFactory gives a GnMediaAction widget whose gn:s_actionType attribute is
 * signature a column of data type signature, stored under the widget's gn:data_field.
 */
package com.talrovik.ag.storage.couch.service.generation;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ColumnFactoryTest {

    @Test
    public void mediaActionTakingSignaturesGetsASignatureColumn() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("gn:data_field", "sign");
        attributes.put("gn:s_actionType", "signature");
        assertEquals("signature", ColumnFactory.createColumn(new Widget("GnMediaAction", attributes)).getDataTypeDefinitionId());
    }
}
