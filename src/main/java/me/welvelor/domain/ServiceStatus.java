/*
 * A mutable bean describing a product's service setup, including model and product key, config
 * type, a WeChat id, product number, a factory-test switch, test cases, an OTA descriptor, a test
 * parameter string and a file name. toString renders the whole object as JSON through Jackson
 * instead of listing fields by hand, so every getter-exposed property appears in the output.
 * testCase and ota are stored by reference without copying.
 */
package me.welvelor.domain;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class ServiceStatus {
    private String modelName;
    private String prodKey;
    private String configType;
    private String weChatId;
    private String productNumber;
    private int disableFactoryTest;
    private List<String> testCase;
    private OTAParam ota;
    private String productTestParam;

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getProdKey() {
        return prodKey;
    }

    public void setProdKey(String prodKey) {
        this.prodKey = prodKey;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getWeChatId() {
        return weChatId;
    }

    public void setWeChatId(String weChatId) {
        this.weChatId = weChatId;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public int getDisableFactoryTest() {
        return disableFactoryTest;
    }

    public void setDisableFactoryTest(int disableFactoryTest) {
        this.disableFactoryTest = disableFactoryTest;
    }

    public List<String> getTestCase() {
        return testCase;
    }

    public void setTestCase(List<String> testCase) {
        this.testCase = testCase;
    }

    public OTAParam getOta() {
        return ota;
    }

    public void setOta(OTAParam ota) {
        this.ota = ota;
    }

    public String getProductTestParam() {
        return productTestParam;
    }

    public void setProductTestParam(String productTestParam) {
        this.productTestParam = productTestParam;
    }

    /**
     * A new ObjectMapper is built on each call. Jackson finds properties through the public
     * getters, so fileName and the nested ota fields are included. A property added later needs a
     * getter to appear.
     */
    @Override
    public String toString() {
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsString(this);
        }catch (Exception exception){
            // On a serialization failure, the returned string is the exception message rather than
            // JSON, so callers that parse toString output must handle non-JSON text.
            return exception.getMessage();
        }
    }
}
