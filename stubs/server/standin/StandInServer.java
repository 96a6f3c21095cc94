// Stand-in, on 127.0.0.1, for the servers the app can't reach here: Spotify's accounts service
// (token endpoint), Spotify's Web API (the calls the app makes) and Amazon SES's query API (SendEmail).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One loopback HTTP server for tests and the start program. Point the app at it with the system
 * properties tabby.ses.endpoint and tabby.spotify.accounts.url (both {@link #baseUrl()}) and
 * spotify.webapi.url ({@link #baseUrl()} + "/v1").
 */
public class StandInServer {

    private final String clientId;
    private final String clientSecret;
    private final File playlistsFile;
    private final File mailDir;
    /**
     * Access tokens stay valid until the server stops, although the answer gives expires_in 3600;
     * Spotify's accounts service makes them expire after that hour.
     */
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private JsonObject data;
    private HttpServer server;
    private int mailCount;

    /**
     * @param playlistsFile JSON {"user": {...}, "playlists": [...]}, or null for a user without playlists
     * @param mailDir       where each sent mail is kept as one text file
     */
    public StandInServer(String clientId, String clientSecret, File playlistsFile, File mailDir) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.playlistsFile = playlistsFile;
        this.mailDir = mailDir;
    }

    /** Reads the playlists file and listens on a free port of 127.0.0.1. */
    public void start() throws IOException {
        if (playlistsFile != null) {
            try (Reader r = Files.newBufferedReader(playlistsFile.toPath(), StandardCharsets.UTF_8)) {
                data = new JsonParser().parse(r).getAsJsonObject();
            }
        } else {
            data = new JsonParser().parse("{\"user\":{\"id\":\"user\",\"display_name\":\"User\"},\"playlists\":[]}")
                    .getAsJsonObject();
        }
        mailDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/token", this::token);
        server.createContext("/v1/", this::webApi);
        server.createContext("/", this::ses);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- Spotify accounts: POST /api/token

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String id = form.get("client_id");
        String secret = form.get("client_secret");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            id = pair[0];
            secret = pair.length > 1 ? pair[1] : null;
        }
        if (!clientId.equals(id) || !clientSecret.equals(secret)) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        String grant = form.get("grant_type");
        String refresh = form.get("refresh_token");
        // Any non-empty code is accepted and redirect_uri is ignored, whereas Spotify's accounts
        // service rejects a code it did not issue or one sent with a different redirect_uri.
        if ("authorization_code".equals(grant) && form.get("code") != null && !form.get("code").isEmpty()) {
            refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
        } else if (!"refresh_token".equals(grant) || !refreshTokens.contains(refresh)) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        accessTokens.add(access);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("scope", form.getOrDefault("scope", ""));
        send(ex, 200, "application/json", answer.toString());
    }

    // ---- Spotify Web API: GET /v1/me, /v1/users/{user}/playlists[/{id}/tracks]

    private void webApi(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(auth.substring(7))) {
            send(ex, 401, "application/json", "{\"error\":{\"status\":401,\"message\":\"Invalid access token\"}}");
            return;
        }
        String[] p = ex.getRequestURI().getPath().substring("/v1/".length()).split("/");
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        JsonObject user = data.getAsJsonObject("user");
        if (p.length == 1 && p[0].equals("me")) {
            send(ex, 200, "application/json", user.toString());
            return;
        }
        if (p.length >= 3 && p[0].equals("users") && p[2].equals("playlists")) {
            boolean me = p[1].equals(user.get("id").getAsString());
            JsonArray lists = new JsonArray();
            JsonObject found = null;
            for (JsonElement e : data.getAsJsonArray("playlists")) {
                JsonObject pl = e.getAsJsonObject();
                if (me || p[1].equals(pl.getAsJsonObject("owner").get("id").getAsString())) {
                    lists.add(pl);
                    if (p.length == 5 && p[4].equals("tracks") && p[3].equals(pl.get("id").getAsString())) {
                        found = pl;
                    }
                }
            }
            // For another user without playlists this falls through to 404, where the Web API
            // answers 200 with an empty page.
            if (p.length == 3 && (me || lists.size() > 0)) {
                JsonArray items = new JsonArray();
                for (JsonElement e : lists) {
                    JsonObject copy = new JsonObject();
                    for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                        copy.add(f.getKey(), f.getValue());
                    }
                    JsonObject tracks = new JsonObject();
                    tracks.add("total", e.getAsJsonObject().getAsJsonObject("tracks").get("total"));
                    copy.add("tracks", tracks);
                    items.add(copy);
                }
                send(ex, 200, "application/json", page(items, query, 20).toString());
                return;
            }
            if (found != null) {
                send(ex, 200, "application/json", page(found.getAsJsonObject("tracks").getAsJsonArray("items"), query, 100).toString());
                return;
            }
        }
        send(ex, 404, "application/json", "{\"error\":{\"status\":404,\"message\":\"Not found.\"}}");
    }

    /** A Pager of items[offset, offset + limit). */
    private static JsonObject page(JsonArray all, Map<String, String> query, int defaultLimit) {
        // No upper bound is checked on limit, while the Web API refuses a limit above 50 for
        // playlists and above 100 for playlist tracks.
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(defaultLimit)));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            items.add(all.get(i));
        }
        // The Pager lacks the href, next and previous fields that the Web API's paging object
        // always carries.
        JsonObject pager = new JsonObject();
        pager.add("items", items);
        pager.addProperty("limit", limit);
        pager.addProperty("offset", offset);
        pager.addProperty("total", all.size());
        return pager;
    }

    // ---- Amazon SES query API: POST / with Action=SendEmail

    private void ses(HttpExchange ex) throws IOException {
        if (!"/".equals(ex.getRequestURI().getPath()) || !"POST".equals(ex.getRequestMethod())) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        // Requests are taken without any AWS Signature check, and Source is not matched against
        // verified identities; Amazon SES refuses unsigned requests and unverified senders.
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        StringBuilder to = new StringBuilder();
        for (int n = 1; form.containsKey("Destination.ToAddresses.member." + n); n++) {
            to.append(n > 1 ? ", " : "").append(form.get("Destination.ToAddresses.member." + n));
        }
        String text = form.get("Message.Body.Text.Data");
        String html = form.get("Message.Body.Html.Data");
        if (!"SendEmail".equals(form.get("Action"))) {
            sesError(ex, "InvalidAction", "Unsupported action: " + form.get("Action"));
        } else if (form.get("Source") == null || to.length() == 0 || (text == null && html == null)) {
            sesError(ex, "InvalidParameterValue", "Source, a ToAddresses member and a body are required");
        } else {
            String messageId = UUID.randomUUID().toString();
            String mail = "From: " + form.get("Source") + "\nTo: " + to + "\nSubject: "
                    + form.getOrDefault("Message.Subject.Data", "") + "\nMessage-Id: " + messageId + "\n\n"
                    + (text != null ? text : "") + (text != null && html != null ? "\n\n" : "") + (html != null ? html : "");
            synchronized (this) {
                Files.write(new File(mailDir, String.format("%04d-%s.txt", ++mailCount, messageId)).toPath(),
                        mail.getBytes(StandardCharsets.UTF_8));
            }
            send(ex, 200, "text/xml", "<SendEmailResponse xmlns=\"http://ses.amazonaws.com/doc/2010-12-01/\">"
                    + "<SendEmailResult><MessageId>" + messageId + "</MessageId></SendEmailResult>"
                    + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                    + "</SendEmailResponse>");
        }
    }

    private static void sesError(HttpExchange ex, String code, String message) throws IOException {
        send(ex, 400, "text/xml", "<ErrorResponse xmlns=\"http://ses.amazonaws.com/doc/2010-12-01/\">"
                + "<Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + message.replace("<", "&lt;")
                + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    // ---- helpers

    /** Decodes "a=1&b=2" (a form body or a raw query) into a map. */
    private static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs it by hand: CLIENT_ID CLIENT_SECRET [PLAYLISTS_JSON|-] [MAIL_DIR]. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StandInServer CLIENT_ID CLIENT_SECRET [PLAYLISTS_JSON|-] [MAIL_DIR]");
            System.exit(2);
        }
        File playlists = args.length > 2 && !args[2].equals("-") ? new File(args[2]) : null;
        File mail = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("standin-mail").toFile();
        StandInServer s = new StandInServer(args[0], args[1], playlists, mail);
        s.start();
        System.out.println("Stand-in server at " + s.baseUrl());
        System.out.println("Mail folder: " + mail.getAbsolutePath());
    }
}
