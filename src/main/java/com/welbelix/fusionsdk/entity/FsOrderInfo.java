package com.welbelix.fusionsdk.entity;

/**
 * An order as the game describes it: the game's own bill number.
 */
public class FsOrderInfo {

    private String usBillNo = "";

    public String getUsBillNo() {
        return usBillNo;
    }

    public void setUsBillNo(String usBillNo) {
        this.usBillNo = usBillNo;
    }

    @Override
    public String toString() {
        return "FsOrderInfo{usBillNo='" + usBillNo + "'}";
    }
}
