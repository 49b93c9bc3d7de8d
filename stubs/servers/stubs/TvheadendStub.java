/*
 * Stand-in for a Tvheadend server (which can't be had here), for the tests and the start: a small
 * HTTP server on the JDK's built-in server with the accounts, channels and tuner status of
 * stubs/tvheadend-data.json. Both calls need an account by HTTP basic auth (401 otherwise):
 * api/status/inputs lists the tuner's signal and snr, and stream/channel/{uuid} answers a known
 * channel with some MPEG-TS null packets (404 for an unknown one).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

public final class TvheadendStub {
    private static final int TS_PACKET_SIZE = 188;
    private static final int STREAM_PACKETS = 16;
    private static final Gson gson = new Gson();

    private final HttpServer server;
    private final JsonObject data;
    private volatile JsonObject tuner;

    private TvheadendStub(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
        this.tuner = data.getAsJsonObject("tuner");
    }

    /** Serves Tvheadend on a free loopback port. */
    public static TvheadendStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        JsonObject data = gson.fromJson(Files.readString(Path.of("stubs/tvheadend-data.json")), JsonObject.class);
        TvheadendStub stub = new TvheadendStub(server, data);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public JsonObject tuner() {
        return tuner;
    }

    /** The tuner status that api/status/inputs reports; null reports no inputs. */
    public void setTuner(JsonObject tuner) {
        this.tuner = tuner;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!authorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tvheadend\"");
            send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/status/inputs")) {
            // Real Tvheadend reports an entry for each of its inputs. Here at most the one stored
            // tuner object is listed, exactly as it was set.
            JsonArray entries = new JsonArray();
            JsonObject current = tuner;
            if (current != null) {
                entries.add(current);
            }
            JsonObject answer = new JsonObject();
            answer.add("entries", entries);
            send(exchange, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/stream/channel/") && knownChannel(path.substring("/stream/channel/".length()))) {
            // Real Tvheadend keeps a channel stream open and sends packets until the client
            // disconnects. This stub sends 16 null packets (16 × 188 = 3008 bytes) and ends the
            // response.
            send(exchange, 200, "video/mp2t", nullPackets());
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonElement password = data.getAsJsonObject("accounts").get(credentials[0]);
        return credentials.length == 2 && password != null && password.getAsString().equals(credentials[1]);
    }

    private boolean knownChannel(String uuid) {
        for (JsonElement channel : data.getAsJsonArray("channels")) {
            if (channel.getAsString().equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /** MPEG-TS null packets: sync byte 0x47, PID 0x1FFF, payload only, stuffing bytes. */
    private static byte[] nullPackets() {
        byte[] stream = new byte[TS_PACKET_SIZE * STREAM_PACKETS];
        Arrays.fill(stream, (byte) 0xFF);
        for (int i = 0; i < stream.length; i += TS_PACKET_SIZE) {
            stream[i] = 0x47;
            stream[i + 1] = 0x1F;
            stream[i + 2] = (byte) 0xFF;
            stream[i + 3] = 0x10;
        }
        return stream;
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
