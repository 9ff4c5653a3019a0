package de.elvivio.content;

import de.elvivio.app.BaseApplication;

/**
 * A {@link PreferencesStore} with the {@link android.content.SharedPreferences SharedPreferences} of the {@link de.elvivio.app.BaseApplication BaseApplication}
 */
public class ApplicationPreferencesStore extends PreferencesStore {

    /**
     * Created eagerly when this class is first loaded, so BaseApplication.getInstance() must
     * already return the application by then.
     */
    private static ApplicationPreferencesStore _singleton = new ApplicationPreferencesStore();

    /**
     * Singleton accessor.
     *
     * @return single instance of this class
     */
    public static ApplicationPreferencesStore getInstance() {
        return _singleton;
    }

    private ApplicationPreferencesStore() {
        super(BaseApplication.getInstance(), BaseApplication.getInstance().getPreferencesStoreName());
    }
}
