/*
 * Declares the callbacks the SDK's screens use to drive their host: a stack of BaseView screens
 * with a push and several pop variants, title bar and step indicators, a waiting dialog, toasts,
 * menu items, a logo bar, popup notices, and a login-success notification carrying a
 * QdLoginResult.
 */
package cn.drabeto.sdk.baseview;

import cn.drabeto.sdk.login.QdLoginResult;

import org.json.JSONObject;

public interface IActivityManager
{
  public void showTitleSteps(int visibility, int step);
  public void showTitleBar(boolean show);
  public void setTitleStep1Content(String content);
  public void setTitleStep2Content(String content);
  public void setTitleDesc(int visibility, String desc);
  public void cancelWaitingDialog();
  public void showWaitingDialog();
  public void setMessBind(boolean bind);
  public void showToastMsg(String msg);
  public void pushViewToStack(BaseView view);
  public void popViewFromStack();
  public void popViewFromStackWithUpdatedContent();
  public void NewpopViewFromStack();
  public void showMenuItems(int menu1Visibility, int menu2Visibility);
  public void finishDialogOrActivity();

  public void notifyLoginSuccess(QdLoginResult loginResult);

  public void showPopupNotice(JSONObject notice);

  public void showLogoBar(int visibility);
}
