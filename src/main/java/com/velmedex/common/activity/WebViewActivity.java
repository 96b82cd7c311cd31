/*
 * Hosts a WebView that loads the URL passed in the launching intent and links the page to native
 * features. The WebViewClient intercepts custom link schemes such as copy, cash, share, dial and
 * back, and reloads every other link with a Referer header. Each page start records whether the
 * page is under the app host. After each load the code polls until the page defines
 * receiveTokenAndUid, then passes the token and uid once. A JavaScript bridge named "Android" lets
 * pages copy, dial, share, open cash and close. Most of its methods check the host flag, and JSON
 * messages are routed through handleH5Message on the UI thread. Invite sharing either sends text,
 * or draws a QR code onto a bundled poster, saves it to the cache directory and shares it through
 * a FileProvider URI.
 */
package com.velmedex.common.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velmedex.common.CommonAppConfig;
import com.velmedex.common.HtmlConfig;
import com.velmedex.common.R;
import com.velmedex.common.bean.ConfigBean;
import com.velmedex.common.interfaces.PermissionCallback;
import com.velmedex.common.mob.MobShareUtil;
import com.velmedex.common.utils.L;
import com.velmedex.common.utils.PermissionUtil;
import com.velmedex.common.utils.RouteUtil;
import com.velmedex.common.utils.ToastUtil;
import com.velmedex.common.utils.WordUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AbsActivity {

    /**
     * Request codes for onActivityResult: CHOOSE routes to processResult with a single URI, and
     * CHOOSE_ANDROID_5 routes to processResultAndroid5 for the callback that onShowFileChooser
     * stores.
     */
    private final int CHOOSE = 100;
    private final int CHOOSE_ANDROID_5 = 200;
    private final int REQUEST_CALL_PERMISSION = 300;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String mPhoneNum;
    private MobShareUtil mMobShareUtil;
    /**
     * Each callback is held only while a picker is open and is cleared after it is answered, so a
     * later result never reaches a callback the WebView has already dropped.
     */
    private ValueCallback<Uri> mValueCallback;
    private ValueCallback<Uri[]> mValueCallback2;
    
    // 添加页面加载状态标志
    private boolean isPageReady = false;
    // 当前页面是否为本站页面：只有本站页面能拿到登录信息、调用原生功能
    private volatile boolean mTrustedPage = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    /**
     * Walks back through the WebView history first and only defers to the base class when there is
     * nothing to go back to.
     */
    @Override
    public void backClick(View v) {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.backClick(v);
        }
    }


    @Override
    protected void main() {
        // The same header map is sent on the first load and on every link that
        // shouldOverrideUrlLoading reloads, so each navigation carries the app host as Referer.
        Map<String, String> webviewHead = new HashMap<>();
        webviewHead.put("Referer", CommonAppConfig.HOST);

        String url = getIntent().getStringExtra("url");
        L.e("H5--->" + url);
        LinearLayout rootView = findViewById(R.id.rootView);

        mProgressBar = findViewById(R.id.progressbar);
        // The WebView is created in code and added to rootView, so onDestroy must detach it from
        // its parent before destroying it.
        mWebView = new WebView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(params);
        // 允许debug
        WebView.setWebContentsDebuggingEnabled(true);
        rootView.addView(mWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                L.e("H5-------->" + url);
                if (url.startsWith("copy://")) {
                    String copy = url.substring(7);
                    if (!TextUtils.isEmpty(copy)) {
                        copy(copy);
                    }
                } else if (url.startsWith("copycode://")) {
                    String copy = url.substring(11);
                    if (!TextUtils.isEmpty(copy)) {
                        copy(copy);
                    }
                } else if (url.startsWith("cash://")) {
                    // 跳转提现
                    RouteUtil.forwardCash(mContext);
                } else if (url.startsWith("agentshare://")) {
                    openShareWindow();
                } else if (url.startsWith("tel:")) {
                    // 拨打电话
                    mPhoneNum = url.substring(4);
                    // "tel:" is 4 characters, so "tel:5550100" stores "5550100", which
                    // forwardCallPhone reads once the permission is granted.
                    forwardCallPhone();
                } else if (url.startsWith("userreport://")) {
                    // 返回
                    WebViewActivity.super.onBackPressed();
                } else {
                    // Any other link is loaded again with the Referer header. Because the method
                    // always returns true, the WebView never performs the original navigation
                    // itself, and intercepted schemes never reach the page.
                    view.loadUrl(url, webviewHead);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                L.e("页面开始加载 URL: " + url);
                // 重置页面就绪状态
                isPageReady = false;
                // Trust is decided at the start of each page. Requiring the slash after HOST means
                // a URL where the host string is followed by other characters, such as HOST +
                // ".other/x", does not count. The bridge and injectTokenAndUid both read this
                // flag.
                mTrustedPage = url.startsWith(CommonAppConfig.HOST + "/");
                updateTitle(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                L.e("页面加载完成 URL: " + url);
                updateTitle(view);
                
                // 延迟一点时间再检查页面就绪状态，确保DOM完全加载
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    checkPageReadyAndInjectData();
                }, 200);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Values below 100 move the bar forward; at 100 the bar is hidden.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setProgress(progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                L.e("WebChromeClient收到标题变化: " + title);
                updateTitle(view);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is kept until onActivityResult returns CHOOSE_ANDROID_5. Returning
                // true tells the WebView that the app will deliver the result itself.
                mValueCallback2 = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, CHOOSE_ANDROID_5);
                return true;
            }
        });
        // JavaScript must be on for the bridge, evaluateJavascript and the injected calls to work;
        // DOM storage and database support let page scripts keep local data.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // 添加JavaScript接口，支持多个方法调用
        mWebView.addJavascriptInterface(new WebAppInterface(), "Android");
        mWebView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks HTTP subresources inside HTTPS pages on API 21 and above, where the setting
            // exists.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); //注意安卓5.0以上的权限
        }
        mWebView.loadUrl(url, webviewHead);
    }

    private void openImageChooserActivity(ValueCallback<Uri> uploadMsg) {
        mValueCallback = uploadMsg;
        Intent i = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            i.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            i.setAction(Intent.ACTION_PICK);
            i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, WordUtil.getString(R.string.choose_flie)), CHOOSE);
    }

    /**
     * Any other request code is ignored here after the base class has handled it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case CHOOSE:
                processResult(resultCode, intent);
                break;
            case CHOOSE_ANDROID_5:
                processResultAndroid5(resultCode, intent);
                break;
        }
    }

    private void processResult(int resultCode, Intent intent) {
        // Without a pending callback there is nothing to answer, for example after a duplicate
        // result.
        if (null == mValueCallback) {
            return;
        }
        // Both branches call the callback exactly once, passing null when the user cancels, so the
        // page is not left waiting for a file.
        Uri result = null;
        if (resultCode == RESULT_OK && intent != null) {
            result = intent.getData();
            mValueCallback.onReceiveValue(result);
        } else {
            mValueCallback.onReceiveValue(result);
        }
        mValueCallback = null;
    }

    private void processResultAndroid5(int resultCode, Intent intent) {
        if (null == mValueCallback2) {
            return;
        }
        // parseResult turns the returned intent into the Uri array the WebView expects; a cancel
        // or missing intent passes null.
        Uri[] result = null;
        if (resultCode == RESULT_OK && intent != null) {
            result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            mValueCallback2.onReceiveValue(result);
        } else {
            mValueCallback2.onReceiveValue(result);
        }
        mValueCallback2 = null;
    }

    /**
     * Null-safe so it can be called before main has created the WebView or after onDestroy has
     * released it.
     */
    protected boolean canGoBack() {
        return mWebView != null && mWebView.canGoBack();
    }

    @Override
    public void onBackPressed() {
        // On the auth page the activity closes at once, even if the WebView has history behind it.
        if (isNeedExitActivity()) {
            finish();
        } else {
            if (canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        }
    }

    private boolean isNeedExitActivity() {
        if (mWebView != null) {
            // Matches on a path fragment anywhere in the current URL; an empty or missing URL
            // never counts as the auth page.
            String url = mWebView.getUrl();
            if (!TextUtils.isEmpty(url)) {
                return url.contains("appapi/auth/index");
            }
        }
        return false;
    }

    public static void forward2(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so it can be started from a context that is not an Activity.
     */
    public static void forward3(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void forward(Context context, String url) {
        String url2 = url +
                "&uid=" + CommonAppConfig.getInstance().getUid() +
                "&token=" + CommonAppConfig.getInstance().getToken();
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url2);
        context.startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        // Detaching before destroy() removes the view from the hierarchy first; the field is then
        // nulled so the null checks elsewhere stop later callbacks.
        if (mWebView != null) {
            ViewParent parent = mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * 复制到粘贴板
     */
    private void copy(String content) {
        // Replaces the primary clip with plain text and confirms with a toast.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("text", content);
        cm.setPrimaryClip(mClipData);
        ToastUtil.show(R.string.copy_suc);
    }

    private void forwardCallPhone() {
        // An empty number does nothing. The number is read from mPhoneNum inside the grant
        // callback, so callers must set the field before calling. Once CALL_PHONE is granted, the
        // dialer opens through ACTION_DIAL.
        if (!TextUtils.isEmpty(mPhoneNum)) {
            PermissionUtil.request(this, new PermissionCallback() {
                @Override
                public void onAllGranted() {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhoneNum));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }, Manifest.permission.CALL_PHONE);
        }
    }

    /*打开分享*/
    private void openShareWindow() {
        // 直接使用系统分享功能
        String defaultUrl = "https://web.share.example/native/inviteDownload";
        // Passes the fixed invite download link and the current user's invite code to
        // startSystemShare.
        String inviteCode = CommonAppConfig.getInstance().getUserBean().getInviteCode();
        
        // 添加邀请码到URL
        startSystemShare(defaultUrl, inviteCode);
    }

    /**
     * 启动系统分享功能
     * @param shareUrl 分享链接
     * @param inviteCode 邀请码
     */
    private void startSystemShare(String shareUrl, String inviteCode) {
        try {
            final String agentShareTitle = "闲逛逛";
            final String agentShareDes = "闲逛逛欢迎您，邀请好友得现金奖励";

            // 如果有邀请码，在分享链接中添加邀请码参数
            if (!TextUtils.isEmpty(inviteCode)) {
                // The code is joined with "&" when the link already has a query and with "?"
                // otherwise. For example, a link without "?" and code "AB12" becomes link +
                // "?code=AB12".
                if (shareUrl.contains("?")) {
                    shareUrl = shareUrl + "&code=" + inviteCode;
                } else {
                    shareUrl = shareUrl + "?code=" + inviteCode;
                }
            }

            // 构建分享内容
            String shareContent = agentShareDes;
            // The text body lists the description, the invite code if there is one, then the link
            // after a blank line; the HTML extra below mirrors it with <br/> and an anchor.
            if (!TextUtils.isEmpty(inviteCode)) {
                shareContent += "\n邀请码：" + inviteCode;
            }
            shareContent += "\n\n点击链接立即下载：\n" + shareUrl;

            // 创建分享Intent
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, agentShareTitle);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT,
                agentShareDes + "<br/>" +
                (!TextUtils.isEmpty(inviteCode) ? "邀请码：" + inviteCode + "<br/>" : "") +
                "<br/><a href=\"" + shareUrl + "\">点击链接立即下载</a>");

            // 启动系统分享选择器
            Intent chooser = Intent.createChooser(shareIntent, "选择分享方式");
            // Checks that some app can handle the chooser; if none can, it shows a toast instead
            // of starting it.
            if (chooser.resolveActivity(getPackageManager()) != null) {
                startActivity(chooser);
            } else {
                ToastUtil.show("未找到可用的分享应用");
            }
        } catch (Exception e) {
            // Any failure while building or starting the share is logged and shown as a toast
            // rather than thrown.
            L.e("启动系统分享失败: " + e.getMessage());
            ToastUtil.show("分享失败");
        }
    }

    /**
     * 使用默认配置启动系统分享功能
     */
    private void startSystemShareWithDefault() {
        try {
            // 获取默认分享链接
            String shareUrl = HtmlConfig.MAKE_MONEY_SHARE + CommonAppConfig.getInstance().getUid();
            
            // 获取分享配置
            ConfigBean configBean = CommonAppConfig.getInstance().getConfig();
            String shareTitle = configBean != null ? configBean.getAgentShareTitle() : "分享邀请链接";
            String shareDes = configBean != null ? configBean.getAgentShareDes() : "快来加入我们吧！";

            // 构建分享内容
            String shareContent = shareDes + "\n" + shareUrl;

            // 创建分享Intent
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);

            // 启动系统分享选择器
            Intent chooser = Intent.createChooser(shareIntent, "选择分享方式");
            if (chooser.resolveActivity(getPackageManager()) != null) {
                startActivity(chooser);
            } else {
                ToastUtil.show("未找到可用的分享应用");
            }
        } catch (Exception e) {
            L.e("启动默认系统分享失败: " + e.getMessage());
            ToastUtil.show("分享失败");
        }
    }

    /**
     * 更新页面标题
     */
    private void updateTitle(WebView webView) {
        // Runs on page start, page finish and title changes; the last call with a usable title
        // wins.
        if (webView != null) {
            String title = webView.getTitle();
            String url = webView.getUrl();

            L.e("更新标题 - URL: " + url + ", Title: " + title);

            // 只有当标题不为空且不等于URL时才更新标题
            if (!TextUtils.isEmpty(title) && !Objects.equals(title, url) && !url.contains(title)) {
                setTitle(title);
                L.e("设置页面标题: " + title);
            } else {
                L.e("页面标题为空或等于URL，保持当前标题");
            }
        }
    }

    /**
     * 检查页面是否已准备好并注入token和uid
     */
    private void checkPageReadyAndInjectData() {
        // Stops quietly once onDestroy has nulled the WebView, which ends the polling chain.
        if (mWebView == null) {
            return;
        }

        // 通过JavaScript检查页面是否已经定义了receiveTokenAndUid方法
        String jsCheckMethod = "javascript:typeof receiveTokenAndUid === 'function'";

        // evaluateJavascript returns the JSON form of the result, so a boolean true arrives as the
        // string "true".
        mWebView.evaluateJavascript(jsCheckMethod, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                L.e("检查receiveTokenAndUid方法: " + value);

                // Anything but "true", including "false" or "null", schedules another check in 100
                // ms, and this repeats until the function is found or the WebView is gone.
                if ("true".equals(value)) {
                    // 方法已存在，直接注入数据
                    injectTokenAndUid();
                } else {
                    // 方法不存在，等待一段时间后再次检查
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        checkPageReadyAndInjectData();
                    }, 100);
                }
            }
        });
    }

    /**
     * 注入token和uid到H5页面
     */
    private void injectTokenAndUid() {
        // Only pages under the app host receive credentials; the flag is reset on every page
        // start.
        if (!mTrustedPage) {
            return;
        }
        // isPageReady becomes true only in the evaluate callback and is reset on each page start,
        // so every new page gets one injection.
        if (isPageReady || mWebView == null) {
            L.e("页面已注入数据，跳过重复注入");
            return;
        }

        // 构建要注入的JavaScript代码
        String jsCode = String.format("javascript:receiveTokenAndUid('%s', '%s')",
                CommonAppConfig.getInstance().getToken(),
                CommonAppConfig.getInstance().getUid());

        mWebView.evaluateJavascript(jsCode, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                L.e("成功向H5注入token和uid");
                isPageReady = true;  // 标记页面已准备好
            }
        });
    }

    /**
     * 向H5页面发送消息的方法（供其他地方调用）
     */
    public void sendMessageToH5(String method, String data) {
        // Does nothing once the WebView has been released.
        if (mWebView == null) {
            return;
        }

        // 参数转义为JS字符串字面量，防止注入脚本
        String jsCode = String.format("javascript:if(window.receiveNativeMessage) { window.receiveNativeMessage(%s, %s); }",
                JSONObject.quote(String.valueOf(method)), JSONObject.quote(String.valueOf(data)));

        mWebView.evaluateJavascript(jsCode, null);
        L.e("已向H5发送消息: " + method + " - " + data);
    }

    /**
     * 向H5页面发送用户信息
     */
    private void sendUserInfoToH5() {
        // Does nothing once the WebView has been released.
        if (mWebView == null) {
            return;
        }

        try {
            JSONObject userInfo = new JSONObject();
            userInfo.put("uid", CommonAppConfig.getInstance().getUid());
            userInfo.put("token", CommonAppConfig.getInstance().getToken());
            userInfo.put("avatar", CommonAppConfig.getInstance().getUserBean().getAvatarThumb());
            userInfo.put("nickname", CommonAppConfig.getInstance().getUserBean().getUserNiceName());

            // The JSON text is inserted as a JavaScript object literal, so the page receives an
            // object rather than a string.
            String jsCode = String.format("javascript:if(window.receiveNativeMessage) { window.receiveNativeMessage('userInfo', %s); }",
                    userInfo.toString());

            mWebView.evaluateJavascript(jsCode, null);
            L.e("已向H5发送用户信息");
        } catch (JSONException e) {
            L.e("创建用户信息JSON失败: " + e.getMessage());
        }
    }

    /**
     * 处理H5发送的消息
     */
    private void handleH5Message(String method, JSONObject data) {
        // Reached only from the bridge's handleButtonClick, on the UI thread. The method is never
        // null there because optString defaults it to "unknown", which falls to the default case.
        // data may be null, and missing fields fall back to the defaults below.
        L.e("处理H5消息 - 方法: " + method + ", 数据: " + data);

        switch (method) {
            case "getUserInfo":
                sendUserInfoToH5();
                break;
            case "copyText":
                String content = data != null ? data.optString("content", "") : "";
                if (!TextUtils.isEmpty(content)) {
                    copy(content);
                }
                break;
            case "callPhone":
                String phone = data != null ? data.optString("phone", "") : "";
                if (!TextUtils.isEmpty(phone)) {
                    mPhoneNum = phone;
                    forwardCallPhone();
                }
                break;
            case "goToCash":
                RouteUtil.forwardCash(mContext);
                break;
            case "showToast":
                // A missing message falls back to the default text, so a toast is always shown.
                String message = data != null ? data.optString("message", "默认消息") : "默认消息";
                ToastUtil.show(message);
                break;
            case "closePage":
                finish();
                break;
            case "handleButtonClick":
                // 处理H5按钮点击事件
                handleButtonClickFromH5(data);
                break;
            case "invitePageToClickShare":
                invitePageToClickShare();
                break;
            case "quitWebView":
                // Goes through onBackPressed, so page history is walked before the activity
                // closes, and the auth page closes at once.
                onBackPressed();
                break;
            case "shareContent":
                openShareWindow();
                break;
            default:
                L.e("未知的H5方法调用: " + method);
                break;
        }
    }


    private void invitePageToClickShare() {
        // Invite pages share a generated poster image rather than the text share.
        shareImageWithQRCode();
    }

    /**
     * 处理H5按钮点击事件
     */
    private void handleButtonClickFromH5(JSONObject data) {
        // Null data is ignored. The action selects the native step, and message carries the phone
        // number or text for call and copy. A missing timestamp logs as 0.
        if (data != null) {
            String action = data.optString("action", "unknown");
            String message = data.optString("message", "");
            long timestamp = data.optLong("timestamp", 0);

            L.e(String.format("H5按钮点击 - 动作: %s, 消息: %s, 时间戳: %d",
                    action, message, timestamp));

            // 根据不同的动作执行不同的操作
            switch (action) {
                case "share":
                    openShareWindow();
                    break;
                case "call":
                    if (!TextUtils.isEmpty(message)) {
                        mPhoneNum = message;
                        forwardCallPhone();
                    }
                    break;
                case "copy":
                    if (!TextUtils.isEmpty(message)) {
                        copy(message);
                    }
                    break;
                case "cash":
                    RouteUtil.forwardCash(mContext);
                    break;
                default:
                    ToastUtil.show("收到H5按钮点击: " + action);
                    break;
            }
        }
    }

    /**
     * 使用二维码分享图片
     */
    private void shareImageWithQRCode() {
        try {
            // The loading indicator is hidden on every exit path: both null checks, success and
            // the catch block.
            ToastUtil.showLoading(mContext, "处理中...");

            // 获取邀请码
            String inviteCode = CommonAppConfig.getInstance().getUserBean().getInviteCode();

            // 生成分享链接
            String shareUrl = "https://web.share.example/native/inviteDownload";
            if (!TextUtils.isEmpty(inviteCode)) {
                // The fixed link has no query string, so the code is always joined with "?".
                shareUrl += "?code=" + inviteCode;
            }

            // 生成二维码（带白色边距）
            Bitmap qrCodeBitmap = generateQRCodeWithWhiteBorder(shareUrl);
            if (qrCodeBitmap == null) {
                L.e("生成二维码失败");
                ToastUtil.hideLoading();
                ToastUtil.show("生成二维码失败");
                return;
            }

            // 合成图片
            Bitmap combinedBitmap = combineImageWithQRCode(qrCodeBitmap);
            if (combinedBitmap == null) {
                L.e("合成图片失败");
                ToastUtil.hideLoading();
                ToastUtil.show("合成图片失败");
                return;
            }

            // 调用系统分享功能
            ToastUtil.hideLoading();
            shareImage(combinedBitmap);

        } catch (Exception e) {
            L.e("分享图片失败: " + e.getMessage());
            ToastUtil.hideLoading();
            ToastUtil.show("分享失败");
        }
    }
    
    /**
     * 生成带白色边距的二维码
     */
    private Bitmap generateQRCodeWithWhiteBorder(String content) {
        try {
            // 二维码总大小（包含边距）
            int totalSize = 248;
            // 二维码实际大小
            int qrCodeSize = 212;
            // 边距大小（总尺寸 - 二维码尺寸）
            int margin = (totalSize - qrCodeSize) / 2;  // 18px
            
            QRCodeWriter writer = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A zero margin makes the matrix fill all 212 pixels with modules; the white border is
            // drawn by hand around it.
            hints.put(EncodeHintType.MARGIN, 0); // 不使用ZXing的默认边距，我们自己添加
            
            // 生成实际尺寸的二维码
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, 
                    qrCodeSize, qrCodeSize, hints);
            
            // 创建带边距的目标位图
            Bitmap bitmap = Bitmap.createBitmap(totalSize, totalSize, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            
            // 填充白色背景
            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, totalSize, totalSize, backgroundPaint);
            
            // 绘制二维码到中央
            Paint qrPaint = new Paint();
            qrPaint.setColor(Color.BLACK);
            
            // Each set matrix cell is drawn as one black pixel, offset by the margin; unset cells
            // stay white.
            for (int x = 0; x < qrCodeSize; x++) {
                for (int y = 0; y < qrCodeSize; y++) {
                    if (bitMatrix.get(x, y)) {
                        // 在中央位置绘制二维码
                        canvas.drawPoint(x + margin, y + margin, qrPaint);
                    }
                }
            }
            
            L.e("带边距二维码生成成功，总大小: " + totalSize + "x" + totalSize + 
                        "，二维码大小: " + qrCodeSize + "x" + qrCodeSize + 
                        "，边距: " + margin + "px");
            
            return bitmap;
            
        } catch (WriterException e) {
            L.e("生成二维码失败: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 将底图和二维码合成到一张图片上
     */
    private Bitmap combineImageWithQRCode(Bitmap qrCodeBitmap) {
        try {
            // 使用BitmapFactory.Options来指定不缩放
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning off density scaling keeps the decoded size equal to the resource's pixel
            // size, so the size check below sees the real dimensions.
            options.inScaled = false;  // 不根据屏幕密度缩放
            
            // 加载底图，使用不缩放的选项
            Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), 
                    R.mipmap.app_download_share, options);
            
            if (backgroundBitmap == null) {
                L.e("加载背景图失败");
                return null;
            }
            
            // 检查原始图片尺寸
            int originalWidth = backgroundBitmap.getWidth();
            int originalHeight = backgroundBitmap.getHeight();
            
            // 图片尺寸应为 750x1338
            if (originalWidth != 750 || originalHeight != 1338) {
                // 如果不是目标尺寸，强制调整
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap, 750, 1338, true);
                L.e("背景图从 " + originalWidth + "x" + originalHeight + " 缩放到 750x1338");
                backgroundBitmap.recycle();
                backgroundBitmap = scaledBitmap;
            } else {
                L.e("背景图尺寸正确: 750x1338");
            }
            
            // 创建合成后的图片（保持原始尺寸 750x1338）
            Bitmap resultBitmap = backgroundBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(resultBitmap);
            
            // 绘制二维码到底图上
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            
            // 含边距的二维码缩放绘制为 212x212
            int qrCodeDrawSize = 212;
            
            // 左边距
            int leftMargin = 36;
            
            int qrLeft = leftMargin;
            int qrRight = qrLeft + qrCodeDrawSize;
            
            // 距离底部40px
            int bottomMargin = 40;
            // The top is 1338 - 40 - 212 = 1086, so the rect spans x 36 to 248 and y 1086 to 1298,
            // leaving 502 px on the right and 40 px below.
            int qrTop = 1338 - bottomMargin - qrCodeDrawSize;
            int qrBottom = 1338 - bottomMargin;
            
            // 计算二维码区域的矩形
            Rect qrRect = new Rect(qrLeft, qrTop, qrRight, qrBottom);
            
            // 将二维码绘制到计算好的位置（距离左边36px，底部40px）
            canvas.drawBitmap(qrCodeBitmap, null, qrRect, paint);
            
            // 输出调试信息
            L.e("图片合成成功！");
            L.e("- 最终图片尺寸: " + resultBitmap.getWidth() + "x" + resultBitmap.getHeight());
            L.e("- 二维码原始尺寸: " + qrCodeBitmap.getWidth() + "x" + qrCodeBitmap.getHeight());
            L.e("- 二维码绘制尺寸: " + qrCodeDrawSize + "x" + qrCodeDrawSize);
            L.e("- 二维码位置: (" + qrLeft + "," + qrTop + ")");
            L.e("- 距离左边: " + qrLeft + "px，距离右边: " + (750 - qrRight) + "px");
            L.e("- 距离底部: " + (1338 - qrBottom) + "px");
            
            return resultBitmap;
            
        } catch (Exception e) {
            // Any failure, including decode or scaling, returns null, which the caller reports.
            L.e("合成图片失败: " + e.getMessage());
            return null;
        }
    }
    


    /**
     * 调用系统分享功能分享图片
     */
    private void shareImage(Bitmap bitmap) {
        try {
                // 将Bitmap保存到缓存目录
                File imageFile = saveImageToCache(bitmap);
                if (imageFile == null) {
                    L.e("保存分享图片失败");
                    ToastUtil.show("保存图片失败");
                    return;
                }

                // 获取文件URI
                Uri uri = FileProvider.getUriForFile(this,
                        "com.minshengji.xgg.videolive.fileprovider", imageFile);

                // 创建分享Intent
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content URI without any storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // 添加分享文本，包含邀请码
                String inviteCode = CommonAppConfig.getInstance().getUserBean().getInviteCode();
                String shareText = "闲逛逛欢迎您，邀请好友得现金奖励";
                if (!TextUtils.isEmpty(inviteCode)) {
                    shareText += "\n邀请码：" + inviteCode;
                }
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // 显示系统分享选择器
                Intent chooser = Intent.createChooser(shareIntent, "选择分享方式");
                if (chooser.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooser);
                    L.e("启动图片分享成功");
                } else {
                    ToastUtil.show("未找到可用的分享应用");
                }
            
        } catch (Exception e) {
            L.e("分享图片失败: " + e.getMessage());
            ToastUtil.show("分享失败");
        }
    }
    
    /**
     * 保存图片到缓存目录
     */
    private File saveImageToCache(Bitmap bitmap) {
        try {
            // Files go into a "share" subfolder of the app cache, created on first use.
            File cacheDir = new File(getCacheDir(), "share");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            
            // A millisecond timestamp in the name gives each share its own file.
            File imageFile = new File(cacheDir, "share_qr_" + System.currentTimeMillis() + ".jpg");
            
            FileOutputStream fos = new FileOutputStream(imageFile);
            // Written as JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            
            L.e("图片保存成功: " + imageFile.getAbsolutePath());
            return imageFile;
            
        } catch (IOException e) {
            // On an I/O error it returns null, which shareImage reports.
            L.e("保存图片失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * JavaScript接口类
     */
    public class WebAppInterface {
        /**
         * 处理H5按钮点击事件
         * @param jsonData 包含按钮信息的JSON字符串
         */
        @JavascriptInterface
        public void handleButtonClick(String jsonData) {
            // Bridge methods run on a WebView background thread, which is why the flag is volatile
            // and UI work is posted with runOnUiThread. Untrusted pages are ignored here.
            if (!mTrustedPage) {
                return;
            }
            L.e("收到H5调用: " + jsonData);
            try {
                // The outer object carries "method" and an optional "data" object; parsing happens
                // on the bridge thread, and only handling is posted to the UI thread.
                JSONObject jsonObject = new JSONObject(jsonData);
                String method = jsonObject.optString("method", "unknown");
                JSONObject data = jsonObject.optJSONObject("data");

                // 在主线程中处理UI相关操作
                runOnUiThread(() -> {
                    handleH5Message(method, data);
                });

            } catch (JSONException e) {
                L.e("解析H5消息失败: " + e.getMessage());
            }
        }

        /**
         * 接收H5发送的消息
         */
        @JavascriptInterface
        public void receiveMessage(String message) {
            // Echoes the page's message in a toast on the UI thread.
            L.e("收到H5消息: " + message);
            runOnUiThread(() -> {
                ToastUtil.show("H5消息: " + message);
            });
        }

        /**
         * 提供token给H5
         */
        @JavascriptInterface
        public String getToken() {
            // Returns an empty string to pages outside the app host.
            if (!mTrustedPage) {
                return "";
            }
            return CommonAppConfig.getInstance().getToken();
        }

        /**
         * 提供uid给H5
         */
        @JavascriptInterface
        public String getUid() {
            // Returns an empty string to pages outside the app host.
            if (!mTrustedPage) {
                return "";
            }
            return CommonAppConfig.getInstance().getUid();
        }

        /**
         * 提供用户信息给H5
         */
        @JavascriptInterface
        public String getUserInfo() {
            // Pages outside the app host, and JSON errors, both get "{}".
            if (!mTrustedPage) {
                return "{}";
            }
            try {
                // The same fields as sendUserInfoToH5, returned synchronously as a JSON string
                // instead of pushed to the page.
                JSONObject userInfo = new JSONObject();
                userInfo.put("uid", CommonAppConfig.getInstance().getUid());
                userInfo.put("token", CommonAppConfig.getInstance().getToken());
                userInfo.put("avatar", CommonAppConfig.getInstance().getUserBean().getAvatarThumb());
                userInfo.put("nickname", CommonAppConfig.getInstance().getUserBean().getUserNiceName());
                return userInfo.toString();
            } catch (JSONException e) {
                L.e("获取用户信息失败: " + e.getMessage());
                return "{}";
            }
        }

        /**
         * H5调用原生显示Toast
         */
        @JavascriptInterface
        public void showToast(String message) {
            // Shows the page's text as a toast on the UI thread.
            runOnUiThread(() -> ToastUtil.show(message));
        }

        /**
         * H5调用原生复制文本
         */
        @JavascriptInterface
        public void copyText(String text) {
            if (!mTrustedPage) {
                return;
            }
            // The copy runs on the UI thread through copy().
            runOnUiThread(() -> copy(text));
        }

        /**
         * H5调用原生分享
         */
        @JavascriptInterface
        public void share() {
            if (!mTrustedPage) {
                return;
            }
            // Uses the text share, not the poster share.
            runOnUiThread(() -> openShareWindow());
        }

        /**
         * H5调用原生拨打电话
         */
        @JavascriptInterface
        public void callPhone(String phoneNumber) {
            if (!mTrustedPage) {
                return;
            }
            runOnUiThread(() -> {
                // The field is set on the UI thread just before forwardCallPhone reads it.
                mPhoneNum = phoneNumber;
                forwardCallPhone();
            });
        }

        /**
         * H5调用原生跳转提现
         */
        @JavascriptInterface
        public void goToCash() {
            if (!mTrustedPage) {
                return;
            }
            // Opens the cash screen on the UI thread.
            runOnUiThread(() -> RouteUtil.forwardCash(mContext));
        }

        /**
         * H5调用原生关闭页面
         */
        @JavascriptInterface
        public void closePage() {
            if (!mTrustedPage) {
                return;
            }
            // finish must run on the UI thread, so it is posted there.
            runOnUiThread(() -> finish());
        }
    }

}
