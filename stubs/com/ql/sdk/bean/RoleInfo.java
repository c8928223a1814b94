// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.bean;

/**
 * The game role reported by the game. roleEvent is 1 for create, 3 for enter, other values for
 * a level change.
 */
public class RoleInfo {
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String roleLevel;
    public int roleEvent;
}
