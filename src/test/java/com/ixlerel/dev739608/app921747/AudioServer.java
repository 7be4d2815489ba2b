/*
 * Serves generated audio bodies for download tests on a port the system picks. Every .mp3 body is
 * built from its byte offsets, so a client can check what it received without any stored file.
 * Callers build request addresses with url and must close the server to stop its thread.
 */
package com.ixlerel.dev739608.app921747;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on this machine's loopback: /NAME.mp3 answers size bytes of audio/mpeg, sent
 * slowly under /slow/, /page.mp3 answers text/html, and anything else 404.
 */
class AudioServer implements AutoCloseable {
    final HttpServer server;

    AudioServer(int size) throws IOException {
        // Port 0 lets the system choose a free port; url reads the chosen port back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow/");
            if (path.equals("/page.mp3")) {
                byte[] body = "<html></html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else if (path.endsWith(".mp3") && !path.contains("missing")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A fixed Content-Length of size lets the client learn the total before reading
                // the body.
                exchange.sendResponseHeaders(200, size);
                try (OutputStream out = exchange.getResponseBody()) {
                    byte[] chunk = new byte[65536];
                    for (int sent = 0; sent < size; sent += chunk.length) {
                        // Every byte equals its offset in the body modulo 256, so byte 77 is 77
                        // and byte 65541 is 5, and a test can check a downloaded file at any
                        // index.
                        for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (sent + i);
                        out.write(chunk, 0, Math.min(chunk.length, size - sent));
                        // At 20 ms per 64 KiB chunk, a 5 MiB body takes 80 chunks, about 1.6 s,
                        // which is long enough to cancel it mid-transfer.
                        if (slow) Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client stopped reading
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
