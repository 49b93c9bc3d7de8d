/*
 * Stand-in for the app's backend (a PHP web API that can't be had here), for the tests and the
 * start: a small HTTP server on the JDK's built-in server, doing the backend's work on
 * stubs/backend-data.json. login.php checks the password and starts a cookie session; every other
 * call without a session answers 200 with {"error":"Login is required"} in place of its data, as
 * a PHP script that sets no status does. Statuses and signal strengths that the app sends are
 * kept in memory and can be read back. images/* serve stubs/placeholder.png.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendStub {
    private static final String SESSION_COOKIE = "PHPSESSID";
    private static final Gson gson = new Gson();

    private final String baseUrl;
    private final JsonObject data;
    private final byte[] placeholder;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> serverStatus = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> signalStrength = new ConcurrentHashMap<>();

    private BackendStub(String baseUrl, JsonObject data) throws IOException {
        this.baseUrl = baseUrl;
        this.data = data;
        this.placeholder = Files.readAllBytes(Path.of("stubs/placeholder.png"));
    }

    /** Serves the backend on a free loopback port; the data's servers point at tvheadendPort. */
    public static BackendStub start(int tvheadendPort) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        String text = Files.readString(Path.of("stubs/backend-data.json"))
                .replace("${BASE}", baseUrl)
                .replace("${TVH_PORT}", String.valueOf(tvheadendPort));
        BackendStub stub = new BackendStub(baseUrl, gson.fromJson(text, JsonObject.class));
        server.createContext("/api/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                send(exchange, 400, Map.of("error", e.toString()));
            }
        });
        server.start();
        return stub;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Ends every session, as a backend restart would. */
    public void endSessions() {
        sessions.clear();
    }

    public JsonArray states() {
        return data.getAsJsonArray("states");
    }

    /** The states, with their channels, that the backend serves from now on. */
    public void setStates(JsonArray states) {
        data.add("states", states);
    }

    public String serverStatus(int tvid) {
        return serverStatus.get(tvid);
    }

    public Integer signalStrength(int channelID) {
        return signalStrength.get(channelID);
    }

    /** The title of the programme now on for a channel, in the given time zone. */
    public String titleNow(int stateID, String channelName, String channelNumber, String timezone) {
        JsonObject channel = findChannel(stateID, channelName, channelNumber);
        return programmeNow(channel, timezone).get("title").getAsString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> params = params(exchange);
        if (call.startsWith("images/")) {
            TvheadendStub.send(exchange, 200, "image/png", placeholder);
            return;
        }
        if (call.equals("login.php")) {
            login(exchange, params);
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || sessions.stream().noneMatch(session -> cookie.contains(SESSION_COOKIE + "=" + session))) {
            send(exchange, 200, Map.of("error", "Login is required"));
            return;
        }
        switch (call) {
            case "getStates.php":
                JsonArray states = new JsonArray();
                for (JsonElement element : states()) {
                    JsonObject state = element.getAsJsonObject().deepCopy();
                    state.remove("channels");
                    states.add(state);
                }
                send(exchange, 200, states);
                break;
            case "getServers.php":
                send(exchange, 200, data.get("servers"));
                break;
            case "updateServerStatus.php":
                serverStatus.put(Integer.parseInt(params.get("tvid")), params.get("status"));
                send(exchange, 200, Map.of("success", true));
                break;
            case "updateChannelSignalStrength.php":
                signalStrength.put(Integer.parseInt(params.get("channelID")), Integer.parseInt(params.get("signalStrength")));
                send(exchange, 200, Map.of("success", true));
                break;
            case "getChannels.php":
                send(exchange, 200, channels(stateOf(params), params.get("timezone")));
                break;
            case "getSpecificChannel.php": {
                JsonObject channel = findChannel(stateOf(params), params.get("cName"), params.get("cNumber"));
                send(exchange, 200, channel == null ? List.of() : channel.get("sources"));
                break;
            }
            case "getChannelInfo.php": {
                JsonObject channel = findChannel(stateOf(params), params.get("cName"), params.get("cNumber"));
                send(exchange, 200, Map.of("data", channel == null ? List.of() : List.of(nowOn(channel, params.get("timezone")))));
                break;
            }
            default:
                send(exchange, 404, Map.of("error", "Unknown call: " + call));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonElement password = data.getAsJsonObject("users").get(params.get("username"));
        if (password != null && password.getAsString().equals(params.get("password"))) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
            send(exchange, 200, Map.of("success", true, "token", session));
        } else {
            send(exchange, 401, Map.of("error", "Invalid username or password"));
        }
    }

    private JsonArray channels(int stateID, String timezone) {
        JsonArray channels = new JsonArray();
        for (JsonElement channel : stateChannels(stateID)) {
            channels.add(nowOn(channel.getAsJsonObject(), timezone));
        }
        return channels;
    }

    /** The channel's name, number and logo with the title and shortDesc of the programme now on. */
    private static JsonObject nowOn(JsonObject channel, String timezone) {
        JsonObject programme = programmeNow(channel, timezone);
        JsonObject row = new JsonObject();
        for (String key : new String[] {"name", "number", "logo"}) {
            row.add(key, channel.get(key));
        }
        row.add("title", programme.get("title"));
        row.add("shortDesc", programme.get("shortDesc"));
        return row;
    }

    /** The last schedule entry that has started by now in the zone; before the first, yesterday's last. */
    private static JsonObject programmeNow(JsonObject channel, String timezone) {
        LocalTime now = LocalTime.now(ZoneId.of(timezone));
        JsonArray schedule = channel.getAsJsonArray("schedule");
        JsonObject current = schedule.get(schedule.size() - 1).getAsJsonObject();
        for (JsonElement element : schedule) {
            if (!LocalTime.parse(element.getAsJsonObject().get("start").getAsString()).isAfter(now)) {
                current = element.getAsJsonObject();
            }
        }
        return current;
    }

    private JsonObject findChannel(int stateID, String name, String number) {
        for (JsonElement element : stateChannels(stateID)) {
            JsonObject channel = element.getAsJsonObject();
            if (channel.get("name").getAsString().equals(name)
                    && channel.get("number").getAsString().equals(number)) {
                return channel;
            }
        }
        return null;
    }

    private JsonArray stateChannels(int stateID) {
        for (JsonElement element : states()) {
            JsonObject state = element.getAsJsonObject();
            if (state.get("stateID").getAsInt() == stateID) {
                return state.getAsJsonArray("channels");
            }
        }
        return new JsonArray();
    }

    /** stateID may come as "12.0". */
    private static int stateOf(Map<String, String> params) {
        return (int) Double.parseDouble(params.get("stateID"));
    }

    /** The query string's and a form body's parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        TvheadendStub.send(exchange, code, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
