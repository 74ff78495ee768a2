/*
 * Holds a device model and a firmware as a pair; toString joins the model type, model version and
 * firmware codename into one label.
 */
package com.talrovik.inviu.ag.service.iiot;

/**
 * Pairs a device model with a firmware.
 */

public class ModelAndFirmware {
   
    IoTDeviceModel deviceModel;
    
    IoTFirmware fw;


    public ModelAndFirmware( IoTDeviceModel dm,   IoTFirmware fw ) {
        this.deviceModel = dm;
        this.fw = fw;
    }

    public IoTDeviceModel getDeviceModel() {
        return deviceModel;
    }

    public IoTFirmware getFw() {
        return fw;
    }
    
    @Override
    public String toString() {
        // For model type T, version V and codename C the result is "mid:T_mver:V_fw:C".
        return new StringBuffer()
           .append( "mid:" + this.deviceModel.getModelType() )
           .append( "_" )
           .append( "mver:" + this.deviceModel.getModelVersion() )
           .append( "_" )
           .append( "fw:" + this.fw.getCodename())
           .toString();
    }

}
