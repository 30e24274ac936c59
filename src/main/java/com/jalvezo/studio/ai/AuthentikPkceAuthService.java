/*
 * Signs the user in to JalveZo SSO (Authentik) with the OAuth2 authorization-code flow and PKCE.
 * signInInteractive listens on a loopback port, opens the authorize page in the browser, takes the
 * code from the redirect (checking the state), exchanges it with the code verifier at the token
 * endpoint, reads the user's email and name from userinfo and keeps the session in the config
 * folder. The SSO endpoints live under the server base URL from AppConfig.
 */
package com.jalvezo.studio.ai;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.check.VersionChecker;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Single shared instance reached through getInstance; each sign-in call makes its own verifier,
 * state, code future and loopback server, so those values are not shared between calls.
 */
public final class AuthentikPkceAuthService {

    /**
     * Sent both in the authorize URL and in the token request body; the token step is matched
     * against the same client id.
     */
    private static final String CLIENT_ID = "jalvezo-studio";
    private static final String SCOPES = "openid email profile";
    /**
     * Bounds only the wait for the browser redirect; the token and userinfo calls each get their
     * own 20-second request timeout in send.
     */
    private static final Duration SIGN_IN_TIMEOUT = Duration.ofMinutes(3);
    private static final AuthentikPkceAuthService INSTANCE = new AuthentikPkceAuthService();

    /**
     * Unknown properties are ignored, so a session file with extra fields still reads into
     * SsoSession.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Shared by the token and userinfo calls; this limit covers connecting, while send adds a
     * per-request timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Source of the random bytes behind both the PKCE verifier and the state value.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * A signed-in session; expiresAt is in epoch seconds.
     */
    public record SsoSession(String accessToken, long expiresAt, String email, String name) {
    }

    public static AuthentikPkceAuthService getInstance() {
        return INSTANCE;
    }

    /**
     * Completes with the stored session once the browser has come back with a code and the code
     * has been exchanged; fails on a wrong state, an error from the server or after the timeout.
     */
    public CompletableFuture<SsoSession> signInInteractive() {
        // The verifier itself is only sent at the token step; the authorize URL carries just its
        // SHA-256 hash.
        String verifier = randomToken();
        String state = randomToken();
        CompletableFuture<String> code = new CompletableFuture<>();
        HttpServer server;
        try {
            // Port 0 lets the system pick a free port on the loopback address; the chosen port is
            // read back after start to build the redirect URI.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        server.createContext("/callback", exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // The state check runs first, so a callback with the wrong state fails the sign-in
            // even if it carries a code; a missing state also fails because equals on null is
            // false.
            if (!state.equals(query.get("state"))) {
                respond(exchange, 400, "Sign-in failed: the response does not belong to this sign-in.");
                code.completeExceptionally(new IllegalStateException("SSO state mismatch"));
            } else if (query.get("code") == null || query.get("code").isBlank()) {
                // The server's error parameter is shown when present, otherwise the fixed text "no
                // code returned".
                respond(exchange, 400, "Sign-in failed: " + query.getOrDefault("error", "no code returned"));
                code.completeExceptionally(new IllegalStateException("SSO sign-in refused: " + query.getOrDefault("error", "no code returned")));
            } else {
                respond(exchange, 200, "Signed in to JalveZo Studio. You can close this window.");
                // Completing the future resumes the chain in signInInteractive; a later callback
                // still gets a page, but completing an already completed future has no effect.
                code.complete(query.get("code"));
            }
        });
        server.start();

        String redirectUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/callback";
        // For a verifier v, code_challenge is base64url of SHA-256(v) without padding, declared by
        // code_challenge_method S256.
        String authorizeUrl = endpoint("authorize") + "?response_type=code"
                + "&client_id=" + encode(CLIENT_ID)
                + "&redirect_uri=" + encode(redirectUri)
                + "&scope=" + encode(SCOPES)
                + "&state=" + encode(state)
                + "&code_challenge=" + encode(challenge(verifier))
                + "&code_challenge_method=S256";
        LoggerUtil.info("[SSO] Opening browser for sign-in");
        // The browser opens only after the server has started, so the redirect cannot arrive
        // before the listener exists.
        VersionChecker.openBrowser(authorizeUrl);

        // The code exchange runs on another thread, not the callback handler's; whenComplete stops
        // the server with no delay after success, failure or timeout.
        return code.orTimeout(SIGN_IN_TIMEOUT.toSeconds(), TimeUnit.SECONDS)
                .thenApplyAsync(c -> exchangeCode(c, verifier, redirectUri))
                .whenComplete((session, err) -> server.stop(0));
    }

    /**
     * The stored session, or null when none is stored or it cannot be read.
     */
    public SsoSession loadSession() {
        try {
            Path file = sessionFile();
            return Files.exists(file) ? mapper.readValue(file.toFile(), SsoSession.class) : null;
        } catch (Exception e) {
            LoggerUtil.warn("[SSO] Could not read the stored session: " + e.getMessage());
            return null;
        }
    }

    /**
     * The stored access token while it has not expired, otherwise null.
     */
    public String validAccessToken() {
        SsoSession session = loadSession();
        if (session == null || session.accessToken() == null || session.accessToken().isBlank()) {
            return null;
        }
        // A session whose expiresAt equals the current epoch second already counts as expired.
        return session.expiresAt() > System.currentTimeMillis() / 1000 ? session.accessToken() : null;
    }

    public void signOut() {
        try {
            // Only the local session file is removed; no request goes to the server.
            Files.deleteIfExists(sessionFile());
            LoggerUtil.info("[SSO] Signed out");
        } catch (Exception e) {
            LoggerUtil.warn("[SSO] Could not remove the stored session: " + e.getMessage());
        }
    }

    private SsoSession exchangeCode(String code, String verifier, String redirectUri) {
        try {
            JsonNode token = send(HttpRequest.newBuilder(URI.create(endpoint("token")))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code"
                            + "&code=" + encode(code)
                            + "&redirect_uri=" + encode(redirectUri)
                            + "&client_id=" + encode(CLIENT_ID)
                            + "&code_verifier=" + encode(verifier))));
            // A missing access_token reads as empty and fails the sign-in before userinfo is
            // called.
            String accessToken = token.path("access_token").asText("");
            if (accessToken.isBlank()) {
                throw new IllegalStateException("the token endpoint returned no access token");
            }
            JsonNode user = send(HttpRequest.newBuilder(URI.create(endpoint("userinfo")))
                    .header("Authorization", "Bearer " + accessToken).GET());
            // With expires_in 300 read at epoch second 1000, expiresAt is 1300; without expires_in
            // the default is 3600 seconds. The name falls back to preferred_username, then null.
            SsoSession session = new SsoSession(accessToken,
                    System.currentTimeMillis() / 1000 + token.path("expires_in").asLong(3600),
                    user.path("email").asText(null),
                    user.path("name").asText(user.path("preferred_username").asText(null)));
            Path file = sessionFile();
            Files.createDirectories(file.getParent());
            // Saving happens before returning, so loadSession and validAccessToken see the new
            // session right away; a write failure is wrapped and fails the sign-in.
            mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), session);
            LoggerUtil.info("[SSO] Signed in as " + session.email());
            return session;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SSO sign-in failed: " + e.getMessage(), e);
        }
    }

    private JsonNode send(HttpRequest.Builder request) throws Exception {
        // Every request gets the Accept header and a 20-second timeout here.
        HttpResponse<String> response = http.send(request.header("Accept", "application/json")
                .timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            // The error names only the endpoint path and status, such as token answering HTTP 400;
            // the response body is not included.
            throw new IllegalStateException(request.build().uri().getPath() + " answered HTTP " + response.statusCode());
        }
        return mapper.readTree(response.body());
    }

    private static String endpoint(String name) {
        // Trailing slashes on the base URL are stripped first, so a base ending in two slashes
        // still yields a single slash before application/o/.
        return AppConfig.getServerBaseUrl().replaceAll("/+$", "") + "/application/o/" + name + "/";
    }

    private static Path sessionFile() {
        return Path.of(System.getProperty("user.home"), AppConfig.getConfigDirName(), "sso-session.json");
    }

    private String randomToken() {
        // 32 bytes encode to 43 base64url characters without padding, within the 43 to 128
        // characters PKCE allows for a verifier.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String challenge(String verifier) {
        try {
            // The verifier is base64url text, so its US_ASCII bytes are exact.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new LinkedHashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no '=' or an empty name; a repeated name keeps its last
            // value.
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void respond(HttpExchange exchange, int status, String message) throws java.io.IOException {
        byte[] body = ("<html><body><p>" + message + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The byte length is computed before sendResponseHeaders because the header carries the
        // exact body length.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String encode(String value) {
        // Form encoding turns spaces into '+', so SCOPES is sent as openid+email+profile.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
