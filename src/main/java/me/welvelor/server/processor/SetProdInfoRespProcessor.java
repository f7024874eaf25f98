/*
 * Handles the gateway's answer to setProdInfo. Only the registered session, recognised by its
 * "flag" attribute, is served; any other session is closed at once. The returned key is looked up
 * in the database under the current user's pid. If that key is still TESTING, its result and code
 * are saved and the gateway session is closed. Otherwise a clearProdInfo request asks the gateway
 * to undo the write, and the outcome arrives through ClearProdInfoRespProcessor.
 */
package me.welvelor.server.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import me.welvelor.FactoryTestApplication;
import me.welvelor.db.DevPriKeyDataBase;
import me.welvelor.domain.gateway.ClearProdInfoRequest;
import me.welvelor.domain.gateway.DevPriKey;
import me.welvelor.domain.gateway.DevicePrivateKey;
import me.welvelor.domain.gateway.GatewayTestResult;
import me.welvelor.domain.gateway.SetProdInfoResponse;
import me.welvelor.utils.IobufferUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.session.IoSession;
import org.springframework.stereotype.Component;

@Component
public class SetProdInfoRespProcessor {
    private final Log log = LogFactory.getLog(this.getClass());
    private final ObjectMapper objectMapper = new ObjectMapper();

    // 产品信息请求的返回结果
    public void processor(IoSession session, SetProdInfoResponse response) {
        if (FactoryTestApplication.session != null
                && session.getAttribute("flag") != null
                && FactoryTestApplication.session.getAttribute("flag").equals(session.getAttribute("flag"))) {

            DevPriKey devPriKey = response.getDevPriKey();
            List<DevicePrivateKey> devicePrivateKeys = DevPriKeyDataBase.queryDevPriKeyByDevTidAndProdKeyAndDevPriKey(
                    FactoryTestApplication.factoryInfo.getUser().getPid(),
                    devPriKey.getDevTid(), devPriKey.getProdKey(), devPriKey.getDevPriKey());
            // Only the first matching row is considered; an empty result or a row not in TESTING
            // leads to the clear branch.
            if (devicePrivateKeys.size() > 0 && devicePrivateKeys.get(0).getResult().equals(GatewayTestResult.TESTING)) {
                DevicePrivateKey devicePrivateKey = devicePrivateKeys.get(0);
                int code = response.getCode();
                // Only code 400 counts as failure; any other code, such as 200 or 500, is saved as
                // SUCCESS.
                if (code == 400) {
                    devicePrivateKey.setResult(GatewayTestResult.FAILURE);
                } else {
                    devicePrivateKey.setResult(GatewayTestResult.SUCCESS);
                }
                devicePrivateKey.setCode(code);
                DevPriKeyDataBase.updateDevPriKey(
                        FactoryTestApplication.factoryInfo.getUser().getPid(), devicePrivateKey);
                // Closing the gateway session runs the handler's sessionClosed, which clears
                // FactoryTestApplication.session so the next getProdInfo can register a gateway.
                FactoryTestApplication.session.closeNow();
            } else {
                ClearProdInfoRequest request = new ClearProdInfoRequest();
                request.setMsgId(0);
                request.setAction("clearProdInfo");
                try {
                    session.write(IobufferUtil.StringToIoBuffer(objectMapper.writeValueAsString(request)));
                } catch (JsonProcessingException ignore) {
                    log.error("ClearProdInfoRequest seed failure");
                }
            }
        } else {
            session.closeNow();
        }
    }
}
