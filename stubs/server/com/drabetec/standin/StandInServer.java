/*
 * Stand-in for the servers that the app calls (connectivity check, version info, login, front end,
 * notification server, live-lesson nonce, KKTC EBA portal and its redirect). The app's fixed host
 * names reach it through stubs/hosts; https is served on 443 with the certificate in
 * standin.p12, http on 80. Accounts, version info, lessons and QR codes come from the data file
 * (system property standin.data), read again on every request. Sessions, tokens and pushed tokens
 * live in memory.
 */
package com.drabetec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static StandInServer running;

    /** sid to username, for the sessions that a login opened. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** userId to the fields of the last token that NotificationAPI registered. */
    public final Map<String, Map<String, String>> pushTokens = new ConcurrentHashMap<>();
    /** Names of the QR login codes that were used. */
    public final Set<String> usedQrCodes = ConcurrentHashMap.newKeySet();
    /** Values that replace those of the data file, for a run that changes them while it goes. */
    public final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final Map<String, String> kktcTokens = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server once per JVM and returns it. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer();
            server.listen();
            running = server;
        }
        return running;
    }

    /** https with the certificate in standin.p12, which names every host of stubs/hosts. */
    public static HttpsConfigurator tls() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loads the key store from the file that the javax.net.ssl.trustStore system property
        // names, with the password "standin". The same PKCS12 file therefore also serves as the
        // JVM's default trust store for the client side.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given. The null trust managers and the null random source make
        // JSSE use its defaults.
        ssl.init(keys.getKeyManagers(), null, null);
        return new HttpsConfigurator(ssl);
    }

    private void listen() throws Exception {
        // Both servers bind to the loopback address only. A backlog of 0 lets the system pick its
        // default queue length.
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(tls());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            // A single context at "/" sends every path on both servers to handle(). route() then
            // dispatches by host and path.
            server.createContext("/", this::handle);
            // Each server has its own pool of four threads, so up to eight requests can run at
            // once. For that reason the shared maps are concurrent ones.
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
    }

    /** Ends every open session, as the server does when sessions time out. */
    public void expireSessions() {
        // After this, every request that carries an old sid finds no user. It gets 401, or 403 on
        // getclock.jsp. KKTC tokens, push tokens and used QR codes are left as they are.
        sessions.clear();
    }

    private Properties data() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("standin.data"))) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // Overrides are put in after the file is loaded, so for a key present in both, the
        // override wins. This happens on every request because data() is called once per route().
        properties.putAll(overrides);
        return properties;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (Exception e) {
            // Any exception from route(), such as an unreadable data file or a missing account
            // field, becomes a 500 whose body is the exception's text.
            send(exchange, 500, e.toString());
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        // Strips a trailing port, so "google.com:443" becomes "google.com" for the host match
        // below and for the URLs built from the host.
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        // A GET body is never read. Any other method reads the whole body as UTF-8 text.
        String raw = method.equals("GET") ? "" : read(exchange);
        // A body starting with "<" is taken as SOAP XML. It stays only in raw, for kktcLogin(),
        // and body is left empty. Any other body is form-decoded.
        Map<String, String> body = raw.startsWith("<") ? new HashMap<>() : form(raw);
        String sid = cookie(exchange, "sid");
        // user is null when there is no sid cookie or when the sid is not, or no longer, in
        // sessions.
        String user = sid == null ? null : sessions.get(sid);
        Properties data = data();

        // Every path on google.com answers "ok", ahead of any session check.
        if (host.equals("google.com")) {
            send(exchange, 200, "ok");
        } else if (path.endsWith("/external/version/getversioninfo")) {
            versionInfo(exchange, data);
        } else if (path.endsWith("/Login/login") && method.equals("POST")) {
            login(exchange, data, body.get("username"), body.get("password"));
        } else if (path.endsWith("/portaleba.asmx") && method.equals("POST")) {
            kktcLogin(exchange, data, raw);
        } else if (path.endsWith("/kktcders/mverifyredirect")) {
            kktcRedirect(exchange, query.get("token"));
        } else if (path.endsWith("/getclock.jsp")) {
            // Order matters here. The branches above answer without a session. getclock.jsp
            // answers 403 without one. Every branch below the next line needs a user, and
            // otherwise gets 401.
            send(exchange, user == null ? 403 : 200, user == null ? "" : String.valueOf(System.currentTimeMillis()));
        } else if (user == null) {
            send(exchange, 401, "");
        } else if (path.endsWith("/CalendarSystem/calendar/getservertime")) {
            send(exchange, 200, "{\"serverTime\":" + System.currentTimeMillis() + "}");
        } else if (path.endsWith("/UserSystem/user/getauthinfo")) {
            String base = "https://" + host + path.substring(0, path.indexOf("UserSystem/"));
            send(exchange, 200, "{\"authInfo\":{\"newFrontEndUrl\":\"" + base + "\",\"vNotifyApiUrl\":\"" + base
                    + "VNotifyAPI\",\"vcloudSiteUrl\":\"https://www.cloudclass.example/VCollabSite\","
                    + "\"ispUrl\":\"https://www.cloudclass.example\",\"vcollabPlayerURL\":\"player/\"}}");
        } else if (path.endsWith("/UserSystem/user/getuserinfo")) {
            // The account value's fields split on "|" are used here as [1] name, [2] surname and
            // [3] userId. An account with fewer than four fields throws, and the request ends in a
            // 500.
            String[] account = sessionAccount(data, user);
            send(exchange, 200, "{\"userId\":\"" + account[3] + "\",\"name\":\"" + account[1] + "\",\"surname\":\""
                    + account[2] + "\"}");
        } else if (path.endsWith("/logout")) {
            // Only this sid is removed; other sessions of the same user stay open.
            sessions.remove(sid);
            send(exchange, 200, "{\"success\":true}");
        } else if (path.endsWith("/QRLogin/login")) {
            String code = body.getOrDefault("code", "");
            boolean pending = Arrays.asList(data.getProperty("qr.pending", "").split(",")).contains(code);
            // The && short-circuit records a code only if it is listed in qr.pending. Set.add
            // returns false on a repeat, so each listed code succeeds once per server run.
            send(exchange, 200, "{\"success\":" + (pending && usedQrCodes.add(code)) + "}");
        } else if (path.contains("/livelesson/nonce/")) {
            // The key is the last path segment. For example, "/livelesson/nonce/42" looks up
            // lesson.42.
            liveLesson(exchange, data, path.substring(path.lastIndexOf('/') + 1));
        } else if (path.endsWith("/v1/notifications/token")) {
            pushToken(exchange, data, user, method, body);
        } else {
            send(exchange, 404, "");
        }
    }

    private void versionInfo(HttpExchange exchange, Properties data) throws IOException {
        String version = data.getProperty("version.version", "");
        // An absent or empty version.version gives 404. An absent version.force parses as false.
        if (version.isEmpty()) {
            send(exchange, 404, "");
            return;
        }
        send(exchange, 200, "{\"result\":{\"version\":\"" + version + "\",\"force\":"
                + Boolean.parseBoolean(data.getProperty("version.force")) + ",\"message\":\""
                + data.getProperty("version.message", "") + "\",\"url\":\"" + data.getProperty("version.url", "") + "\"}}");
    }

    // The answer is a redirect to the site's entrance that carries the new session id, or the
    // error page (hata.jps); accounts of another product get their HTTP error code.
    private void login(HttpExchange exchange, Properties data, String username, String password) throws IOException {
        String[] account = account(data, "account.", username);
        // Field [0] of an account. value is the password. An unknown user or a wrong password
        // still gets status 200, with the error page URL as the body.
        if (account == null || !account[0].equals(password)) {
            send(exchange, 200, "https://" + exchange.getRequestHeaders().getFirst("Host") + "/Login/hata.jps?code=1");
            return;
        }
        String answer = account.length > 4 ? account[4] : "";
        if (answer.equals("311") || answer.equals("312")) {
            // The answer field "311" or "312" is sent as the HTTP status with no body, and no
            // session is opened.
            send(exchange, Integer.parseInt(answer), "");
            return;
        }
        // The sid is the 32 hex characters of a random UUID with its dashes removed.
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, username);
        String site = "https://" + (answer.equals("vlgs") ? "vlgs" : "www") + ".cloudclass.example/VCollabSite/";
        // The start URL, including "@#sid=", is URL-encoded in full so that it travels as a single
        // redirectURL parameter.
        String start = site + "index.jsp?locale=tr@#sid=" + sid;
        send(exchange, 200, site + "entrance.jsp?sid=" + sid + "&redirectURL=" + URLEncoder.encode(start, "UTF-8"));
    }

    private void kktcLogin(HttpExchange exchange, Properties data, String soap) throws IOException {
        // userName and password are read out of the SOAP body. A missing element gives "", which
        // looks up the bare key "kktc.".
        String[] account = account(data, "kktc.", xmlValue(soap, "userName"));
        String result;
        if (account != null && account[0].equals(xmlValue(soap, "password"))) {
            // The token keeps its dashes. It is held in kktcTokens until kktcRedirect() takes it.
            result = UUID.randomUUID().toString();
            kktcTokens.put(result, xmlValue(soap, "userName"));
        } else {
            // Failure is also status 200 in the same envelope, so the caller has to tell a token
            // from this message by its content.
            result = "Kullanıcı adı veya şifre hatalı.";
        }
        send(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "
                + "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ebaLoginResponse "
                + "xmlns=\"http://tempuri.org/\"><ebaLoginResult>" + result
                + "</ebaLoginResult></ebaLoginResponse></soap:Body></soap:Envelope>");
    }

    private void kktcRedirect(HttpExchange exchange, String token) throws IOException {
        // remove() makes each token single-use: a second redirect with the same token gets 404.
        String username = token == null ? null : kktcTokens.remove(token);
        if (username == null) {
            send(exchange, 404, "");
            return;
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, username);
        // The ticket in the URL and the cookie value are both the new sid.
        send(exchange, 200, "{\"redirectionURL\":\"https://lessons.partner.example/lessons/index.jsp?ticket=" + sid
                + "\",\"sessionCookie\":{\"value\":\"" + sid + "\",\"domain\":\".lessons.partner.example\"}}");
    }

    private void liveLesson(HttpExchange exchange, Properties data, String key) throws IOException {
        String lesson = data.getProperty("lesson." + key);
        if (lesson == null) {
            send(exchange, 404, "");
            return;
        }
        // The limit -1 keeps trailing empty fields. For example, "A|B" gives the reply
        // "\"<token>&pwd=B|A|B\"". A value without "|" has no parts[1] and ends in a 500.
        String[] parts = lesson.split("\\|", -1);
        String token = UUID.randomUUID().toString().replace("-", "");
        send(exchange, 200, "\"" + token + "&pwd=" + parts[1] + "|" + parts[0] + "|" + parts[1] + "\"");
    }

    // A token is kept for the session's own user only, unless the data file refuses that user's
    // tokens; deleting it needs the same user.
    private void pushToken(HttpExchange exchange, Properties data, String user, String method,
                           Map<String, String> body) throws IOException {
        String[] account = sessionAccount(data, user);
        // own needs three things: a known account, a body userId equal to that account's field
        // [3], and that userId not listed in push.refused.
        boolean own = account != null && account[3].equals(body.get("userId"))
                && !Arrays.asList(data.getProperty("push.refused", "").split(",")).contains(account[3]);
        if (own && method.equals("POST") && !body.getOrDefault("token", "").isEmpty()) {
            // The whole decoded form is stored, not only the token, and it replaces any earlier
            // entry for that user.
            pushTokens.put(account[3], body);
        } else if (own && method.equals("DELETE")) {
            pushTokens.remove(account[3]);
        } else {
            // Any other method, a POST with an empty token, or a failed check answers success
            // false and changes nothing.
            own = false;
        }
        send(exchange, 200, "{\"success\":" + own + "}");
    }

    private static String[] account(Properties data, String prefix, String username) {
        String value = username == null ? null : data.getProperty(prefix + username);
        // Without a limit, split drops trailing empty fields. For example, "pw|A|B|u1|" has length
        // 4, so login() sees no answer field.
        return value == null ? null : value.split("\\|");
    }

    private static String[] sessionAccount(Properties data, String username) {
        String[] account = account(data, "account.", username);
        // account. is tried before kktc., so a name present under both prefixes resolves to the
        // account. entry.
        return account != null ? account : account(data, "kktc.", username);
    }

    private static String xmlValue(String xml, String element) {
        // The match is non-greedy and DOTALL, and only the first occurrence of the element counts.
        Matcher matcher = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
        if (!matcher.find()) return "";
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            // The limit 2 keeps any "=" inside the value. The first cookie with a matching name
            // wins.
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            // A pair without "=" maps to "". A repeated key keeps its last value. URLDecoder turns
            // "+" into a space.
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // no connection is kept for later requests, so a run that changes the hosts file is heard
        exchange.getResponseHeaders().set("Connection", "close");
        // A length of -1 tells HttpExchange that there is no response body. 0 would mean chunked
        // encoding instead, so empty replies use -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
