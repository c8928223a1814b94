/*
 * Shows a borderless dialog that fills 4/5 of the screen width and 6/7 of its height, with a
 * WebView that loads the user-center URL passed in and exposes a JSInterface bridge to the page.
 * Calling show() runs loadWebView, which sets up the WebView, keeps same-origin navigation inside
 * it and sends other links to outside apps. After each page finishes loading, it defines global
 * wrapper functions in the page so the page can call the bridge. Closing through the close button
 * or onStop destroys the WebView and goes through showFloat, which resets FloatWindowService flags
 * and asks FancyManager to show the float again.
 */
package cn.drabeto.sdk.floatwindow;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.drabeto.sdk.FancyManager;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.DBHelper;

import java.io.File;
import java.util.List;

public class FloatWebView extends Dialog implements View.OnClickListener {
	
	private static final String TAG = FloatWebView.class.getName();
    
	/**
	 * Static, so it is shared by every dialog; both close paths reset it to 0.
	 */
	static int redpointModule = 0;
	
	/**
	 * Cleared on the first non-store onPageStarted, so the waiting thread starts at most once per
	 * dialog.
	 */
	private boolean firstLoad = true;
	private WebView webPage;
	private ImageView loadingImage;
	private String url = "";
	/**
	 * Starts true and is set false only by the close button and onStop; the isShowing() override
	 * returns this field instead of the Dialog's own state.
	 */
	private boolean isShowing = true;
	private Context mContext;
	private ProgressBar progressBar;
	/**
	 * The dismiss helpers check this and then null it, so a second call to logout, showFloat or
	 * hideFloat on the same dialog does nothing.
	 */
	public FloatWebView instance = this;
	
	
	/**
	 * dbHelper and clipboard are assigned here even though they are declared further down the
	 * class; field order does not affect this.
	 */
	public FloatWebView(Context context, String centerUrl) {
		super(context);
		mContext = this.getContext();
		url = centerUrl;
		dbHelper = DBHelper.getInstance(mContext);
		clipboard = (ClipboardManager) mContext.getSystemService (Context.CLIPBOARD_SERVICE);
		final Window window = getWindow();
		// requestWindowFeature must come before setContentView, or Android throws once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setGravity(Gravity.START | Gravity.TOP);

		window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.getDecorView().setPadding(0, 0, 0, 0);
		window.setDimAmount(0f);
		
		
		//获取当前手机屏幕的大小
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		window.getWindowManager();
		wm.getDefaultDisplay().getMetrics(dm); // 获取屏幕分辨率
		
		
		//dialog的宽高
		int dialog_width = dm.widthPixels*4/5; // 宽度
		int dialog_height = dm.heightPixels*6/7; // 高度
		
		setContentView(ResUtil.getLayoutId(mContext, "guild_float_webview"));
		window.setWindowAnimations(ResUtil.getStyleId(mContext, "fancy_float_webview_anim")); // 添加动画
		
		RelativeLayout mLayout = findViewById(ResUtil.getId(mContext,"guild_float_webview_layout"));
		loadingImage = findViewById(ResUtil.getId(mContext,"guild_float_webview_load"));
		
		progressBar = findViewById(ResUtil.getId(mContext,"fancy_progress_loading"));
		webPage = findViewById(ResUtil.getId(mContext,"guild_float_webview_page"));
        
        RelativeLayout mRelativeCloseOut = findViewById(ResUtil.getId(mContext, "guild_float_closeout"));
        mRelativeCloseOut.setOnClickListener(this);
        
        // This cast requires the container's parent to be a RelativeLayout; any other parent
        // throws ClassCastException.
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
        lp1.height = dialog_height;
        lp1.width = dialog_width;
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLayout.setLayoutParams(lp1);
		
	}
	
	@Override
	public boolean isShowing() {
		return isShowing;
	}
	private DBHelper dbHelper;
	private ClipboardManager clipboard;

	/**
	 * Called from show(), so every show reapplies the settings and reloads the URL.
	 */
	private void loadWebView() {
		Log.e("pageinitview", "pageinitview");
		WebSettings webSettings = webPage.getSettings();
		// With no cache, each open fetches the user-center page again.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDatabaseEnabled(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webPage.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webPage.setDownloadListener(new QCDownloadListener());
		webPage.loadUrl(url);
		webPage.addJavascriptInterface(new JSInterface(), "JSInterface");
		webPage.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links containing the hard-coded store host are stopped and consumed, so the
				// WebView never leaves the page for them.
				if (url.contains("itunes.apple.com")) {
					view.stopLoading();
					return true;
				}
				// 只有用户中心自己的页面（同一协议、主机和端口）留在带JSInterface的窗口里，其他链接交给系统浏览器
				if (!origin(url).equalsIgnoreCase(origin(FloatWebView.this.url))) {
					try {
						// A fresh JSInterface is enough here because its methods only use fields
						// of the enclosing dialog; openBrowser throws ActivityNotFoundException
						// when no app can handle the link.
						new JSInterface().openBrowser(url);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// For store links the empty branch skips both super and the first-load thread.
				if (url.contains("itunes.apple.com")) {
				} else {
					super.onPageStarted(view, url, favicon); // 没有包含特殊链接时，按原计划执行
					if (firstLoad) {
						firstLoad = false;
						// 首次加载时启动一个只等待5秒的线程
						Thread thread = new Thread() {
							public void run() {
								try {
									sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						};
						thread.start();
					}
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Defined again after every finished page because each navigation discards the
				// previous page's globals. The last call then runs the page's own paraminitSet().
				webPage.loadUrl("javascript:function closeFloat(){JSInterface.closeFloat();}");
				webPage.loadUrl("javascript:function loginOut(){JSInterface.loginOut();}");
				webPage.loadUrl("javascript:function contactQQ(qqnumber){JSInterface.openmqq(qqnumber);}");
				webPage.loadUrl("javascript:function contactMobile(number){JSInterface.contactmobile(number);}");
				webPage.loadUrl("javascript:function hideFloat(){JSInterface.hideFloat();}");
				webPage.loadUrl("javascript:function DownLoadFileToC(downurl,filetype){JSInterface.downloadfile(downurl,filetype);}");
				webPage.loadUrl("javascript:function resetUserPassword(user,password){JSInterface.resetpassword(user,password);}");
				webPage.loadUrl("javascript:function FloatBindMobile(username){JSInterface.BindMobile(username);}");
				webPage.loadUrl("javascript:function openBrowserWithUrl(url){JSInterface.openBrowser(url);}");
				webPage.loadUrl("javascript:function copyInfo(number){JSInterface.copyPackageNumber(number);}");
				webPage.loadUrl("javascript:function openCustomBrowserWithUrl(url){JSInterface.openCustomBrowser(url);}");
				webPage.loadUrl("javascript:function openWechatFunc(){JSInterface.openWechat();}");
				webPage.loadUrl("javascript:paraminitSet()");
				// The loading image and spinner are only hidden here; no shown code makes them
				// visible again for later navigations.
				loadingImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}

		});
		
		webPage.setWebChromeClient(new WebChromeClient() {
			//For Android 5.0+
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
				}
				mUploadMessage = filePathCallback;
				Intent intent = new Intent(mContext,FloatWindowActivityDetail.class);
				mContext.startActivity(intent);
				return true;
			}
		});
	}

	// 链接的协议、主机和端口，用来判断是否为用户中心自己的页面
	private static String origin(String url) {
		Uri uri = Uri.parse(url);
		return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
	}
	
	/**
	 * Dismisses first, then tells FancyManager to log out using the dialog's context.
	 */
	private void logout() {
        //退出登录
		if (instance != null) {
			instance.dismiss();
			instance = null;
			FancyManager.getInstance().logout(mContext);
			FloatWindowService.userCenterShown = false;
		}
    }
	
	/**
	 * Reached from the page's closeFloat, the close button and onStop; it marks the user center as
	 * closed and openable again, then shows the float.
	 */
	private void showFloat() {
		if (instance != null) {
			instance.dismiss();
			instance = null;
			FloatWindowService.canOpenUserCenter = true;
			FloatWindowService.userCenterShown = false;
			FancyManager.getInstance().showFloat(mContext);
		}
    }
	
	/**
	 * WebView calls these methods on its own JavaBridge thread, not the UI thread.
	 */
	public class JSInterface
	{
		@JavascriptInterface
        public void closeFloat() {//显示
			showFloat();
		}
		//退出登录
		@JavascriptInterface
		public void loginOut() {
			logout();
		}
		//打开qq客户端
		@JavascriptInterface
		public void openmqq(String number) {
			// Scans all installed packages for an exact package-name match. On a match it opens
			// the first link and returns; otherwise it falls through to the web link. The number
			// is appended without encoding.
			PackageManager pkgManager = mContext.getPackageManager();
			List<PackageInfo> packageInfos = pkgManager.getInstalledPackages(0);
			if (null != packageInfos){
				for (int i = 0; i < packageInfos.size(); i++){
					String packageName = packageInfos.get(i).packageName;
					if (packageName.equals("com.tencent.mobileqq")) {
						String url = "http://wpa.b.qq.com/cgi/wpa.php?ln=2&uin=" + number;
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
						return;
					}
				}
			}
			//没有安装qq，使用web版qq
			String url = "http://crm2.qq.com/page/portalpage/wpa.php?aty=1&a=0&curl=&ty=1&uin=" + number;
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		//打开拨号盘并填好联系电话，由用户确认拨打
		@JavascriptInterface
		public void contactmobile(String number) {
			// ACTION_DIAL only fills in the dialer, so no call permission is needed. NEW_TASK lets
			// startActivity work from a context that may not be an Activity.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		//下载文件
		@JavascriptInterface
		public void downloadfile(String downurl,String filetype) {
			DownloadManager downloadManager = null;
	        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downurl));
	        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);//设置可用的网络类型
	        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);//创建通知
	        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downurl.substring(downurl.lastIndexOf("/") + 1));
	        request.setVisibleInDownloadsUi(true);
	        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);   
	        long id = downloadManager.enqueue(request);
	        
	        // Only a filetype of exactly "apk" registers the download id with
	        // DownUpdateBroadcastReceiver; null or any other value just enqueues.
	        if(filetype!=null){
	        	if(filetype.equals("apk")){
		        	DownUpdateBroadcastReceiver.addDownloadId(id);
		        }
	        }
	        Toast.makeText(mContext,"已加入下载，请注意查看", Toast.LENGTH_SHORT).show();
		}
		//隐藏浮标
		@JavascriptInterface
		public void hideFloat() {
			// Unlike showFloat, this leaves the FloatWindowService flags untouched and stops
			// FancyManager's timer instead of showing the float.
			if (instance != null) {
				instance.dismiss();
				instance = null;
				FancyManager.getInstance().closeTimer();
			}
		}
		//修改密码
		@JavascriptInterface
		public void resetpassword(String new_username,String new_password) {
			// The new password is written in three places (GuildBaseInfo, the DBHelper account row
			// and AccountHelper's local list), keyed by the username the page passes in.
			GuildBaseInfo.getInstance().ResetPassword(new_password);
			DBHelper.SDK_ACCOUNT account = new DBHelper.SDK_ACCOUNT();
	        account.user_name = new_username;
	        account.user_password = new_password;
	        dbHelper.updateAccount(account);
	        
	        AccountHelper.Local_Account local_account = new AccountHelper.Local_Account();
	        local_account.username = new_username;
			local_account.password = new_password;
			AccountHelper.updateLocalAccounts(local_account);
		}
		//开启微信客户端
		@JavascriptInterface
		public void openWechat() {
			try {
				ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				mContext.getContentResolver();
				// 创建一个新的文本clip对象  
				ClipData clip = ClipData.newPlainText("simple text", "YOUR_WECHAT_ACCOUNT_ID");
				// 把clip对象放在剪贴板中  
				cmb.setPrimaryClip(clip);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(cmp);
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext, "检查到手机没安装微信，请安装后使用该功能", Toast.LENGTH_LONG).show();
			}
		}
        
		@JavascriptInterface
		public void BindMobile(String username) {

		}
        
		//复制内容
		@JavascriptInterface
		public void copyPackageNumber(String copynumber) {
            // 创建普通字符型ClipData
            ClipData clipData = ClipData.newPlainText("label", copynumber);
            // 将ClipData内容放到系统剪贴板里。
            clipboard.setPrimaryClip(clipData);
		}
		//外部打开浏览器
		@JavascriptInterface
		public void openBrowser(String openurl) {
			// Also used by the WebViewClient for foreign links. It does not catch
			// ActivityNotFoundException, so page calls with an unhandled scheme throw back to the
			// bridge.
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(openurl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

		/**
		 * 自定义浏览器 URL:要打开的网页地址
		 */
		@JavascriptInterface
		public void openCustomBrowser(String openurl) {
			// Only API 19 exactly sends the URL to an outside app. Every other version opens it in
			// FloatWindowActivityDetail through EXTRA_URL, without NEW_TASK.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(openurl));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} else {
				Log.e("openbrowser","openbrowser:" +openurl);
				Intent intent = new Intent(mContext,FloatWindowActivityDetail.class);
				intent.putExtra(FloatWindowActivityDetail.EXTRA_URL,openurl);
				mContext.startActivity(intent);
			}

		}

	}

	@Override
	public void show() {
		// super.show() runs first so the window and views exist before the WebView is configured
		// and loaded.
		super.show();
		loadWebView();
	}
	
	/**
	 * Static, so a pending file-chooser callback outlives the dialog that stored it.
	 */
	static ValueCallback<Uri[]> mUploadMessage;
	
	private boolean externalFileExists(String filePath){
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 外部存储未挂载
			return false;
		} else {
			File file = new File(filePath);
			if (file.exists()) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Handles downloads the WebView itself starts, as opposed to page calls to downloadfile.
	 */
	private class QCDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(final String url, String userAgent, //当用点击下载，则启动
				String contentDisposition, String mimetype,
				long contentLength) {
			DownloadManager downloadManager = null;
	        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);//设置可用的网络类型
	        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);//创建通知
	            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.substring(url.lastIndexOf("/") + 1));
				// This later call replaces the destination set just above, so the file is saved as
				// guild.apk.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,  "guild.apk");
	        request.setVisibleInDownloadsUi(true);
	        request.setTitle("游戏下载中");
	        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);   
	        long id = downloadManager.enqueue(request);
	        
			if(url.endsWith(".apk")){  //如果需要
				DownUpdateBroadcastReceiver.addDownloadId(id);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops FancyManager's timer when the dialog is first created.
		FancyManager.getInstance().closeTimer();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.e(TAG, "onStop");
		webPage.destroy();
		showFloat();
		isShowing = false;
		FloatWebView.redpointModule = 0;
	}

	@Override
	public void onClick(View v) {
		// Resource ids are resolved by name at runtime, so the clicked view's id is compared with
		// a lookup rather than a constant.
		if (v.getId() == ResUtil.getId(mContext,"guild_float_closeout")){
			webPage.destroy();
			showFloat();
			isShowing = false;
			FloatWebView.redpointModule = 0;
		}
    }

    

}
