/*
 * Serves HTTP and WebSockets on one port through NanoWSD; port 0 is replaced by a free port found
 * by opening and closing a probe socket. Each HTTP request and each text frame from a socket is
 * printed and appended to log, which awaitLog waits on through notifyAll. HTTP requests are routed
 * by path to handlers whose answers are built from the data file, and config hands back endpoint
 * URLs on this same port. Notification sockets are kept per device id (the last path segment) and
 * parking sockets in a set; pushes go to them, and a socket whose send fails is dropped.
 */
package com.calvevel.eqserver;

/*
 * Stand-in for the app maker's platform server, which is not available: the config service, the
 * core API (device registration, notification receipts, map layers, POI search), the routing
 * service, the survey endpoint and the notification / telemetry / parking-update WebSockets.
 * HTTP and WebSockets share one port (NanoWSD). Answers are computed from the requests and from
 * eqserver-data.json; every URL handed out points back at this server.
 *
 * Run standalone from the project folder (tester commands are read from stdin, type "help"):
 *   mvn -q test-compile exec:java -Dexec.mainClass=com.calvevel.eqserver.EQServer \
 *       -Dexec.classpathScope=test -Dexec.args="8088 eq-demo-key"
 * Arguments: port, API key (compared with the EQ-Api-Key header), optional data file path
 * (default stubs/eqserver/eqserver-data.json). In tests: new EQServer(0, key, file).start().
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EQServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String JSON = "application/json";

    /** One line per HTTP request ("GET /p?q", "POST /p body") and per socket text ("WS /p text"). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final int port;
    private final String apiKey;
    private final JsonObject data;
    private final Server server;
    private final Map<String, Socket> notificationSockets = new HashMap<String, Socket>();
    private final Set<Socket> parkingSockets = Collections.synchronizedSet(new LinkedHashSet<Socket>());
    private final Map<String, String> deviceInfoIds = new HashMap<String, String>();
    private final List<JsonObject> notificationUpdates = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<JsonObject> surveys = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final long idBase = System.currentTimeMillis();
    private long messageCounter;

    public EQServer(int port, String apiKey, String dataFile) throws IOException {
        if (port == 0) {
            ServerSocket probe = new ServerSocket(0);
            port = probe.getLocalPort();
            probe.close();
        }
        this.port = port;
        this.apiKey = apiKey;
        String path = dataFile != null ? dataFile : "stubs/eqserver/eqserver-data.json";
        this.data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), UTF8)).getAsJsonObject();
        this.server = new Server(port);
    }

    public void start() throws IOException {
        server.start(0, true); // no read timeout, so idle WebSockets stay open
    }

    public void stop() {
        server.stop();
    }

    public int getPort() {
        return port;
    }

    public String baseUrl() {
        return "http://localhost:" + port;
    }

    /** Returns the first log line containing the text, waiting up to timeoutMs; null if none. */
    public String awaitLog(String contains, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (true) {
                for (String line : log) {
                    if (line.contains(contains)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    log.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    private void record(String line) {
        System.out.println(line);
        synchronized (log) {
            log.add(line);
            log.notifyAll();
        }
    }

    // ---------------------------------------------------------------- pushes

    /** Sends a notification to the device's socket; returns its messageId, or null with no socket. */
    public String pushNotification(String deviceId, String type, String subject, String body) {
        Socket socket;
        String id;
        synchronized (this) {
            socket = notificationSockets.get(deviceId);
            id = String.valueOf(idBase + (++messageCounter));
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("messageId", id);
        msg.addProperty("messageType", type);
        msg.addProperty("subject", subject);
        msg.addProperty("body", body);
        msg.addProperty("server_ts", System.currentTimeMillis() / 1000);
        int sent = socket != null && socket.sendText(msg.toString()) ? 1 : 0;
        System.out.println("notify " + deviceId + ": sent to " + sent + " socket(s) " + msg);
        return sent == 1 ? id : null;
    }

    /** Sends an availableParking update for a POI of the data to every parking socket. */
    public int pushParking(String poiId, int available) {
        JsonObject poi = findPoi(poiId);
        if (poi == null) {
            System.out.println("parking: no POI " + poiId + " in the data, nothing sent");
            return 0;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("_id", poiId);
        msg.add("geometry", poi.getAsJsonObject("value").get("geometry"));
        JsonObject props = new JsonObject();
        props.addProperty("availableParking", String.valueOf(available));
        msg.add("properties", props);
        return broadcastParking(msg);
    }

    /** Sends an ETA (milliseconds) for a POI of the data to every parking socket. */
    public int pushEta(String poiId, long etaMs) {
        if (findPoi(poiId) == null) {
            System.out.println("eta: no POI " + poiId + " in the data, nothing sent");
            return 0;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("poiId", poiId);
        msg.addProperty("eta", String.valueOf(etaMs));
        return broadcastParking(msg);
    }

    private int broadcastParking(JsonObject msg) {
        List<Socket> targets;
        synchronized (parkingSockets) {
            targets = new ArrayList<Socket>(parkingSockets);
        }
        int sent = 0;
        for (Socket s : targets) {
            if (s.sendText(msg.toString())) {
                sent++;
            }
        }
        System.out.println("parking socket push: sent to " + sent + " socket(s) " + msg);
        return sent;
    }

    private JsonObject findPoi(String poiId) {
        for (JsonElement e : data.getAsJsonArray("pois")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(poiId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP

    private NanoHTTPD.Response serveHttp(NanoHTTPD.IHTTPSession s) {
        String path = s.getUri();
        String lower = path.toLowerCase(Locale.ROOT);
        Map<String, List<String>> params = s.getParameters();
        // NanoHTTPD keeps the last query string on a kept-alive connection; params are per request
        String query = params.isEmpty() ? "" : s.getQueryParameterString();
        boolean post = s.getMethod() == NanoHTTPD.Method.POST || s.getMethod() == NanoHTTPD.Method.PUT;
        String body = null;
        try {
            body = post ? readBody(s) : null;
        } catch (IOException e) {
            body = "";
        }
        record(s.getMethod() + " " + path + (query != null && query.length() > 0 ? "?" + query : "")
                + (body != null ? " " + body.replaceAll("\\s*[\r\n]+\\s*", " ") : ""));
        try {
            if (!post && lower.matches(".*/config/[^/]+")) {
                return config(s.getHeaders().get("eq-api-key"));
            } else if (!post && lower.endsWith("/api/user/registerdevice")) {
                return registerDevice(param(params, "deviceId"));
            } else if (lower.endsWith("/api/user/updateusernotification")) {
                return updateUserNotification(body, s.getHeaders().get("content-type"), params);
            } else if (!post && lower.endsWith("/api/user/getlayers")) {
                return layers(param(params, "maplayer"));
            } else if (!post && lower.endsWith("/api/user/getsearchpoi")) {
                return searchByCategory(param(params, "searchcategory"));
            } else if (!post && lower.endsWith("/api/navigation/getsearchresultpoi")) {
                return searchByText(param(params, "searchvalue"));
            } else if (!post && lower.endsWith("/route")) {
                return route(params);
            } else if (post && lower.endsWith("/survey")) {
                return survey(body);
            }
            return respond(NanoHTTPD.Response.Status.NOT_FOUND, message("not found: " + path));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return respond(NanoHTTPD.Response.Status.INTERNAL_ERROR, message(String.valueOf(e)));
        }
    }

    private NanoHTTPD.Response config(String key) {
        if (key == null || !key.equals(apiKey)) {
            // 200, so the client reads the body and sees the word "error" (its rejection check).
            JsonObject rejected = new JsonObject();
            rejected.addProperty("error", key == null ? "missing api key" : "invalid api key");
            return respond(NanoHTTPD.Response.Status.OK, rejected);
        }
        String ws = "ws://localhost:" + port;
        JsonObject endpoints = new JsonObject();
        endpoints.addProperty("core-base", baseUrl());
        endpoints.addProperty("telemetry", ws + "/telemetry");
        endpoints.addProperty("notification", ws + "/notification");
        endpoints.addProperty("routing", baseUrl() + "/routing");
        endpoints.addProperty("poiUpdates", ws + "/routing/parking/updates");
        endpoints.addProperty("survey", baseUrl() + "/survey");
        JsonObject settings = new JsonObject();
        settings.add("locationUpdateInterval", data.get("locationUpdateInterval"));
        JsonObject config = new JsonObject();
        config.add("apiEndpoints", endpoints);
        config.add("skmapsApi", data.get("mapKey"));
        config.add("eventScreen", data.get("eventScreen"));
        config.add("deviceSettings", settings);
        config.add("location-activate", data.get("location-activate"));
        if (config.toString().contains("error")) {
            System.out.println("WARNING: the config contains \"error\"; the app will take it as a rejection");
        }
        return respond(NanoHTTPD.Response.Status.OK, config);
    }

    private NanoHTTPD.Response registerDevice(String deviceId) {
        if (deviceId == null || deviceId.length() == 0) {
            return respond(NanoHTTPD.Response.Status.BAD_REQUEST, message("deviceId is required"));
        }
        String info;
        synchronized (deviceInfoIds) {
            info = deviceInfoIds.get(deviceId);
            if (info == null) {
                info = String.format("DI-%d-%08X", deviceInfoIds.size() + 1, deviceId.hashCode());
                deviceInfoIds.put(deviceId, info);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("DeviceInfoID", info);
        return respond(NanoHTTPD.Response.Status.OK, out);
    }

    private NanoHTTPD.Response updateUserNotification(String body, String contentType, Map<String, List<String>> params) {
        JsonObject recorded = new JsonObject();
        if (contentType != null && contentType.contains("x-www-form-urlencoded") && body != null) {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].length() > 0) {
                    recorded.addProperty(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        } else {
            JsonElement parsed = parse(body);
            if (parsed != null && parsed.isJsonObject()) {
                recorded = parsed.getAsJsonObject();
            }
        }
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            if (!recorded.has(e.getKey()) && !e.getValue().isEmpty()) {
                recorded.addProperty(e.getKey(), e.getValue().get(0));
            }
        }
        if (recorded.size() == 0) {
            return respond(NanoHTTPD.Response.Status.BAD_REQUEST, message("expected a JSON object body"));
        }
        notificationUpdates.add(recorded);
        JsonObject out = new JsonObject();
        out.addProperty("status", "ok");
        out.add("recorded", recorded);
        out.addProperty("count", notificationUpdates.size());
        return respond(NanoHTTPD.Response.Status.OK, out);
    }

    private NanoHTTPD.Response layers(String wanted) {
        JsonArray all = data.getAsJsonArray("layers");
        JsonArray chosen = new JsonArray();
        for (JsonElement e : all) {
            if (e.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(wanted)) {
                chosen.add(e);
            }
        }
        JsonObject out = new JsonObject();
        out.add("layers", chosen.size() > 0 ? chosen : all); // "maplayers" (or any other value): all
        return respond(NanoHTTPD.Response.Status.OK, out);
    }

    private NanoHTTPD.Response searchByCategory(String categories) {
        Set<String> wanted = new LinkedHashSet<String>();
        for (String c : (categories == null ? "" : categories).split(",")) {
            if (c.trim().length() > 0) {
                wanted.add(c.trim().toLowerCase(Locale.ROOT));
            }
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("pois")) {
            if (wanted.contains(poiProp(e, "category").toLowerCase(Locale.ROOT))) {
                out.add(e);
            }
        }
        return respond(NanoHTTPD.Response.Status.OK, out);
    }

    private NanoHTTPD.Response searchByText(String value) {
        JsonArray out = new JsonArray();
        String needle = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : needle.length() == 0 ? new JsonArray() : data.getAsJsonArray("pois")) {
            String hay = (poiProp(e, "name") + "\n" + poiProp(e, "description") + "\n" + poiProp(e, "category"));
            if (hay.toLowerCase(Locale.ROOT).contains(needle)) {
                out.add(e);
            }
        }
        return respond(NanoHTTPD.Response.Status.OK, out);
    }

    private static String poiProp(JsonElement poi, String name) {
        JsonElement v = poi.getAsJsonObject().getAsJsonObject("value").getAsJsonObject("properties").get(name);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private NanoHTTPD.Response survey(String body) {
        JsonElement parsed = parse(body);
        if (parsed == null || !parsed.isJsonObject()) {
            return respond(NanoHTTPD.Response.Status.BAD_REQUEST, message("survey body must be a JSON object"));
        }
        surveys.add(parsed.getAsJsonObject());
        JsonObject out = new JsonObject();
        out.addProperty("status", "created");
        out.addProperty("id", surveys.size());
        return respond(NanoHTTPD.Response.Status.CREATED, out);
    }

    // ---------------------------------------------------------------- routing

    private NanoHTTPD.Response route(Map<String, List<String>> params) {
        List<String> points = params.get("point");
        if (points == null || points.size() < 2) {
            return respond(NanoHTTPD.Response.Status.BAD_REQUEST, message("two point=lat,lon parameters are required"));
        }
        double[] a;
        double[] b;
        try {
            a = latLon(points.get(0));
            b = latLon(points.get(points.size() - 1));
        } catch (RuntimeException e) {
            return respond(NanoHTTPD.Response.Status.BAD_REQUEST, message("cannot parse point: " + points));
        }
        String vehicle = param(params, "vehicle");
        JsonObject speeds = data.getAsJsonObject("speeds");
        double speed = vehicle != null && speeds.has(vehicle) ? speeds.get(vehicle).getAsDouble() : speeds.get("car").getAsDouble();

        double[] corner = {a[0], b[1]}; // leg 1 runs east/west along the start's latitude, leg 2 north/south
        List<double[]> coords = new ArrayList<double[]>();
        coords.add(a);
        List<JsonObject> instructions = new ArrayList<JsonObject>();
        String streetA = nearestStreet("eastWest", "lat", a[0]);
        String streetB = nearestStreet("northSouth", "lon", b[1]);
        boolean leg1 = addLeg(coords, a, corner);
        int k = coords.size() - 1;
        boolean leg2 = addLeg(coords, corner, b);
        if (coords.size() < 2) {
            coords.add(b);
        }
        int n = coords.size();
        if (leg1 && leg2) {
            double turn = (bearing(corner, b) - bearing(a, corner) + 360) % 360;
            boolean right = turn < 180;
            instructions.add(instruction("Continue onto " + streetA, 0, streetA, coords, 0, k, speed));
            instructions.add(instruction((right ? "Turn right onto " : "Turn left onto ") + streetB,
                    right ? 2 : -2, streetB, coords, k, n - 1, speed));
        } else {
            String street = leg1 || !leg2 ? streetA : streetB;
            instructions.add(instruction("Continue onto " + street, 0, street, coords, 0, n - 1, speed));
        }
        instructions.add(instruction("Finish!", 4, "", coords, n - 1, n - 1, speed));

        double distance = 0;
        long time = 0;
        JsonArray instr = new JsonArray();
        for (JsonObject i : instructions) {
            distance += i.get("distance").getAsDouble();
            time += i.get("time").getAsLong();
            instr.add(i);
        }
        JsonArray line = new JsonArray();
        for (double[] c : coords) {
            JsonArray p = new JsonArray();
            p.add(new JsonPrimitive(round(c[1], 7)));
            p.add(new JsonPrimitive(round(c[0], 7)));
            line.add(p);
        }
        JsonObject pointsObj = new JsonObject();
        pointsObj.addProperty("type", "LineString");
        pointsObj.add("coordinates", line);
        JsonObject path = new JsonObject();
        path.addProperty("distance", round(distance, 3));
        path.addProperty("time", time);
        path.addProperty("points_encoded", false);
        path.add("points", pointsObj);
        path.add("instructions", instr);
        JsonArray paths = new JsonArray();
        paths.add(path);
        JsonObject out = new JsonObject();
        out.add("paths", paths);
        return respond(NanoHTTPD.Response.Status.OK, out);
    }

    /** Appends the points of from->to after 'from' (every ~15 m); false for a zero-length leg. */
    private static boolean addLeg(List<double[]> coords, double[] from, double[] to) {
        double len = haversine(from, to);
        if (len < 0.01) {
            return false;
        }
        int steps = Math.max(1, (int) Math.ceil(len / 15.0));
        for (int i = 1; i <= steps; i++) {
            double f = (double) i / steps;
            coords.add(new double[] {from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
        }
        return true;
    }

    private static JsonObject instruction(String text, int sign, String street, List<double[]> coords,
                                          int from, int to, double speed) {
        double d = 0;
        for (int i = from; i < to; i++) {
            d += haversine(coords.get(i), coords.get(i + 1));
        }
        d = round(d, 3);
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("street_name", street);
        o.addProperty("sign", sign);
        o.addProperty("distance", d);
        o.addProperty("time", Math.round(d / speed * 1000));
        JsonArray interval = new JsonArray();
        interval.add(new JsonPrimitive(from));
        interval.add(new JsonPrimitive(to));
        o.add("interval", interval);
        return o;
    }

    private String nearestStreet(String group, String axis, double value) {
        String best = "Unnamed Road";
        double bestDelta = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonObject("streets").getAsJsonArray(group)) {
            double delta = Math.abs(e.getAsJsonObject().get(axis).getAsDouble() - value);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = e.getAsJsonObject().get("name").getAsString();
            }
        }
        return best;
    }

    private static double[] latLon(String s) {
        String[] parts = s.split(",");
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    static double haversine(double[] p, double[] q) {
        double dLat = Math.toRadians(q[0] - p[0]);
        double dLon = Math.toRadians(q[1] - p[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(p[0]))
                * Math.cos(Math.toRadians(q[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double bearing(double[] p, double[] q) {
        double lat1 = Math.toRadians(p[0]);
        double lat2 = Math.toRadians(q[0]);
        double dLon = Math.toRadians(q[1] - p[1]);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    // ---------------------------------------------------------------- helpers

    private static String param(Map<String, List<String>> params, String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static JsonElement parse(String s) {
        try {
            return s == null ? null : JsonParser.parseString(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static NanoHTTPD.Response respond(NanoHTTPD.Response.Status status, JsonElement body) {
        return NanoHTTPD.newFixedLengthResponse(status, JSON, body.toString());
    }

    private static String readBody(NanoHTTPD.IHTTPSession s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String length = s.getHeaders().get("content-length");
        if (length != null) {
            copy(in, out, Long.parseLong(length.trim()));
        } else if ("chunked".equalsIgnoreCase(s.getHeaders().get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in).split(";")[0].trim();
                long n = size.length() == 0 ? 0 : Long.parseLong(size, 16);
                if (n == 0) {
                    break;
                }
                copy(in, out, n);
                readLine(in);
            }
        }
        return new String(out.toByteArray(), UTF8);
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
        byte[] buf = new byte[4096];
        while (n > 0) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) {
                break;
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- WebSockets

    private class Server extends NanoWSD {
        Server(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session) && kind(session.getUri()) == null) {
                record("WS-REJECT " + session.getUri());
                return newFixedLengthResponse(Response.Status.NOT_FOUND, JSON, message("no socket here").toString());
            }
            return super.serve(session);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            return EQServer.this.serveHttp(session);
        }

        @Override
        protected boolean useGzipWhenAccepted(Response r) {
            return false;
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new Socket(handshake);
        }
    }

    /** "notification", "telemetry", "parking", or null for a path with no socket. */
    private static String kind(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.matches(".*/notification/[^/]+")) {
            return "notification";
        } else if (p.endsWith("/telemetry") || p.contains("/telemetry/")) {
            return "telemetry";
        } else if (p.endsWith("/parking/updates")) {
            return "parking";
        }
        return null;
    }

    private class Socket extends NanoWSD.WebSocket {
        private final String path;
        private final String kind;
        private volatile String clientClose;

        Socket(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
            path = handshake.getUri();
            kind = kind(path);
        }

        private String deviceId() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        @Override
        protected void onOpen() {
            if ("notification".equals(kind)) {
                synchronized (EQServer.this) {
                    notificationSockets.put(deviceId(), this);
                }
            } else if ("parking".equals(kind)) {
                parkingSockets.add(this);
            }
            record("WS-OPEN " + path);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            forget();
            record("WS-CLOSE " + path + " " + (clientClose != null ? clientClose : code + " " + reason));
        }

        @Override
        protected void debugFrameReceived(WebSocketFrame frame) {
            if (frame instanceof WebSocketFrame.CloseFrame) {
                WebSocketFrame.CloseFrame close = (WebSocketFrame.CloseFrame) frame;
                clientClose = "by client " + close.getCloseCode() + " " + close.getCloseReason();
            }
        }

        private void forget() {
            synchronized (EQServer.this) {
                if (notificationSockets.get(deviceId()) == this) {
                    notificationSockets.remove(deviceId());
                }
            }
            parkingSockets.remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            if (frame.getOpCode() == WebSocketFrame.OpCode.Text) {
                record("WS " + path + " " + frame.getTextPayload());
            } else {
                System.out.println("WS " + path + " (" + frame.getOpCode() + " frame, "
                        + frame.getBinaryPayload().length + " bytes, ignored)");
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
            forget();
            System.out.println("WS " + path + " closed by " + e);
        }

        boolean sendText(String text) {
            try {
                send(text);
                return true;
            } catch (IOException e) {
                forget();
                return false;
            }
        }
    }

    // ---------------------------------------------------------------- standalone

    private static final String USAGE = "commands:\n"
            + "  notify <deviceId> <type> <subject> | <body>   (type e.g. message, emergency, parking, route)\n"
            + "  parking <poiId> <available>\n"
            + "  eta <poiId> <ms>\n"
            + "  help";

    public void command(String line) {
        String[] w = line.trim().split("\\s+", 4);
        try {
            if (w[0].equals("notify") && w.length == 4) {
                int bar = w[3].indexOf('|');
                String subject = (bar < 0 ? w[3] : w[3].substring(0, bar)).trim();
                String body = bar < 0 ? "" : w[3].substring(bar + 1).trim();
                String id = pushNotification(w[1], w[2], subject, body);
                System.out.println(id == null ? "0 sockets: device " + w[1] + " has no open notification socket"
                        : "1 socket got messageId " + id);
            } else if (w[0].equals("parking") && w.length == 3) {
                System.out.println(pushParking(w[1], Integer.parseInt(w[2])) + " socket(s) got it");
            } else if (w[0].equals("eta") && w.length == 3) {
                System.out.println(pushEta(w[1], Long.parseLong(w[2])) + " socket(s) got it");
            } else if (w[0].length() > 0) {
                System.out.println(USAGE);
            }
        } catch (NumberFormatException e) {
            System.out.println("not a number: " + e.getMessage() + "\n" + USAGE);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: EQServer <port> <apiKey> [dataFile]");
            System.exit(2);
        }
        EQServer s = new EQServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
        s.start();
        String ws = "ws://localhost:" + s.getPort();
        System.out.println("EQServer on " + s.baseUrl() + " (API key " + args[1] + ")");
        System.out.println("  config        " + s.baseUrl() + "/config/deviceId  (header EQ-Api-Key)");
        System.out.println("  core API      " + s.baseUrl() + "/api/...");
        System.out.println("  routing       " + s.baseUrl() + "/routing/route");
        System.out.println("  survey        " + s.baseUrl() + "/survey");
        System.out.println("  notification  " + ws + "/notification/<deviceId>");
        System.out.println("  telemetry     " + ws + "/telemetry");
        System.out.println("  parking       " + ws + "/routing/parking/updates");
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF8));
        String line;
        while ((line = in.readLine()) != null) {
            s.command(line);
        }
        System.out.println("stdin closed; server keeps running (Ctrl-C to stop)");
        Thread.currentThread().join();
    }
}
