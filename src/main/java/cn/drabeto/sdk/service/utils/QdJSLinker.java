/*
 * Connects a WebView page to native actions. The page calls callNative with an action name and one
 * string argument, the name is looked up in actionCodes (filled by the constructor), and the
 * matching action is posted to the main thread. The actions show a toast, open the dialer with a
 * number, or open a chat with the given account, either in an installed messaging app or in a web
 * page. The Context sits in a static field, so each new instance replaces it for every instance.
 */
package cn.drabeto.sdk.service.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

public class QdJSLinker {
    private static String TAG = "QdJSLinker";
    /**
     * Maps the names the page may pass to the codes switched on in callNative; a name absent here
     * is rejected before anything is posted.
     */
    private HashMap<String, Integer> actionCodes;
    private static Context mContext;

    public QdJSLinker(Context context){
        initLinker(context);
    }

    private void initLinker(Context context) {   // 在行数中增加新函数的时候, 需在此初始化
        this.mContext = context;
        actionCodes = new HashMap<String, Integer>();
        // Codes 1 to 3 have their own case; code 4 has none and falls to the default branch, which
        // opens the chat in its mobile form.
        actionCodes.put("toastMessage", 1);
        actionCodes.put("makeCall",2);
        actionCodes.put("startDialog",3);
        actionCodes.put("mkqqDialog",4);
    }

    /**
     * The page's one entry: runs the action registered under name in actionCodes with its argument, on
     * the main thread. An unknown name is only logged.
     */
    @JavascriptInterface
    public void callNative(final String name, final String arg) {
        final Integer code = actionCodes.get(name);
        if (code == null) {
            QdMakeLog.w(TAG, "H5 called an unknown name: " + name);
            return;
        }
        // JavascriptInterface methods run on a WebView background thread and Toast needs a Looper,
        // so each action is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (code) {
                    case 1:
                        toastMessage(arg);
                        break;
                    case 2:
                        makeCall(arg);
                        break;
                    case 3:
                        startQQDialog(arg, false);
                        break;
                    default:
                        startQQDialog(arg, true);
                        break;
                }
            }
        });
    }

    private void toastMessage(String message){
        QdMakeLog.d(TAG, "H5 will toast a message");
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    private void startQQDialog(String qq,boolean isMobile) {
        QdMakeLog.d(TAG, "H5 will start normal qq dialog");
        PackageManager packageManager = mContext.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if(packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++ ) {
                // Stops at the first installed package whose name matches; the account is appended
                // to the URL as given, e.g. "12345" yields uin=12345.
                if (packageInfos.get(i).packageName.equals("com.tencent.mobileqq")) {
                    if (isMobile) {
                        String url="http://wpa.b.qq.com/cgi/wpa.php?ln=2&uin="+qq;
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } else {
                        String url="mqqwpa://im/chat?chat_type=wpa&uin="+qq;
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    }
                    return;
                }
            }
        }

        // With no matching package, the mobile form falls back to a web page, and the other form
        // only shows a short toast.
        if (isMobile) {
            String url= "http://crm2.qq.com/page/portalpage/wpa.php?aty=1&a=0&curl=&ty=1&uin="
                    + qq;
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        } else {
            Toast.makeText(mContext, "未安装手机QQ，无法打开会话", Toast.LENGTH_SHORT).show();
        }
    }

    private void makeCall(String phone){
        QdMakeLog.d(TAG, "H5 will makeCall");
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        mContext.startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:"+phone)));
    }
}
