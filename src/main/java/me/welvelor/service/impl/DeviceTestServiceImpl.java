/*
 * Serves factory-test requests from devices and prepares the test round they are served from.
 * startTest builds a ServiceStatus from a request and the product data loaded by getFactoryInfo,
 * then publishes it in the static FactoryTestApplication.serviceStatus. getTestInfo and getResult
 * read that shared state to answer devices, and each of them records the device through
 * updateDevInfo. updateDevInfo reads the user pid and products from
 * FactoryTestApplication.factoryInfo, so a login that filled that object must come before test
 * rounds are started or devices are recorded.
 */
package me.welvelor.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.welvelor.FactoryTestApplication;
import me.welvelor.db.DataBase;
import me.welvelor.domain.DeviceStatus;
import me.welvelor.domain.OTAParam;
import me.welvelor.domain.ProdCmd;
import me.welvelor.domain.ProdParam;
import me.welvelor.domain.ProductInfo;
import me.welvelor.domain.ServiceStatus;
import me.welvelor.dto.GetFactoryTestInfoDTO;
import me.welvelor.dto.GetTestResultDTO;
import me.welvelor.service.DeviceTestService;
import me.welvelor.utils.GetValue;
import me.welvelor.utils.Response;
import me.welvelor.utils.UpdateDevInfo;
import me.welvelor.vo.GetTestResultRequest;
import me.welvelor.vo.StartTestRequest;
import me.welvelor.vo.StartTestValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class DeviceTestServiceImpl implements DeviceTestService {
    private Log log = LogFactory.getLog(DeviceTestServiceImpl.class);

    @Autowired
    RestTemplate restTemplate;
    @Autowired
    Environment environment;

    @Override
    public Response getTestInfo(String devTid, String binVer, String binType, int msgId) {
        // Both devTid and binVer must be non-empty; otherwise nothing is recorded and null is
        // returned.
        if (!devTid.equals("") && !binVer.equals("")) {
            ServiceStatus serviceStatus = FactoryTestApplication.serviceStatus;
            // OTA is offered only when the current round has OTA params with a non-blank version;
            // otherwise the device goes straight to the test-case answer.
            if (serviceStatus.getOta() != null) {
                if (StringUtils.isNotBlank(serviceStatus.getOta().getBinVer())) {
                    // Upgrade when the version differs, or when it matches but the bin type does
                    // not. Example: configured version 1.2 type A; a device on 1.2 type B gets the
                    // OTA answer, while a device on 1.2 type A falls through to testing.
                    if (!binVer.equals(serviceStatus.getOta().getBinVer()) ||
                            (binVer.equals(serviceStatus.getOta().getBinVer()) && !binType.equals(serviceStatus.getOta().getBinType()))) {
                        // Status 2 is applied only if the DeviceStatus built from the request
                        // still has status 0, since updateDevInfo keeps any nonzero status.
                        updateDevInfo((new GetFactoryTestInfoDTO(devTid, binVer, binType, serviceStatus.getModelName())).getDeviceStatus(), 2);
                        log.info("device:" + devTid + " get OTAParam info!Version:" + binVer + " -> " + serviceStatus.getOta().getBinVer());
                        // The OTA answer carries the OTA params and 0 where the test answers put
                        // the disable-factory-test flag, with no test cases and no product-test
                        // params.
                        return new Response(msgId, devTid, serviceStatus.getProdKey(), serviceStatus.getConfigType(),
                                serviceStatus.getWeChatId(), serviceStatus.getProductNumber(), serviceStatus.getOta(), 0, null, null);
                    }
                }
            }
            // Product-test params are sent only when the round's test cases include productTest,
            // which startTest adds only if uart was off and product was on.
            if (serviceStatus.getTestCase().contains("productTest")) {
                updateDevInfo((new GetFactoryTestInfoDTO(devTid, binVer, binType, serviceStatus.getModelName())).getDeviceStatus(), 3);
                log.info("device:" + devTid + " get test info! with productTest.");
                return new Response(msgId, devTid, serviceStatus.getProdKey(), serviceStatus.getConfigType(),
                        serviceStatus.getWeChatId(), serviceStatus.getProductNumber(), null,
                        serviceStatus.getDisableFactoryTest(), serviceStatus.getTestCase(), serviceStatus.getProductTestParam());
            }
            // Same recording as the productTest branch with status 3, but the answer leaves the
            // product-test params null.
            updateDevInfo((new GetFactoryTestInfoDTO(devTid, binVer, binType, serviceStatus.getModelName())).getDeviceStatus(), 3);
            log.info("device:" + devTid + " get test info! without productTest");
            return new Response(msgId, devTid, serviceStatus.getProdKey(), serviceStatus.getConfigType(),
                    serviceStatus.getWeChatId(), serviceStatus.getProductNumber(), null,
                    serviceStatus.getDisableFactoryTest(), serviceStatus.getTestCase(), null);
        }
        return null;
    }

    @Override
    public Response getResult(GetTestResultRequest getTestResultRequest) {
        ServiceStatus serviceStatus = FactoryTestApplication.serviceStatus;
        // Only the postTestResult action is handled; any other action gets null and the device is
        // not recorded.
        if (!getTestResultRequest.getAction().equals("postTestResult")) {
            return null;
        }
        log.info("devTid: " + getTestResultRequest.getDevTid() + " factoryTest completed!");
        // Status 0 is passed, so whatever status GetTestResultDTO set is written unchanged.
        updateDevInfo((new GetTestResultDTO(getTestResultRequest)).getDeviceStatus(), 0);

        // Product fields come from the current round, but the disable-factory-test flag is echoed
        // from the device's own request.
        return new Response(getTestResultRequest.getMsgId(), getTestResultRequest.getDevTid(), serviceStatus.getProdKey(),
                serviceStatus.getConfigType(), serviceStatus.getWeChatId(), serviceStatus.getProductNumber(),
                null, getTestResultRequest.getDisableFactoryTest(), null, null);
    }

    @Override
    public void updateDevInfo(DeviceStatus deviceStatus, int status) {
        UpdateDevInfo updateDevInfo = new UpdateDevInfo();
        // The passed DeviceStatus is modified in place: a missing model name is looked up by its
        // prodKey among the logged-in user's products.
        if (deviceStatus.getModelName() == null) {
            deviceStatus.setModelName(updateDevInfo.getModelName(FactoryTestApplication.factoryInfo.getProduct(), deviceStatus.getProdKey()));
        }
        // The status argument is only a fallback: it replaces a status of 0, so a caller that
        // already set a status keeps it.
        if (deviceStatus.getStatus() == 0) {
            deviceStatus.setStatus(status);
        }
        // Rows are stored under the logged-in user's pid, so factoryInfo must already hold a user.
        DataBase.update(FactoryTestApplication.factoryInfo.getUser().getPid(), deviceStatus);
    }

    @Override
    public Map<String, ProductInfo> getFactoryInfo(Map<String, Object> jsonMap, String token) {
        try {
            Map<String, ProductInfo> resultMap = new HashMap<>();
            ObjectMapper objectMapper = new ObjectMapper();
            // Each entry maps a key to a raw product map; the result keeps the same keys with
            // fully built ProductInfo values.
            for (Map.Entry<String, Object> productInfo : jsonMap.entrySet()) {
                Map<String, Object> productInfoMap = (Map<String, Object>) productInfo.getValue();
                ProductInfo product = new ProductInfo(productInfoMap);
                HttpHeaders headers = new HttpHeaders();
                headers.set("Authorization", "Bearer " + token);
                HttpEntity entity = new HttpEntity(headers);
                // One GET per product, authorised with the caller's bearer token, fetches the
                // protocol design from the configured console URL.
                HttpEntity<String> response = restTemplate.exchange(environment.getProperty("hekr.console.url") + "/api/v1/product/" + product.getProductId() + "/protocolModuleDesign",
                        HttpMethod.GET, entity, String.class);
                Map<String, Object> protocolModule = objectMapper.readValue(response.getBody(), Map.class);
                // A TRANSPARENT48 work mode changes the frame-type codes used for every command of
                // this product.
                boolean is48Transparent = protocolModule.get("workModeType").equals("TRANSPARENT48");
                // fieldMap maps each fieldId to its parameter definition; the commands below refer
                // to fields only by id.
                Map<String, ProdParam> prodParam = objectMapper.convertValue(protocolModule.get("fieldMap"), new TypeReference<Map<String, ProdParam>>() {
                });
                List<Map<String, Object>> protocolList = (List<Map<String, Object>>) protocolModule.get("protocolList");

                Map<String, Object> prodCmdMap = new HashMap<>();
                protocolList.forEach(protocol -> {
                    ProdCmd prodCmd = new ProdCmd();
                    prodCmd.setName((String) protocol.get("cmdTag"));
                    prodCmd.setCmd((Integer) protocol.get("cmdId"));
                    boolean isUp = protocol.get("frameType").equals("UP");
                    // Frame-type codes: UP gives 9 in TRANSPARENT48 mode and 1 otherwise; any
                    // other frameType gives 7 or 2 respectively.
                    prodCmd.setFrameType(is48Transparent ? (isUp ? 9 : 7) : (isUp ? 1 : 2));
                    List<Map<String, Object>> fields = objectMapper.convertValue(protocol.get("fields"), new TypeReference<List<Map<String, Object>>>() {
                    });
                    // fieldIds keep the order of the protocol's fields list, which fixes the order
                    // of prodParamList below.
                    List<String> fieldIds = fields.stream().map(it -> (String) it.get("fieldId")).collect(Collectors.toList());
                    prodCmd.setFieldIds(fieldIds);
                    // Commands are keyed by cmdTag, so a later protocol with the same tag replaces
                    // an earlier one.
                    prodCmdMap.put(prodCmd.getName(), prodCmd);
                });
                product.setProdCmd(prodCmdMap);
                // Second pass: each command's fieldIds are resolved against fieldMap into
                // ProdParam objects in the same order; a fieldId absent from fieldMap yields a
                // null element.
                for (Map.Entry prodCmdEntry : product.getProdCmd().entrySet()) {
                    List<ProdParam> prodParamList = new LinkedList<>();
                    ProdCmd prodCmd = (ProdCmd) prodCmdEntry.getValue();
                    for (String fieldId : prodCmd.getFieldIds()) {
                        ProdParam param = prodParam.get(fieldId);
                        prodParamList.add(param);
                    }
                    prodCmd.setProdParamList(prodParamList);
                    product.getProdCmd().put(prodCmdEntry.getKey().toString(), prodCmd);
                }
                resultMap.put(productInfo.getKey(), product);
            }
            return resultMap;
        } catch (Exception e) {
            // A failure on any product discards the whole result; callers see null, which
            // userLogin reports as noInfo.
            log.warn("get product fail:" + e);
            return null;
        }
    }

    @Override
    public boolean startTest(StartTestRequest startTestRequest) {
        // An invalid request returns false and leaves the running round untouched.
        if (StartTestValidator.isValidate(startTestRequest)) {
            try {
                // The new round is built in a fresh object and published only at the end, so a
                // failure midway leaves the previous round in place until the catch block resets
                // it.
                ServiceStatus serviceStatus = new ServiceStatus();
                Map<String, ProductInfo> factoryMap = FactoryTestApplication.factoryInfo.getProduct();
                // An unknown model name gives null here, and the next call then throws into the
                // catch block, which resets the round and returns false.
                ProductInfo productInfo = factoryMap.get(startTestRequest.getModelName());
                serviceStatus.setModelName(startTestRequest.getModelName());
                serviceStatus.setProdKey(productInfo.getProdKey());
                serviceStatus.setConfigType(productInfo.getConfigType());
                Map<String, Object> configTypeParam = productInfo.getConfigTypeParam();
                // A missing weChatId or productNumber in the product's config params becomes an
                // empty string rather than null.
                serviceStatus.setWeChatId(configTypeParam.get("weChatId") != null ? configTypeParam.get("weChatId").toString() : "");
                serviceStatus.setProductNumber(configTypeParam.get("productNumber") != null ?configTypeParam.get("productNumber").toString() : "" );
                serviceStatus.setDisableFactoryTest(startTestRequest.getTestFlag());

                List<String> testCase = new LinkedList<>();
                // gpio is independent, while uart and productTest exclude each other with uart
                // taking precedence. Example: gpio on, uart off, product on gives [gpio,
                // productTest]; with uart also on it gives [gpio, uart] and no product-test
                // params.
                if(startTestRequest.getGpio()) {
                    testCase.add("gpio");
                }
                if(startTestRequest.getUart()) {
                    testCase.add("uart");
                }else if(startTestRequest.getProduct()){
                    testCase.add("productTest");
                    serviceStatus.setProductTestParam(startTestRequest.getTestCase());
                }
                serviceStatus.setTestCase(testCase);

                if(startTestRequest.getOta()){
                    OTAParam binInfo = new OTAParam();
                    // otaType selects where the firmware details come from: 1 is a version already
                    // listed for the product, 2 is a file uploaded to the local binFile folder, 3
                    // is values given in the request.
                    switch (startTestRequest.getOtaType()) {
                        case 1:{
                            // Looked up by binVer in the product's OTA map; a version not listed
                            // there leaves the OTA params null, and getTestInfo then offers no
                            // OTA.
                            binInfo = productInfo.getOta().get(startTestRequest.getBinVer());
                            break;
                        }
                        case 2:{
                            String binFileName = startTestRequest.getFileName();
                            // only plain file names, no directory parts
                            if (binFileName != null && !new File(binFileName).getName().equals(binFileName)) return false;
                            // The name was checked above to have no directory part, so the path
                            // stays inside binFile.
                            File file = new File("binFile//" + binFileName);
                            // A missing file rejects the request before any shared state changes.
                            if (!file.exists()) return false;
                            serviceStatus.setFileName(startTestRequest.getFileName());
                            // MD5 and size are computed from the stored file, and the download URL
                            // comes from the factory.bin.url property.
                            binInfo.setMD5(GetValue.getMd5ByFile(file));
                            binInfo.setSize(file.length());
                            binInfo.setBinUrl(environment.getProperty("factory.bin.url"));
                            binInfo.setBinVer(startTestRequest.getBinVer());
                            binInfo.setBinType(startTestRequest.getType());
                            System.gc();
                            break;
                        }
                        case 3:{
                            binInfo.setMD5(startTestRequest.getMd5());
                            binInfo.setBinType(startTestRequest.getType());
                            binInfo.setBinVer(startTestRequest.getBinVer());
                            binInfo.setBinUrl(startTestRequest.getBinUrl());
                            binInfo.setSize(startTestRequest.getSize());
                            break;
                        }
                        default:
                            // An unknown otaType is rejected without changing the running round.
                            return false;
                    }
                    serviceStatus.setOta(binInfo);
                }
                log.info(serviceStatus.toString());
                // The new round replaces the previous one as a whole, and the service is marked as
                // working.
                FactoryTestApplication.serviceStatus = serviceStatus;
                FactoryTestApplication.isServiceWork = true;
                return true;
            }catch (Exception e){
                log.error(e.getMessage());
                // On any failure the service is marked as not working and the round is reset to an
                // empty ServiceStatus, so devices no longer get the previous round's settings.
                FactoryTestApplication.isServiceWork = false;
                FactoryTestApplication.serviceStatus = new ServiceStatus();
                return false;
            }
        }else{
            return false;
        }
    }
}
