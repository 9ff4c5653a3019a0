/*
 * Runs OAuthAuthenticator against a loopback server with a /token endpoint that grants tokens and
 * an /api endpoint that accepts only the current bearer token. For a password grant, the token
 * endpoint issues t1 with refresh token r1. For a refresh with r1 it issues t2 while refreshWorks
 * holds, and it answers 401 to anything else; a successful refresh switches the API over to t2.
 * Tests change validToken, lifetime and refreshWorks between calls to steer these outcomes. The
 * login and get helpers start asynchronous work and then poll while idling the main looper, and
 * the stored token outlives each authenticator instance.
 */
package de.elvivio.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.drarilia.kinder.app.MainActivity;
import de.elvivio.http.AsyncHttpResultCallback;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OAuthAuthenticatorTest {

    private HttpServer server;
    private String base;
    private Application app;
    /** The access token the API accepts, and how long new tokens live (seconds). */
    private volatile String validToken = "t1";
    private volatile int lifetime = 3600;
    private volatile boolean refreshWorks = true;
    /**
     * Request bodies in arrival order; tests inspect the first and the last for their grant type.
     */
    private final List<String> tokenRequests = new ArrayList<>();

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String basic = exchange.getRequestHeaders().getFirst("Authorization");
            tokenRequests.add(body);
            // True only when the Basic header carries the client id and secret that
            // authenticator() passes.
            boolean client = ("Basic " + Base64.getEncoder().encodeToString("app:secret".getBytes())).equals(basic);
            // A substring match on the JSON body, so it holds whatever the field order.
            if (client && body.contains("\"password\":\"geheim\"")) {
                reply(exchange, 200, token("t1", "r1"));
            } else if (client && body.contains("\"refresh_token\":\"r1\"") && refreshWorks) {
                // Set before replying, so the retried API call made with t2 is accepted.
                validToken = "t2";
                reply(exchange, 200, token("t2", "r2"));
            } else {
                reply(exchange, 401, "{\"error\":\"invalid_grant\"}");
            }
        });
        server.createContext("/api", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (("Bearer " + validToken).equals(auth)) {
                reply(exchange, 200, "{\"ok\":true}");
            } else {
                reply(exchange, 401, "{}");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String token(String access, String refresh) {
        return "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"refresh_token\":\"" + refresh
                + "\",\"expires_in\":" + lifetime + "}";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private OAuthAuthenticator authenticator() {
        // The relogin intent the authenticator starts when it cannot obtain a valid token again.
        Intent relogin = OAuthAuthenticator.createRestartTask(app, MainActivity.class);
        return new OAuthAuthenticator(app, relogin, base + "/token", "app", "secret");
    }

    private OAuthResponse login(OAuthAuthenticator authenticator, String password, int[] status) throws Exception {
        OAuthResponse[] received = new OAuthResponse[1];
        boolean[] done = new boolean[1];
        authenticator.authenticate("anna", password, (code, error, response) -> {
            status[0] = code;
            received[0] = response;
            done[0] = true;
        });
        // At most 250 rounds of 20 ms, about 5 seconds; each round idles the main looper so a
        // callback posted there can run.
        for (int i = 0; i < 250 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the callback never arrived, rather than returning a null that would
        // look like a refused login.
        assertTrue(done[0]);
        return received[0];
    }

    /**
     * An API request as the app sends it (the listeners act on asynchronous requests).
     */
    private HttpResult get(HttpClient client) throws Exception {
        HttpResult[] result = new HttpResult[1];
        // Both outcomes store the result, so a 401 is returned to the test just like a success.
        client.asyncGet(new HttpRequest(base + "/api"), new AsyncHttpResultCallback() {
            @Override
            public void onSuccess(HttpResult r) {
                result[0] = r;
            }

            @Override
            public void onFailure(HttpResult r) {
                result[0] = r;
            }
        });
        // Returns null if nothing arrived within about 5 seconds.
        for (int i = 0; i < 250 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void loginStoresTheTokenAndARefusedLoginClearsIt() throws Exception {
        OAuthAuthenticator authenticator = authenticator();
        int[] status = new int[1];
        OAuthResponse token = login(authenticator, "geheim", status);
        assertEquals(200, status[0]);
        assertEquals("t1", token.getAccessToken());
        assertEquals("Bearer", token.getTokenType());
        assertTrue(tokenRequests.get(0).contains("\"grant_type\":\"password\""));

        // A new instance loads the stored token; invalidate forgets it for all.
        assertEquals("t1", authenticator().getOAuthResponse().getAccessToken());
        authenticator().invalidate();
        // Invalidating through another instance clears the stored token, so load finds nothing.
        assertNull(authenticator().load());

        // A refused password yields no response and a 401 status.
        assertNull(login(authenticator, "falsch", status));
        assertEquals(401, status[0]);
        // The refused login also clears the token that the original instance held.
        assertNull(authenticator.getOAuthResponse());
    }

    @Test
    public void everyRequestCarriesTheBearerAndA401RefreshesOnceAndRetries() throws Exception {
        OAuthAuthenticator authenticator = authenticator();
        login(authenticator, "geheim", new int[1]);
        HttpClient client = new HttpClient(app);
        // As a connection listener, the authenticator adds the bearer header and handles 401
        // answers for this client's requests.
        client.addConnectionListener(authenticator);
        assertEquals(200, get(client).statusCode);

        // The server no longer takes t1: the 401 brings a refresh, and the retry succeeds.
        validToken = "t2-pending";
        refreshWorks = true;
        HttpResult result = get(client);
        assertEquals(200, result.statusCode);
        // retry marks a result that came from the repeated request after the refresh.
        assertTrue(result.retry);
        assertEquals("t2", authenticator.getOAuthResponse().getAccessToken());
    }

    @Test
    public void aTokenAboutToExpireIsRefreshedFirstAndAFailedRefreshAsksForALogin() throws Exception {
        // A 30 second lifetime makes the freshly stored token count as about to expire, so the
        // next request refreshes it first.
        lifetime = 30;
        OAuthAuthenticator authenticator = authenticator();
        login(authenticator, "geheim", new int[1]);
        HttpClient client = new HttpClient(app);
        client.addConnectionListener(authenticator);
        assertEquals(200, get(client).statusCode);
        // The last token request was a refresh, made before the API call rather than after a 401.
        assertTrue(tokenRequests.get(tokenRequests.size() - 1).contains("\"grant_type\":\"refresh_token\""));
        assertEquals("t2", authenticator.getOAuthResponse().getAccessToken());

        // The server refuses the token and the refresh: the relogin screen is started.
        validToken = "other";
        // With the API refusing t2 and every refresh refused, the authenticator has no way back to
        // a valid token.
        refreshWorks = false;
        lifetime = 3600;
        assertEquals(401, get(client).statusCode);
        // Idling lets any work queued on the main looper, such as starting the relogin activity,
        // run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started activity is the one named in the relogin intent from createRestartTask.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
