package me.welvelor.domain;

import java.io.Serializable;

import lombok.Data;

@Data
public class ProdParam implements Serializable {
    private String fieldId;
    private String fieldName;
    private String dataType;
    private int dataLength;
}
