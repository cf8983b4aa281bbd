/*
 * Tests for the web page opened from Dart and the login bridge inside it. openWebView starts
 * WebViewActivity with a title and a URL. The page adds a JavaScript interface named NativeFunc,
 * whose postMessage sends a kjlLogin call to Dart on the "native_lib" channel. A non-null success
 * answer closes the page; a null answer, an error or notImplemented leaves it open.
 */
package com.calsalin.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.calsalin.jiayiliang.FlutterSide;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private final FlutterSide flutter = FlutterSide.launch();

    private WebViewActivity openWebView() {
        // The call answers 0 and starts the page's intent, which is then run through setup() to
        // resumed.
        assertEquals(0, flutter.call("openWebView", FlutterSide.args("title", "登录", "url", "https://login.example/page")).value);
        Intent intent = shadowOf(flutter.activity).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void openWebViewShowsTheTitleAndThePageWithItsBridge() {
        WebViewActivity page = openWebView();
        assertEquals("登录", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        WebView webView = page.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://login.example/page", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // JavaScript must be enabled, and NativeFunc must be added, for the page to reach the
        // bridge.
        assertTrue(shadow.getJavascriptInterface("NativeFunc") instanceof NativeFunc);
        // onBack is the back button's click handler; null stands in for the view.
        page.onBack(null);
        assertTrue(page.isFinishing());
    }

    /** Dart answers kjlLogin as answer says; answers the queries it got. */
    private List<Object> dartAnswers(Consumer<MethodChannel.Result> answer) {
        // Setting a handler on the same channel replaces the previous one, so only the latest
        // handler records queries.
        List<Object> queries = new ArrayList<>();
        new MethodChannel(flutter.dart, "native_lib").setMethodCallHandler((call, result) -> {
            assertEquals("kjlLogin", call.method);
            queries.add(call.arguments);
            answer.accept(result);
        });
        return queries;
    }

    private NativeFunc bridge(WebViewActivity page) {
        return (NativeFunc) shadowOf((WebView) page.findViewById(R.id.web_view)).getJavascriptInterface("NativeFunc");
    }

    @Test
    public void pageLoginReachesDartAndASuccessClosesThePage() {
        WebViewActivity page = openWebView();
        List<Object> queries = dartAnswers(result -> result.success("token"));
        // The message is forwarded unchanged as kjlLogin's argument, and the "token" success
        // closes the page.
        bridge(page).postMessage("code=42");
        assertEquals(List.of("code=42"), queries);
        assertTrue(page.isFinishing());
    }

    @Test
    public void aFailedLoginKeepsThePageAndNullPostsNothing() {
        WebViewActivity page = openWebView();
        // Each later dartAnswers replaces this handler, so only "a" lands in queries. The last
        // handler records nothing, which shows that a null message never reaches Dart.
        List<Object> queries = dartAnswers(result -> result.success(null));
        bridge(page).postMessage("a");
        dartAnswers(result -> result.error("401", "denied", null));
        bridge(page).postMessage("b");
        dartAnswers(MethodChannel.Result::notImplemented);
        bridge(page).postMessage("c");
        List<Object> none = dartAnswers(result -> result.success("token"));
        bridge(page).postMessage(null);
        assertEquals(List.of("a"), queries);
        assertTrue(none.isEmpty());
        assertFalse(page.isFinishing());
    }

    @Test(expected = RuntimeException.class)
    public void fireEventRefusesDataOfAnotherEventType() {
        // The event type names a login success, but the data is a login query object, so fireEvent
        // throws.
        EventBus.fireEvent(EventBus.EVENT_TYPE_KJL_LOGIN_SUCCESS, new EventBus.EventTypeKJLLogin("q"));
    }
}
