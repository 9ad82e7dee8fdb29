// Stand-in for the message server behind msg_url. GET /message?...&chkdate=yyyy/MM/dd answers, as a JSON array of
// {"date", "url"}, the messages of a data file (lines "yyyy/MM/dd<TAB>url") dated after chkdate.
// Run: java stubs/host/com/ixvelio/isbnmanager/MessageServer.java stubs/messages.tsv
package com.ixvelio.isbnmanager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

public class MessageServer {
    public static final int PORT = 8089;

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]));
    }

    public static HttpServer start(Path messages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/message", exchange -> {
            String chkdate = "";
            for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
                if (param.startsWith("chkdate=")) {
                    chkdate = URLDecoder.decode(param.substring(8), StandardCharsets.UTF_8);
                }
            }
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (String line : Files.readAllLines(messages)) {
                String[] message = line.split("\t");
                if (message.length == 2 && message[0].compareTo(chkdate) > 0) {
                    json.add("{\"date\":\"" + message[0] + "\",\"url\":\"" + message[1] + "\"}");
                }
            }
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
