/*
 * Exposes one endpoint where a device asks for factory-test authentication by devTid, msgId and
 * code. The check is delegated to JudgeIsFactoryRouterService.isDevice, whose Response is returned
 * as is, and a null result is answered with an ErrorResponse.
 */
package me.welvelor.controller.device;

import me.welvelor.service.JudgeIsFactoryRouterService;
import me.welvelor.utils.ErrorResponse;
import me.welvelor.utils.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class JudgeIsFactoryTestController {

    private final JudgeIsFactoryRouterService judgeIsFactoryRouterService;

    private Log log = LogFactory.getLog(JudgeIsFactoryTestController.class);

    @Autowired
    public JudgeIsFactoryTestController(JudgeIsFactoryRouterService judgeIsFactoryRouterService) {
        this.judgeIsFactoryRouterService = judgeIsFactoryRouterService;
    }

    @RequestMapping(value = "/factoryTest/getAuthentication", method = RequestMethod.GET)
    public Object getAuthentication(@RequestParam String devTid, @RequestParam int msgId, @RequestParam String code) {
        // A null return means the device was not granted authentication.
        Response response = judgeIsFactoryRouterService.isDevice(devTid, msgId, code);
        if (response != null) {
            log.info("devTid: " + devTid + " get the authentication!");
            return response;
        } else {
            log.info("devTid: " + devTid + " failed to get the authentication!");
            return new ErrorResponse();
        }
    }
}
