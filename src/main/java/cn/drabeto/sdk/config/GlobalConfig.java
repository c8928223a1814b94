package cn.drabeto.sdk.config;

public class GlobalConfig {
    /** The game's real-name rule from the last register or login: 0 none, 1 may skip, 2 must. */
    public static int sRegCard = 0;
}
