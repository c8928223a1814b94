// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.listener;

/**
 * The payment request from the game. money is in yuan as a decimal string, e.g. "6" or "0.01".
 */
public class PayParam {
    public String money;
    public String attach;
    public String roleId;
    public String serverid;
    public String serverName;
    public String roleName;
    public String roleLevel;
    public String ext;
    public String productName;
    public String productDesc;

    /**
     * The amount in fen, rounded; 0 when money is null, empty or not a number.
     */
    public int getMoneyIntByFen() {
        if (money == null || money.trim().isEmpty()) {
            return 0;
        }
        try {
            return (int) Math.round(Double.parseDouble(money.trim()) * 100);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
