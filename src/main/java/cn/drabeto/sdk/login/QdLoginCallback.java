package cn.drabeto.sdk.login;

/**
 * Code 0 is a finished login with its result, -2 a login the user abandoned.
 */
public interface QdLoginCallback {
    void callback(int code, String msg, QdLoginResult result);
}
