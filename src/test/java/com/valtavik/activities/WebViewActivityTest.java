/*
 * Robolectric tests for WebViewActivity when it is opened through its static open call with four
 * extensions: a URL listener, a message listener, a close listener and the system user agent.
 * setUp calls open from a running MainActivity and takes the intent that MainActivity started. It
 * builds the web view activity from that intent and keeps the WebView and the WebViewClient that
 * each test drives. Every extension callback appends to one shared list, so the order of the calls
 * in a test sets the indexes its assertions read. The tests cover the first load and its settings,
 * extension callbacks, pop-up windows and how intent: links are resolved.
 */
package com.valtavik.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtavik.webView.CustomWebView;
import com.valtavik.webView.extensions.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Collects every extension callback in arrival order: matched URLs as they are, bridge
     * messages prefixed "msg:", and the close event prefixed "close:".
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity screen;
    private WebView view;
    private WebViewClient client;

    @Before
    public void setUp() {
        // Gives the user-agent extension a known system value, which the first test expects back
        // from the WebView settings; tearDown clears it so other test classes never see it.
        System.setProperty("http.agent", "SystemAgent/1.0");
        // open is called with no context argument, and the launch intent is read from this
        // MainActivity's shadow, so the activity must exist before open runs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewActivity.open("https://game.example/offer", new WebViewExtension[]{
                new UrlListenerExtension("https://game.example/done", heard::add),
                new MessageListenerExtension("Bridge", m -> heard.add("msg:" + m)),
                new CloseListenerExtension(m -> heard.add("close:" + m)),
                new SystemUserAgentExtension()});
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from the captured intent hands it the URL and extension list
        // exactly as open packed them.
        controller = Robolectric.buildActivity(WebViewActivity.class, started).setup();
        screen = controller.get();
        view = screen.getWebView();
        // Taken after setup, so this is the client the activity installed; the tests call its
        // callbacks directly instead of loading real pages.
        client = shadowOf(view).getWebViewClient();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.agent");
    }

    @Test
    public void openedFromUnityLoadsUrlAndExtensionsAnswer() throws Exception {
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://game.example/offer", shadow.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().supportMultipleWindows());
        assertEquals("SystemAgent/1.0", view.getSettings().getUserAgentString());

        // A URL that does not match the listened one is not intercepted and leaves the screen
        // open.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://game.example/next"));
        assertFalse(screen.isFinishing());
        client.onPageStarted(view, "https://game.example/next", null);
        assertTrue(heard.isEmpty());
        // A page that starts on the listened URL with a query added is reported in full, "?p=1"
        // included, and finishes the activity.
        client.onPageStarted(view, "https://game.example/done?p=1", null);
        assertTrue(screen.isFinishing());
        // The same match inside shouldOverrideUrlLoading is reported as well, and the returned
        // true stops the WebView from loading it; heard now holds two entries.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://game.example/done?win=5"));
        assertEquals(Arrays.asList("https://game.example/done?p=1", "https://game.example/done?win=5"), heard);

        // The message listener registers its object under the name "Bridge". shareData is reached
        // by reflection, and setAccessible lets invoke work whatever the class's access is; its
        // message lands at index 2.
        Object bridge = shadow.getJavascriptInterface("Bridge");
        Method share = bridge.getClass().getMethod("shareData", String.class);
        assertTrue(share.isAnnotationPresent(JavascriptInterface.class));
        share.setAccessible(true);
        share.invoke(bridge, "score=7");
        assertEquals("msg:score=7", heard.get(2));

        // Destroying the activity fires the close listener with an empty message, which lands at
        // index 3, and destroys the WebView.
        controller.pause().stop().destroy();
        assertEquals("close:", heard.get(3));
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void popUpWindowIsAddedToItsOpenerAndRemovedOnClose() {
        // The transport is made on the opener view; onCreateWindow puts the new view into it and
        // returns true to say the request was handled.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, msg));
        WebView popUp = transport.getWebView();
        assertTrue(popUp instanceof CustomWebView);
        // The pop-up is added as a child of its opener, which is why the opener is cast to
        // CustomWebView below to count its children.
        assertSame(view, popUp.getParent());

        // Closing goes through the pop-up's own chrome client, which detaches it from the opener
        // and leaves no children.
        shadowOf(popUp).getWebChromeClient().onCloseWindow(popUp);
        assertNull(popUp.getParent());
        assertEquals(0, ((CustomWebView) view).getChildCount());
    }

    @Test
    public void intentLinkOpensAppOrFallbackOrStore() {
        // An intent: link that names the scheme zxing and a package. Three cases follow: with a
        // fallback URL, without one, and with a matching app installed.
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;";
        assertTrue(client.shouldOverrideUrlLoading(view, link + "S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end"));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://scan.example/", inner.getDataString());

        // With no fallback and no app, the chooser wraps a store link built from the package=
        // value.
        assertTrue(client.shouldOverrideUrlLoading(view, link + "end"));
        inner = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=com.example.scanner", inner.getDataString());

        ComponentName app = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        ShadowPackageManager pm = shadowOf(screen.getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("zxing");
        pm.addIntentFilterForActivity(app, filter);
        assertTrue(client.shouldOverrideUrlLoading(view, link + "end"));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("zxing://scan/", opened.getDataString());
        assertEquals("com.example.scanner", opened.getPackage());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
