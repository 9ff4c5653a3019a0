/*
 * Tests AsyncWorkerDictionary and WorkerHelper, with WorkManager running SendWorker against a
 * loopback /profile endpoint. put stores the value and starts a job under the entry's key, which
 * the test reads back as unique work. The worker posts the value as JSON, and the server answers
 * 200 only for a two-element array and 422 otherwise. The worker's outcome goes through
 * onWorkerResult: success stores an approved copy under APPROVED_KEY_PREFIX plus the key, and
 * failure restores that approved value. The static url and received list are shared between the
 * test and the workers that WorkManager builds itself.
 */
package de.elvivio.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.sun.net.httpserver.HttpServer;

import de.drarilia.kinder.GameFlow;
import de.elvivio.content.PreferencesStore;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpWriteRequest;
import de.elvivio.http.entity.HttpEntityBuilder;
import de.elvivio.json.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WorkManager runs the queued jobs itself (the test host starts it with the application).
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncWorkerDictionaryTest {

    /**
     * A caller's helper and worker: the worker sends the value to the server, which takes only
     * profiles with a name and an age.
     */
    static final WorkerHelper<String[]> HELPER = new WorkerHelper<String[]>() {
        @Override
        protected Class<? extends Worker> getWorkerClass() {
            // The worker class WorkManager runs for values put with this helper.
            return SendWorker.class;
        }

        @Override
        protected Class<String[]> getDataClass() {
            // Tells the helper which type to read values back as.
            return String[].class;
        }
    };

    /**
     * Copy-on-write because the server thread adds entries while the test thread reads them.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Static because WorkManager constructs SendWorker itself from only a context and parameters,
     * so the port can only reach the worker this way.
     */
    static String url;

    public static class SendWorker extends Worker {
        public SendWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            HttpWriteRequest post = new HttpWriteRequest(url);
            // The value travels in the job's input data and is turned back into a String[] before
            // being sent as JSON.
            post.entity = new HttpEntityBuilder().setContent(JsonUtils.createFrom(HELPER.getValueFromInputData(getInputData())))
                    .setContentType("application/json").build();
            // A blocking post on the worker's thread; only status 200 counts as sent.
            boolean sent = new HttpClient(getApplicationContext()).sendPost(post).statusCode == 200;
            // The worker returns whatever onWorkerResult gives back after it approves or rolls
            // back the stored value.
            return HELPER.onWorkerResult(getApplicationContext(), getInputData(), sent ? Result.success() : Result.failure());
        }
    }

    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // received is static and outlives the test instance, so it is emptied before each test.
        received.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/profile", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(body);
            // Two elements, a name and an age, get 200; any other count gets 422; -1 sends no
            // body.
            exchange.sendResponseHeaders(JsonUtils.readFromContent(body, String[].class).length == 2 ? 200 : 422, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/profile";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Waits until the server has had the given number of values and the key's job has finished.
     */
    private static WorkInfo.State finishedJob(Context context, String key, int sent) {
        // Waiting on the server count alone is not enough, because the job finishes only after
        // onWorkerResult has run.
        GameFlow.waitUntil(() -> received.size() == sent && jobs(context, key).get(0).getState().isFinished());
        List<WorkInfo> infos = jobs(context, key);
        assertEquals(1, infos.size());
        return infos.get(0).getState();
    }

    private static List<WorkInfo> jobs(Context context, String key) {
        try {
            // Blocks on the future and wraps its checked exceptions, so the helper can be called
            // inside the wait condition.
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork(key).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theJobSendsTheValueSuccessApprovesItFailureRollsBack() {
        Context context = RuntimeEnvironment.getApplication();
        AsyncWorkerDictionary<String[]> dictionary = new AsyncWorkerDictionary<>(context, "jobs");
        dictionary.put("profile", new String[]{"Anna", "5"}, HELPER);
        // The new value is readable at once, before the job has sent it.
        assertArrayEquals(new String[]{"Anna", "5"}, dictionary.get("profile", String[].class));
        assertEquals(WorkInfo.State.SUCCEEDED, finishedJob(context, "profile", 1));
        assertEquals(List.of("[\"Anna\",\"5\"]"), received);
        assertArrayEquals(new String[]{"Anna", "5"},
                new PreferencesStore(context, "jobs").loadData(WorkerHelper.APPROVED_KEY_PREFIX + "profile", String[].class));

        // A one-element array makes the server answer 422, so the job fails.
        dictionary.put("profile", new String[]{"Ben"}, HELPER);
        assertEquals(WorkInfo.State.FAILED, finishedJob(context, "profile", 2));
        assertEquals("[\"Ben\"]", received.get(1));
        // After the failure, the dictionary holds the last approved value again.
        assertArrayEquals(new String[]{"Anna", "5"}, dictionary.get("profile", String[].class));
    }

    @Test
    public void workerResultsApproveAndRollBackValuesOfAnyType() {
        Context context = RuntimeEnvironment.getApplication();
        WorkerHelper<Integer> ages = new WorkerHelper<Integer>() {
            @Override
            protected Class<? extends Worker> getWorkerClass() {
                return SendWorker.class;
            }

            @Override
            protected Class<Integer> getDataClass() {
                return Integer.class;
            }
        };
        // Names the preference store and the key that the helper approves and rolls back, with no
        // dictionary involved.
        ages.setCachePreferences("ages", "age");
        PreferencesStore store = new PreferencesStore(context, "ages");
        store.storeData("age", 5);
        // getDataFromValue builds the input data a job would get; success copies the stored 5 to
        // the approved key.
        ages.onWorkerResult(context, ages.getDataFromValue(5), ListenableWorker.Result.success());
        assertEquals(Integer.valueOf(5), store.loadData(WorkerHelper.APPROVED_KEY_PREFIX + "age", Integer.class));
        store.storeData("age", 6);
        ages.onWorkerResult(context, ages.getDataFromValue(6), ListenableWorker.Result.failure());
        // Failure replaces the unapproved 6 with the approved 5.
        assertEquals(Integer.valueOf(5), store.loadData("age", Integer.class));
    }
}
