/*
 * Lombok data holder pairing a user with products keyed by string.
 */
package me.welvelor.domain;

import java.util.Map;

import lombok.Data;

@Data
public class FactoryInfo {
    private User user;
    private Map<String, ProductInfo> product;
}
