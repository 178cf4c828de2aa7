package com.welbelix.fusionsdk.entity;

/**
 * The game's current role, filled in by the game before submitGameRoleInfo.
 */
public class GameRoleInfo {

    /** What the submission marks, as the game numbers it (e.g. enter server, create role, level up). */
    private int dataType;
    private String roleID = "";
    private int serverID;
    private String serverName = "";
    private int roleLevel;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public int getServerID() {
        return serverID;
    }

    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }
}
