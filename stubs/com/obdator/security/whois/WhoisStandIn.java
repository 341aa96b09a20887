/*
 * Stand-in for the whois/geo look-up service the network monitor asks (xml.utrace.de, which can't be reached here):
 * answers GET /?query=<ip> with the XML fields the monitor reads, from its own small table of address ranges (loopback
 * and documentation ranges with made-up country, region and coordinates; private ranges), or "unknown".
 * The app is pointed at it with its setting PREF_WHOIS_URL = getQueryUrl().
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

    // address range, country, region, organisation, latitude, longitude (the stand-in's own table)
    private static final String[][] RANGES = {
            { "127\\..*", "GB", "Greater London", "Loopback network", "51.4779", "-0.0015" },
            { "192\\.0\\.2\\..*", "US", "California", "Documentation network", "37.3861", "-122.0839" },
            { "198\\.51\\.100\\..*", "DE", "Berlin", "Documentation network", "52.5200", "13.4050" },
            { "203\\.0\\.113\\..*", "AU", "New South Wales", "Documentation network", "-33.8688", "151.2093" },
            { "10\\..*|192\\.168\\..*|172\\.(1[6-9]|2\\d|3[01])\\..*", "ZZ", "Private network", "Private network", "0", "0" } };

    static String answer(String ip) {
        String[] r = { ip, "ZZ", "unknown", "unknown", "0", "0" };
        for (String[] range : RANGES) {
            if (ip.matches(range[0])) {
                r = range;
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><results><result><ip>" + ip + "</ip><countrycode>" + r[1] + "</countrycode>"
                + "<region>" + r[2] + "</region><isp>" + r[3] + "</isp><org>" + r[3] + "</org>"
                + "<latitude>" + r[4] + "</latitude><longitude>" + r[5] + "</longitude></result></results>";
    }
}
