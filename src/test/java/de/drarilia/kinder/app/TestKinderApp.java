package de.drarilia.kinder.app;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import de.elvivio.content.ApplicationPreferencesStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * KinderApp as Robolectric starts it for each test (robolectric.properties). A device process has
 * one application, but Robolectric makes a new one per test in the same class loader, so the
 * preferences singleton is bound anew to this test's application. Robolectric starts no content
 * providers, so this also does the manifest's startup provider's part: WorkManager for this
 * application.
 */
public class TestKinderApp extends KinderApp {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            Constructor<ApplicationPreferencesStore> constructor = ApplicationPreferencesStore.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field singleton = ApplicationPreferencesStore.class.getDeclaredField("_singleton");
            singleton.setAccessible(true);
            singleton.set(null, constructor.newInstance());
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field workManager = WorkManagerImpl.class.getDeclaredField(name);
                workManager.setAccessible(true);
                workManager.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean providersStarted;

    @Override
    public void onCreate() {
        // Providers start once, before the application's first onCreate; some tests call onCreate
        // again for a restart.
        if (!providersStarted) {
            providersStarted = true;
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
        super.onCreate();
    }
}
