/*
 * Holds an over-the-air update descriptor; Lombok's @Data generates its accessors, equality and
 * toString.
 */
package me.welvelor.domain;

import java.util.Map;

import lombok.Data;

@Data
public class OTAParam {
    private String MD5;
    private long size;
    private String binUrl;
    private String binVer;
    private String binType;

    public OTAParam(){}

    /**
     * A missing key throws NullPointerException. size is parsed from its string form, so both 1024
     * and "1024" work.
     */
    public OTAParam(Map<String, Object> map) {
        this.MD5 = map.get("md5").toString();
        this.size = Long.parseLong(map.get("size").toString());
        this.binUrl = map.get("binUrl").toString();
        this.binVer = map.get("binVer").toString();
        this.binType = map.get("binType").toString();
    }
}
