package cn.drabeto.sdk.baseview;

import cn.drabeto.sdk.login.QdLoginResult;

import org.json.JSONObject;

public interface IActivityManager
{
  public void showTitleSteps(int step1, int step2);
  public void showTitleBar(boolean show);
  public void setTitleStep1Content(String content);
  public void setTitleStep2Content(String content);
  public void setTitleDesc(int type, String content);
  public void cancelWaitingDialog();
  public void showWaitingDialog();
  public void setMessBind(boolean bind);
  public void showToastMsg(String msg);
  public void pushViewToStack(BaseView view);
  public void popViewFromStack();
  public void popViewFromStackWithUpdatedContent();
  public void NewpopViewFromStack();
  public void showMenuItems(int item1, int item2);
  public void finishDialogOrActivity();

  public void notifyLoginSuccess(QdLoginResult loginResult);

  public void showPopupNotice(JSONObject notice);

  public void showLogoBar(int type);
}
