/*
 * Starts MainActivity under Robolectric and plays the page's side of Capacitor's bridge. call
 * writes a bridge message and posts it from a separate thread, then idle runs the plugin looper
 * and the main looper so the answer lands in the WebView shadow, where lastScript reads it.
 * idleUntil repeats idle for work finished on other threads, such as downloads.
 */
package tv.ralmezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does and talks to its bridge as the page's Capacitor does. */
final class Page {

    /** Robolectric has no WebView provider behind ServiceWorkerController; the bridge only sets a client on it. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Has no settings, and its client setter ignores its argument.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int calls;

    Page() {
        // Gives the WebView shadow a current WebView package with a version, so start-up code that
        // asks for it finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts a NativePlayer call from another thread, as the WebView does, and returns the bridge's answer. */
    String call(String method, String options) throws InterruptedException {
        // callbackId counts up from 1, so each call carries a distinct id.
        String message = "{\"callbackId\":\"" + (++calls) + "\",\"pluginId\":\"NativePlayer\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}";
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        Thread page = new Thread(() -> handler.postMessage(message));
        page.start();
        // join makes the post finish before idling, so the queued plugin work is there to run.
        page.join();
        idle();
        return lastScript();
    }

    /** Runs what waits on Capacitor's plugin thread, then what it posted to the main thread, in that order. */
    void idle() {
        // Plugin loopers run first so their posts to the main looper are queued before it runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, for at most 20 seconds. */
    void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms; on timeout the error shows the last script.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; the page last heard " + lastScript());
            idle();
        }
    }

    String lastScript() {
        // String.valueOf turns no evaluated script into the text "null", so contains checks fail
        // instead of throwing.
        return String.valueOf(shadowOf(webView()).getLastEvaluatedJavascript());
    }
}
