/*
 * Lombok data holder for starting tests on a model. It has flags for GPIO, UART, product and OTA
 * tests, plus fields describing the OTA firmware source.
 */
package me.welvelor.vo;

import lombok.Data;

@Data
public class StartTestRequest {
    private String modelName;
    private int testFlag;
    /**
     * Boolean wrappers let an absent flag stay null, which StartTestValidator rejects.
     */
    private Boolean gpio;
    private Boolean uart;
    private Boolean product;
    private Boolean ota;
    // 产品测试参数
    private String testCase;
    // 1: 产品的OTA版本 2: 上传到binFile/的文件 3: 请求中给出的URL
    private int otaType;
    private String binVer;
    private String type;
    private String fileName;
    private String md5;
    private String binUrl;
    private long size;
}
