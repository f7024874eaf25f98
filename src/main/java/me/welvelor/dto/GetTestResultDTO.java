/*
 * Turns a submitted test-result request into a DeviceStatus and picks its status code. Request
 * fields are copied over one by one. The model name and the pass check both compare against the
 * shared FactoryTestApplication.serviceStatus.
 */
package me.welvelor.dto;

import me.welvelor.FactoryTestApplication;
import me.welvelor.domain.DeviceStatus;
import me.welvelor.domain.ServiceStatus;
import me.welvelor.vo.GetTestResultRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetTestResultDTO {
    private Log log = LogFactory.getLog(GetTestResultDTO.class);
    private DeviceStatus deviceStatus;

    public GetTestResultDTO(GetTestResultRequest getTestResultRequest) {

        ServiceStatus serviceStatus=FactoryTestApplication.serviceStatus;

        deviceStatus = new DeviceStatus();
        deviceStatus.setDevTid(getTestResultRequest.getDevTid());
        deviceStatus.setProdKey(getTestResultRequest.getProdKey());
        deviceStatus.setDisableFactoryTest(getTestResultRequest.getDisableFactoryTest());
        deviceStatus.setTestCaseSuccess(getTestResultRequest.getTestCaseSuccess());
        deviceStatus.setTestCaseFailed(getTestResultRequest.getTestCaseFailed());
        deviceStatus.setTestLog(getTestResultRequest.getTestCaseLog());
        deviceStatus.setBinVer(getTestResultRequest.getBinVer());

        // The model name is filled in only when the request's product key equals the service's;
        // otherwise it stays unset.
        if (getTestResultRequest.getProdKey().equals(FactoryTestApplication.serviceStatus.getProdKey())) {
            deviceStatus.setModelName(FactoryTestApplication.serviceStatus.getModelName());
        }

        // A pass needs three things: no failed test cases, the same product key as the service,
        // and the same disableFactoryTest flag. Example: zero failures, a matching key and both
        // flags at 1 gives status 5, while a single failed case gives 6.
        if (deviceStatus.getTestCaseFailed().size() <= 0
                && deviceStatus.getProdKey().equals(serviceStatus.getProdKey())
                && deviceStatus.getDisableFactoryTest() == serviceStatus.getDisableFactoryTest()) {
            log.info("devTid: " + getTestResultRequest.getDevTid() + " factoryTest success! with disableFactoryTest flag: " + getTestResultRequest.getDisableFactoryTest());
            // A passing device with the flag at 0 gets status 4, and any other flag value gets 5.
            if(deviceStatus.getDisableFactoryTest()==0) deviceStatus.setStatus(4);
            else deviceStatus.setStatus(5);
        } else {
            log.info("devTid: " + getTestResultRequest.getDevTid() + " factoryTest failed!");
            deviceStatus.setStatus(6);
        }
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
}
