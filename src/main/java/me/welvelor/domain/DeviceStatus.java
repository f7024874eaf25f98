package me.welvelor.domain;

import java.util.List;

import lombok.Data;

@Data
public class DeviceStatus {
    private String devTid;
    private String prodKey;
    private String modelName;
    // history.binVer is NOT NULL
    private String binVer = "";
    private String binType;
    // 0: not set yet, updateDevInfo sets it
    private int status;
    private int disableFactoryTest;
    private List<String> testCaseSuccess;
    private List<String> testCaseFailed;
    private String testLog;
}
