/*
 * Exposes native features to the web page as the Capacitor plugin "NativePlayer". Playback hands a
 * JSON payload to PlayerActivity through its static pending field and starts it for a result.
 * onClosed turns the returned extras into the reply to the original play call. The VPN methods
 * drive the VpnManager singleton and answer with the vpnJson snapshot. load also pushes that
 * snapshot as a "vpn" event on each state change. Other methods show the keyboard and report TV
 * mode.
 */
package tv.ralmezo.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import tv.ralmezo.app.vpn.VpnManager;

@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    @Override
    public void load() {
        // Initialised here as well as in MainActivity so the manager is set up before the listener
        // below is added.
        VpnManager.get().init(getContext());
        // Push every VPN state change to the page.
        VpnManager.get().addListener((state, detail) ->
            notifyListeners("vpn", vpnJson()));
    }

    @PluginMethod
    public void stage(PluginCall call) {
        // Pre-load without launching the player. Keeps the payload in memory so a
        // later play({staged:true}) uses it. Overwritten on every call.
        PlayerActivity.pending = call.getString("payload");
        call.resolve();
    }

    @PluginMethod
    public void play(PluginCall call) {
        // With staged true, whatever stage stored is played, and play is rejected if nothing was
        // staged. Otherwise the whole call data becomes the payload, so it is never null.
        boolean staged = call.getBoolean("staged", false);
        if (!staged) PlayerActivity.pending = call.getData().toString();
        if (PlayerActivity.pending == null) { call.reject("Nothing to play"); return; }
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        // The call is kept until the player finishes, then delivered to onClosed.
        startActivityForResult(call, intent, "onClosed");
    }

    /**
     * Bring up the on-screen keyboard: focus the WebView if needed and force the
     * soft keyboard via InputMethodManager on the UI thread.
     */
    @PluginMethod
    public void showKeyboard(PluginCall call) {
        // Focus changes and the input method must run on the UI thread, so the call resolves only
        // after this block runs there.
        getActivity().runOnUiThread(() -> {
            WebView wv = getBridge().getWebView();
            if (!wv.hasFocus()) wv.requestFocus();
            InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(wv, InputMethodManager.SHOW_FORCED);
            call.resolve();
        });
    }

    @PluginMethod
    public void info(PluginCall call) {
        UiModeManager ui = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
        JSObject ret = new JSObject();
        // False when the UiModeManager service is unavailable, not only when the device is outside
        // television mode.
        ret.put("tv", ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
        call.resolve(ret);
    }

    // ── Built-in VPN ──────────────────────────────────────────────────────────
    private JSObject vpnJson() {
        VpnManager vm = VpnManager.get();
        JSObject o = new JSObject();
        o.put("available", true);
        // The state enum's constant name, lower-cased for the page.
        o.put("state", vm.state().name().toLowerCase());
        o.put("detail", vm.detail());
        o.put("server", vm.serverLabel());
        o.put("mode", vm.mode());
        o.put("country", vm.country());
        o.put("remembered", vm.rememberedLabel());
        o.put("need", vm.needVpn());
        o.put("speed", vm.speedKbps());
        return o;
    }

    @PluginMethod
    public void vpnStatus(PluginCall call) {
        call.resolve(vpnJson());
    }

    @PluginMethod
    public void vpnSettings(PluginCall call) {
        VpnManager vm = VpnManager.get();
        // Only keys present in the call change a setting, and forget runs after any mode or
        // country change.
        if (call.hasOption("mode")) vm.setMode(call.getString("mode", "auto"));
        if (call.hasOption("country")) vm.setCountry(call.getString("country", ""));
        if (call.getBoolean("forget", false)) vm.forget();
        call.resolve(vpnJson());
    }

    @PluginMethod
    public void vpnConnect(PluginCall call) {
        // A non-null intent means the system must ask the user first; the call resumes in
        // onVpnConsent.
        Intent consent = VpnManager.get().consentIntent(getContext());
        if (consent != null) {
            startActivityForResult(call, consent, "onVpnConsent");
            return;
        }
        doConnect(call);
    }

    @ActivityCallback
    private void onVpnConsent(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Consent is judged by asking again rather than by the result code: a still non-null
        // intent means the user declined.
        if (VpnManager.get().consentIntent(getContext()) != null) {
            call.reject("VPN permission was not granted");
            return;
        }
        doConnect(call);
    }

    private void doConnect(PluginCall call) {
        // Resolves when the connect attempt reports back, with a fresh snapshot plus ok; msg is
        // not passed on.
        VpnManager.get().connect((ok, msg) -> {
            JSObject o = vpnJson();
            o.put("ok", ok);
            call.resolve(o);
        });
    }

    @PluginMethod
    public void vpnSwitch(PluginCall call) {
        VpnManager.get().switchServer((ok, msg) -> {
            JSObject o = vpnJson();
            o.put("ok", ok);
            call.resolve(o);
        });
    }

    @PluginMethod
    public void vpnDisconnect(PluginCall call) {
        // The snapshot is taken right after disconnect is called, so it shows whatever state the
        // manager holds at that moment.
        VpnManager.get().disconnect();
        call.resolve(vpnJson());
    }

    @ActivityCallback
    private void onClosed(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject ret = new JSObject();
        Intent data = result.getData();
        if (data != null) {
            // Missing extras fall back to 0 or false.
            ret.put("position", data.getDoubleExtra("position", 0));
            ret.put("duration", data.getDoubleExtra("duration", 0));
            ret.put("ended", data.getBooleanExtra("ended", false));
            ret.put("group", data.getIntExtra("group", 0));
            ret.put("index", data.getIntExtra("index", 0));
            ret.put("version", data.getIntExtra("version", 0));
            // history and fav are parsed from JSON strings. One that is missing or fails to parse
            // is left out.
            try {
                ret.put("history", new JSArray(data.getStringExtra("history")));
            } catch (Exception ignored) { }
            try {
                ret.put("fav", new JSObject(data.getStringExtra("fav")));
            } catch (Exception ignored) { }
        }
        // Resolves even when the player returned no intent, giving the page an empty object.
        call.resolve(ret);
    }
}
