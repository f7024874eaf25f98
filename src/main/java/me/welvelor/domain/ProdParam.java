/*
 * Lombok data holder describing one product field: its id, name, data type and length.
 */
package me.welvelor.domain;

import lombok.Data;

@Data
public class ProdParam {
    private String fieldId;
    private String fieldName;
    private String dataType;
    private int dataLength;
}
