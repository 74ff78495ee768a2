/*
 * Checks that IoTPayloadMapper splits a sensor payload into typed rows per sensor function plus
 * one technical-data record. It uses small tables of number columns with DSN and deviceName added.
 * Rows keep only known columns and link to the customer device through deviceName. Unknown keys
 * from both the data and the metadata are collected as JSON in technicalData_invalidData, and the
 * raw data is kept in technicalData_payload. Functions that the mapping function does not know are
 * skipped.
 */
package com.talrovik.inviu.ag.service.iiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class IoTPayloadMapperTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Each listed name becomes a number column whose name and field are the same; every table also
     * gets text columns DSN and deviceName.
     */
    private static Table table(String name, String... numberColumns) {
        List<Column> columns = new ArrayList<>();
        for (String column : numberColumns) {
            columns.add(new Column(column, column, "number", new HashMap<>()));
        }
        columns.add(new Column("DSN", "DSN", "text", new HashMap<>()));
        columns.add(new Column("deviceName", "deviceName", "text", new HashMap<>()));
        Table table = new Table();
        table.setName(name);
        table.setColumns(columns);
        return table;
    }

    private final Table temperatures = table("temperatureMeasurements", "RCT", "tm_value");
    private final Table tracking = table("trackingEvents", "RCT", "te_speed");
    private final Table technicalData = table("technicalData", "RCT", "headerProtocolVersion", "powerBL");
    /**
     * Returns null for any name other than the two sensor tables; that is how noSuchFunction
     * counts as unmapped.
     */
    private final Function<String, IoTSensorFunctionMapping> mappings =
            function -> function.equals(temperatures.getName()) ? new IoTSensorFunctionMapping(temperatures, function)
                    : function.equals(tracking.getName()) ? new IoTSensorFunctionMapping(tracking, function) : null;

    private Pair<List<IotSensorData.TypedIotSensorData>, IotMetadata> map(SensorPayloadAPI payload) {
        IoTDevice device = new IoTDevice("DSN-1");
        // The customer row is given _id cust-1, which the mapper puts in each row's deviceName
        // reference.
        IoTDeviceCustomer customer = device.toCustomerDevice();
        customer.getRow().put("_id", "cust-1");
        return new IoTPayloadMapper(technicalData, Pair.of(device, customer), null).map(payload, mappings);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String json) throws Exception {
        // Jackson reads plain JSON numbers into Integer or Double values inside the maps.
        return JSON.readValue(json, List.class);
    }

    @Test
    public void payloadBecomesSensorRowsAndTechnicalDataRecord() throws Exception {
        // bogus is not a technicalData column, and foo is not a temperatureMeasurements column;
        // both should be dropped and reported.
        SensorPayload payload = JSON.readValue("{\"metadata\":{\"headerProtocolVersion\":2,\"powerBL\":3.6,\"bogus\":1},"
                + "\"data\":[{\"tm_value\":21.5,\"RCT\":1700000000000,\"foo\":\"x\"}]}", SensorPayload.class);
        // The data rows are registered under the temperatureMeasurements function before mapping.
        payload.accept("temperatureMeasurements", payload.getData());

        Pair<List<IotSensorData.TypedIotSensorData>, IotMetadata> out = map(payload);

        IotSensorData.TypedIotSensorData row = out.getLeft().get(0);
        assertEquals("temperatureMeasurements", row.getSensorFunction());
        assertEquals(21.5, row.getRow().get("tm_value"));
        assertEquals("DSN-1", row.getDeviceSerialNumber());
        assertEquals("cust-1", ((Map<?, ?>) row.getRow().get("deviceName")).get("reference"));
        // The unknown key foo is left out of the sensor row.
        assertFalse(row.getRow().containsKey("foo"));

        Map<String, Object> metadata = out.getRight().getRow();
        assertEquals(2, metadata.get("headerProtocolVersion"));
        // The metadata has no RCT of its own, so 1700000000000 comes into the record from the data
        // row, as a Long.
        assertEquals(1700000000000L, metadata.get("RCT"));
        assertFalse(metadata.containsKey("bogus"));
        // The data rows are kept as JSON text; the first element still holds tm_value 21.5.
        assertEquals(21.5, JSON.readTree((String) metadata.get("technicalData_payload")).get(0).get("tm_value").asDouble(), 0);
        JsonNode invalid = JSON.readTree((String) metadata.get("technicalData_invalidData"));
        // The invalid-data JSON lists rejected data keys under "payload" and rejected metadata
        // keys under "metadata", each with its key, value and reason.
        assertEquals("foo", invalid.get("payload").get(0).get("key").asText());
        assertEquals("x", invalid.get("payload").get(0).get("value").asText());
        assertEquals("bogus", invalid.get("metadata").get(0).get("key").asText());
        assertTrue(invalid.get("metadata").get(0).get("reason").asText().contains("does not exist"));
    }

    @Test
    public void multiPayloadAddsPerFunctionAndSkipsUnmappedFunctions() throws Exception {
        SensorPayloadMulti payload = new SensorPayloadMulti();
        payload.setMetadata(new HashMap<>());
        // temperatureMeasurements is accepted twice, and the test expects both batches to be
        // mapped.
        payload.accept("temperatureMeasurements", rows("[{\"tm_value\":20,\"RCT\":1}]"));
        payload.accept("trackingEvents", rows("[{\"te_speed\":7,\"RCT\":2}]"));
        payload.accept("temperatureMeasurements", rows("[{\"tm_value\":21,\"RCT\":3}]"));
        payload.accept("noSuchFunction", rows("[{\"x\":1,\"RCT\":4}]"));

        List<IotSensorData.TypedIotSensorData> out = map(payload).getLeft();

        // There are three rows: two temperature rows and one tracking row; noSuchFunction gives
        // none.
        assertEquals(3, out.size());
        assertEquals(2, out.stream().filter(r -> r.getSensorFunction().equals("temperatureMeasurements")).count());
        // The temperature rows keep their order, 20 then 21, as Integers.
        assertEquals(Arrays.asList(20, 21), Arrays.asList(out.stream().filter(r -> r.getRow().containsKey("tm_value"))
                .map(r -> r.getRow().get("tm_value")).toArray()));
    }
}
