/*
 * Stand-in for the whois/geo look-up service the network monitor asks (xml.utrace.de, which can't be reached here):
 * answers GET /?query=<ip> with the XML fields the monitor reads, worked out from the address itself (its IANA
 * special-purpose range, or "unknown"). The app is pointed at it with its setting PREF_WHOIS_URL = getQueryUrl().
 */
package com.obdator.security.whois;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WhoisStandIn {
    private final HttpServer server;

    public WhoisStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String ip = query != null && query.startsWith("query=") ? query.substring(6) : "";
            byte[] body = answer(ip).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String getQueryUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?query=";
    }

    public void stop() {
        server.stop(0);
    }

    static String answer(String ip) {
        String org = ip.startsWith("10.") || ip.startsWith("192.168.") || ip.matches("172\\.(1[6-9]|2\\d|3[01])\\..*") ? "Private network"
                : ip.startsWith("192.0.2.") || ip.startsWith("198.51.100.") || ip.startsWith("203.0.113.") ? "Documentation network"
                : "unknown";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><result><ip>" + ip + "</ip><countrycode>ZZ</countrycode>"
                + "<region>" + org + "</region><isp>" + org + "</isp><org>" + org + "</org>"
                + "<latitude>0</latitude><longitude>0</longitude></result></results>";
    }
}
