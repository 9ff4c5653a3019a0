package de.elvivio.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import de.elvivio.content.PreferencesStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * WorkManager's test set-up (work-testing) is not served here, and Robolectric does not run the
 * jobs it schedules: these tests read the queued job from WorkManager's own database and give
 * the helper the worker's result as the caller's worker would.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncWorkerDictionaryTest {

    /**
     * A caller's helper and worker: the worker "sends" the value it gets back from its input.
     */
    static final WorkerHelper<String[]> HELPER = new WorkerHelper<String[]>() {
        @Override
        protected Class<? extends Worker> getWorkerClass() {
            return SendWorker.class;
        }

        @Override
        protected Class<String[]> getDataClass() {
            return String[].class;
        }
    };

    public static class SendWorker extends Worker {
        public SendWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            return HELPER.onWorkerResult(getApplicationContext(), getInputData(), Result.success());
        }
    }

    private Context context;

    @Before
    public void initWorkManager() {
        context = RuntimeEnvironment.getApplication();
        // WorkManager keeps one instance per process; Robolectric starts a new app per test.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(context, new Configuration.Builder().build());
    }

    /**
     * The input data of the job queued under the key.
     */
    private Data queuedInput(String key) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(key).get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        String id = infos.get(0).getId().toString();
        // Room refuses the main thread.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(() ->
                WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(id).input).get();
    }

    @Test
    public void putStoresAtOnceAndQueuesAJobThatGetsTheValueBack() throws Exception {
        AsyncWorkerDictionary<String[]> dictionary = new AsyncWorkerDictionary<>(context, "jobs");
        dictionary.put("profile", new String[]{"Anna", "5"}, HELPER);
        assertArrayEquals(new String[]{"Anna", "5"}, dictionary.get("profile", String[].class));
        Data input = queuedInput("profile");
        assertArrayEquals(new String[]{"Anna", "5"}, HELPER.getValueFromInputData(input));

        dictionary.put("profile", new String[]{"Ben"}, HELPER);
        assertArrayEquals(new String[]{"Ben"}, HELPER.getValueFromInputData(queuedInput("profile")));
    }

    @Test
    public void successApprovesTheValueAndFailurePutsTheApprovedOneBack() throws Exception {
        AsyncWorkerDictionary<String[]> dictionary = new AsyncWorkerDictionary<>(context, "jobs");
        dictionary.put("profile", new String[]{"Anna"}, HELPER);
        HELPER.onWorkerResult(context, queuedInput("profile"), ListenableWorker.Result.success());
        assertArrayEquals(new String[]{"Anna"},
                new PreferencesStore(context, "jobs").loadData(WorkerHelper.APPROVED_KEY_PREFIX + "profile", String[].class));

        dictionary.put("profile", new String[]{"Ben"}, HELPER);
        assertArrayEquals(new String[]{"Ben"}, dictionary.get("profile", String[].class));
        HELPER.onWorkerResult(context, queuedInput("profile"), ListenableWorker.Result.failure());
        assertArrayEquals(new String[]{"Anna"}, dictionary.get("profile", String[].class));
    }
}
