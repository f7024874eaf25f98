/*
 * Lombok data holder for a reply about one device. The short constructor sets only the message id
 * and device; the full one also fills the test setup fields.
 */
package me.welvelor.utils;

import java.util.List;

import me.welvelor.domain.OTAParam;

import lombok.Data;

@Data
public class Response {
    private int msgId;
    private String devTid;
    private String prodKey;
    private String configType;
    private String weChatId;
    private String productNumber;
    private OTAParam ota;
    private int disableFactoryTest;
    private List<String> testCase;
    private String productTestParam;

    /**
     * All other fields keep their defaults: null references and zero for disableFactoryTest.
     */
    public Response(int msgId, String devTid) {
        this.msgId = msgId;
        this.devTid = devTid;
    }

    public Response(int msgId, String devTid, String prodKey, String configType, String weChatId, String productNumber,
                    OTAParam ota, int disableFactoryTest, List<String> testCase, String productTestParam) {
        // Delegates so the id and device are assigned in one place; the remaining fields are set
        // after.
        this(msgId, devTid);
        this.prodKey = prodKey;
        this.configType = configType;
        this.weChatId = weChatId;
        this.productNumber = productNumber;
        this.ota = ota;
        this.disableFactoryTest = disableFactoryTest;
        this.testCase = testCase;
        this.productTestParam = productTestParam;
    }
}
