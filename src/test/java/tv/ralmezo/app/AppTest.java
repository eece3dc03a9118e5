/*
 * Robolectric tests of MainActivity's start-up and of NativePlayer calls the page makes, driven
 * through Page. Each test resets the VpnManager singleton, starts a fresh activity and checks the
 * last script the WebView evaluated.
 */
package tv.ralmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.ralmezo.app.vpn.VpnManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.ShadowServiceWorkerController.class)
public class AppTest {

    private Page page;

    @Before
    public void start() throws Exception {
        Vpn.reset();
        page = new Page();
    }

    @Test
    public void startBuildsTheBridgeWithNativePlayerAndTheVpn() {
        // The plugin is registered under the name the page calls, the WebView loads Capacitor's
        // local origin with wide viewport and overview mode on, and the VPN starts in auto mode.
        assertNotNull(page.activity.getBridge().getPlugin("NativePlayer"));
        assertEquals("https://localhost", shadowOf(page.webView()).getLastLoadedUrl());
        assertTrue(page.webView().getSettings().getUseWideViewPort());
        assertTrue(page.webView().getSettings().getLoadWithOverviewMode());
        assertEquals("auto", VpnManager.get().mode());
    }

    @Test
    public void infoTellsTelevisionMode() throws Exception {
        // tv is false in the default UI mode and true once the UiModeManager shadow reports a
        // television.
        assertTrue(page.call("info", "{}").contains("\"tv\":false"));
        UiModeManager ui = (UiModeManager) page.activity.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(page.call("info", "{}").contains("\"tv\":true"));
    }

    @Test
    public void showKeyboardFocusesThePageAndShowsTheKeyboard() throws Exception {
        page.call("showKeyboard", "{}");
        InputMethodManager imm = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The shadow InputMethodManager records the soft keyboard as shown after the bridge call.
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void remoteKeysReachThePageAndGoOn() {
        // Robolectric's WebView can't take focus: a plain view stands for the page's focused element.
        View focused = new View(page.activity);
        focused.setFocusableInTouchMode(true);
        page.activity.addContentView(focused, new ViewGroup.LayoutParams(100, 100));
        // Lays out the added view so requestFocus can succeed.
        page.idle();
        assertTrue(focused.requestFocus());
        int[] seen = new int[1];
        focused.setOnKeyListener((v, code, event) -> {
            seen[0]++;
            return false;
        });
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // Each script checks that RalmezoTV and its function exist, so a page without them ignores
        // the key.
        assertEquals("window.RalmezoTV && RalmezoTV.arrow && RalmezoTV.arrow('ArrowUp')", page.lastScript());
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(page.lastScript().endsWith("RalmezoTV.arrow('ArrowDown')"));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Enter sends okPressed only on key up, not on key down.
        assertFalse(page.lastScript().contains("okPressed"));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("window.RalmezoTV && RalmezoTV.okPressed && RalmezoTV.okPressed()", page.lastScript());
        // All four events reached the focused view's listener, so sending keys to the page does
        // not consume them.
        assertEquals(4, seen[0]);
    }
}
