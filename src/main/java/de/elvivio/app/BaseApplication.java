package de.elvivio.app;

import android.app.Application;
import android.provider.Settings;

import de.elvivio.content.ApplicationPreferencesStore;
import de.elvivio.content.KeyValueStore;

import java.lang.reflect.Type;

public class BaseApplication extends Application {

    private static BaseApplication _singleton;
    private final String _preferencesStoreName;

    public static BaseApplication getInstance() {
        return _singleton;
    }

    private final static String KEY_PREVIOUS_BASE_APPLICATION_INFO = "KEY_PREVIOUS_BASE_APPLICATION_INFO";
    private final static String KEY_BASE_APPLICATION_INFO = "KEY_BASE_APPLICATION_INFO";

    public BaseApplication(final String preferencesStoreName) {
        super();
        this._preferencesStoreName = preferencesStoreName;
        _singleton = this;
    }

    /**
     * Provides the name of the shared preferences store used by this
     * Application.
     */
    public String getPreferencesStoreName() {
        return this._preferencesStoreName;
    }

    /**
     * Gets the used instance of a key value store.
     * @return The instance of the used key value store.
     */
    protected KeyValueStore getKeyValueStore() {
        return ApplicationPreferencesStore.getInstance();
    }

    private ActivityStateChecker activityStateChecker;

    @Override
    public void onCreate() {
        super.onCreate();

        this.activityStateChecker = new ActivityStateChecker(this);

        final BaseApplicationInfo previousApplicationInfo = loadApplicationInfo();
        final BaseApplicationInfo currentApplicationInfo = generateCurrentApplicationInfo();

        onCreate(previousApplicationInfo, currentApplicationInfo);
    }

    protected BaseApplicationInfo generateCurrentApplicationInfo() {
        return new BaseApplicationInfo(this);
    }

    /**
     * Returns the information about the current application.
     * If called before this onCreate() was finished then the returned value we be actually from the previous run.
     */
    public BaseApplicationInfo getBaseApplicationInfo() {
        return loadApplicationInfo();
    }

    /**
     * Returns the information about the previous used application.
     * If called before this onCreate() was finished then the returned value we be actually from the penultimate run.
     */
    public BaseApplicationInfo getPreviousBaseApplicationInfo() {
        return loadPreviousApplicationInfo();
    }

    public boolean isFirstAppStart() {
        return getPreviousBaseApplicationInfo() == null;
    }

    public boolean isFirstAppStartAfterUpdate() {
        return !isFirstAppStart() && getBaseApplicationInfo().getVersionCode() > getPreviousBaseApplicationInfo().getVersionCode();
    }

    protected BaseApplicationInfo loadApplicationInfo() {
        return getKeyValueStore().loadData(KEY_BASE_APPLICATION_INFO, BaseApplicationInfo.class);
    }

    protected void saveApplicationInfo(BaseApplicationInfo info) {
        getKeyValueStore().storeData(KEY_BASE_APPLICATION_INFO, info);
    }

    protected BaseApplicationInfo loadPreviousApplicationInfo() {
        return getKeyValueStore().loadData(KEY_PREVIOUS_BASE_APPLICATION_INFO, BaseApplicationInfo.class);
    }

    protected void savePreviousApplicationInfo(BaseApplicationInfo info) {
        getKeyValueStore().storeData(KEY_PREVIOUS_BASE_APPLICATION_INFO, info);
    }

    protected void onCreate(final BaseApplicationInfo previousAppInfo, final BaseApplicationInfo currentAppInfo) {
        if (previousAppInfo != null) {
            savePreviousApplicationInfo(previousAppInfo);
        }
        saveApplicationInfo(currentAppInfo);
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

	/* storing & retrieving data */

    /**
     * Stores the given data within the preferences store.
     * @param key The key associated with the data.
     * @param data The data to store.
     */
    @Deprecated
    public <T> void storeData(final String key, final T data) {
        getKeyValueStore().storeData(key, data);
    }

    /**
     * Stores the given data within the preferences store.
     * @param key The key associated with the data.
     * @param data The data to store.
     * @param dataType The {@link Type} of the data to be stored.
     */
    @Deprecated
    public <T> void storeData(final String key, final T data, final Type dataType) {
        getKeyValueStore().storeData(key, data, dataType);
    }

    /**
     * Query the data associated with the given key from the preferences store.
     * @param key The key associated with the data which is to retrieve.
     * @param clazz The expected class type for the data to retrieve.
     * @return The data associated with the key; null if no data is associated
     *         with this key OR the stored value does not match the provided expected class type.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public <T> T loadData(final String key, final Class<T> clazz) {
        return getKeyValueStore().loadData(key, clazz);
    }


    /**
     * Query the data associated with the given key from the preferences store.
     * @param key The key associated with the data which is to retrieve.
     * @param dataType The expected {@link Type} for the data to retrieve.
     * @return The data associated with the key; null if no data is associated
     *         with this key OR the stored value does not match the provided expected data type.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public <T> T loadData(final String key, final Type dataType) {
        return getKeyValueStore().loadData(key, dataType);
    }

    /**
     * Query the data associated with the given key from the preferences store.
     * @param key The key associated with the data which is to retrieve.
     * @param clazz The expected class type for the data to retrieve.
     * @param defaultValue The default value.
     * @return The data associated with the key.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public <T> T loadData(final String key, final Class<T> clazz, final T defaultValue) {
        return getKeyValueStore().loadData(key, clazz, defaultValue);
    }


    /**
     * Query the data associated with the given key from the preferences store.
     * @param key The key associated with the data which is to retrieve.
     * @param dataType The expected {@link Type} for the data to retrieve.
     * @param defaultValue The default value.
     * @return The data associated with the key.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public <T> T loadData(final String key, final Type dataType, final T defaultValue) {
        return getKeyValueStore().loadData(key, dataType, defaultValue);
    }


    @Deprecated
    @SuppressWarnings("unchecked")
    public <T> T loadValue(String key, T defaultValue) {
        return getKeyValueStore().loadValue(key, defaultValue);
    }


    @Deprecated
    public <T> void storeValue(String key, T value) {
        getKeyValueStore().storeValue(key, value);
    }

	
	/*
	 * Check if app is in foreground
	 */

    public void registerAppAlteringListener(ActivityStateChecker.AppForegroundAlteringListener foregroundAlteringListener) {
        if (this.activityStateChecker != null) {
            this.activityStateChecker.addAppForegroundAlteringCallback(foregroundAlteringListener);
        }
    }

    public void unregisterAppAlteringListener(ActivityStateChecker.AppForegroundAlteringListener foregroundAlteringListener) {
        if (this.activityStateChecker != null) {
            this.activityStateChecker.removeAppForegroundAlteringCallbacks(foregroundAlteringListener);
        }
    }

    public boolean isAppInForeground() {
        return this.activityStateChecker != null ? this.activityStateChecker.isAppInForeground() : true;
    }
}
