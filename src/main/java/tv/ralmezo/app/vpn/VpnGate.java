/*
 * Downloads the VPN Gate CSV list and turns each server row into a Server holding its decoded
 * OpenVPN config, kept to one country when asked. servers reads the list's address from the "vpn"
 * preferences, streams the reply line by line and skips comment lines and short rows. Server is a
 * plain value with label for display and id as a key.
 */
package tv.ralmezo.app.vpn;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The free VPN Gate server list, read from its CSV API. Each row is HostName, IP, Score, Ping, Speed,
 * CountryLong, CountryShort, NumVpnSessions, Uptime, TotalUsers, TotalTraffic, LogType, Operator,
 * Message and the server's OpenVPN config in base64; lines that start with * or # are not servers.
 */
public final class VpnGate {

    /** The list's address unless the "list_url" setting of the "vpn" preferences names another. */
    static final String LIST_URL = "http://www.vpngate.net/api/iphone/";

    private VpnGate() {}

    public static final class Server {
        public final String host;
        public final String ip;
        public final String country;
        public final String countryCode;
        /** The OpenVPN config, decoded. */
        public final String config;

        public Server(String host, String ip, String country, String countryCode, String config) {
            this.host = host;
            this.ip = ip;
            this.country = country;
            this.countryCode = countryCode;
            this.config = config;
        }

        /**
         * e.g. "United States · vpn2".
         */
        public String label() { return country + " · " + host; }

        /**
         * Host and ip joined by a slash, so rows sharing a host name but not an address get
         * different ids.
         */
        public String id() { return host + "/" + ip; }
    }

    /** Fetches the list: all its servers, or those of countryCode when it is not empty. */
    public static List<Server> servers(Context context, String countryCode) throws IOException {
        String url = context.getSharedPreferences("vpn", Context.MODE_PRIVATE).getString("list_url", LIST_URL);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Up to 10 seconds to connect and 20 seconds between reads.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        List<Server> out = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("*") || line.startsWith("#")) continue;
                // The -1 limit keeps empty trailing fields, so a row with an empty Message still
                // has 15 fields and the config stays at index 14.
                String[] f = line.split(",", -1);
                if (f.length < 15 || f[14].isEmpty()) continue;
                // An empty countryCode keeps every server; the match ignores case, so "jp" keeps
                // JP rows. countryCode must not be null.
                if (!countryCode.isEmpty() && !countryCode.equalsIgnoreCase(f[6])) continue;
                String config = new String(Base64.decode(f[14], Base64.DEFAULT), StandardCharsets.UTF_8);
                out.add(new Server(f[0], f[1], f[5], f[6], config));
            }
        } finally {
            // Runs whether reading finished or threw.
            conn.disconnect();
        }
        return out;
    }
}
