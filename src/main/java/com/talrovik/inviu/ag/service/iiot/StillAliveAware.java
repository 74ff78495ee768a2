package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;

/**
 * A record that keeps the last still-alive reading of a device.
 */
public interface StillAliveAware {

    void record(StillAliveSensor stillAlive);
}
