/*
 * Works in two modes, chosen by the custombrowserurl extra. With a URL, it shows that page in a
 * WebView with JavaScript on, adding the QdJSLinker bridge only when the qdjslinker extra is true.
 * Without a URL, it opens a file chooser and finishes itself once the choice comes back. The
 * chosen file goes to the callback held in FloatWebView.mUploadMessage, which is then cleared.
 */
package cn.drabeto.sdk.floatwindow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.drabeto.sdk.service.utils.QdJSLinker;

/**
 * Shows the page named by custombrowserurl; with no URL it lets the user pick a file for the user
 * center's page and hands it back to FloatWebView's waiting callback.
 */
public class FloatWindowActivityDetail extends Activity {
    public static final String EXTRA_URL = "custombrowserurl";
    /** The customer-service page: its script reaches QdJSLinker. */
    public static final String EXTRA_JS_LINKER = "qdjslinker";
    private static final int REQUEST_FILE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A null URL and an empty URL both lead to the file chooser.
        if (url == null || url.isEmpty()) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            startActivityForResult(Intent.createChooser(pick, "选择文件"), REQUEST_FILE);
            return;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link taps inside this WebView rather than handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        if (getIntent().getBooleanExtra(EXTRA_JS_LINKER, false)) {
            webView.addJavascriptInterface(new QdJSLinker(this), "QdJSLinker");
        }
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result with no data gives null, which tells the page's file input
        // that nothing was chosen, for example after pressing back in the chooser.
        Uri[] chosen = resultCode == RESULT_OK && data != null && data.getData() != null
                ? new Uri[]{data.getData()} : null;
        if (FloatWebView.mUploadMessage != null) {
            FloatWebView.mUploadMessage.onReceiveValue(chosen);
            // The callback is cleared after use, so a later result cannot answer it a second time.
            FloatWebView.mUploadMessage = null;
        }
        // finish runs for every result, whatever the request code.
        finish();
    }
}
