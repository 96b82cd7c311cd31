/*
 * Drives WebViewActivity under Robolectric by playing the WebView's side of the conversation.
 * Setup signs in a test user and makes a share chooser resolvable. It then launches the activity
 * through its forward helper from a plain host activity and takes the WebView and its "Android"
 * JavaScript interface. Tests call the WebView client callbacks directly (page started, link
 * clicked, page finished, progress) and check the clipboard, toasts, started intents and the
 * JavaScript the activity evaluates. Which page was last started is shared state: the bridge and
 * the token handover judge the current page by it, so a test that switches to OUTSIDE must call
 * start() before expecting a refusal.
 */
package com.velmedex.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velmedex.StubServerRule;
import com.velmedex.common.CommonAppConfig;
import com.velmedex.common.CommonAppContext;
import com.velmedex.common.HtmlConfig;
import com.velmedex.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * PAGE already carries a query string, so the parameters the activity appends begin with "&",
     * as the expected "…lang=zh&uid=101&token=tk101" shows.
     */
    private static final String PAGE = CommonAppConfig.HOST + "/h5/invite?lang=zh";
    /**
     * This host differs from CommonAppConfig.HOST; the bridge and the token handover treat a page
     * from it as foreign.
     */
    private static final String OUTSIDE = "https://www.example.com/";
    private ActivityController<WebViewActivity> controller;
    private Activity activity;
    private WebView webView;
    /**
     * Taken in open() from the interface registered under "Android", the name the page's script
     * uses.
     */
    private WebViewActivity.WebAppInterface bridge;

    @Before
    public void open() {
        // The uid 101 and token tk101 asserted throughout come from this sign-in.
        StubServerRule.signIn();
        Application app = CommonAppContext.getInstance();
        // the device has a share sheet
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        // Robolectric's package manager knows no activities by default, so this entry gives
        // ACTION_CHOOSER something to resolve to for the share tests.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.forward(host, PAGE);
        // forward() only builds and starts an intent from the host; replaying that captured intent
        // makes the activity see exactly the extras forward put there.
        controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        activity = controller.get();
        // The WebView is found by position as the second child of rootView, so reordering that
        // layout breaks the cast.
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.rootView)).getChildAt(1);
        bridge = (WebViewActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // Plays the start of the loaded URL so the bridge regards the app's own page as current;
        // the bridge tests rely on this.
        start(shadowOf(webView).getLastLoadedUrl());
    }

    /** The WebView starts showing a page. */
    private void start(String url) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    private void click(String url) {
        // The return value is ignored; tests read the outcome from the clipboard, the started
        // intents or the last loaded URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private String clipboard() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private Intent started() {
        // Each call takes the next started intent in turn, so calls must follow the order in which
        // the clicks started them.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void forwardLoadsThePageWithUserAndReferer() {
        ShadowWebView page = shadowOf(webView);
        assertEquals(PAGE + "&uid=101&token=tk101", page.getLastLoadedUrl());
        assertEquals(CommonAppConfig.HOST, page.getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Only a report of 100 percent is checked to hide the progress bar.
        page.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void linksCopyCashDialShareAndLoadInPlace() {
        click("copy://");
        // A copy link with nothing after the scheme leaves the clipboard untouched.
        assertEquals(null, clipboard());
        click("copy://abc");
        assertEquals("abc", clipboard());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        click("copycode://C7");
        assertEquals("C7", clipboard());

        click("cash://");
        assertEquals(HtmlConfig.CASH + "&uid=101&token=tk101", started().getStringExtra("url"));

        // Granting first sends tel: straight to the dialer; callAsksForThePermissionFirst covers
        // the branch without the permission.
        shadowOf(CommonAppContext.getInstance()).grantPermissions(Manifest.permission.CALL_PHONE);
        click("tel:123");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        click("agentshare://");
        // The share intent sits inside the chooser as EXTRA_INTENT, and its text carries the
        // invite code INV42.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("INV42"));

        click(CommonAppConfig.HOST + "/h5/rules");
        // A link on the app's own host loads in place, again with the host as Referer.
        assertEquals(CommonAppConfig.HOST + "/h5/rules", shadowOf(webView).getLastLoadedUrl());
        assertEquals(CommonAppConfig.HOST, shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void callAsksForThePermissionFirst() {
        click("tel:456");
        Intent request = started();
        // Lacking the permission, the activity's runtime request shows up in Robolectric as a
        // started intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        shadowOf(CommonAppContext.getInstance()).grantPermissions(Manifest.permission.CALL_PHONE);
        // A result code of 0 in the results array means granted; the activity then dials the
        // number it held from before the request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CALL_PHONE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        assertEquals("tel:456", started().getDataString());
    }

    @Test
    public void bridgeAnswersThePage() {
        assertEquals("tk101", bridge.getToken());
        assertEquals("101", bridge.getUid());
        // The bridge takes one JSON string: "method" picks the action and "data" carries its
        // arguments.
        bridge.handleButtonClick("{\"method\":\"copyText\",\"data\":{\"content\":\"xyz\"}}");
        assertEquals("xyz", clipboard());
        // The generic handleButtonClick method with action "copy" copies its "message".
        bridge.handleButtonClick("{\"method\":\"handleButtonClick\",\"data\":{\"action\":\"copy\",\"message\":\"m1\"}}");
        assertEquals("m1", clipboard());
        bridge.handleButtonClick("{\"method\":\"showToast\",\"data\":{\"message\":\"hi\"}}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        bridge.handleButtonClick("{\"method\":\"getUserInfo\"}");
        // getUserInfo answers asynchronously by evaluating JavaScript that calls
        // receiveNativeMessage with "userInfo" and the user as JSON.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("receiveNativeMessage('userInfo', {") && js.contains("\"uid\":\"101\"") && js.contains("\"nickname\":\"Lin\""));

        // a page from elsewhere gets neither the user nor the app's actions
        start(OUTSIDE);
        // A foreign page gets an empty token and an empty JSON object instead of the user.
        assertEquals("", bridge.getToken());
        assertEquals("{}", bridge.getUserInfo());
        bridge.handleButtonClick("{\"method\":\"closePage\"}");
        assertFalse(activity.isFinishing());
        // Starting the app's page again restores access, so the same closePage request now
        // finishes the activity.
        start(PAGE);
        bridge.handleButtonClick("{\"method\":\"closePage\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tokenIsHandedOverOnceThePageDefinesIt() {
        ShadowWebView page = shadowOf(webView);
        // Finishing a page schedules a check on the main looper; idling 200 ms runs it.
        page.getWebViewClient().onPageFinished(webView, PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // "false" means the page has not defined receiveTokenAndUid yet, so the check is asked
        // again 100 ms later.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("javascript:typeof receiveTokenAndUid === 'function'", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // Once the function exists, token and uid go over in a single call.
        assertEquals("javascript:receiveTokenAndUid('tk101', '101')", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);

        // A second finish of the same page, with no new start between, checks again but hands
        // nothing over.
        page.getWebViewClient().onPageFinished(webView, PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(page.getLastEvaluatedJavascript().contains("receiveTokenAndUid("));

        // A foreign page gets no token even when it reports the function as defined.
        start(OUTSIDE);
        page.getWebViewClient().onPageFinished(webView, OUTSIDE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(page.getLastEvaluatedJavascript().contains("receiveTokenAndUid("));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void invitePictureCarriesAReadableQrCode() throws Exception {
        // This request draws an invite picture, stores it behind the app's file provider and
        // offers it through a chooser as EXTRA_STREAM.
        bridge.handleButtonClick("{\"method\":\"invitePageToClickShare\"}");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.minshengji.xgg.videolive.fileprovider", uri.getAuthority());
        Bitmap picture;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            picture = BitmapFactory.decodeStream(in);
        }
        // The shared picture is 750 by 1338 pixels.
        assertEquals(750, picture.getWidth());
        assertEquals(1338, picture.getHeight());
        int[] pixels = new int[750 * 1338];
        picture.getPixels(pixels, 0, 750, 0, 0, 750, 1338);
        // ZXing decodes the QR code from the raw ARGB pixels; the NATIVE graphics mode on this
        // test is what makes the drawing produce real pixels.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(750, 1338, pixels)))).getText();
        // The code holds the invite-download link carrying the user's invite code.
        assertEquals("https://web.share.example/native/inviteDownload?code=INV42", text);
    }

    @Test
    public void fileInputHandsThePickToThePage() throws Exception {
        // the device's WebView reads the picker's answer
        ClassLoader loader = getClass().getClassLoader();
        // FileChooserParams.parseResult asks the WebView factory provider's statics to read the
        // picker's reply; this proxy answers parseFileChooserResult with the reply intent's data
        // and null for every other call.
        Object statics = Proxy.newProxyInstance(loader, new Class[]{Class.forName("android.webkit.WebViewFactoryProvider$Statics")},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult") ? new Uri[]{((Intent) args[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(loader, new Class[]{Class.forName("android.webkit.WebViewFactoryProvider")},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        // With sProviderInstance set, WebViewFactory hands out the proxy instead of loading a real
        // provider.
        ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", provider);

        // A one-slot array lets the lambda store the value the chooser callback receives.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        });
        // The activity must start the chooser's own intent for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(pick, request.intent);
        Uri file = Uri.parse("content://media/external/images/media/7");
        // A RESULT_OK reply with a data URI must reach the page's callback as a one-element array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);
        // Clears the static field so later tests in the same JVM do not meet the proxy.
        ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", null);
    }

    @Test
    public void backGoesBackInThePageElseCloses() {
        // Three history entries allow two steps back.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(CommonAppConfig.HOST + "/h5/second");
        shadowOf(webView).pushEntryToHistory(CommonAppConfig.HOST + "/h5/third");
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        activity.onBackPressed();
        // The home button and the first back press each step back once, leaving the WebView on its
        // first entry.
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With nothing left to go back to, back closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.destroy();
        // Destroying the activity also destroys its WebView.
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void authPageClosesAtOnce() {
        shadowOf(webView).pushEntryToHistory(PAGE);
        // Once the auth page has been opened, back finishes at once without stepping through the
        // history that still holds two entries.
        click(CommonAppConfig.HOST + "/appapi/auth/index?uid=101");
        shadowOf(webView).pushEntryToHistory(CommonAppConfig.HOST + "/appapi/auth/index?uid=101");
        activity.onBackPressed();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
