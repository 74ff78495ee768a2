/*
 * Checks the IoT metadata catalogue in two ways. A column name must split into a hardware-info
 * property and a group. The catalogue's main method must print its columns as pipe-separated rows
 * to standard output.
 */
package com.talrovik.inviu.ag.service.iiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class IoTMetadataCatalogueTest {

    @Test
    public void columnNameGivesItsPropertyAndGroupAndMainListsTheColumns() {
        // "gnssV" gives group gnss and property V.
        assertEquals(IoTHardwareInfoProperties.HardwareInfoProperty.V, IoTHardwareInfoProperties.forColumnName("gnssV").getLeft());
        assertEquals(IoTHardwareInfoProperties.HardwareInfoGroup.gnss, IoTHardwareInfoProperties.forColumnName("gnssV").getRight());

        // main writes to System.out, so the test swaps in a buffer and restores the original in
        // finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            IoTMetadataPropertiesV2.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The first printed line is a row of pipe-separated cells, ending in a newline.
        assertTrue(printed.toString().startsWith("|system_table_resource_device_technicalData.ackType|system_table_resource_device_technicalData.ackType||\n"));
    }
}
