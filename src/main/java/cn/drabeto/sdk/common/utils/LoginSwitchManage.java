/*
 * Keeps, in one shared instance, the login flags from the server, the bind and real-name results
 * that calculForSign derives from them, and a popup notice URL. calculForSign sets only some of
 * the result fields, so clearSwitch must run between logins to reset the rest to their defaults.
 * putPopupNotice stores the URL that showPopupNotice later shows in a floating window.
 */
package cn.drabeto.sdk.common.utils;

import android.content.Context;
import android.util.Log;

import cn.drabeto.sdk.floatwindow.FloatWindowService;
import cn.drabeto.sdk.floatwindow.MyWindowManager;

import org.json.JSONObject;

/**
 * 根据绑定标志、运营商标志和认证标志，计算登录后需要展示的绑定与实名认证流程
 */
public class LoginSwitchManage {

  public int need_bind_flag = 0;
  public String cm_flag = "0";
  public int authenticate_flag = 0;

  public int result_need_bind = 0;
  public boolean result_change_to_bind = true;
  public int result_ccbind_cancle_sing = 0;
  public int result_authenticate = 0;
  public boolean result_must_ccreal = false;
  public boolean result_bind_equal_real = false;
  public boolean result_change_to_real= true;

  public String popupNotice;
  /**
   * 接口返回请求数据
   */
  public void calculForSign(final int need_bind_flag,
                            final String cm_flag, final int authenticate_flag) {
    this.need_bind_flag = need_bind_flag;
    this.cm_flag = cm_flag;
    this.authenticate_flag = authenticate_flag;

    result_need_bind = need_bind_flag;
    result_authenticate = authenticate_flag;
    // Flag 2 sets the cancel sign to 1 and forces real-name, and flag 1 sets the sign to 2. Any
    // other value leaves both fields as they were.
    if ( authenticate_flag ==2){/*如果标志认证为2，强制绑定和强制实名一起弹*/
      result_ccbind_cancle_sing = 1;
      result_must_ccreal = true;
    }else if( authenticate_flag ==1
        ||authenticate_flag ==2 ){
      result_ccbind_cancle_sing = 2;
    }
     // cm_flag must be non-null. Values "1" and "2" set result_authenticate to 0. Otherwise it
     // becomes 3 when need_bind_flag is 1 or 2, or when need_bind_flag is 0 and authenticate_flag
     // is non-zero. For example, need_bind 0, cm "0", authenticate 2 gives 3, while cm "1" gives 0
     // and also turns result_change_to_real off.
     if(cm_flag.equals("1")
        ||cm_flag.equals("2")
     ){
      result_authenticate = 0;//移动用户，不强制实名绑定
    }else if(   need_bind_flag == 1 ||
                need_bind_flag == 2  ){
      result_authenticate = 3;//非移动用户需要实名 3，需要代绑
    }else if(   need_bind_flag == 0 &&
               authenticate_flag!= 0    ){
      result_authenticate = 3;
    }
     if(result_authenticate != 3)
             result_change_to_real = false;

    Log.e("result_authenticate","result_authenticate:"+result_authenticate);
    Log.e("result_need_bind","result_need_bind:"+result_need_bind);
    Log.e("result_ccbind_cancle_sing","result_ccbind_cancle_sing:"+result_ccbind_cancle_sing);
  }

  public void putPopupNotice(JSONObject resultJson)
  {
    // A missing popup_notice reads as 0 and a missing URL as "", so any value other than
    // popup_notice 1 leaves an empty string, which showPopupNotice ignores.
    popupNotice=resultJson.optInt("popup_notice")==1?resultJson.optString("popup_notice_url"):"";
  }
  public void showPopupNotice(Context context)
  {
    if(null==popupNotice)
      return;
    if(popupNotice.length()<1)
      return;

    // Shows the notice with FloatWindowService.gameContext, not the context argument.
    MyWindowManager.showFloatNotice(FloatWindowService.gameContext,popupNotice);
  }

  public void clearSwitch() {

    need_bind_flag = 0;
    cm_flag = "0";
    authenticate_flag = 0;
    result_need_bind = 0;
    result_change_to_bind = true;
    result_ccbind_cancle_sing = 0;
    result_authenticate = 0;
    result_must_ccreal = false;
    result_bind_equal_real = false;
    result_change_to_real= true;
  }

  private static class LoginSwitchManageHolder {
    private static LoginSwitchManage instance = new LoginSwitchManage();
  }

  private LoginSwitchManage() {
  }

  public static LoginSwitchManage getInstance() {
    return LoginSwitchManageHolder.instance;
  }
}
