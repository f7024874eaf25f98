/*
 * Serves the gateway test screen. It lists device batches from the remote console, loads device
 * private keys for a product key and batch, starts and stops a test, and reports results. Keys
 * come from the local DevPriKeyDataBase first; the remote console is called only when none are
 * stored, and whatever it returns is saved. Start, stop and result polling all read and write the
 * shared static FactoryTestApplication.gatewayTestInfo. A test must be stopped before another can
 * start. Except for the batch list and stop, each endpoint first needs a logged-in user whose
 * token matches; otherwise it returns "notLogin" or "noPower".
 */
package me.welvelor.controller.device;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.welvelor.FactoryTestApplication;
import me.welvelor.db.DevPriKeyDataBase;
import me.welvelor.domain.gateway.DevicePrivateKey;
import me.welvelor.domain.gateway.GatewayTestInfo;
import me.welvelor.domain.gateway.GatewayTestResult;
import me.welvelor.domain.gateway.QRCodeResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class GatewayTestController {

    /**
     * Sends both remote console requests: the batch list and the key fallback in getDevPriKey.
     */
    private final RestTemplate restTemplate;

    /**
     * Supplies the console base URL from the "hekr.console.url" property, which is prefixed to
     * every remote path.
     */
    private final Environment environment;

    @Autowired
    public GatewayTestController(RestTemplate restTemplate, Environment environment) {

        this.restTemplate = restTemplate;
        this.environment = environment;
    }

    /**
     * Does not consult the stored login; the caller's token is only forwarded as a bearer token to
     * the console.
     */
    @RequestMapping(value = "/getDeviceBatch", method = RequestMethod.GET)
    public List getDeviceBatch(@RequestParam("productId") String productId,
                                      @RequestParam("token") String token) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + token);
        HttpEntity entity = new HttpEntity(headers);
        final ResponseEntity<String> response = restTemplate.exchange(
                environment.getProperty("hekr.console.url") + "/api/v1/product/" + productId + "/devPriKey/batch",
                HttpMethod.GET, entity, String.class);
        // The JSON body is parsed into an untyped List, so objects become maps, and it is returned
        // as is.
        return objectMapper.readValue(response.getBody(), List.class);
    }

    @RequestMapping(value = "/getDevicePrivateKey", method = RequestMethod.GET)
    public Object getDevicePrivateKeyByBatch(@RequestParam("prodKey") String prodKey,
                                      @RequestParam("batch") String batch,
                                      @RequestParam("token") String token) throws IOException {
        // The null check must come first, because the token comparison below dereferences the
        // user.
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }
        return getDevPriKey(prodKey, batch, token);
    }

    @RequestMapping(value = "/startGatewayTest", method = RequestMethod.POST)
    public String startGatewayTest(@RequestParam("prodKey") String prodKey,
                                      @RequestParam("batch") String batch,
                                      @RequestParam("token") String token) throws IOException {
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }
        // Only one test can run at a time; a second start while the flag is set returns "error"
        // without reloading keys.
        if(FactoryTestApplication.gatewayTestInfo.isGatewayTest()) {
            return "error";
        }
        FactoryTestApplication.gatewayTestInfo.setGatewayTest(true);
        // Stores the sorted key list in shared state, where the running test and later result
        // polls can read it.
        FactoryTestApplication.gatewayTestInfo.setDevicePrivateKeys(getDevPriKey(prodKey, batch, token));
        return "success";
    }


    @RequestMapping(value = "/stopGatewayTest", method = RequestMethod.POST)
    public String stopGatewayTest() throws IOException {
        // Clears the test flag, drops the shared session and resets the session indicator, with no
        // token check.
        FactoryTestApplication.gatewayTestInfo.setGatewayTest(false);
        FactoryTestApplication.session = null;
        FactoryTestApplication.gatewayTestInfo.setSession(false);
        return "success";
    }

    @RequestMapping(value = "/getGatewayTestResult", method = RequestMethod.GET)
    public Object getGatewayTestResult(@RequestParam("prodKey") String prodKey,
                                           @RequestParam("batch") String batch,
                                           @RequestParam("token") String token) throws IOException {
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }
        // Reloads the keys, usually from the database, so the snapshot shows the latest stored
        // per-device results.
        FactoryTestApplication.gatewayTestInfo.setDevicePrivateKeys(getDevPriKey(prodKey, batch, token));
        // The copy is taken before the resets below, so this caller sees the QR code and session
        // values as they stood at poll time.
        GatewayTestInfo gatewayTestInfo = new GatewayTestInfo(FactoryTestApplication.gatewayTestInfo);
        // One-shot signals: a non-NORMAL QR result or a set session flag reaches this poll, and
        // the next poll sees NORMAL and false.
        if(!gatewayTestInfo.getQrCodeResult().equals(QRCodeResult.NORMAL)) FactoryTestApplication.gatewayTestInfo.setQrCodeResult(QRCodeResult.NORMAL);
        if(gatewayTestInfo.isSession()) FactoryTestApplication.gatewayTestInfo.setSession(false);
        return gatewayTestInfo;
    }


    /**
     * Lookup is keyed by the logged-in user's pid plus batch and prodKey, so the caller must
     * already have checked that a user exists.
     */
    private List<DevicePrivateKey> getDevPriKey(String prodKey, String batch, String token) throws IOException {
        String pid = FactoryTestApplication.factoryInfo.getUser().getPid();
        List<DevicePrivateKey> devicePrivateKeyList = DevPriKeyDataBase.queryDevPriKeyByBatchAndProdKey(pid, batch, prodKey);
        if(devicePrivateKeyList.size() <= 0) {
            ObjectMapper objectMapper = new ObjectMapper();
            HttpHeaders headers = new HttpHeaders();
            headers.set("Authorization", "Bearer " + token);
            HttpEntity entity = new HttpEntity(headers);
            final ResponseEntity<String> response = restTemplate.exchange(
                    environment.getProperty("hekr.console.url") + "/external/getDevPriKey?prodKey="
                            + prodKey + "&batch=" + batch,
                    HttpMethod.GET, entity, String.class);
            // Each element must carry all six fields; a missing one throws NullPointerException at
            // toString, and a non-integer serial throws ClassCastException.
            List<Map<String, Object>> devicePrivateKeys = objectMapper.readValue(response.getBody(), List.class);
            devicePrivateKeyList = devicePrivateKeys.stream().map(devicePrivateKey -> {
                DevicePrivateKey devPriKey = new DevicePrivateKey();
                devPriKey.setBatch(devicePrivateKey.get("batch").toString());
                devPriKey.setSerial((Integer) devicePrivateKey.get("serial"));
                devPriKey.setDevPriKey(devicePrivateKey.get("devPriKey").toString());
                devPriKey.setDevTid(devicePrivateKey.get("devTid").toString());
                devPriKey.setProdKey(devicePrivateKey.get("prodKey").toString());
                devPriKey.setBindKey(devicePrivateKey.get("bindKey").toString());
                // Newly fetched keys start untested with code 0.
                devPriKey.setResult(GatewayTestResult.NO_TEST);
                devPriKey.setCode(0);
                return devPriKey;
            }).collect(Collectors.toList());
            // Each key is saved under the pid, so the next call for this batch is answered from
            // the database.
            devicePrivateKeyList.forEach(devicePrivateKey -> {
                DevPriKeyDataBase.updateDevPriKey(pid, devicePrivateKey);
            });
        }

        // Sorts by the declaration position of each key's GatewayTestResult; the sort is stable,
        // so keys with equal results keep their fetched order.
        return devicePrivateKeyList.stream().sorted(Comparator.comparingInt(d -> d.getResult().ordinal())).collect(Collectors.toList());
    }

}
