/*
 * Turns a scanned QR payload into a setProdInfo command for the registered gateway. It cuts out
 * the devTid and finds its entry among the loaded device private keys. An unfinished key is marked
 * TESTING, saved, and sent to FactoryTestApplication.session. Scans that send nothing are reported
 * through gatewayTestInfo's QR code result.
 */
package me.welvelor.server.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import me.welvelor.FactoryTestApplication;
import me.welvelor.db.DevPriKeyDataBase;
import me.welvelor.domain.gateway.DevPriKey;
import me.welvelor.domain.gateway.DevicePrivateKey;
import me.welvelor.domain.gateway.GatewayTestResult;
import me.welvelor.domain.gateway.QRCodeResult;
import me.welvelor.domain.gateway.SetProdInfoRequest;
import me.welvelor.utils.IobufferUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class SetProdInfoProcessor {
    private final Log log = LogFactory.getLog(this.getClass());
    private final ObjectMapper objectMapper = new ObjectMapper();

    // 根据扫到的二维码下发产品信息
    public void processor(String qrCode) {
        // With no registered gateway session, the scan is dropped and no QR result is set.
        if (FactoryTestApplication.session != null) {
            String devTid = null;
            try {
                String start = "vgdecoderesult=";
                String end = "&&devicenumber=";
                // If the end marker is missing, indexOf returns -1 and substring throws, which the
                // catch reports as FAILURE.
                String code = qrCode.substring(qrCode.indexOf(start) + start.length(), qrCode.indexOf(end));
                // After the fixed prefix is removed, the devTid is the value of the first
                // "&"-separated pair. Example: "devTid=ABC&x=1" gives "ABC", and a pair without
                // "=" throws and is reported as FAILURE.
                devTid = code.replace("http://www.devicecloud.example?action=bind&", "").split("&")[0].split("=")[1];
            } catch (Exception e) {
                log.error("This is a mistake to qr code ：" + qrCode);
                FactoryTestApplication.gatewayTestInfo.setQrCodeResult(QRCodeResult.FAILURE);
            }
            if (devTid != null) {
                final String finalDevTid = devTid;
                List<DevicePrivateKey> devicePrivateKeys = FactoryTestApplication.gatewayTestInfo
                        .getDevicePrivateKeys().stream().filter(d -> d.getDevTid().equals(finalDevTid))
                        .collect(Collectors.toList());
                if (devicePrivateKeys.size() > 0) {
                    DevicePrivateKey devicePrivateKey = devicePrivateKeys.get(0);
                    // Keys already at SUCCESS or WRITEERROR are reported as REPEAT. A key in any
                    // other state, TESTING included, is sent again.
                    if (Arrays.asList(GatewayTestResult.SUCCESS, GatewayTestResult.WRITEERROR).
                            contains(devicePrivateKey.getResult())) {
                        FactoryTestApplication.gatewayTestInfo.setQrCodeResult(QRCodeResult.REPEAT);
                    } else {
                        SetProdInfoRequest request = new SetProdInfoRequest();
                        request.setMsgId(0);
                        request.setAction("setProdInfo");
                        request.setParams(new DevPriKey(devicePrivateKey));
                        try {
                            // The key is marked TESTING and saved before the command is written,
                            // so both response processors can find it by that state when the
                            // gateway answers.
                            devicePrivateKey.setResult(GatewayTestResult.TESTING);
                            DevPriKeyDataBase.updateDevPriKey(
                                    FactoryTestApplication.factoryInfo.getUser().getPid(),
                                    devicePrivateKey);
                            FactoryTestApplication.session.write(IobufferUtil.StringToIoBuffer(objectMapper.writeValueAsString(request)));
                        } catch (JsonProcessingException ignore) {
                            log.error("SetProdInfoProcessor fail");
                        }
                    }
                } else {
                    // A devTid absent from the loaded keys is reported as NONEXISTENCE.
                    FactoryTestApplication.gatewayTestInfo.setQrCodeResult(QRCodeResult.NONEXISTENCE);
                }
            }
        }
    }
}
