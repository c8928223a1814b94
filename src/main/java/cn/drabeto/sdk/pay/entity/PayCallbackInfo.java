package cn.drabeto.sdk.pay.entity;

/**
 * The outcome of a payment: statusCode 0 is paid; money in yuan.
 */
public class PayCallbackInfo {
    public int statusCode;
    public double money;
    public String desc;
}
