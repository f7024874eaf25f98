/*
 * Wraps a new DeviceStatus holding only the given devTid and a status of 1, which callers read
 * back through the getter or replace through the setter.
 */
package me.welvelor.dto;

import me.welvelor.domain.DeviceStatus;

public class GetAuthenticationDTO {
    private DeviceStatus deviceStatus;

    public GetAuthenticationDTO(String devTid) {
        deviceStatus = new DeviceStatus();
        deviceStatus.setDevTid(devTid);
        deviceStatus.setStatus(1);
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
}
