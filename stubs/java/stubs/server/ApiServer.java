/*
 * Serves the /MooringoAPI/v1/ paths over HTTP on the loopback address, answering from
 * api-data.json, which is read once at construction. handle records each request's method, raw
 * path, Authorization and Accept-Language headers and body in requests; route then picks a handler
 * from the method plus the first two path segments. GET user/login issues a random token for a
 * known user id, and user() turns a later "Bearer" header back into that id or throws a 401. Map
 * queries filter by great-circle distance, and posted tokens, location events, images, Stripe
 * codes and payments are kept in the public collections. An HttpError sets its own status, and any
 * other runtime failure gives 400.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on this machine
 * that answers the /MooringoAPI/v1 paths the app calls from its data file (api-data.json: harbours,
 * moorings with booked nights, pods, jetties, users, bookings). Each answer is computed from the
 * request; what the app sends (device tokens, location events, images, Stripe codes, payments) is
 * kept and can be read back, and every request is recorded with its headers.
 */
public class ApiServer {

    /** One request as received. */
    public static class Recorded {
        public final String method;
        public final String path;
        public final String authorization;
        public final String language;
        public final byte[] body;

        Recorded(String method, String path, String authorization, String language, byte[] body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.language = language;
            this.body = body;
        }

        public JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** An uploaded image: the path's two parts, the file name and the bytes of the file part. */
    public static class Image {
        public final String first;
        public final String second;
        public final String fileName;
        public final byte[] data;

        Image(String first, String second, String fileName, byte[] data) {
            this.first = first;
            this.second = second;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final String API = "/MooringoAPI/v1/";
    private static final int PLOT_MOORING = 2;
    private static final int PLOT_POD = 8;

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    public final List<Recorded> requests = new CopyOnWriteArrayList<>();
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    public final List<JsonObject> locationEvents = new CopyOnWriteArrayList<>();
    public final List<Image> images = new CopyOnWriteArrayList<>();
    public final Map<Long, String> stripeCodes = new ConcurrentHashMap<>();
    public final Map<Long, String> payments = new ConcurrentHashMap<>();

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/api-data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server with fresh data on this machine's loopback address. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The last request whose path starts with the given text, or null. */
    public Recorded last(String pathStart) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.startsWith(pathStart))
                return requests.get(i);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Recorded request = new Recorded(exchange.getRequestMethod(), path,
                exchange.getRequestHeaders().getFirst("Authorization"),
                exchange.getRequestHeaders().getFirst("Accept-Language"), body);
        requests.add(request);

        int status = 200;
        String answer;
        try {
            answer = route(request, path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0]);
        } catch (HttpError e) {
            status = e.status;
            answer = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            answer = String.valueOf(e.getMessage());
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private String route(Recorded request, String[] p) throws IOException {
        String route = request.method + " " + (p.length > 1 ? p[0] + "/" + p[1] : "");
        switch (route) {
            case "GET user/login":
                return login(Long.parseLong(p[2]));
            case "POST user/startup":
                return startup(request.json());
            case "POST mooring/find":
                return find(request.json());
            case "POST harbor/find":
                return jetties(request.json());
            case "GET harbor/search":
                return search(URLDecoder.decode(p[2], "UTF-8"));
            case "GET pod/group":
                user(request);
                return podGroup(Long.parseLong(p[2]));
            case "POST harbor/nearby":
                return nearby(request.json());
            case "POST user/updateLocation":
                return updateLocation(user(request), request.json());
            case "POST user/device":
                JsonObject device = request.json();
                deviceTokens.put(device.get("deviceId").getAsString(), device.get("pushToken").getAsString());
                return "";
            case "GET user/boat":
                user(request);
                return boat(Long.parseLong(p[2]));
            case "GET smsinquiry/config":
                user(request);
                return smsConfig(Long.parseLong(p[2]));
            case "POST mooring/image":
                user(request);
                return image(p[2], p[3], request);
            case "GET user/setupStripeAccount":
                stripeCodes.put(user(request), URLDecoder.decode(p[2], "UTF-8"));
                return "";
            case "GET booking/price":
                return price(booking(user(request), Long.parseLong(p[2])));
            case "POST booking/payment":
                return payment(user(request), request.json());
            default:
                throw new HttpError(404, "No such path: " + request.path);
        }
    }

    // ------------------------------------------------------------------ users and tokens

    private JsonObject findById(String list, String idField, long id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(idField).getAsLong() == id)
                return e.getAsJsonObject();
        }
        return null;
    }

    private String login(long userId) {
        if (findById("users", "id", userId) == null)
            throw new HttpError(401, "Unknown user");
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    /** The user of the request's bearer token; 401 without a valid one. */
    private long user(Recorded request) {
        String auth = request.authorization;
        Long userId = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (userId == null)
            throw new HttpError(401, "Not signed in");
        return userId;
    }

    private String startup(JsonObject body) {
        JsonObject answer = data.getAsJsonObject("startup").deepCopy();
        boolean first = body.has("isFirst") && body.get("isFirst").getAsBoolean();
        answer.addProperty("displayPage", first ? "hints_ios.html" : "");
        return answer.toString();
    }

    private String boat(long userId) {
        JsonObject user = findById("users", "id", userId);
        if (user == null || !user.has("boat"))
            throw new HttpError(404, "No boat");
        return user.get("boat").toString();
    }

    private String smsConfig(long harborId) {
        JsonObject harbor = findById("harbors", "harborId", harborId);
        if (harbor == null || !harbor.has("smsInquiry"))
            throw new HttpError(404, "No SMS inquiry for this harbour");
        JsonObject config = harbor.getAsJsonObject("smsInquiry").deepCopy();
        config.addProperty("harborId", harborId);
        return config.toString();
    }

    // ------------------------------------------------------------------ map

    /** Metres between two points on a sphere of the earth's mean radius. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371009 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double distance(JsonObject from, JsonObject to) {
        return distance(from.get("latitude").getAsDouble(), from.get("longitude").getAsDouble(),
                to.get("latitude").getAsDouble(), to.get("longitude").getAsDouble());
    }

    /** The plots within half the view's diagonal of its centre, of the kinds and on the date asked for. */
    private String find(JsonObject q) {
        double radius = q.get("distance").getAsDouble() / 2;
        int mask = q.get("filterMask").getAsInt();
        int services = q.has("servicesFilter") ? q.get("servicesFilter").getAsInt() : 0;
        LocalDate from = LocalDate.parse(q.get("date").getAsString());
        LocalDate to = from.plusDays(q.get("nights").getAsInt());
        JsonArray plots = new JsonArray();

        for (JsonElement e : data.getAsJsonArray("harbors")) {
            JsonObject h = e.getAsJsonObject();
            if ((h.get("plotType").getAsInt() & mask) != 0 && distance(q, h) <= radius
                    && (h.get("services").getAsInt() & services) == services)
                plots.add(harborPlot(h));
        }
        if ((mask & PLOT_MOORING) != 0) {
            for (JsonElement e : data.getAsJsonArray("moorings")) {
                JsonObject m = e.getAsJsonObject();
                boolean booked = false;
                for (JsonElement night : m.getAsJsonArray("bookedNights")) {
                    LocalDate d = LocalDate.parse(night.getAsString());
                    booked |= !d.isBefore(from) && d.isBefore(to);
                }
                if (distance(q, m) > radius || !matchesReservationFilter(q, m, booked))
                    continue;
                JsonObject plot = m.deepCopy();
                plot.remove("bookedNights");
                plot.addProperty("plotType", PLOT_MOORING);
                plot.addProperty("booked", booked);
                plots.add(plot);
            }
        }
        if ((mask & PLOT_POD) != 0) {
            for (JsonElement e : data.getAsJsonArray("pods")) {
                JsonObject pod = e.getAsJsonObject();
                if (distance(q, pod) > radius)
                    continue;
                boolean shared = false;
                for (JsonElement other : data.getAsJsonArray("pods")) {
                    shared |= other != e && distance(pod, other.getAsJsonObject()) == 0;
                }
                JsonObject plot = podPlot(pod);
                if (shared) {
                    plot.addProperty("groupedPlot", true);
                    plot.addProperty("podId", pod.get("groupId").getAsLong());
                }
                plots.add(plot);
            }
        }
        return plots.toString();
    }

    /** Only when the app sends its reservation filter: mooring type, oversize, category and booked. */
    private static boolean matchesReservationFilter(JsonObject q, JsonObject m, boolean booked) {
        if (q.has("typeFilter") && !q.getAsJsonArray("typeFilter").contains(m.get("type")))
            return false;
        if (q.has("oversizeFilter") && q.get("oversizeFilter").getAsBoolean() && !m.get("oversize").getAsBoolean())
            return false;
        if (q.has("categoryFilter") && q.get("categoryFilter").getAsInt() != 0
                && q.get("categoryFilter").getAsInt() != m.get("mooringCategory").getAsInt())
            return false;
        return !(q.has("booked") && !q.get("booked").getAsBoolean() && booked);
    }

    private static JsonObject harborPlot(JsonObject h) {
        JsonObject plot = h.deepCopy();
        plot.remove("services");
        plot.remove("subtitle");
        plot.remove("smsInquiry");
        return plot;
    }

    private static JsonObject podPlot(JsonObject pod) {
        JsonObject plot = pod.deepCopy();
        plot.remove("groupId");
        plot.addProperty("plotType", PLOT_POD);
        return plot;
    }

    private String jetties(JsonObject q) {
        double radius = q.get("distance").getAsDouble() / 2;
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("jetties")) {
            if (distance(q, e.getAsJsonObject().getAsJsonObject("cornerOne")) <= radius)
                found.add(e);
        }
        return found.toString();
    }

    private String search(String query) {
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("harbors")) {
            JsonObject h = e.getAsJsonObject();
            if (h.get("marking").getAsString().toLowerCase().contains(query.toLowerCase())) {
                JsonObject item = new JsonObject();
                item.add("id", h.get("harborId"));
                item.addProperty("type", 1);
                item.add("name", h.get("marking"));
                item.add("subtitle", h.get("subtitle"));
                item.add("latitude", h.get("latitude"));
                item.add("longitude", h.get("longitude"));
                found.add(item);
            }
        }
        return found.toString();
    }

    private String podGroup(long groupId) {
        JsonArray found = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("pods")) {
            if (e.getAsJsonObject().get("groupId").getAsLong() == groupId)
                found.add(podPlot(e.getAsJsonObject()));
        }
        if (found.size() == 0)
            throw new HttpError(404, "No such pod group");
        return found.toString();
    }

    // ------------------------------------------------------------------ geofencing

    private String nearby(final JsonObject q) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("harbors")) {
            if (distance(q, e.getAsJsonObject()) <= q.get("distance").getAsDouble())
                found.add(harborPlot(e.getAsJsonObject()));
        }
        Collections.sort(found, Comparator.comparingDouble(h -> distance(q, h)));
        return new Gson().toJson(found);
    }

    private String updateLocation(long userId, JsonObject event) {
        if (findById("harbors", "harborId", event.get("harborId").getAsLong()) == null)
            throw new HttpError(404, "No such harbour");
        event.addProperty("userId", userId);
        locationEvents.add(event);
        return "";
    }

    // ------------------------------------------------------------------ uploads and bookings

    /** Keeps the bytes of the multipart upload's file part. */
    private String image(String first, String second, Recorded request) {
        String text = new String(request.body, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        int nameStart = text.indexOf("filename=\"");
        if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd)
            throw new HttpError(400, "No file part");
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int end = text.indexOf("\r\n" + boundary, headerEnd);
        String fileName = text.substring(nameStart + 10, text.indexOf('"', nameStart + 10));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(request.body, headerEnd + 4, end - headerEnd - 4);
        images.add(new Image(first, second, fileName, file.toByteArray()));
        return "";
    }

    /** The user's own booking; 404 for any other. */
    private JsonObject booking(long userId, long bookingId) {
        JsonObject booking = findById("bookings", "bookingId", bookingId);
        if (booking == null || booking.get("userId").getAsLong() != userId)
            throw new HttpError(404, "No such booking");
        return booking;
    }

    private String price(JsonObject booking) {
        Map<String, Object> price = new HashMap<>();
        double total = booking.get("nights").getAsInt() * booking.get("pricePerNight").getAsDouble();
        price.put("bookingId", booking.get("bookingId").getAsLong());
        price.put("totalPrice", total);
        price.put("bookingFee", booking.get("bookingFee").getAsDouble());
        price.put("grandTotal", total + booking.get("bookingFee").getAsDouble());
        price.put("currencyUnit", booking.get("currencyUnit").getAsString());
        return new Gson().toJson(price);
    }

    private String payment(long userId, JsonObject body) {
        JsonObject booking = booking(userId, body.get("bookingId").getAsLong());
        payments.put(booking.get("bookingId").getAsLong(), body.get("paymentReference").getAsString());
        return "";
    }
}
