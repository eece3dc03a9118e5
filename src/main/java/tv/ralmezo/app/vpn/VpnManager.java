package tv.ralmezo.app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controls the VPN from anywhere in the app. The mode is stored in preferences
 * ("auto" by default, "always" connects whenever an activity starts, "off" disconnects).
 * On top of the free VPN Gate list it adds:
 *  - automatic server switching when one is unreachable,
 *  - a background speed test: a server must measure at least 3 Mbit/s, otherwise the
 *    fastest one found is kept and reused,
 *  - a one week cache of the measured speeds.
 *
 * The VPN is dropped when the app's root activity is destroyed, or 30 seconds after
 * the last started activity stops; starting an activity again cancels that delay.
 */
public final class VpnManager {

    /** True: a VPN service is bundled. */
    public static final boolean AVAILABLE = true;

    /**
     * The limit for one connection attempt, 20 s. When it runs out while still CONNECTING, that
     * server is marked failed and the next one is tried.
     */
    private static final long CONNECT_TIMEOUT = 20000L;
    /**
     * At most 8 servers are started per search. tries is reset by connect, by switchServer and on
     * every CONNECTED report from the service.
     */
    private static final int MAX_TRIES = 8;
    /**
     * 3000 kbit/s, that is 3 Mbit/s. A measured speed at or above this is accepted at once.
     */
    private static final long MIN_KBPS = 3000L;
    /** Delay before leaving the VPN once the app is no longer opened. */
    private static final long BACKGROUND_STOP = 30000L;
    private static VpnManager instance;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Only creation is synchronized. All other state is read and written on the main thread
     * through the posts in each public method.
     */
    public static synchronized VpnManager get() {
        if (instance == null) instance = new VpnManager();
        return instance;
    }
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Ids of servers that failed or measured slow. They stay here for the process lifetime, and
     * next() only empties the set once no candidate is left.
     */
    private final Set<String> bad = new HashSet<>();
    private State state = State.DISCONNECTED;
    private String detail = "";
    private List<VpnGate.Server> servers;
    private VpnGate.Server current;
    private int tries;
    private boolean wanted;
    private final List<Done> pending = new ArrayList<>();
    /** IP -> measured speed this session (kbit/s). */
    private final Map<String, Long> tested = new LinkedHashMap<>();
    private VpnGate.Server fastestSlow;
    private long speedKbps;
    private boolean settling;
    private Context app;
    private int startedActivities;
    private boolean resume;
    private boolean autoStarted;
    /**
     * This only acts if the attempt is still CONNECTING. start() removes any earlier copy before
     * posting, so only the latest attempt can time out.
     */
    private final Runnable timeout = () -> {
        if (state == State.CONNECTING) {
            Log.w("RalmezoVPN", "Timeout on " + (current == null ? "?" : current.label()));
            failCurrent("timeout");
        }
    };
    private final Runnable leftApp = () -> {
        // This is checked again when it runs, because an activity may have started during the 30 s
        // delay.
        if (startedActivities == 0 && (wanted || busy())) {
            Log.i("RalmezoVPN", "App left: ending the VPN session");
            disconnect();
        }
    };
    private final android.app.Application.ActivityLifecycleCallbacks lifecycle =
            new android.app.Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityStarted(Activity activity) {
                    // Starting any activity cancels a pending leave-app disconnect.
                    startedActivities++;
                    main.removeCallbacks(leftApp);
                    if ("always".equals(mode()) && !busy()
                            && consentIntent(activity) == null) {
                        connect(null);
                    }
                }
                @Override public void onActivityStopped(Activity activity) {
                    // This is clamped at 0 so that stops without a matching start cannot drive the
                    // count negative.
                    startedActivities = Math.max(0, startedActivities - 1);
                    if (startedActivities == 0) main.postDelayed(leftApp, BACKGROUND_STOP);
                }
                @Override public void onActivityDestroyed(Activity activity) {
                    // Only a finishing task root ends the session right away. Configuration
                    // changes and other activities rely on the 30 s delay instead.
                    if (activity.isFinishing() && activity.isTaskRoot()) {
                        main.removeCallbacks(leftApp);
                        disconnect();
                    }
                }
                @Override public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {}
                @Override public void onActivityResumed(Activity activity) {}
                @Override public void onActivityPaused(Activity activity) {}
                @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {}
            };

    /** Call once with a context; the application context is kept. */
    public void init(Context context) {
        // A second call is ignored, so the lifecycle callbacks are registered once.
        if (app != null) return;
        app = context.getApplicationContext();
        if (app instanceof android.app.Application) {
            ((android.app.Application) app).registerActivityLifecycleCallbacks(lifecycle);
        }
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("vpn", Context.MODE_PRIVATE);
    }

    public String mode() { return prefs().getString("mode", "auto"); }

    public String country() { return prefs().getString("country", ""); }

    public void setMode(String m) {
        prefs().edit().putString("mode", m).apply();
        if ("off".equals(m)) disconnect();
    }

    public void setCountry(String iso) {
        prefs().edit().putString("country", iso == null ? "" : iso).apply();
        servers = null; // force a fresh list
    }

    public State state() { return state; }

    public String detail() { return detail; }

    public boolean isUp() { return state == State.CONNECTED; }

    public String serverLabel() { return current == null ? "" : current.label(); }

    /** True while the tunnel is up or coming up (where Connect would have no effect). */
    public boolean busy() { return state == State.CONNECTED || state == State.CONNECTING; }

    /** True when the current connection was started through {@link #connectForPlayback}. */
    public boolean autoStarted() { return autoStarted; }

    /** Measured speed of the current server (kbit/s), 0 while unknown. */
    public long speedKbps() { return state == State.CONNECTED ? speedKbps : 0L; }

    private static final String SPEED_URL =
            "https://speed.cloudflare.com/__down?bytes=4000000";
    private static final long SPEED_KEEP = 7L * 24 * 3600000L;
    private static final int SPEED_TRIES = 4;

    /**
     * True unless the mode is off, when the mode is always, a server was marked good,
     * or a tunnel was paused for direct playback.
     */
    public boolean shouldUseForProvider() {
        String m = mode();
        return !"off".equals(m) && ("always".equals(m) || needVpn() || resume);
    }

    /** Remembers the connected server as working and sets the need flag. */
    public void markGood() {
        main.post(() -> {
            if (state == State.CONNECTED && current != null) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("host", current.host).put("ip", current.ip)
                            .put("country", current.country).put("cc", current.countryCode)
                            .put("config", current.config);
                    // Saving the server also sets "need", so shouldUseForProvider() returns true
                    // from then on.
                    prefs().edit().putString("good", o.toString()).putBoolean("need", true).apply();
                } catch (Exception ignored) {}
            }
        });
    }

    public boolean needVpn() { return prefs().getBoolean("need", false); }

    /** Clears the need flag but keeps the remembered server. */
    public void forgetNeed() {
        prefs().edit().putBoolean("need", false).apply();
    }

    private VpnGate.Server remembered() {
        try {
            // A missing or unreadable saved entry makes the parse throw, and null is returned.
            JSONObject o = new JSONObject(prefs().getString("good", ""));
            return new VpnGate.Server(o.optString("host"), o.optString("ip"),
                    o.optString("country"), o.optString("cc"), o.optString("config"));
        } catch (Exception e) {
            return null;
        }
    }

    public String rememberedLabel() {
        VpnGate.Server s = remembered();
        return s == null ? "" : s.label();
    }

    public void forget() {
        prefs().edit().remove("good").putBoolean("need", false).apply();
    }

    /** Label of the remembered server unless it failed in this session, else empty. */
    public String nextLabel() {
        VpnGate.Server s = remembered();
        return s != null && !bad.contains(s.id()) ? s.label() : "";
    }

    /**
     * Drops the tunnel for a direct (no-VPN) playback. {@link #resume} remembers
     * whether a tunnel was up or coming up.
     */
    public void pauseForDirect() {
        main.post(() -> {
            // An earlier pause counts as running, so a second pause keeps the flag set.
            boolean wasRunning = state == State.CONNECTED || state == State.CONNECTING || resume;
            disconnectNow();
            // This is set after disconnectNow(), which leaves resume alone. disconnect() is the
            // path that clears it.
            resume = wasRunning;
        });
    }

    private List<VpnGate.Server> ordered(List<VpnGate.Server> all) {
        VpnGate.Server best = remembered();
        String pref = country();
        // Round robin by country: switching then jumps around the world quickly
        // instead of exhausting one country.
        Map<String, List<VpnGate.Server>> byCc = new LinkedHashMap<>();
        // The remembered server's country goes first and the preferred country second, so their
        // servers lead each round.
        if (best != null) byCc.put(best.countryCode, new ArrayList<>());
        if (!pref.isEmpty()) byCc.put(pref, new ArrayList<>());
        for (VpnGate.Server s : all) {
            List<VpnGate.Server> l = byCc.get(s.countryCode);
            if (l == null) { l = new ArrayList<>(); byCc.put(s.countryCode, l); }
            l.add(s);
        }
        List<VpnGate.Server> ordered = new ArrayList<>();
        if (best != null && !best.config.isEmpty()) ordered.add(best);
        int i = 0;
        boolean any = true;
        // One server is taken per country per round. For example, A=[a1,a2] and B=[b1] give a1,
        // b1, a2. The remembered server is left out here by IP, because it was already added first
        // when its config is not empty.
        while (any) {
            any = false;
            for (List<VpnGate.Server> l : byCc.values()) {
                if (i < l.size()) {
                    any = true;
                    VpnGate.Server s = l.get(i);
                    if (best == null || !s.ip.equals(best.ip)) ordered.add(s);
                }
            }
            i++;
        }

        // Priorite aux serveurs rapides (test a 3 Mbit/s) : d'abord ceux connus et
        // rapides, puis ceux jamais testes, enfin les lents (qui ne seront tentes
        // qu'en dernier recours, cf. settle). Tri par vitesse a l'interieur de chaque
        // groupe.
        Map<String, Long> spd = speeds();
        List<VpnGate.Server> fast = new ArrayList<>();
        List<VpnGate.Server> unknown = new ArrayList<>();
        List<VpnGate.Server> slow = new ArrayList<>();
        for (VpnGate.Server s : ordered) {
            Long k = spd.get(s.ip);
            if (k == null) unknown.add(s);
            else if (k >= MIN_KBPS) fast.add(s);
            else slow.add(s);
        }
        // Only the fast and slow lists are sorted, and every IP in them has an entry in spd. The
        // sort is descending and stable, so the unknown group keeps its round-robin order. The
        // remembered server can lose first place to a faster known one.
        Comparator<VpnGate.Server> bySpeed = (a, b) ->
                Long.compare(spd.get(b.ip), spd.get(a.ip));
        Collections.sort(fast, bySpeed);
        Collections.sort(slow, bySpeed);
        ordered.clear();
        ordered.addAll(fast);
        ordered.addAll(unknown);
        ordered.addAll(slow);
        return ordered;
    }

    private Map<String, Long> speeds() {
        Map<String, Long> out = new LinkedHashMap<>();
        try {
            JSONObject o = new JSONObject(prefs().getString("speeds", "{}"));
            long now = System.currentTimeMillis();
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String ip = it.next();
                JSONArray r = o.getJSONArray(ip);
                // Each entry is [kbit/s, save time in ms]. Entries older than 7 days (604,800,000
                // ms) are ignored. If parsing fails, whatever was read before the failure is
                // returned.
                if (now - r.getLong(1) < SPEED_KEEP) out.put(ip, r.getLong(0));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private void saveSpeed(String ip, long kbps) {
        try {
            JSONObject o = new JSONObject(prefs().getString("speeds", "{}"));
            long now = System.currentTimeMillis();
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                // Expired entries are pruned on every write, so the stored object does not grow
                // without limit.
                if (now - o.getJSONArray(it.next()).getLong(1) >= SPEED_KEEP) it.remove();
            }
            o.put(ip, new JSONArray().put(kbps).put(now));
            prefs().edit().putString("speeds", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Downloads a few MB through the tunnel and returns the rate in kbit/s (0 on failure). */
    private static long speedTest() {
        long start = SystemClock.elapsedRealtime();
        long bytes = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SPEED_URL).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setUseCaches(false);
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes += n;
                    // Reading stops after 8 s or at the end of the 4 MB body, whichever comes
                    // first.
                    if (SystemClock.elapsedRealtime() - start > 8000) break;
                }
            }
        } catch (Exception ignored) {}
        if (bytes == 0) return 0;
        long elapsed = Math.max(1, SystemClock.elapsedRealtime() - start);
        // Bytes times 8 divided by milliseconds gives bits per ms, which is kbit/s. For example,
        // 4,000,000 bytes in 8000 ms gives 4000 kbit/s, shown as "4.0 Mbps".
        return bytes * 8 / elapsed; // kbit/s
    }

    private static String mbps(long kbps) {
        return String.format(java.util.Locale.US, "%.1f Mbps", kbps / 1000.0);
    }

    /** Measures the speed of the connected server on a background thread. */
    private void measure(VpnGate.Server srv) {
        new Thread(() -> {
            // short pause before sampling
            try { Thread.sleep(800); } catch (InterruptedException ignored) {}
            long kbps = speedTest();
            main.post(() -> onMeasured(srv, kbps));
        }, "vpn-speed").start();
    }

    private void onMeasured(VpnGate.Server srv, long kbps) {
        // Results for a server that is no longer the current connected one are dropped. The check
        // compares references.
        if (state != State.CONNECTED || current != srv) return;
        saveSpeed(srv.ip, kbps);
        Log.i("RalmezoVPN", "Speed " + srv.label() + ": " + kbps + " kbit/s");
        if (kbps >= MIN_KBPS) {
            connectedAt(kbps);
            return;
        }
        // While settling, any speed is accepted, including 0 from a failed test, so the search
        // ends on the kept server.
        if (settling || fastestSlow == srv) {
            // came back on the kept server
            connectedAt(kbps);
            return;
        }
        // fastestSlow is always already in tested at this point, so get() is not null here.
        if (fastestSlow == null || kbps > tested.get(fastestSlow.ip)) fastestSlow = srv;
        tested.put(srv.ip, kbps);
        // After 4 slow servers the search stops and the fastest of them is reused.
        if (tested.size() >= SPEED_TRIES) {
            settle();
        } else {
            set(State.CONNECTING, "Slow server (" + mbps(kbps) + "), finding a faster one…");
            failCurrent("slow");
        }
    }

    private void settle() {
        if (fastestSlow == null) {
            finish(false, "No free server answered");
            return;
        }
        // If the fastest slow server is the one already connected, it is kept without
        // reconnecting.
        if (fastestSlow == current && state == State.CONNECTED) {
            connectedAt(tested.get(current.ip));
            return;
        }
        settling = true;
        // start() is called directly, which bypasses the bad set that the slow server was added
        // to.
        start(fastestSlow, "Using the fastest server found · ");
    }

    private void connectedAt(long kbps) {
        speedKbps = kbps;
        settling = false;
        set(State.CONNECTED,
                current.label() + (kbps > 0 ? " · " + mbps(kbps) : ""));
        finish(true, current.label());
    }

    // ---- observers ----

    /** Connects like {@link #connect}, marking the session as started by playback when not yet up. */
    public void connectForPlayback(Done done) {
        main.post(() -> {
            // This post is queued before connect's own post, so the flag is set before the connect
            // logic runs.
            if (state != State.CONNECTED) autoStarted = true;
        });
        connect(done);
    }

    public void addListener(Listener l) { listeners.add(l); }

    public void removeListener(Listener l) { listeners.remove(l); }

    /** Returns an Intent for the system VPN consent dialog, or null when already granted. */
    public Intent consentIntent(Context context) {
        return VpnService.prepare(context);
    }

    /** Connects, trying the next servers on failure (assumes consent is granted). */
    public void connect(Done done) {
        main.post(() -> {
            if (state == State.CONNECTED) {
                if (done != null) done.done(true, serverLabel());
                return;
            }
            // A caller who arrives during an attempt joins the pending list and is answered when
            // that attempt ends.
            if (done != null) pending.add(done);
            if (state == State.CONNECTING) return;
            wanted = true;
            tries = 0;
            newSearch();
            set(State.CONNECTING, "Finding a free server…");
            new Thread(() -> {
                try {
                    // The server list is fetched and ordered on every connect, off the main
                    // thread. Only the result is applied on the main thread.
                    List<VpnGate.Server> all = ordered(VpnGate.servers(app, ""));
                    main.post(() -> {
                        servers = all;
                        next();
                    });
                } catch (Exception e) {
                    main.post(() -> finish(false, "Couldn't load the free server list"));
                }
            }, "vpngate").start();
        });
    }

    /** Drops the current server and takes another (connects when not connected). */
    public void switchServer(Done done) {
        main.post(() -> {
            if (state != State.CONNECTED) {
                connect(done);
                return;
            }
            if (done != null) pending.add(done);
            tries = 0;
            newSearch();
            set(State.CONNECTING, "Trying another server…");
            // This marks the working server as bad and starts the next one through the service.
            failCurrent("channel failed");
        });
    }

    /** Drops the tunnel. */
    public void disconnect() {
        main.post(() -> {
            resume = false;
            disconnectNow();
        });
    }

    private void disconnectNow() {
        wanted = false;
        autoStarted = false;
        main.removeCallbacks(timeout);
        current = null;
        Intent i = new Intent(app, RalmezoVpnService.class)
                .setAction("tv.ralmezo.vpn.STOP");
        try {
            app.startService(i);
        } catch (Exception ignored) {}
        set(State.DISCONNECTED, "");
        // wanted is already false here, so finish() does not switch to FAILED. It only answers
        // pending callers with false.
        finish(false, "Disconnected");
    }

    private void newSearch() {
        tested.clear();
        fastestSlow = null;
        settling = false;
        speedKbps = 0;
    }

    private void next() {
        if (!wanted) return;
        VpnGate.Server pick = null;
        if (servers != null) {
            for (VpnGate.Server s : servers) {
                // This skips servers that have failed and servers already measured in this search.
                if (!bad.contains(s.id()) && !tested.containsKey(s.ip)) {
                    pick = s;
                    break;
                }
            }
        }
        // Once no server is both unfailed and untested, the bad set is emptied and the first
        // server is tried again. tries still caps the total.
        if (pick == null && servers != null && !servers.isEmpty()) {
            // everything known bad: forget and start over with the first one
            bad.clear();
            pick = servers.get(0);
        }
        if (pick == null || tries >= MAX_TRIES) {
            // A slow server that was kept is preferred over failing, but only once per search, so
            // settle cannot repeat.
            if (fastestSlow != null && !settling) {
                settle();
            } else {
                finish(false, "No free server answered");
            }
            return;
        }
        tries++;
        start(pick, "Connecting to VPN · ");
    }

    private void start(VpnGate.Server srv, String prefix) {
        current = srv;
        speedKbps = 0;
        set(State.CONNECTING, prefix + srv.label());
        Intent i = new Intent(app, RalmezoVpnService.class)
                .setAction("tv.ralmezo.vpn.CONNECT")
                .putExtra("config", srv.config)
                .putExtra("name", srv.label());
        try {
            // From API 26 the service has to be started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(i);
            } else {
                app.startService(i);
            }
        } catch (Exception e) {
            finish(false, "VPN couldn't start: " + e.getMessage());
            return;
        }
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, CONNECT_TIMEOUT);
    }

    private void failCurrent(String reason) {
        if (current != null) bad.add(current.id());
        Log.w("RalmezoVPN", "Server failed (" + reason + "), trying the next one");
        next();
    }

    // ---- service callback ----

    void onServiceState(State s, String msg) {
        main.post(() -> {
            if (s == State.CONNECTED) {
                // A tunnel that comes up after the user disconnected or paused is ignored; the
                // service's STOP takes it down.
                if (!wanted) return;
                main.removeCallbacks(timeout);
                tries = 0;
                resume = false;
                set(State.CONNECTED, msg + " · testing speed…");
                // A speed test runs before callers are answered. finish() is called later from
                // connectedAt.
                if (current != null) measure(current);
                else finish(true, msg);
            } else if (s == State.FAILED) {
                // A failure after the user disconnected is ignored rather than starting a switch.
                if (!wanted) return;
                main.removeCallbacks(timeout);
                set(State.CONNECTING, "Server lost, switching…");
                failCurrent(msg);
            } else if (s == State.DISCONNECTED && !wanted) {
                set(State.DISCONNECTED, "");
            }
        });
    }

    private void finish(boolean ok, String label) {
        // A failed search stops the service and shows FAILED. Plain disconnects and failures while
        // connected only notify callers.
        if (!ok && wanted && state != State.CONNECTED) {
            wanted = false;
            Intent i = new Intent(app, RalmezoVpnService.class)
                    .setAction("tv.ralmezo.vpn.STOP");
            try { app.startService(i); } catch (Exception ignored) {}
            set(State.FAILED, label);
        }
        // The list is copied and cleared first, so a callback can call connect again and queue
        // itself for the next attempt.
        List<Done> p = new ArrayList<>(pending);
        pending.clear();
        for (Done d : p) d.done(ok, label);
    }

    private void set(State s, String msg) {
        state = s;
        detail = msg == null ? "" : msg;
        // The listener list is copy-on-write, so a listener may remove itself during this loop.
        for (Listener l : listeners) l.onVpn(s, detail);
    }

    public enum State { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

    public interface Listener { void onVpn(State state, String detail); }

    public interface Done { void done(boolean ok, String label); }
}
