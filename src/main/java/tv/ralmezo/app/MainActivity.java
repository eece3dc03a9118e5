package tv.ralmezo.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

import tv.ralmezo.app.vpn.VpnManager;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge, or the page cannot
        // reach them.
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);

        // Let the WebView use the page's viewport and fit it to the screen.
        WebSettings settings = getBridge().getWebView().getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Built-in VPN: initialise the manager early.
        VpnManager.get().init(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Forward D-pad Up/Down to the page.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (getBridge() != null) {
                String dir = code == KeyEvent.KEYCODE_DPAD_UP ? "ArrowUp" : "ArrowDown";
                // The script checks each hook first, so a page without RalmezoTV does nothing. dir
                // is only ever one of two fixed literals. Held keys repeat ACTION_DOWN, so this
                // fires once per repeat.
                getBridge().getWebView()
                    .evaluateJavascript("window.RalmezoTV && RalmezoTV.arrow && RalmezoTV.arrow('" + dir + "')", null);
            }
        }
        // OK / Enter / numpad Enter: notify the page on key-up, after the key-down
        // has reached the focused input.
        if (event.getAction() == KeyEvent.ACTION_UP
                && (code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            if (getBridge() != null) {
                getBridge().getWebView()
                    .evaluateJavascript("window.RalmezoTV && RalmezoTV.okPressed && RalmezoTV.okPressed()", null);
            }
        }
        // Events always continue to the normal dispatch. The page calls above are extra and do not
        // consume the key.
        return super.dispatchKeyEvent(event);
    }
}
