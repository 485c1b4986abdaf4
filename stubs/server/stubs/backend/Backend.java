/*
 * Stands in for the app's servers, which can't be had here: the mobile server (site list, mobile
 * site definition, user proxies, demographics, portal feature status, tracker-user lookup and
 * tracker record upload), the auth server (OAuth token), the portal (pages, EAF navigation,
 * notification summary, messaging, keep-alive, push registration) and the wellness services
 * (session tokens, challenges, PHA). One loopback HTTP server serves all of them from one base URL,
 * fed by the JSON files in stubs/data/. In those files "{{base}}" becomes this server's URL
 * ("http://127.0.0.1:PORT/") and "{{host}}" its host ("127.0.0.1:PORT"), so site, portal, token
 * and wellness URLs point back here. Paths are listed in stubs/data/ENDPOINTS.md.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The backend: {@link #start()} serves on a free loopback port until {@link #stop()}. State that
 * requests change (boxes, sessions, issued tokens, what was received) lives here; the accessors
 * let a test see it.
 */
public final class Backend {

    private static final String[] BOXES = {"inbox", "sent", "trash"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final String base;
    private final JsonObject sites, auth, nav, people, features, wellness;
    private final Map<String, JsonArray> boxes = new LinkedHashMap<>();
    private final JsonArray contacts;
    private final Set<String> liveSessions = new HashSet<>();
    private final Map<String, String> wellnessTokens = new HashMap<>();
    private final List<JsonElement> records = new ArrayList<>();
    private final List<JsonObject> pushRegistrations = new ArrayList<>();
    private String sender;

    public static Backend start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0: any free one), reading stubs/data/. */
    public static Backend start(int port) throws IOException {
        return new Backend(Paths.get("stubs", "data"), port);
    }

    private Backend(Path data, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://" + host() + "/";
        sites = load(data, "sites.json");
        auth = load(data, "auth.json");
        nav = load(data, "nav.json");
        people = load(data, "people.json");
        features = load(data, "features.json");
        wellness = load(data, "wellness.json");
        JsonObject messages = load(data, "messages.json");
        for (String box : BOXES) {
            boxes.put(box, messages.getAsJsonArray(box));
        }
        contacts = messages.getAsJsonArray("contacts");
        liveSessions.add(cookieValue(str(auth, "sessionCookie")));
        server.createContext("/", this::handle);
        server.start();
    }

    private JsonObject load(Path data, String name) throws IOException {
        String text = new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{{base}}", base).replace("{{host}}", host())).getAsJsonObject();
    }

    /** The base URL of every service, e.g. "http://127.0.0.1:PORT/". */
    public String url() {
        return base;
    }

    /**
     * The base URL without its trailing slash, for settings the app appends "/path" to (the mobile
     * server URL, as its default has no slash): the JDK server refuses request paths starting "//".
     */
    public String origin() {
        return "http://" + host();
    }

    /** "127.0.0.1:PORT", the base URL without scheme. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The portal session cookie as the app stores it ("iqh-session=..."). */
    public String sessionCookie() {
        return str(auth, "sessionCookie");
    }

    /** The same session as the web view holds it ("iqh=..."). */
    public String webSessionCookie() {
        return "iqh=" + cookieValue(sessionCookie());
    }

    /** The CSRF cookie as the app stores it ("csrftoken=..."). */
    public String csrfCookie() {
        return str(auth, "csrfCookie");
    }

    public String csrfToken() {
        return cookieValue(csrfCookie());
    }

    /** A refresh token the sign-in service knows. */
    public String refreshToken() {
        return auth.getAsJsonArray("refreshTokens").get(0).getAsString();
    }

    /** Ends the portal session: later calls with its cookie get 401. */
    public synchronized void expireSession() {
        liveSessions.clear();
    }

    /** Ids of the messages now in the box "inbox", "sent" or "trash". */
    public synchronized List<String> box(String name) {
        List<String> ids = new ArrayList<>();
        for (JsonElement message : boxes.get(name)) {
            ids.add(str(message.getAsJsonObject(), "id"));
        }
        return ids;
    }

    /** Tracker records uploaded so far, one element per record. */
    public synchronized List<JsonElement> records() {
        return new ArrayList<>(records);
    }

    public synchronized List<JsonObject> pushRegistrations() {
        return new ArrayList<>(pushRegistrations);
    }

    /** The person id the last set-sender call chose, or null. */
    public synchronized String sender() {
        return sender;
    }

    // ---- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                reply = route(request);
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Request r) throws IOException {
        if (r.is("GET", "apps/([^/]+)/sites")) return sites(r.group(1));
        if (r.is("POST", "oauth2/token")) return token(r);
        if (r.is("GET", "session/keep-alive")) return new Reply(hasSession(r) ? 200 : 401, "text/plain", "");
        if (r.is("POST", "users-api/push-notification/register")) return pushRegister(r);
        if (r.is("POST", "(?:belnovel/([^/]+)/users/([^/]+)/)?records")) return uploadRecords(r);
        if (r.is("GET", "(challenges|pha)/user")) return wellnessUser(r, r.group(1));
        if (r.is("GET", "images/logo.png")) return logo();
        if (r.is("GET", "|portal(/.*)?|person/[^/]+/home")) return page(r);
        if (!hasSession(r)) return new Reply(401, "application/json", "{\"error\":\"session expired\"}");
        // Everything below needs the portal session cookie.
        if (r.is("GET", "mobile-site-definition")) return json(nav.get("mobileSiteDefinition"));
        if (r.is("GET", "eaf/navigation")) return json(nav.get("eafNav"));
        if (r.is("GET", "notifications/summary")) return notifications();
        if (r.is("GET", "user-proxies")) return proxies(r.query("tenant_key"));
        if (r.is("GET", "demographics")) return found(people.getAsJsonObject("demographics").get(r.query("person_id")));
        if (r.is("GET", "portal-feature-status")) return json(features);
        if (r.is("POST", "belnovel/users/find")) return trackerUser(r);
        if (r.is("GET", "api/session-tokens")) return sessionTokens(r);
        if (r.is("GET", "home")) return new Reply(302, "text/plain", "").header("Location", base + "person/" + str(auth, "personId") + "/home");
        if (r.is("GET", "messaging/api/(inbox|sent|trash)")) return messageList(r.group(1));
        if (r.is("GET", "messaging/api/contacts")) return json(items(contacts));
        if (r.is("GET", "messaging/api(?:/(inbox|sent|trash))?/messages/([^/]+)/([^/]+)")) return messageDetail(r);
        if (r.is("GET", "messaging/compose")) return setSender(r.query("personID"));
        if (r.is("GET", "messaging/attachments/([^/]+)/([^/]+)/([^/]+)")) return attachment(r);
        if (r.is("GET", "messaging(?:/(inbox|sent|trash))?/([^/]+)/([^/]+)")) return messagePage(r);
        if (r.is("POST", "messaging(/trash)?/([^/]+)/([^/]+)/?")) return moveMessage(r);
        return new Reply(404, "text/plain", "not found");
    }

    // ---- mobile server and auth server

    /** The app's config; a comprehensive app lists every app's sites, another only its own. */
    private Reply sites(String appId) {
        JsonObject app = sites.getAsJsonObject("apps").getAsJsonObject(appId);
        if (app == null) return new Reply(404, "text/plain", "unknown app");
        boolean comprehensive = app.get("comprehensiveApp").getAsBoolean();
        JsonArray list = new JsonArray();
        for (JsonElement site : sites.getAsJsonArray("sites")) {
            if (comprehensive || appId.equals(str(site.getAsJsonObject(), "bundleId"))) list.add(site);
        }
        JsonObject config = new JsonObject();
        config.addProperty("id", appId);
        config.addProperty("comprehensiveApp", comprehensive);
        config.add("sites", list);
        config.addProperty("totalResults", list.size());
        return json(config);
    }

    /** Issues an access token for a known refresh token. */
    private Reply token(Request r) {
        Map<String, String> form = r.form();
        boolean known = false;
        for (JsonElement token : auth.getAsJsonArray("refreshTokens")) {
            known |= token.getAsString().equals(form.get("refresh_token"));
        }
        if (!known || !"refresh_token".equals(form.get("grant_type"))) {
            return new Reply(401, "application/json", "{\"error\":\"invalid_grant\"}");
        }
        JsonObject body = new JsonObject();
        body.addProperty("access_token", "at-" + UUID.randomUUID());
        body.addProperty("token_type", "Bearer");
        body.addProperty("expires_in", 3600);
        return json(body);
    }

    private Reply proxies(String tenantKey) {
        JsonElement list = people.getAsJsonObject("userProxies").get(tenantKey == null ? "" : tenantKey);
        JsonObject body = new JsonObject();
        body.add("userProxies", list == null ? new JsonArray() : list);
        return json(body);
    }

    private Reply trackerUser(Request r) {
        if (str(r.json(), "baseUri").isEmpty()) return new Reply(400, "text/plain", "baseUri missing");
        return json(auth.get("trackerUser"));
    }

    /** Keeps tracker records sent with the tracker user's bearer token (to its own org/user). */
    private Reply uploadRecords(Request r) {
        JsonObject user = auth.getAsJsonObject("trackerUser");
        boolean ownPath = r.group(1) == null
                || (r.group(1).equals(str(user, "belnovelOrg")) && r.group(2).equals(str(user, "belnovelUserId")));
        if (!ownPath || !r.bearer().equals(str(user, "belnovelMobileAccessToken"))) {
            return new Reply(401, "text/plain", "");
        }
        JsonElement body = JsonParser.parseString(r.body);
        if (body.isJsonArray()) {
            for (JsonElement record : body.getAsJsonArray()) records.add(record);
        } else {
            records.add(body);
        }
        return new Reply(201, "application/json", "{}");
    }

    // ---- portal

    /** A tiny portal page, with the CSRF token the wellness app reads from it. */
    private Reply page(Request r) {
        String name = "Patient Portal";
        for (JsonElement site : sites.getAsJsonArray("sites")) {
            String siteUrl = str(site.getAsJsonObject(), "baseUrl");
            if (!r.path.isEmpty() && (base + r.path).startsWith(siteUrl)) name = str(site.getAsJsonObject(), "name");
        }
        return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta name=\"csrf-token\" content=\""
                + csrfToken() + "\"><title>" + escape(name) + "</title></head><body><h1>" + escape(name)
                + "</h1><p>Welcome to your patient portal.</p></body></html>");
    }

    private Reply logo() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0x1B5E20));
        graphics.fillRect(0, 0, 96, 96);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    /** The stored groups, with the messaging count taken from the unread inbox messages. */
    private Reply notifications() {
        int unread = 0;
        for (JsonElement message : boxes.get("inbox")) {
            if (!message.getAsJsonObject().get("isReviewed").getAsBoolean()) unread++;
        }
        JsonArray values = nav.getAsJsonArray("notifications").deepCopy();
        for (JsonElement value : values) {
            if ("messaging".equals(str(value.getAsJsonObject(), "type"))) value.getAsJsonObject().addProperty("notificationCount", unread);
        }
        JsonObject body = new JsonObject();
        body.add("notificareValues", values);
        return json(body);
    }

    private Reply pushRegister(Request r) {
        JsonObject registration = r.json();
        if (str(registration, "token").isEmpty() || str(registration, "baseUri").isEmpty()) {
            return new Reply(400, "text/plain", "token and baseUri required");
        }
        pushRegistrations.add(registration);
        return json(registration);
    }

    // ---- messaging

    private Reply messageList(String box) {
        JsonArray list = new JsonArray();
        for (JsonElement message : boxes.get(box)) {
            JsonObject summary = withUrls(message.getAsJsonObject(), box);
            summary.remove("contents");
            summary.remove("attachments");
            list.add(summary);
        }
        return json(items(list));
    }

    private Reply messageDetail(Request r) {
        String box = r.group(1) == null ? "inbox" : r.group(1);
        JsonObject message = find(box, r.group(2), r.group(3));
        return message == null ? new Reply(404, "text/plain", "") : json(withUrls(message, box));
    }

    /** The message's HTML page, laid out as the app's parser reads it. */
    private Reply messagePage(Request r) {
        String box = r.group(1) == null ? "inbox" : r.group(1);
        JsonObject message = find(box, r.group(2), r.group(3));
        if (message == null) return new Reply(404, "text/html", "<html><body><div class=\"messages-container\"><div class=\"alert\">Message not found</div></div></body></html>");
        String url = str(withUrls(message, box), "messageUrl");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><div class=\"messages-container\"></div>")
                .append("<div class=\"consumer-card message-detail\"><div class=\"consumer-card-item\">")
                .append(str(message, "contents")).append("</div><div class=\"consumer-card-item\"><a href=\"")
                .append(url).append("/reply/\">Reply</a> <a href=\"").append(url).append("/forward/\">Forward</a></div>");
        JsonArray attachments = message.getAsJsonArray("attachments");
        if (attachments != null && attachments.size() > 0) {
            html.append("<ul>");
            for (JsonElement attachment : attachments) {
                html.append("<li><div><div class=\"attachment-name\"><p>").append(escape(str(attachment.getAsJsonObject(), "name")))
                        .append("</p></div><div class=\"span-last\"><footer><a href=\"").append(str(attachment.getAsJsonObject(), "downloadUrl"))
                        .append("\">Download</a></footer></div></div></li>");
            }
            html.append("</ul>");
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</div></body></html>").toString());
    }

    /** A message attachment's download: a small file of its type, named in Content-Disposition. */
    private Reply attachment(Request r) {
        for (String box : BOXES) {
            JsonObject message = find(box, r.group(1), r.group(2));
            JsonArray attachments = message == null ? null : message.getAsJsonArray("attachments");
            for (JsonElement attachment : attachments == null ? new JsonArray() : attachments) {
                if (!str(attachment.getAsJsonObject(), "id").equals(r.group(3))) continue;
                String name = str(attachment.getAsJsonObject(), "name");
                return new Reply(200, java.net.URLConnection.guessContentTypeFromName(name), ("%PDF-1.4\n% " + name + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8))
                        .header("Content-Disposition", "attachment; filename=\"" + name + "\"");
            }
        }
        return new Reply(404, "text/plain", "");
    }

    /**
     * Form posts of the portal's message pages: action_flag 1 moves an inbox message to the trash
     * (or deletes a trash message for good), 0 moves a trash message back to the inbox.
     */
    private Reply moveMessage(Request r) {
        Map<String, String> form = r.form();
        String csrf = csrfToken();
        if (!csrf.equals(r.cookies().get(csrfCookie().split("=")[0])) || !csrf.equals(form.get("csrfmiddlewaretoken"))) {
            return new Reply(403, "text/plain", "CSRF verification failed");
        }
        String from = r.group(1) == null ? "inbox" : "trash";
        String flag = form.get("action_flag");
        JsonObject message = find(from, r.group(2), r.group(3));
        if (message == null) return new Reply(404, "text/plain", "");
        if (!"1".equals(flag) && !(from.equals("trash") && "0".equals(flag))) return new Reply(400, "text/plain", "");
        boxes.get(from).remove(message);
        if (from.equals("inbox")) boxes.get("trash").add(message);
        if (flag.equals("0")) boxes.get("inbox").add(message);
        return new Reply(200, "text/html; charset=utf-8", "<html><body><div class=\"messages-container\"></div></body></html>");
    }

    /** Chooses who sends the next message: the user or one of their proxies. */
    private Reply setSender(String personId) {
        Set<String> allowed = new HashSet<>();
        allowed.add(str(auth, "personId"));
        for (Map.Entry<String, JsonElement> tenant : people.getAsJsonObject("userProxies").entrySet()) {
            for (JsonElement user : tenant.getValue().getAsJsonArray()) {
                for (JsonElement proxy : user.getAsJsonObject().getAsJsonArray("proxies")) {
                    allowed.add(str(proxy.getAsJsonObject(), "personId"));
                }
            }
        }
        if (!allowed.contains(personId)) return new Reply(403, "text/plain", "");
        sender = personId;
        JsonObject body = new JsonObject();
        body.addProperty("sender", personId);
        return json(body);
    }

    private JsonObject find(String box, String personId, String messageId) {
        for (JsonElement message : boxes.get(box)) {
            JsonObject m = message.getAsJsonObject();
            if (str(m, "id").equals(messageId) && str(m, "personId").equals(personId)) return m;
        }
        return null;
    }

    /** A copy with the page URLs of the message where it now is. */
    private JsonObject withUrls(JsonObject message, String box) {
        JsonObject copy = message.deepCopy();
        String url = base + "messaging" + (box.equals("inbox") ? "" : "/" + box) + "/" + str(message, "personId") + "/" + str(message, "id");
        copy.addProperty("messageUrl", url);
        copy.addProperty("replyUrl", url + "/reply/");
        copy.addProperty("forwardUrl", url + "/forward/");
        return copy;
    }

    // ---- wellness

    /** Issues a fresh bearer token for each wellness service, keyed by its base URL. */
    private Reply sessionTokens(Request r) {
        if (!csrfToken().equals(r.header("X-Csrf-Token"))) return new Reply(403, "text/plain", "");
        JsonObject tokens = new JsonObject();
        for (JsonElement service : wellness.getAsJsonArray("services")) {
            String token = "wt-" + UUID.randomUUID();
            wellnessTokens.put(service.getAsString(), token);
            tokens.addProperty(service.getAsString(), token);
        }
        JsonObject body = new JsonObject();
        body.add("tokens", tokens);
        return json(body);
    }

    private Reply wellnessUser(Request r, String service) {
        String token = wellnessTokens.get(base + service + "/");
        if (token == null || !token.equals(r.bearer())) return new Reply(401, "text/plain", "");
        return json(wellness.get(service.equals("pha") ? "pha" : "challenges"));
    }

    // ---- helpers

    private static Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static Reply found(JsonElement body) {
        return body == null ? new Reply(404, "text/plain", "") : json(body);
    }

    private static JsonObject items(JsonArray list) {
        JsonObject body = new JsonObject();
        body.add("items", list);
        return body;
    }

    private boolean hasSession(Request r) {
        for (String value : r.cookies().values()) {
            if (liveSessions.contains(value)) return true;
        }
        return false;
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String cookieValue(String cookie) {
        return cookie.substring(cookie.indexOf('=') + 1);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One request: its path (no leading slash, runs of slashes as one), query, headers and body. */
    private static final class Request {
        final String method, path, body;
        final Map<String, String> query;
        final HttpExchange exchange;
        Matcher matcher;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
            query = decode(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        boolean is(String method, String pathPattern) {
            matcher = Pattern.compile(pathPattern).matcher(path);
            return this.method.equals(method) && matcher.matches();
        }

        String group(int index) {
            return matcher.group(index);
        }

        String query(String name) {
            return query.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String bearer() {
            String authorization = header("Authorization");
            return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        }

        /** The body as a JSON object; empty when it is not one. */
        JsonObject json() {
            JsonElement parsed = JsonParser.parseString(body);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }

        Map<String, String> form() {
            return decode(body);
        }

        Map<String, String> cookies() {
            Map<String, String> cookies = new HashMap<>();
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            for (String header : headers == null ? new ArrayList<String>() : headers) {
                for (String cookie : header.split(";")) {
                    int equals = cookie.indexOf('=');
                    if (equals > 0) cookies.put(cookie.substring(0, equals).trim(), cookie.substring(equals + 1).trim());
                }
            }
            return cookies;
        }

        private static Map<String, String> decode(String encoded) {
            Map<String, String> fields = new HashMap<>();
            if (encoded == null || encoded.isEmpty()) return fields;
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                try {
                    fields.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return fields;
        }
    }

    /** A response: status, content type, body and extra headers. */
    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
