/*
 * Single-method callback that hands back one int result.
 */
package cn.drabeto.sdk.utils;

public interface IntCallback {
    public void onResult(int state);
}
