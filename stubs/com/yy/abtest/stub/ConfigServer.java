/*
 * Stand-in for the config server, which can't be had: answers /convert with the configs and
 * /api/experiment with the layers it was started with, each wrapped as {"data": ...}.
 * Run: java -cp target/classes com.yy.abtest.stub.ConfigServer PORT CONFIGS.json LAYERS.json
 */
package com.yy.abtest.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
    }

    /**
     * configs is a JSON object of key to value; layers one of layer id to {"value", "groupValue"}.
     */
    public static HttpServer start(int port, String configs, String layers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/convert", answer(configs));
        server.createContext("/api/experiment", answer(layers));
        server.start();
        return server;
    }

    private static HttpHandler answer(String data) {
        final byte[] body = ("{\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        };
    }
}
