/*
 * Combines a login type and an account state into one code from 0 to 8.
 */
package cn.drabeto.sdk.utils;

public class CheckLoginStateUtil {
    //账号状态：
    //0：未登录
    //1：正常
    //2：封号
    public static int getState(int loginType, int accountState) {
        // The code is loginType * 3 plus 0, 1 or 2 for accountState 0, 1 or any other value; e.g.
        // type 2 with state 7 gives 8. A loginType outside 0 to 2 matches no case and returns 0.
        int state = 0;
        switch (loginType) {
            case 0://game
                if (accountState == 0){
                    state = 0;
                }else if(accountState == 1){
                    state = 1;
                }else {
                    state = 2;
                }
                break;
            case 1://qq
                if (accountState == 0){
                    state = 3;
                }else if(accountState == 1){
                    state = 4;
                }else {
                    state = 5;
                }
                break;
            case 2://wx
                if (accountState == 0){
                    state = 6;
                }else if(accountState == 1){
                    state = 7;
                }else {
                    state = 8;
                }
                break;
        }
        return state;
    }
}
