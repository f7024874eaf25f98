/*
 * Builds a product description from a nested map; Lombok's @Data supplies accessors, equality and
 * toString.
 */
package me.welvelor.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ProductInfo implements Serializable {
    private String prodKey;
    private String productId;
    private String configType;
    private String productType;
    private Map<String, Object> configTypeParam;
    private Map<String, OTAParam> ota;
    private Map<String, Object> prodCmd;

    /**
     * prodKey is optional. productId, configType, productType and ota must be present, or a
     * NullPointerException follows. Each ota entry must itself be a map and becomes an OTAParam.
     * configTypeParam is cast without a check, and prodCmd is never set here, so it stays null.
     */
    public ProductInfo(Map<String, Object> map) {
        if (map.get("prodKey") != null) {
            this.prodKey = map.get("prodKey").toString();
        }
        this.productId = map.get("productId").toString();
        this.configType = map.get("configType").toString();
        this.productType = map.get("productType").toString();
        this.configTypeParam = (Map<String, Object>) map.get("configTypeParam");

        Map<String, OTAParam> ota = new HashMap<>();
        ((Map<String, Object>) map.get("ota")).forEach((k, v) -> {
            ota.put(k, new OTAParam((Map<String, Object>) v));
        });
        this.ota = ota;
    }
}
