/*
 * Fixed Chinese toast texts for the login screens; the number word in each name groups them by
 * screen.
 */
package cn.drabeto.sdk.utils;

/**
 * Toast texts of the login screens, numbered by screen.
 */
public class TipMessSingle {
    public static final String one_usernil = "请输入账号";
    public static final String one_passnil = "请输入密码";
    public static final String two_mobilenil = "请输入手机号";
    public static final String two_codenil = "请输入验证码";
    /**
     * This has the same text as five_mobilenil. four_passnil and five_passnil, and two_codenil and
     * five_codenil, are also pairs of equal texts, so changing one leaves its twin as it was.
     */
    public static final String three_mobilenil = "请输入正确的手机号";
    public static final String four_usernil = "账号须为6-20位字母或数字";
    public static final String four_passnil = "密码须为6-20位字母或数字";
    public static final String five_passnil = "密码须为6-20位字母或数字";
    public static final String five_mobilenil = "请输入正确的手机号";
    public static final String five_codenil = "请输入验证码";
    public static final String six_namenil = "请输入真实姓名";
    public static final String six_numbernil = "请输入身份证号码";
    public static final String seven_in = "根据国家规定，请先绑定手机号";
    public static final String nine_namenil = "根据国家规定，请完成实名认证";
    public static final String ten_networkerr = "网络连接失败，请检查网络";
}
