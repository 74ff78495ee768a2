package com.talrovik.inviu.ag.service.iiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

public class IoTMetadataCatalogueTest {

    @Test
    public void catalogueAndItsColumnTable() {
        assertEquals(74, IoTMetadataPropertiesV2.getAllColumns().size());
        Map<String, MetadataPropertyAPI> columns = IoTMetadataPropertiesV2.getMetadataColumns();
        assertEquals(67, columns.size());
        assertTrue(columns.containsKey("powerBL"));
        assertFalse(columns.containsKey("gnssLat"));
        assertEquals(IoTHardwareInfoProperties.HardwareInfoGroup.bat, IoTHardwareInfoProperties.forColumnName("batCap").getRight());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            IoTMetadataPropertiesV2.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String table = printed.toString();
        assertTrue(table.startsWith("|system_table_resource_device_technicalData.ackType|system_table_resource_device_technicalData.ackType||\n"));
        assertEquals(67, table.trim().split("\n").length);
    }
}
