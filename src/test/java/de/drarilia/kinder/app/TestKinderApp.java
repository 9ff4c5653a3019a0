package de.drarilia.kinder.app;

import android.content.Context;

import de.elvivio.content.ApplicationPreferencesStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * KinderApp as Robolectric starts it for each test (robolectric.properties). A device process has
 * one application, but Robolectric makes a new one per test in the same class loader, so the
 * preferences singleton is bound anew to this test's application.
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
