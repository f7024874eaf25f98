/*
 * Mutable holder for a single pid string, filled through its setter.
 */
package me.welvelor.dto;

public class GetPIDRsp {
    String pid;

    public GetPIDRsp() {
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
