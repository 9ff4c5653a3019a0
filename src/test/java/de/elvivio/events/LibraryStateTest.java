/*
 * Covers three app-level helpers under Robolectric. First, an event counter kept in a named
 * SharedPreferences store. Second, resolving theme attributes and finding the Activity behind a
 * wrapped Context. Third, the app's record of its first start and of a start after a version
 * change. The stores are written directly to set up old events and earlier versions.
 */
package de.elvivio.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;

import de.drarilia.kinder.R;
import de.drarilia.kinder.app.KinderApp;
import de.drarilia.kinder.model.GameDefinition;
import de.elvivio.content.ContextHelper;
import de.elvivio.content.res.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LibraryStateTest {

    @Test
    public void eventEngineCountsFiresAndForgetsOnReset() {
        KinderApp app = KinderApp.getInstance();
        // Binds the engine to the preferences store test_events. An event that was never fired
        // still has a state, which reports that it never occurred.
        EventEngine.init(app, "test_events");
        assertTrue(EventEngine.getState("opened").neverOccurred());

        EventState first = EventEngine.fire("opened");
        assertTrue(first.firstOccurred());
        assertTrue(first.occurredInLastDay());
        // The count argument adds two occurrences at once, taking the count from 1 to 3.
        EventEngine.fire("opened", 2);
        assertEquals(3, EventEngine.getState("opened").count());
        assertTrue(EventEngine.getState("opened").lastOccurrence() >= first.firstOccurrence());
        // By a string resource: its text is the event's name.
        EventEngine.fire(R.string.app_name);
        assertEquals(1, EventEngine.getState(app.getString(R.string.app_name)).count());

        // An event last fired 25 hours ago did not occur in the last day.
        long dayAgo = System.currentTimeMillis() - Duration.ofHours(25).toMillis();
        // Writes a state in its stored form: a JSON object under the event's name, with first and
        // last occurrence in epoch milliseconds and the count. Twenty-five hours is outside the
        // one-day window.
        app.getSharedPreferences("test_events", 0).edit()
                .putString("old", "{\"firstOccurrence\":" + dayAgo + ",\"lastOccurrence\":" + dayAgo + ",\"count\":1}").commit();
        assertFalse(EventEngine.getState("old").occurredInLastDay());
        // Firing moves the last occurrence to now, which puts the event back within the last day.
        assertTrue(EventEngine.fire("old").occurredInLastDay());

        // A new engine on the same store sees the stored counts.
        EventEngine.init(app, "test_events");
        assertEquals(3, EventEngine.getState("opened").count());

        // A disabled event reads as count 0, and firing it does not count. reset clears that state
        // and the history, so the next fire counts 1 again.
        EventEngine.disable("opened");
        assertEquals(0, EventEngine.getState("opened").count());
        assertEquals(0, EventEngine.fire("opened").count());
        EventEngine.reset("opened");
        assertTrue(EventEngine.getState("opened").neverOccurred());
        assertEquals(1, EventEngine.fire("opened").count());
    }

    @Test
    public void themeAttributesAndTheActivityBehindAContextAreFound() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The wrapper applies a game theme. The helper has to look through it to find the
        // Activity, while the application context has none and gives null.
        ContextThemeWrapper zahlen = new ContextThemeWrapper(activity, GameDefinition.ZAHLEN_LERNEN.themeResId);
        assertSame(activity, ContextHelper.getActivityFromContext(zahlen));
        assertNull(ContextHelper.getActivityFromContext(activity.getApplicationContext()));
        // gameTitle holds a string resource id. The text and string helpers turn that id into the
        // title itself.
        assertEquals(R.string.game_title_zahlen_lernen, ContextHelper.resolveAttributeResourceId(zahlen, R.attr.gameTitle));
        assertEquals("Zahlen Lernen", ResourceHelper.resolveAttributeText(zahlen, R.attr.gameTitle).toString());
        assertEquals("Zahlen Lernen", ResourceHelper.resolveAttributeString(zahlen, R.attr.gameTitle));
        assertEquals(activity.getColor(R.color.game_zahlen_lernen), ResourceHelper.resolveAttributeColor(zahlen, R.attr.buttonBackground));
        assertFalse(ResourceHelper.resolveAttributeBoolean(zahlen, R.attr.badgeNames));
        // The action bar is 56 dp high; at this density that is 56 px.
        float density = activity.getResources().getDisplayMetrics().density;
        // Half a pixel of tolerance absorbs rounding of the dimension.
        assertEquals(56 * density, ResourceHelper.resolveAttributeDimension(zahlen, android.R.attr.actionBarSize), 0.5f);
    }

    @Test
    public void applicationKnowsItsFirstStartAndAnUpdate() {
        KinderApp app = KinderApp.getInstance();
        // Robolectric creates the app afresh for each test, so onCreate has run exactly once here.
        assertTrue(app.isFirstAppStart());
        assertEquals(1, app.getBaseApplicationInfo().getVersionCode());
        assertEquals("1.0", app.getBaseApplicationInfo().getVersionName());

        // A second start of the same version.
        app.onCreate();
        assertFalse(app.isFirstAppStart());
        assertFalse(app.isFirstAppStartAfterUpdate());
        assertEquals(1, app.getPreviousBaseApplicationInfo().getVersionCode());

        // A start after an update from version 0.
        SharedPreferences prefs = app.getSharedPreferences(app.getPreferencesStoreName(), 0);
        // Overwrites the stored previous info with version 0, so the next onCreate compares 0 with
        // the installed 1.
        prefs.edit().putString("KEY_BASE_APPLICATION_INFO", "{\"versionCode\":0,\"versionName\":\"0.9\"}").commit();
        app.onCreate();
        assertTrue(app.isFirstAppStartAfterUpdate());
        assertEquals("0.9", app.getPreviousBaseApplicationInfo().getVersionName());
    }
}
