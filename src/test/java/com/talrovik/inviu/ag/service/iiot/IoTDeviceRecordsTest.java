/*
 * Walks a device through one configuration rollout. Setting a pending solution puts the device in
 * the pending state. An update record built from the device and a queued command then carries the
 * pending result, the solution description and the serial number. Installing the same solution
 * sets the installed reference, clears the pending one and puts the device in the applied state.
 */
package com.talrovik.inviu.ag.service.iiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrovik.inviu.ag.service.iiot.config.Solution;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;


public class IoTDeviceRecordsTest {

    /**
     * Takes alternating key and value arguments; keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> row(Object... keyValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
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
        // DSN is stored as a map whose "value" entry is the serial number.
        assertEquals("SN1", ((Map<?, ?>) update.getRow().get("DSN")).get("value"));

        // Installing clears the pending solution, so the state becomes applied.
        device.setInstalledSolution(solution);
        assertEquals("sol1", device.getSolutionInstalled().get("id"));
        assertNull(device.getSolutionPending());
        assertEquals(IotDeviceConfigUpdateState.applied, IotDeviceConfigUpdateState.configUpdateStatusOf(device));
    }
}
