package de.elvivio.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.elvivio.json.JsonUtils;

import java.util.HashMap;

/**
 * The event engine you already needed.
 * <p>Typical usages of this engine:</p>
 * <ul>
 * <li><b>Rate my App!</b>, try the value EVT_SUCCESSFUL_APP_START with the following guidelines:
 *  <code><pre>
 *  public class SettingsActivity extends BaseActivity {
 *      &#64;Override
 *      protected void onCreate(Bundle savedInstanceState) {
 *          super.onCreate(savedInstanceState);
 *
 *          // never started before
 *          if (EventEngine.getState(EVT_SUCCESSFUL_APP_START).neverOccurred()) {
 *              EventEngine.fire(EVT_SUCCESSFUL_APP_START);
 *
 *              // create a dialog and on positive (yes) callback, call something like:
 *              // ((LauncherActivity)getActivity()).disableOppositeActivity();
 *              // TODO: Add your rate my app dialog here!
 *          }
 *          // you've already been here
 *          else {
 *              EventEngine.fire(EVT_SUCCESSFUL_APP_START);
 *          }
 *      }
 *  }</pre></code>
 * </li>
 * <li><b>Tutorial</b>, you've like to show some tutorial when starting the first time and a changelog + update dialog at every update:
 *  <code><pre>
 *  public class SettingsActivity extends BaseActivity {
 *      &#64;Override
 *      protected void onCreate(Bundle savedInstanceState) {
 *          super.onCreate(savedInstanceState);
 *
 *          EventState tutorialState = EventEngine.getState(EVT_TUTORIAL_START);
 *
 *          // present changelog / update dialog
 *          // TODO: Add your update dialog here!
 *
 *          // now enable the tutorial (assuming the tutorial dialog)
 *          if (tutorialState.neverOccurred()) {
 *              // create a dialog and on positive (yes) callback, call something like:
 *              // EventEngine.fire(EVT_TUTORIAL_START);
 *              // TODO: Add your tutorial dialog here!
 *          }
 *
 *          // this will increase the internal counter but can be used for updating internal data
 *          EventEngine.fire(EVT_TUTORIAL_START);
 *      }
 *  }</pre></code>
 * </li>
 * <li><b>Two times app start</b>, try the control value timesSuccessfulStarts == 2 with the following guidelines:
 *  <code><pre>
 *  public class SettingsActivity extends BaseActivity {
 *      &#64;Override
 *      protected void onCreate(Bundle savedInstanceState) {
 *          super.onCreate(savedInstanceState);
 *
 *          // first time
 *          if (EventEngine.getState(EVT_SUCCESSFUL_APP_START).neverOccurred()) {
 *              EventEngine.fire(EVT_SUCCESSFUL_APP_START);
 *          }
 *          // ah, the second time
 *          else if (EventEngine.getState(EVT_SUCCESSFUL_APP_START).firstOccurred()) {
 *              EventEngine.fire(EVT_SUCCESSFUL_APP_START);
 *              // now do second time stuff
 *              // ...
 *          }
 *          // already started a thousand times :)
 *          else {
 *              EventEngine.fire(EVT_SUCCESSFUL_APP_START, 1000);
 *          }
 *      }
 *  }</pre></code>
 * </li>
 * <li><b>Same works for application versions</b> ...
 *  <code><pre>
 *  public class SettingsActivity extends BaseActivity {
 *      &#64;Override
 *      protected void onCreate(Bundle savedInstanceState) {
 *          super.onCreate(savedInstanceState);
 *
 *          if (EventEngine.getState(EVT_VERSION_MIN).neverOccurred() || EventEngine.getState(EVT_VERSION_MIN).firstOccurred()) {
 *              EventEngine.fire(EVT_VERSION_MIN);
 *          }
 *          else {
 *              EventEngine.fire(EVT_VERSION_MIN, 1000);
 *          }
 *      }
 *  }</pre></code>
 * </li>
 * </ul>
 *
 */
public class EventEngine {

    private static final String TAG = "EventEngine";
    private static final String DEFAULT_EVENT_PREFERENCES_STORE_NAME = "eventengine";

    /**
     * Set only by init. Every static method calls getInstance() without a check, so use before
     * init throws NullPointerException. Calling init again replaces the engine and drops its
     * cache.
     */
    private static EventEngine instance;

    /**
     * Stored on the instance, so a later init starts with logging off again.
     */
    private boolean loggingEnabled = false;

    /**
     * Holds the last state written per event name. It is also the lock for every read-modify-write
     * of the store. Another EventEngine on the same store name has its own cache and lock.
     */
    private final HashMap<String, EventState> preferencesCache = new HashMap<>();
    /**
     * Kept for the engine's lifetime. Passing an Activity here would keep that Activity reachable,
     * so init asks for the application context.
     */
    private final Context context;
    private final String eventPreferencesStoreName;

    /**
     * The constructor.
     *
     * @param context                   {@link Context} to wraps
     * @param eventPreferencesStoreName name of {@link android.content.SharedPreferences SharedPreferences} to use
     */
    public EventEngine(Context context, String eventPreferencesStoreName) {
        this.context = context;
        this.eventPreferencesStoreName = eventPreferencesStoreName;
    }

    /**
     * Init method.
     *
     * @param context {@link Context} to wraps
     * @return singleton instance (for subsequent fluent calls)
     */
    public static EventEngine init(Context context) {
        // Uses the store name "eventengine" for all events.
        return init(context, DEFAULT_EVENT_PREFERENCES_STORE_NAME);
    }

    /**
     * Init method. Call this with your application context in {@code Application.onCreate()}.
     *
     * @param context                   {@link Context} to wraps
     * @param eventPreferencesStoreName name of {@link android.content.SharedPreferences SharedPreferences} to use
     * @return singleton instance (for subsequent fluent calls)
     */
    public static EventEngine init(Context context, String eventPreferencesStoreName) {
        instance = new EventEngine(context, eventPreferencesStoreName);
        return instance;
    }

    public static EventEngine getInstance() {
        return instance;
    }

    /**
     * Enable (most) logging.
     * Disabled by default.
     *
     * @param enable enable the logging
     */
    public static void setLoggingEnabled(boolean enable) {
        getInstance().loggingEnabled = enable;
    }

    /**
     * Fires an observable event for a specified event name.
     *
     * @param eventName name of the observable event
     * @return event state
     */
    public static EventState fire(String eventName) {
        return getInstance().fireEvent(eventName);
    }

    /**
     * Fires an observable event for a specified event name.
     *
     * @param resourceId resource id of the observable event
     * @return event state
     */
    public static EventState fire(int resourceId) {
        return getInstance().fireEvent(resourceId);
    }

    /**
     * Fires an observable event for a specified event name.
     *
     * @param eventName name of the observable event
     * @param count     The count to add to the event
     * @return event state
     */
    public static EventState fire(String eventName, int count) {
        return getInstance().fireEvent(eventName, count);
    }

    /**
     * Fires an observable event for a specified event name.
     *
     * @param resourceId resource id of the observable event
     * @param count      The count to add to the event
     * @return event state
     */
    public static EventState fire(int resourceId, int count) {
        return getInstance().fireEvent(resourceId, count);
    }

    /**
     * Reset an observable event for a specified event name.
     *
     * @param eventName name of the observable event
     * @return event state
     */
    public static EventState reset(String eventName) {
        return getInstance().resetEvent(eventName);
    }

    /**
     * Reset an observable event for a specified event name.
     *
     * @param resourceId resource id of the observable event
     * @return event state
     */
    public static EventState reset(int resourceId) {
        return getInstance().resetEvent(resourceId);
    }

    /**
     * Disable an observable event for a specified event name.
     *
     * @param eventName name of the observable event
     * @return event state
     */
    public static EventState disable(String eventName) {
        return getInstance().disableEvent(eventName);
    }

    /**
     * Disable an observable event for a specified event name.
     *
     * @param resourceId resource id of the observable event
     * @return event state
     */
    public static EventState disable(int resourceId) {
        return getInstance().disableEvent(resourceId);
    }

    /**
     * Retrieves the observable event state for a specified event name.
     *
     * @param eventName name of the observable event
     * @return event state
     */
    public static EventState getState(String eventName) {
        return getInstance().getEventState(eventName);
    }

    /**
     * Retrieves the observable event state for a specified event name.
     *
     * @param resourceId resource id of the observable event
     * @return event state
     */
    public static EventState getState(int resourceId) {
        return getInstance().getEventState(resourceId);
    }

    public EventState fireEvent(int resourceId) {
        // A plain fire adds exactly one occurrence.
        return fireEvent(resourceId, 1);
    }

    public EventState fireEvent(String eventName) {
        return fireEvent(eventName, 1);
    }

    public EventState fireEvent(int resourceId, int count) {
        // The resolved string text is the key, not the id. A translated string therefore gives a
        // different key, and separate counts, in each locale.
        return fireEvent(context.getString(resourceId), count);
    }

    public EventState fireEvent(String eventName, int count) {
        // Read, update and write happen under one lock so concurrent fires on this engine cannot
        // lose an increment.
        synchronized (preferencesCache) {
            // Always re-reads from preferences rather than the cache, so the stored state is the
            // base for the update.
            SharedPreferences sharedPreferences = context.getSharedPreferences(eventPreferencesStoreName, Context.MODE_PRIVATE);
            EventState eventState = JsonUtils.readFromContent(sharedPreferences.getString(eventName, null), EventState.class);
            if (eventState == null) {
                // A first fire starts from a fresh state with count 0, so afterwards the count
                // equals the count argument.
                eventState = new EventState();
            }
            // The count is added as given. 0 only refreshes the timestamps, and a negative value
            // lowers the stored count.
            eventState.update(count);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(eventName, JsonUtils.createFrom(eventState));
            // commit() writes synchronously, so the new count is on disk before this returns. The
            // calling thread blocks on that write.
            editor.commit();
            // The cache holds the same instance that was just stored and is returned to the
            // caller.
            preferencesCache.put(eventName, eventState);
            log(String.format("Fired event %s: %s", eventName, eventState.toLogString()));
            return eventState;
        }
    }

    public EventState disableEvent(int resourceId) {
        return disableEvent(context.getString(resourceId));
    }

    public EventState disableEvent(String eventName) {
        synchronized (preferencesCache) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(eventPreferencesStoreName, Context.MODE_PRIVATE);
            EventState eventState = JsonUtils.readFromContent(sharedPreferences.getString(eventName, null), EventState.class);
            if (eventState == null) {
                // Disabling an event that never fired stores a fresh state with count 0 and the
                // flag set.
                eventState = new EventState();
            }
            // Only the flag changes. Count and timestamps are kept, and later fires read the flag
            // back and keep it.
            eventState.disable(true);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(eventName, JsonUtils.createFrom(eventState));
            editor.commit();
            preferencesCache.put(eventName, eventState);
            log(String.format("Fired event %s: %s", eventName, eventState.toLogString()));
            return eventState;
        }
    }

    public EventState resetEvent(int resourceId) {
        return resetEvent(context.getString(resourceId));
    }

    public EventState resetEvent(String eventName) {
        synchronized (preferencesCache) {
            // Overwrites without reading the old state, which clears count, timestamps and the
            // disabled flag.
            EventState state = new EventState();
            SharedPreferences.Editor editor = context.getSharedPreferences(eventPreferencesStoreName, Context.MODE_PRIVATE).edit();
            editor.putString(eventName, JsonUtils.createFrom(state));
            editor.commit();
            preferencesCache.put(eventName, state);
            log(String.format("Reset event %s: %s", eventName, state.toLogString()));
            return state;
        }
    }

    public EventState getEventState(int id) {
        return getEventState(context.getString(id));
    }

    public EventState getEventState(String eventName) {
        EventState eventState;
        synchronized (preferencesCache) {
            // A cache hit skips preferences entirely, so changes made to this preferences file by
            // other means are not seen for that key.
            eventState = preferencesCache.get(eventName);
            if (eventState == null) {
                // A state loaded here is not put into the cache. Until the key is fired, disabled
                // or reset, each call re-reads and re-parses it.
                eventState = JsonUtils.readFromContent(context.getSharedPreferences(eventPreferencesStoreName, Context.MODE_PRIVATE).getString(eventName, null), EventState.class);
            }
            if (eventState == null) {
                // Never returns null. An unknown event gives a fresh state with count 0.
                eventState = new EventState();
            }
            log(String.format("Loaded event %s: %s", eventName, eventState.toLogString()));
            return eventState;
        }
    }

    private void log(String message) {
        if (loggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
