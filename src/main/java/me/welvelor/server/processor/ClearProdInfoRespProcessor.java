/*
 * Handles the gateway's reply to a clearProdInfo request by updating the shared gateway test
 * state. A 200 reply sets the QR result to WRITE_ERROR. Any other code marks the first device key
 * still in TESTING as WRITEERROR, records the code and saves it under the current user's pid.
 */
package me.welvelor.server.processor;

import java.util.List;
import java.util.stream.Collectors;

import me.welvelor.FactoryTestApplication;
import me.welvelor.db.DevPriKeyDataBase;
import me.welvelor.domain.gateway.ClearProdInfoResponse;
import me.welvelor.domain.gateway.DevicePrivateKey;
import me.welvelor.domain.gateway.GatewayTestResult;
import me.welvelor.domain.gateway.QRCodeResult;

import org.springframework.stereotype.Component;

@Component
public class ClearProdInfoRespProcessor {
    // 清除产品信息请求的返回结果
    public void processor(ClearProdInfoResponse response) {
        if (response.getCode() == 200) {// 删除成功
            FactoryTestApplication.gatewayTestInfo.setQrCodeResult(QRCodeResult.WRITE_ERROR);
        } else {// 删除失败
            // Only the first TESTING key is changed; if no key is testing, a failed reply changes
            // nothing.
            List<DevicePrivateKey> devicePrivateKeys = FactoryTestApplication.gatewayTestInfo.getDevicePrivateKeys()
                    .stream()
                    .filter(d -> d.getResult().equals(GatewayTestResult.TESTING))
                    .collect(Collectors.toList());
            if (devicePrivateKeys.size() > 0) {
                DevicePrivateKey devicePrivateKey = devicePrivateKeys.get(0);
                // 删除失败的处理
                devicePrivateKey.setCode(response.getCode());
                devicePrivateKey.setResult(GatewayTestResult.WRITEERROR);
                DevPriKeyDataBase.updateDevPriKey(
                        FactoryTestApplication.factoryInfo.getUser().getPid(),
                        devicePrivateKey);
            }
        }
    }
}
