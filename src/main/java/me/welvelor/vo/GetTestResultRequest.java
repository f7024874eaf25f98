/*
 * Lombok data holder for a device's test report: identity, firmware version, passed and failed
 * test cases, and a log.
 */
package me.welvelor.vo;

import java.util.List;

import lombok.Data;

@Data
public class GetTestResultRequest {
    private String action;
    private int msgId;
    private String devTid;
    private String prodKey;
    private String binVer;
    private int disableFactoryTest;
    private List<String> testCaseSuccess;
    private List<String> testCaseFailed;
    private String testCaseLog;
}
