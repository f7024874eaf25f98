/*
 * A plain mutable holder for a product command. It carries a name, an int command code, a frame
 * type, a list of field ids and a list of ProdParam entries. Both lists are stored by reference,
 * so callers share them. Nothing here checks that the two lists line up.
 */
package me.welvelor.domain;

import java.util.List;

public class ProdCmd {
    private String name;
    private int cmd;
    private int frameType;

    private List<String> fieldIds;
    private List<ProdParam> prodParamList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    public List<ProdParam> getProdParamList() {
        return prodParamList;
    }

    public void setProdParamList(List<ProdParam> prodParamList) {
        this.prodParamList = prodParamList;
    }

    public void setFieldIds(List<String> fieldIds) {
        this.fieldIds = fieldIds;
    }

    public List<String> getFieldIds() {
        return fieldIds;
    }
}
