/*
 * Stand-in for the VPN Gate list server, which can't be reached here. It serves the list in VPN Gate's
 * CSV format (GET /api/iphone/) for the servers it is given, each row's base64 OpenVPN config naming
 * that server's address and port over tcp, and listens on the address and port of each server that is
 * up, holding the connections that the app's VPN service opens. It speaks no OpenVPN.
 *
 * Run: java stubs/VpnGateStub.java LIST_PORT COUNTRY:ADDRESS:PORT[:down] ...
 * e.g. java stubs/VpnGateStub.java 8088 JP:127.0.0.2:1194 US:127.0.0.3:1194 DE:127.0.0.4:1194:down
 * then set the app's "list_url" ("vpn" preferences) to http://127.0.0.1:8088/api/iphone/
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

public final class VpnGateStub implements Closeable {

    private final HttpServer http;
    private final List<ServerSocket> listeners = new ArrayList<>();

    /** Serves the list on 127.0.0.1:listPort (0 takes a free port); each server is COUNTRY:ADDRESS:PORT[:down]. */
    public VpnGateStub(int listPort, String... servers) throws IOException {
        StringBuilder csv = new StringBuilder("*vpn_servers\r\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,"
                + "NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\r\n");
        for (int i = 0; i < servers.length; i++) {
            String[] s = servers[i].split(":");
            String config = "client\r\ndev tun\r\nproto tcp\r\nremote " + s[1] + " " + s[2] + "\r\n";
            // Every row carries the same fixed Score (1000), Ping (10), Speed (100000000),
            // NumVpnSessions (1) and Uptime (3600000), whereas VPN Gate fills these columns with
            // values measured for each server, which differ from row to row. A client that
            // compares servers by these columns therefore sees every server here as equal.
            csv.append("vpn").append(i + 1).append(',').append(s[1]).append(",1000,10,100000000,")
                    .append(new Locale("", s[0]).getDisplayCountry(Locale.US)).append(',').append(s[0])
                    .append(",1,3600000,1,1,2,stub,,")
                    .append(Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8))).append("\r\n");
            if (s.length < 4 || !"down".equals(s[3])) listen(new ServerSocket(Integer.parseInt(s[2]), 50, InetAddress.getByName(s[1])));
        }
        byte[] list = csv.append("*\r\n").toString().getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), listPort), 0);
        http.createContext("/api/iphone/", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(list);
            }
        });
        http.start();
    }

    /** The list's address. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/iphone/";
    }

    /** Accepts the service's connections and holds each until its client closes it. */
    private void listen(ServerSocket server) {
        listeners.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread hold = new Thread(() -> {
                        try (Socket c = client) {
                            while (c.getInputStream().read() >= 0) { }
                        } catch (IOException ignored) { }
                    });
                    hold.setDaemon(true);
                    hold.start();
                } catch (IOException ignored) { }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        for (ServerSocket s : listeners) s.close();
    }

    public static void main(String[] args) throws IOException {
        VpnGateStub stub = new VpnGateStub(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("VPN Gate list at " + stub.url());
    }
}
