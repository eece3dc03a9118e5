/*
 * Robolectric tests of the VPN as the page and the activity lifecycle drive it: consent, choosing
 * a server, switching, settings, always mode and the calls made around playback. VpnGateStub
 * serves the server list, whose address goes into the "vpn" preferences; the tunnel's interface is
 * a temp file; until delivers every service intent VpnManager starts to one RalmezoVpnService.
 * Results are read from the last script the WebView evaluated.
 */
package tv.ralmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVpnService;

import stubs.VpnGateStub;
import tv.ralmezo.app.vpn.RalmezoVpnService;
import tv.ralmezo.app.vpn.VpnManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.ShadowServiceWorkerController.class, VpnTest.ShadowTunnel.class})
public class VpnTest {

    /** Robolectric has no VPN system to give the tunnel's interface: a file stands for it. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunnel {
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The file is removed when the test JVM exits; opened read-write, its descriptor is
            // what the service receives and later closes.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private Page page;
    private VpnGateStub stub;
    private ServiceController<RalmezoVpnService> service;
    private int startId;
    private String lastService = "";

    @BeforeClass
    public static void noSpeedServer() {
        // The speed test's server is not reached from here: it measures 0, so every server is slow.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
    }

    @Before
    public void start() throws Exception {
        Vpn.reset();
        // Five servers, the first marked down; the list_url setting below makes VpnManager read
        // this list.
        stub = new VpnGateStub(0, "JP:127.0.0.2:21194:down", "US:127.0.0.3:21194", "DE:127.0.0.4:21194",
                "FR:127.0.0.5:21194", "KR:127.0.0.6:21194");
        page = new Page();
        // commit writes synchronously, so the setting is in place before any call.
        page.activity.getSharedPreferences("vpn", 0).edit().putString("list_url", stub.url()).commit();
    }

    @After
    public void stop() throws Exception {
        stub.close();
    }

    /** Idles, starting each service intent that VpnManager sends as Android does, until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        Application app = page.activity.getApplication();
        page.idleUntil(() -> {
            // Each round drains every started service intent; the service is created once and each
            // command gets the next startId.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(RalmezoVpnService.class, i).create();
                service.withIntent(i).startCommand(0, ++startId);
                // A missing name shows as "null", e.g. "tv.ralmezo.vpn.STOP null".
                lastService = i.getAction() + " " + i.getStringExtra("name");
            }
            return condition.getAsBoolean();
        });
    }

    private String answer(String method, String options) throws InterruptedException {
        page.call(method, options);
        // A call counts as answered once the last script names its method.
        until(() -> page.lastScript().contains("\"methodName\":\"" + method + "\""));
        return page.lastScript();
    }

    /** The page's vpnConnect; the system asks for consent and the user answers. */
    private void vpnConnect(boolean allow) throws InterruptedException {
        page.call("vpnConnect", "{}");
        IntentForResult consent = shadowOf(page.activity).getNextStartedActivityForResult();
        // With prepare returning null, consent counts as held from here on.
        if (allow) ShadowVpnService.setPrepareResult(null);
        // Returns the consent screen's answer to MainActivity; RESULT_CANCELED is a refusal.
        shadowOf(page.activity).receiveResult(consent.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    private String connect(boolean allow) throws InterruptedException {
        vpnConnect(allow);
        until(() -> page.lastScript().contains("\"methodName\":\"vpnConnect\""));
        return page.lastScript();
    }

    @Test
    public void connectSwitchAndDisconnectFromThePage() throws Exception {
        // Registers for vpn events so state changes reach the page.
        page.call("addListener", "{\"eventName\":\"vpn\"}");
        // The first server doesn't answer; four are measured slow, and the fastest of them, the first, is kept.
        String connected = connect(true);
        assertTrue(connected, connected.contains("\"ok\":true"));
        assertTrue(connected, connected.contains("\"state\":\"connected\""));
        assertTrue(connected, connected.contains("\"server\":\"United States · vpn2\""));
        // The service got a CONNECT carrying the kept server's label.
        assertEquals("tv.ralmezo.vpn.CONNECT United States · vpn2", lastService);

        // Switching must land on a server other than the current one and still report connected.
        String switched = answer("vpnSwitch", "{}");
        assertTrue(switched, switched.contains("\"ok\":true"));
        assertFalse(switched, switched.contains("\"server\":\"United States · vpn2\""));
        assertTrue(switched, switched.contains("\"state\":\"connected\""));

        page.call("vpnDisconnect", "{}");
        // Disconnecting sends STOP, which carries no name.
        until(() -> lastService.equals("tv.ralmezo.vpn.STOP null"));
        // The last thing the page heard is the "vpn" event of the change.
        assertTrue(page.lastScript(), page.lastScript().contains("\"methodName\":\"addListener\""));
        assertTrue(page.lastScript(), page.lastScript().contains("\"state\":\"disconnected\""));
    }

    @Test
    public void refusedConsentIsRejected() throws Exception {
        String refused = connect(false);
        // A refusal rejects the call with that reason and leaves the VPN disconnected.
        assertTrue(refused, refused.contains("VPN permission was not granted"));
        assertEquals(VpnManager.State.DISCONNECTED, VpnManager.get().state());
    }

    @Test
    public void settingsCountryAndModeOff() throws Exception {
        // With country FR only the French server is a candidate.
        answer("vpnSettings", "{\"country\":\"FR\"}");
        vpnConnect(true);
        until(() -> lastService.startsWith("tv.ralmezo.vpn.CONNECT"));
        assertEquals("tv.ralmezo.vpn.CONNECT France · vpn4", lastService);

        // Mode off ends the attempt: the pending vpnConnect resolves not ok.
        page.call("vpnSettings", "{\"mode\":\"off\"}");
        until(() -> page.lastScript().contains("\"methodName\":\"vpnConnect\""));
        // The state event carries mode off with empty detail and server.
        assertTrue(page.lastScript().contains("\"state\":\"disconnected\",\"detail\":\"\",\"server\":\"\",\"mode\":\"off\""));
        assertTrue(page.lastScript().contains("\"ok\":false"));
        assertEquals("tv.ralmezo.vpn.STOP null", lastService);
    }

    @Test
    public void alwaysConnectsWhenAnActivityStartsAndLeavingTheAppDisconnects() throws Exception {
        // Consent is held from the start, so always mode can connect without the consent screen.
        ShadowVpnService.setPrepareResult(null);
        answer("vpnSettings", "{\"mode\":\"always\"}");
        // Stopping and restarting the activity is what makes always mode connect.
        page.controller.pause().stop();
        page.controller.restart();
        until(() -> VpnManager.get().state() == VpnManager.State.CONNECTED);

        page.controller.pause().stop();
        // After leaving the app the VPN is still busy 29 seconds later and goes down once the 30th
        // second passes on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(VpnManager.get().busy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(() -> VpnManager.get().state() == VpnManager.State.DISCONNECTED);

        page.controller.restart();
        until(() -> VpnManager.get().busy());
        // Finishing and destroying the activity disconnects without that wait.
        page.activity.finish();
        page.controller.pause().stop().destroy();
        until(() -> VpnManager.get().state() == VpnManager.State.DISCONNECTED);
    }

    @Test
    public void playbackCalls() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        VpnManager vpn = VpnManager.get();
        assertFalse(vpn.shouldUseForProvider());
        boolean[] done = new boolean[1];
        // done takes the callback's ok flag once the playback connect finishes.
        vpn.connectForPlayback((ok, label) -> done[0] = ok);
        until(() -> done[0]);
        assertTrue(vpn.autoStarted());
        String label = vpn.serverLabel();

        // markGood makes the provider need the VPN; forgetNeed below drops that need while the
        // server's label stays remembered.
        vpn.markGood();
        until(() -> vpn.needVpn());
        assertTrue(vpn.shouldUseForProvider());
        // The kept server measured slow in this search: it stays out of nextLabel until the app starts again.
        assertEquals("", vpn.nextLabel());
        vpn.forgetNeed();
        assertFalse(vpn.shouldUseForProvider());
        assertEquals(label, vpn.rememberedLabel());

        // pauseForDirect disconnects and clears autoStarted, yet the provider still counts as
        // using the VPN until disconnect.
        vpn.pauseForDirect();
        until(() -> vpn.state() == VpnManager.State.DISCONNECTED);
        assertFalse(vpn.autoStarted());
        assertTrue(vpn.shouldUseForProvider());
        vpn.disconnect();
        until(() -> !vpn.shouldUseForProvider());

        // A fresh manager, as after an app restart, offers the remembered server again through
        // nextLabel; forget in settings then clears it.
        Vpn.reset();
        VpnManager.get().init(page.activity);
        assertEquals(label, VpnManager.get().nextLabel());
        answer("vpnSettings", "{\"forget\":true}");
        assertTrue(page.lastScript(), page.lastScript().contains("\"remembered\":\"\""));
    }
}
