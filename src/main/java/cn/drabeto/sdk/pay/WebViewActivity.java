/*
 * Opens a web page given by Intent extras in a WebView, with a title bar and a waiting dialog that
 * stays up until a page finishes loading. Cancelling that dialog closes the activity. After each
 * load, page scripts get two global functions that call a Java bridge to close the activity.
 * Optional agree and reject buttons either close this screen or exit the process.
 * launchAgreementWebView builds the agreement URL and is the only public way to start this screen.
 */
package cn.drabeto.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drabeto.sdk.baseview.DialogView;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.entity.DevBase;
import cn.drabeto.sdk.entity.GuildBaseInfo;

public class WebViewActivity extends Activity {

    private static final String URL = "url";
    private static final String TITLE = "title";
    private LinearLayout guildlogobarLl;
    private TextView titleTv;
    private ImageView backIv;
    private ImageView closeIv;
    private Dialog dialog;
    private WebView webView;
    private String url;

    /**
     * Appended to the API_URL meta value, with the game id placed after the trailing '='.
     */
    public static final String AGREEMENT_URL = "/mobile/promotion/game_agreement?game_id=";
    private TextView tv_reject;
    private TextView tv_agree;
    /**
     * Defaults to false, and while false both agreement buttons are hidden.
     */
    private boolean containsAgreeButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtil.getLayoutId(this,"guild_pay_web_activity"));
        this.guildlogobarLl = findViewById(ResUtil.getId(this,"guild_logo_bar"));
        this.titleTv = findViewById(ResUtil.getId(this,"guild_pay_title"));
        this.backIv = findViewById(ResUtil.getId(this,"guild_pay_back"));
        this.closeIv = findViewById(ResUtil.getId(this,"guild_pay_close"));
        if(DevBase.DevEnv.LOGO == 0){
            this.guildlogobarLl.setVisibility(View.GONE);
        }
        this.backIv.setOnClickListener((v)->{
            onBackPressed();
        });
        this.closeIv.setOnClickListener((v)->{
            onBackPressed();
        });
        webView = findViewById(ResUtil.getId(this,"guild_pay_wv"));
        Intent intent = getIntent();
        url = intent.getStringExtra(URL);
        titleTv.setText(intent.getStringExtra(TITLE));
        // initView starts loading url before the waiting dialog is created; dismissing it happens
        // in onPageFinished.
        initView();
        dialog = DialogView.showWaitingDialog(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        initAgreeButton();
    }

    /**
     * 初始化同意或或拒绝协议按钮
     */
    private void initAgreeButton() {
        tv_reject = findViewById(ResUtil.getId(this,"tv_reject"));
        tv_agree = findViewById(ResUtil.getId(this,"tv_agree"));
        if (!containsAgreeButton) {
            tv_agree.setVisibility(View.GONE);
            tv_reject.setVisibility(View.GONE);
        }
        tv_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject ends the whole process with System.exit(0), while agree only closes this
                // activity.
                System.exit(0);
            }
        });
        tv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        // Caching, the database and DOM storage are all turned off, but JavaScript and
        // script-opened windows are allowed.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);       //滚动条风格，为0指滚动条不占用空间，直接覆盖在网页上

        webView.loadUrl(url);

        // Exposes a JSInterface instance to page scripts under the global name "JSInterface".
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every page finish, including later navigations, not only the first load.
                DialogView.cancelDialog(dialog);

                // Defines global finishActivity and closeFloat functions in the loaded page that
                // forward to the bridge, so page code can call them without referring to
                // JSInterface.
                webView.loadUrl("javascript:function finishActivity(){JSInterface.finishActivity();}");
                webView.loadUrl("javascript:function closeFloat(){JSInterface.closeFloat();}");
            }

        });

    }

    public class JSInterface{

        @JavascriptInterface
        public void finishActivity() {
            finish();
        }

        @JavascriptInterface
        public void closeFloat() {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * 拉起协议 Webview 页面
     */
    public static void launchAgreementWebView(Context context, String gameId){
        // For example, base B and game id 12 give B/mobile/promotion/game_agreement?game_id=12.
        String gameUrl = GuildBaseInfo.getInstance().getMetaUrl("API_URL")
                + AGREEMENT_URL + gameId;
        start(context, gameUrl, "用户协议与隐私政策");
    }

    /**
     * Private, so launchAgreementWebView is the only caller; NEW_TASK allows starting from a
     * non-Activity context.
     */
    private static void start(Context context, String url, String title){
        Intent starter = new Intent();
        starter.putExtra(URL, url);
        starter.putExtra(TITLE, title);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.setClass(context, WebViewActivity.class);
        context.startActivity(starter);
    }

}
