/*
 * Each check returns the message of the first rule that fails, in the order empty, then length,
 * then pattern; the context argument is not used.
 */
package cn.drabeto.sdk.login.utils;

import android.content.Context;

/**
 * Field rules of the login screens: each check gives IS_OK or the reason.
 */
public class Checker {
    public static final String IS_OK = "ok";

    public static String checkUsername(String name, Context context) {
        if (name == null || name.length() == 0) {
            return "账号不能为空";
        }
        // The bounds are inclusive: 6 and 20 characters pass, while 5 or 21 fail.
        if (name.length() < 6 || name.length() > 20) {
            return "账号长度须为6-20位";
        }
        // matches must cover the whole string, so a single character outside letters and digits
        // fails.
        if (!name.matches("[a-zA-Z0-9]+")) {
            return "账号只能包含字母和数字";
        }
        return IS_OK;
    }

    public static String checkPassword(String pass, Context context) {
        if (pass == null || pass.length() == 0) {
            return "密码不能为空";
        }
        if (pass.length() < 6 || pass.length() > 20) {
            return "密码长度须为6-20位";
        }
        return IS_OK;
    }

    public static String checkPhoneNumber(String phone, Context context) {
        if (phone == null || phone.length() == 0) {
            return "手机号不能为空";
        }
        // Needs exactly 11 digits, starting with 1 and then a digit from 3 to 9; a number starting
        // 12 fails.
        if (!phone.matches("1[3-9]\\d{9}")) {
            return "手机号格式不正确";
        }
        return IS_OK;
    }
}
