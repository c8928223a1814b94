// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.bean;

/**
 * An order to create on the aggregator's order server (the misspelling is the host's own).
 */
public class OtderBean {
    public String amount;
    public String attach;
    public int appid;
    public int gameid;
    public String roleid;
    public String serverid;
    public String ext;
    public String third_userid;
    public String imeil;
    public String prefix;
}
