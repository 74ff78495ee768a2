package com.talrovik.inviu.ag.service.iiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrovik.inviu.ag.service.iiot.config.ConfigurationSchemaRF;
import com.talrovik.inviu.ag.service.iiot.config.JSRule;
import com.talrovik.inviu.ag.service.iiot.config.JSRuleBookSchemaRF;
import com.talrovik.inviu.ag.service.iiot.config.Solution;
import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import app.option.Option;
import payload.PayloadResponseContext;

public class IoTDeviceRecordsTest {

    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    public void deviceStateAndInsights() {
        IoTDevice device = new IoTDevice("SN1");
        assertEquals(IotDeviceState.accept, IotDeviceState.statusOf(device));
        device.setStatus(IotDeviceState.blocked);
        assertEquals(IotDeviceState.blocked, IotDeviceState.statusOf(device));

        IoTDeviceInsights.IoTDeviceInsightsEdit insights = new IoTDeviceInsights.IoTDeviceInsightsEdit(new HashMap<>());
        assertNull(insights.getError());
        assertEquals(Long.valueOf(1), insights.incrementTNO());
        assertEquals(Long.valueOf(2), insights.incrementTNO());
        insights.setError(PayloadResponseContext.BLOCKED);
        assertEquals(PayloadResponseContext.BLOCKED, insights.getError());
        insights.record(new StillAliveSensor(row("RCT", 1700000000000L, StillAliveSensor.sa_bL, 3.6)));
        assertEquals(1700000000000L, insights.getRow().get("deviceInsights_lastStillAlive"));
        assertEquals(3.6, insights.getRow().get("deviceInsights_lastStillAliveBattery"));
    }

    @Test
    public void registrationAndCustomerView() {
        List<Map<String, Object>> emails = Arrays.asList(row("value", "boss@example.org"));
        IoTMainUser user = new IoTMainUser(row("_id", "u1", "customers_mainUserEmail", emails));
        IoTDevice device = new IoTDevice.IoTDeviceEdit("SN1", user);

        assertEquals("u1", device.getCompany().get("id"));
        assertEquals(emails, device.getCompany().get("value"));
        assertEquals("SN1", device.toCustomerDevice().getSerialNumber());
    }

    @Test
    public void configurationRollout() {
        Solution solution = new Solution(row("_id", "sol1", "solution_description", "desc"));
        IoTDevice device = new IoTDevice("SN1");
        device.setPendingConfiguration(solution);
        assertEquals(IotDeviceConfigUpdateState.pending, IotDeviceConfigUpdateState.configUpdateStatusOf(device));

        IoTDeviceCommand queued = new IoTDeviceCommand(row("command_tno", 3));
        IoTDeviceConfigUpdate update = new IoTDeviceConfigUpdate(device, queued);
        assertEquals("pending", update.getRow().get("deviceConfigUpdate_result"));
        assertEquals("desc", update.getSolutionPending().get("value"));
        assertEquals("SN1", ((Map<?, ?>) update.getRow().get("DSN")).get("value"));

        device.setInstalledSolution(solution);
        assertEquals("sol1", device.getSolutionInstalled().get("id"));
        assertNull(device.getSolutionPending());
        assertEquals(IotDeviceConfigUpdateState.applied, IotDeviceConfigUpdateState.configUpdateStatusOf(device));
    }

    @Test
    public void testJigIngest() {
        Map<String, String> form = new HashMap<>();
        form.put(TestJigResults.DEVICE_SERIAL, "DSN-9");
        form.put(TestJigResults.DEVICE_ID, "dev9");
        form.put(TestJigResults.JIG_TIME_STAMP, "1700000000000");
        form.put(TestJigResults.PCB_TYPE, "P1");
        form.put(TestJigResults.MASS_PROD_BATCH, "B1");
        TestJigResults jig = TestJigResults.from(form, 1700000001000L);

        IoTTestResults results = new IoTTestResults(jig);
        assertEquals("DSN-9", results.getDeviceSerial());
        assertEquals("B1", results.getMassProdBatch());
        assertEquals("P1", results.getPcbType());
        assertEquals(1700000001000L, results.getServerTimeStamp());

        IoTTestResults pointed = new IoTTestResults(jig, new Option(row("id", "p2", "value", "P2")),
                new Option(row("id", "b2", "value", "B2")));
        assertEquals("B2", pointed.getMassProdBatch());
        assertEquals("p2", pointed.getPcbTypePointer().getId());
    }

    @Test
    public void firmwareCatalogueAndModelPairing() {
        FirmwareUpload upload = new FirmwareUpload("c", "mb", 1700000000000L, "P1", "notes", "none");
        IoTFirmware firmware = new IoTFirmware(upload, new Option(row("id", "t1", "value", "F")));
        assertEquals("F", firmware.getType());
        assertEquals(Long.valueOf(1700000000000L), firmware.getTimeOfRelease());

        IoTDeviceModel model = new IoTDeviceModel(row("model_compatibleFirmware", "F", "model_pcbDescription", "2"));
        assertEquals("mid:F_mver:2_fw:c", new ModelAndFirmware(model, firmware).toString());
    }

    @Test
    public void solutionAndRuleBookAuthoring() {
        ConfigurationSchemaRF schema = new ConfigurationSchemaRF(row("_id", "s1", "configurationSchema_version", 4));
        IoTFirmware firmware = new IoTFirmware(row("_id", "fw1", "firmware_codename", "c"));
        Solution solution = new Solution(schema, firmware, "n", "id1");
        solution.setPublicationStatus(com.talrovik.inviu.ag.service.iiot.config.PropertySolutionPublication.Published);
        solution.getRow().put("solution_publicationTs", 1L);

        Map<String, Object> copy = solution.cloneData();
        assertEquals(Arrays.asList("NotPublished"), copy.get("solution_publicationStatus"));
        assertNull(copy.get("solution_publicationTs"));
        assertEquals("c", ((Map<?, ?>) copy.get("solution_mbFirmware")).get("value"));
        assertEquals(4, ((Map<?, ?>) copy.get("solution_version")).get("value"));

        JSRuleBookSchemaRF book = new JSRuleBookSchemaRF(row("jsRuleBookSchema_ruleBook", "main"));
        assertEquals("alarm -> rbk:main", new JSRule(book, "alarm").getDescription());
    }
}
