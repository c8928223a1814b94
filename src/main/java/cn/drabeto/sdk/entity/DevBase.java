package cn.drabeto.sdk.entity;

public class DevBase {

    public static class DevEnv {
        /** 0 hides the logo bar on the pay and web screens. */
        public static int LOGO = 1;
    }
}
