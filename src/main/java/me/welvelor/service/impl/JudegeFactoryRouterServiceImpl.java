/*
 * Authenticates a device by a shared code and, on success, records it and answers with a minimal
 * Response; the record goes through DeviceTestService.updateDevInfo.
 */
package me.welvelor.service.impl;

import me.welvelor.dto.GetAuthenticationDTO;
import me.welvelor.service.DeviceTestService;
import me.welvelor.service.JudgeIsFactoryRouterService;
import me.welvelor.utils.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class JudegeFactoryRouterServiceImpl implements JudgeIsFactoryRouterService {
    private final Log log = LogFactory.getLog(JudegeFactoryRouterServiceImpl.class);

    private DeviceTestService deviceTestService;

    private Environment environment;

    @Autowired
    public JudegeFactoryRouterServiceImpl(DeviceTestService deviceTestService, Environment environment) {
        this.deviceTestService = deviceTestService;
        this.environment = environment;
    }

    @Override
    public Response isDevice(String devTid, int msgId, String code) {
        // devTid must be non-blank and the code must equal the factory.device.code property; if
        // that property is unset, getProperty gives null and every code is rejected.
        if ((StringUtils.isNotBlank(devTid)) && code.equals(environment.getProperty("factory.device.code"))) {
            // Status 0 keeps whatever status GetAuthenticationDTO set.
            deviceTestService.updateDevInfo((new GetAuthenticationDTO(devTid)).getDeviceStatus(), 0);
            log.info("devTid: " + devTid + " access the authentication!");
            return new Response(msgId, devTid);
        } else {
            log.info("devTid: " + devTid + " do not access the authentication!");
            // null tells the caller the device was rejected and nothing was recorded.
            return null;
        }
    }
}
