/*
 * Runs the HTTP helpers against a JDK HttpServer on a free local port. Its handlers echo each
 * request, fail with 422, return non-JSON text, count person lookups, and set or clear a session
 * cookie. The tests cover blocking GET, POST and DELETE; callbacks on the main looper; connection
 * listeners that add headers and ask for a retry; JSON API helpers that unwrap an object under a
 * root key, with or without a store; batches whose consumer gets one map of results; and cookies
 * kept across a new store. Each test gets a fresh server, and the default CookieHandler is cleared
 * afterwards.
 */
package de.elvivio.http.api;

import static de.drarilia.kinder.GameFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.ApiErrorResponse;
import de.elvivio.http.AsyncHttpResultCallback;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpResult;
import de.elvivio.http.HttpTask;
import de.elvivio.http.HttpWriteRequest;
import de.elvivio.http.JsonApiError;
import de.elvivio.http.SharedCookieStore;
import de.elvivio.http.entity.HttpEntityBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpLibraryTest {

    private HttpServer server;
    /**
     * The URL with the port the server was given, set in startServer.
     */
    private String base;
    private Context context;
    /**
     * Counts hits on /person. Each reply's age is 4 plus this count, so equal ages show an answer
     * came from a store and different ages show a new request.
     */
    private final AtomicInteger apiCalls = new AtomicInteger();

    /**
     * Target for the JSON object under the data key, with fields named as in the server's reply.
     */
    static class Person {
        String name;
        int age;
    }

    /**
     * Error body type: JsonApiError reads the message field into it and returns that text through
     * getErrorMessage.
     */
    static class Problem implements ApiErrorResponse {
        String message;

        @Override
        public String getErrorMessage() {
            return message;
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        // HttpServer takes -1 as no body and 0 as a body of unknown length, so an empty reply must
        // pass -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, so runs do not clash on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // Echoes the method, the query, three headers, Cookie and the raw body into one JSON
            // string. A missing header appears as the text null.
            reply(exchange, 200, "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\"" + exchange.getRequestURI().getQuery()
                    + "\",\"accept\":\"" + exchange.getRequestHeaders().getFirst("Accept")
                    + "\",\"test\":\"" + exchange.getRequestHeaders().getFirst("X-Test")
                    + "\",\"type\":\"" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\",\"cookie\":\"" + exchange.getRequestHeaders().getFirst("Cookie") + "\",\"body\":\"" + body + "\"}");
        });
        server.createContext("/error", exchange -> reply(exchange, 422, "{\"message\":\"kaputt\"}"));
        server.createContext("/text", exchange -> reply(exchange, 200, "kein json"));
        server.createContext("/person", exchange -> {
            int n = apiCalls.incrementAndGet();
            reply(exchange, 200, "{\"data\":{\"name\":\"Anna\",\"age\":" + (4 + n) + "}}");
        });
        server.createContext("/login", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
            reply(exchange, 200, "{}");
        });
        server.createContext("/logout", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=; Max-Age=0; Path=/");
            reply(exchange, 200, "{}");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The cookie handler is process-wide, so a cookie test's store would otherwise reach later
        // tests.
        CookieHandler.setDefault(null);
    }

    @Test
    public void synchronousCallsSendUrlParamsHeadersAndBody() {
        HttpClient client = new HttpClient(context);
        HttpRequest get = new HttpRequest(base + "/echo");
        // For a GET, params become the query string, as the echoed query shows.
        get.params = "a=1&b=2";
        get.accept = "application/json";
        get.headers = new HashMap<>();
        get.headers.put("X-Test", "hallo");
        HttpResult result = client.sendGet(get);
        assertEquals(200, result.statusCode);
        assertTrue(result.content, result.content.contains("\"method\":\"GET\",\"query\":\"a=1&b=2\",\"accept\":\"application/json\",\"test\":\"hallo\""));
        String reply = null;
        // Header names are compared without regard to case, since the returned key need not keep
        // the server's spelling.
        for (Map.Entry<String, List<String>> header : result.getHeaderFields().entrySet()) {
            if ("X-Reply".equalsIgnoreCase(header.getKey())) {
                reply = header.getValue().get(0);
            }
        }
        assertEquals("yes", reply);

        HttpWriteRequest post = new HttpWriteRequest(base + "/echo");
        post.entity = new HttpEntityBuilder().setContent("name=Anna").setContentType(HttpClient.APPLICATION_FORM_URLENCODED).build();
        result = client.sendPost(post);
        assertTrue(String.valueOf(result.error), result.content != null && result.content.contains("\"method\":\"POST\""));
        assertTrue(result.content, result.content.contains("\"body\":\"name=Anna\""));
        assertTrue(client.sendDelete(new HttpRequest(base + "/echo")).content.contains("\"method\":\"DELETE\""));

        // An error body keeps its status and content.
        result = client.sendGet(new HttpRequest(base + "/error"));
        assertEquals(422, result.statusCode);
        // The 422 body is passed as an exception message, which JsonApiError parses as a Problem
        // to return kaputt.
        assertEquals("kaputt", JsonApiError.getMessage(new Exception(result.content), Problem.class));

        // A refused connection gives status 0 and the error.
        server.stop(0);
        result = client.sendGet(new HttpRequest(base + "/echo"));
        assertEquals(0, result.statusCode);
        assertNotNull(result.error);
    }

    @Test
    public void asynchronousCallsAnswerOnTheMainThreadAndListenersAddHeadersAndRetry() throws Exception {
        HttpClient client = new HttpClient(context);
        List<HttpResult> seen = new ArrayList<>();
        // The listener is called on each connection. It adds X-Test before the request is sent,
        // and by returning true only for the first result it asks for exactly one retry.
        client.addConnectionListener(new HttpClient.URLConnectionListener() {
            @Override
            public void onConnectionCreated(URLConnection connection) {
                connection.setRequestProperty("X-Test", "vom Hoerer");
            }

            @Override
            public boolean onConnectionResult(HttpResult result) {
                seen.add(result);
                return seen.size() == 1;
            }
        });
        HttpResult[] delivered = new HttpResult[1];
        Looper[] looper = new Looper[1];
        client.asyncGet(new HttpRequest(base + "/echo"), new AsyncHttpResultCallback() {
            @Override
            public void onSuccess(HttpResult result) {
                delivered[0] = result;
                looper[0] = Looper.myLooper();
            }

            @Override
            public void onFailure(HttpResult result) {
                delivered[0] = result;
            }
        });
        waitUntil(() -> delivered[0] != null);
        // The callback ran on the main looper, not on the thread that did the request.
        assertSame(Looper.getMainLooper(), looper[0]);
        assertTrue(delivered[0].content.contains("\"test\":\"vom Hoerer\""));
        // Two results reached the listener, the first try and the retry, and only the retried
        // result was delivered and marked so.
        assertEquals(2, seen.size());
        assertTrue(delivered[0].retry);

        HttpResult[] failed = new HttpResult[1];
        client.createTask(HttpClient.METHOD_GET, new HttpRequest(base + "/error"), new AsyncHttpResultCallback() {
            @Override
            public void onSuccess(HttpResult result) {
            }

            @Override
            public void onFailure(HttpResult result) {
                failed[0] = result;
            }
        }).scheduleForExecution();
        waitUntil(() -> failed[0] != null);
        assertEquals(422, failed[0].statusCode);
    }

    /**
     * A caller's API: people under the "data" key.
     */
    class PeopleApi extends ApiHelper {
        /**
         * An inner class, so it can use the test's context and base URL. Its client also serves
         * the cached helpers below.
         */
        final HttpClient client = new HttpClient(context);

        HttpTask person(String path, APIResultHandler<Person> handler) {
            // doAPIGetCall fetches the request, takes the JSON under the root key data, maps it to
            // Person and calls the handler with status, object and error.
            return doAPIGetCall(new HttpRequest(base + path), "data", Person.class, handler);
        }

        @Override
        protected HttpClient getHttpClient() {
            return client;
        }

        @Override
        protected void prepareAPIRequest(HttpRequest request) {
            // Called on each request before it is sent; here it makes every call ask for JSON.
            request.accept = "application/json";
        }
    }

    @Test
    public void jsonApiHandsTheObjectUnderTheRootKeyAndCachesAnswerFromTheStore() throws Exception {
        List<Object[]> answers = new ArrayList<>();
        PeopleApi api = new PeopleApi();
        api.person("/person", (status, person, error) -> answers.add(new Object[]{status, person, error}));
        waitUntil(() -> answers.size() == 1);
        assertEquals(200, answers.get(0)[0]);
        assertEquals("Anna", ((Person) answers.get(0)[1]).name);
        // This is the first /person hit, so the age is 4 + 1.
        assertEquals(5, ((Person) answers.get(0)[1]).age);

        // A body that is no JSON, and an error: no object, and the status.
        api.person("/text", (status, person, error) -> answers.add(new Object[]{status, person, error}));
        api.person("/error", (status, person, error) -> answers.add(new Object[]{status, person, error}));
        waitUntil(() -> answers.size() == 3);
        for (Object[] answer : answers.subList(1, 3)) {
            // Neither the text body nor the 422 reply yields a Person.
            assertNull(answer[1]);
        }

        // Cached: the second GET is answered from the store without a request.
        List<Person> cached = new ArrayList<>();
        // The same store name is used by the precached helper below, which hands back the answer
        // stored here.
        CachedApiHelper cachedApi = new CachedApiHelper("people") {
            @Override
            protected HttpClient getHttpClient() {
                return api.client;
            }

            @Override
            protected void prepareAPIRequest(HttpRequest request) {
            }
        };
        HttpRequest request = new HttpRequest(base + "/person");
        cachedApi.doAPIGetCall(request, "data", Person.class, (s, p, e) -> cached.add(p));
        waitUntil(() -> cached.size() == 1);
        // Records the hit count after the first cached call, since the second call must not add a
        // hit.
        int calls = apiCalls.get();
        cachedApi.doAPIGetCall(new HttpRequest(base + "/person"), "data", Person.class, (s, p, e) -> cached.add(p));
        waitUntil(() -> cached.size() == 2);
        assertEquals(calls, apiCalls.get());
        assertEquals(cached.get(0).age, cached.get(1).age);

        // Precached: the stored answer first, then the server's.
        List<Person> precached = new ArrayList<>();
        PrecachedApiHelper precachedApi = new PrecachedApiHelper("people") {
            @Override
            protected HttpClient getHttpClient() {
                return api.client;
            }

            @Override
            protected void prepareAPIRequest(HttpRequest request) {
            }
        };
        precachedApi.doAPIGetCall(new HttpRequest(base + "/person"), "data", Person.class, (s, p, e) -> precached.add(p));
        // One request brings two handler calls: the stored Person first, then the server's.
        waitUntil(() -> precached.size() == 2);
        assertEquals(cached.get(0).age, precached.get(0).age);
        // Age is 4 plus the hits so far. Here the cached call was hit 2, with age 6, so the fresh
        // reply is hit 3 with age 7, after the stored 6.
        assertEquals(apiCalls.get() + 4, precached.get(1).age);
    }

    @Test
    public void batchesCallTheirConsumerOnceWithAllResultsAndCachedBatchesFirstWithTheStoredOnes() throws Exception {
        HttpClient client = new HttpClient(context);
        List<Map<HttpRequest, HttpResult>> calls = new ArrayList<>();
        // Each request is kept with its client, and the result map is keyed by these same request
        // objects.
        MultiHttpRequest batch = new MultiHttpRequest();
        HttpRequest one = new HttpRequest(base + "/person");
        one.method = HttpClient.METHOD_GET;
        HttpRequest two = new HttpRequest(base + "/error");
        two.method = HttpClient.METHOD_GET;
        batch.addRequest(client, one);
        batch.addRequest(client, two);
        batch.execute(calls::add);
        waitUntil(() -> calls.size() == 1);
        // Waits a little longer to show the consumer is not called again for each request.
        Thread.sleep(100);
        assertEquals(1, calls.size());
        assertEquals(200, calls.get(0).get(one).statusCode);
        assertEquals(422, calls.get(0).get(two).statusCode);

        List<Map<HttpRequest, HttpResult>> cachedCalls = new ArrayList<>();
        for (int run = 0; run < 2; run++) {
            CachedMultiHttpRequest cachedBatch = new CachedMultiHttpRequest(context, "batch");
            HttpRequest person = new HttpRequest(base + "/person");
            person.method = HttpClient.METHOD_GET;
            cachedBatch.addRequest(client, person);
            cachedBatch.execute(cachedCalls::add);
            // With nothing stored, the first run calls once. The second run calls twice, stored
            // then fresh, taking the total to 3.
            int expected = run == 0 ? 1 : 3;
            waitUntil(() -> cachedCalls.size() == expected);
        }
        // The second run hands the stored result, then the new one.
        String stored = cachedCalls.get(1).values().iterator().next().content;
        String fresh = cachedCalls.get(2).values().iterator().next().content;
        assertEquals(cachedCalls.get(0).values().iterator().next().content, stored);
        // The fresh reply is a later /person hit with a higher age, so its content differs from
        // the stored one.
        assertTrue(!stored.equals(fresh));
    }

    @Test
    public void cookiesAreKeptAcrossARestartOfTheStore() {
        CookieManager first = new CookieManager();
        // The store persists cookies through the context on top of the given CookieManager. The
        // outer manager becomes the default handler that URL connections consult.
        CookieHandler.setDefault(new CookieManager(new SharedCookieStore(context, first), null));
        HttpClient client = new HttpClient(context);
        client.sendGet(new HttpRequest(base + "/login"));

        // A new store (as after a restart) reads the cookie back, and it is sent again.
        CookieHandler.setDefault(new CookieManager(new SharedCookieStore(context, new CookieManager()), null));
        HttpResult result = client.sendGet(new HttpRequest(base + "/echo"));
        // The login cookie has Path=/, so it goes along with the request to /echo.
        assertTrue(result.content, result.content.contains("\"cookie\":\"session=abc\""));
    }

    @Test
    public void aCookieDroppedOnAnotherPathStaysDroppedAfterARestart() {
        CookieHandler.setDefault(new CookieManager(new SharedCookieStore(context, new CookieManager()), null));
        HttpClient client = new HttpClient(context);
        client.sendGet(new HttpRequest(base + "/login"));
        // Logout answers with the session cookie and Max-Age=0, which removes it.
        client.sendGet(new HttpRequest(base + "/logout"));

        CookieHandler.setDefault(new CookieManager(new SharedCookieStore(context, new CookieManager()), null));
        HttpResult result = client.sendGet(new HttpRequest(base + "/echo"));
        // No Cookie header reached the server, and /echo writes that as null.
        assertTrue(result.content, result.content.contains("\"cookie\":\"null\""));
    }
}
