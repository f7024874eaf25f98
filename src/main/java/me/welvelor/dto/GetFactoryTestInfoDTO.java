/*
 * Builds a DeviceStatus from the device's tid, firmware version, bin type and model name. The
 * product key comes from the shared FactoryTestApplication.serviceStatus, not from the caller.
 */
package me.welvelor.dto;

import me.welvelor.FactoryTestApplication;
import me.welvelor.domain.DeviceStatus;

public class GetFactoryTestInfoDTO {
    private DeviceStatus deviceStatus;

    public GetFactoryTestInfoDTO(String devTid, String binVer, String binType, String modelName) {
        deviceStatus = new DeviceStatus();
        deviceStatus.setDevTid(devTid);
        deviceStatus.setBinVer(binVer);
        deviceStatus.setModelName(modelName);
        deviceStatus.setProdKey(FactoryTestApplication.serviceStatus.getProdKey());

        // A null binType is stored as an empty string, so the constructed status never holds null
        // there.
        if(binType==null) deviceStatus.setBinType("");
        else deviceStatus.setBinType(binType);
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
}
