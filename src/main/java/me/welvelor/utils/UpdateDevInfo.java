/*
 * Looks up a product's map key from its prodKey by scanning the entries in order.
 */
package me.welvelor.utils;

import java.util.Map;

import me.welvelor.domain.ProductInfo;

public class UpdateDevInfo {

    // 根据prodKey查找产品名
    public String getModelName(Map<String, ProductInfo> products, String prodKey) {
        for (Map.Entry<String, ProductInfo> entry : products.entrySet()) {
            // Entries with a null prodKey are skipped. With duplicates, the first match in the
            // map's iteration order wins, and no match returns null.
            if (entry.getValue().getProdKey() != null && entry.getValue().getProdKey().equals(prodKey)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
