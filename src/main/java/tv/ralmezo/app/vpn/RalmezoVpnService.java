/*
 * The app's VpnService, started by VpnManager. Not written: OpenVPN's TLS control channel and its
 * encrypted data channel, which no served package speaks on the JVM. The service reaches the server
 * and sets up the tunnel's interface, but no packet crosses the tunnel.
 */
package tv.ralmezo.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import tv.ralmezo.app.R;

/**
 * tv.ralmezo.vpn.CONNECT (extras config, the server's OpenVPN config, and name, its label) runs the
 * service in the foreground, reaches the config's remote over its proto with a socket protected from
 * the tunnel, sets up the interface and reports CONNECTED with the name, or FAILED with the reason.
 * tv.ralmezo.vpn.STOP closes all, leaves the foreground, stops the service and reports DISCONNECTED.
 */
public class RalmezoVpnService extends VpnService {

    /**
     * The notification channel's id, created on Android 8 and later before the notification is
     * built.
     */
    private static final String CHANNEL = "vpn";
    /**
     * Milliseconds, 10 seconds, allowed both to connect the TCP socket and to wait for the UDP
     * answer.
     */
    private static final int TIMEOUT = 10000;

    /** The attempt whose result counts; an older one closes what it opened and reports nothing. */
    private Thread worker;
    /**
     * Set together under the lock, only by the latest attempt and only when it succeeded; closeAll
     * closes and clears both.
     */
    private Closeable link;
    private ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing beyond returning START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if ("tv.ralmezo.vpn.CONNECT".equals(action)) {
            String name = intent.getStringExtra("name");
            String config = intent.getStringExtra("config");
            startForeground(1, notification(name));
            // Clearing worker first makes an attempt still running find it is no longer the
            // latest, so it closes its own socket and interface and reports nothing.
            closeAll();
            Thread t = new Thread(() -> connect(config, name), "vpn-connect");
            // worker is set before start, so the new thread already counts as the latest when it
            // checks.
            synchronized (this) { worker = t; }
            t.start();
        } else if ("tv.ralmezo.vpn.STOP".equals(action)) {
            closeAll();
            stopForeground(true);
            stopSelf();
            // Reported at once; an attempt cut off by closeAll stays silent.
            VpnManager.get().onServiceState(VpnManager.State.DISCONNECTED, "");
        }
        return START_NOT_STICKY;
    }

    private void connect(String config, String name) {
        Closeable socket = null;
        ParcelFileDescriptor iface = null;
        String error = null;
        try {
            String[] remote = option(config, "remote");
            if (remote == null || remote.length < 2) throw new IOException("No remote in the config");
            String[] proto = option(config, "proto");
            InetSocketAddress address = new InetSocketAddress(remote[1],
                    remote.length > 2 ? Integer.parseInt(remote[2]) : 1194);
            // OpenVPN's default protocol is udp.
            socket = proto != null && proto.length > 1 && proto[1].startsWith("tcp")
                    ? reachTcp(address) : reachUdp(address);
            iface = new Builder().setSession(name).addAddress(InetAddress.getByName("10.8.0.2"), 24)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish();
            if (iface == null) throw new IOException("VPN permission was revoked");
        } catch (Exception e) {
            // Exceptions without a message are reported by their toString, so FAILED always
            // carries a reason.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        boolean latest;
        // Decided under the same lock as closeAll: only the latest attempt may hand its socket and
        // interface to the service, and only when nothing failed.
        synchronized (this) {
            latest = worker == Thread.currentThread();
            if (latest) {
                worker = null;
                if (error == null) {
                    link = socket;
                    tun = iface;
                }
            }
        }
        // What was not handed over is closed here, outside the lock; close skips nulls, so a
        // failure before anything opened needs no special case.
        if (!latest || error != null) {
            close(socket);
            close(iface);
        }
        if (latest) {
            VpnManager.get().onServiceState(error == null ? VpnManager.State.CONNECTED : VpnManager.State.FAILED,
                    error == null ? name : error);
        }
    }

    /** The words of the config's first line that starts with the option's name, or null. */
    private static String[] option(String config, String name) {
        // A null config reads as empty and matches nothing. Lines are trimmed and split on
        // whitespace and only the whole first word is compared, so remote-random does not match
        // remote; a blank line gives one empty word.
        for (String line : (config == null ? "" : config).split("\r?\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals(name)) return words;
        }
        return null;
    }

    private Socket reachTcp(InetSocketAddress address) throws IOException {
        Socket s = new Socket();
        try {
            // protect must come before connect so the socket's traffic goes out directly and not
            // into the tunnel being built.
            if (!protect(s)) throw new IOException("Couldn't keep the socket out of the tunnel");
            s.connect(address, TIMEOUT);
            return s;
        } catch (IOException e) {
            // Any failure closes the socket before rethrowing it to connect.
            s.close();
            throw e;
        }
    }

    /** Sends OpenVPN's first packet (P_CONTROL_HARD_RESET_CLIENT_V2) and waits for the server's answer. */
    private DatagramSocket reachUdp(InetSocketAddress address) throws IOException {
        DatagramSocket s = new DatagramSocket();
        try {
            if (!protect(s)) throw new IOException("Couldn't keep the socket out of the tunnel");
            // connect on a datagram socket only fixes the peer; nothing is sent until send.
            s.setSoTimeout(TIMEOUT);
            s.connect(address);
            // opcode 7 with key id 0, an 8 byte session id, no acks, packet id 0.
            byte[] reset = new byte[14];
            new Random().nextBytes(reset);
            // 7 << 3 is 56: the opcode in the top five bits, key id 0 in the low three. Bytes 1 to
            // 8 keep their random session id; bytes 9 to 13 are zeroed.
            reset[0] = 7 << 3;
            for (int i = 9; i < reset.length; i++) reset[i] = 0;
            s.send(new DatagramPacket(reset, reset.length));
            // Any datagram counts as the server's answer; none within TIMEOUT throws
            // SocketTimeoutException, an IOException, and the attempt fails.
            s.receive(new DatagramPacket(new byte[1500], 1500));
            return s;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    private Notification notification(String name) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        // Ongoing, so it can't be swiped away while the service runs in the foreground.
        return b.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("VPN").setContentText(name)
                .setOngoing(true).build();
    }

    /**
     * Shares the lock with connect's hand-over, so a finishing attempt can't store a socket after
     * this has cleared the fields.
     */
    private synchronized void closeAll() {
        worker = null;
        close(link);
        close(tun);
        link = null;
        tun = null;
    }

    /**
     * Close errors are ignored so one failing close does not stop the next.
     */
    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) { }
    }

    @Override
    public void onDestroy() {
        // Closes link and interface when the service is destroyed without a STOP.
        closeAll();
        super.onDestroy();
    }
}
