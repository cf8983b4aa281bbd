/*
 * Bridge for JavaScript: each non-null posted message fires a KJL login event carrying that
 * message as its query.
 */
package com.calsalin.nativelib;

import android.webkit.JavascriptInterface;

public class NativeFunc {

    @JavascriptInterface
    public void postMessage(String message) {
        if (message != null) {
            EventBus.fireEvent(EventBus.EVENT_TYPE_KJL_LOGIN, new EventBus.EventTypeKJLLogin(message));
        }
    }

}
