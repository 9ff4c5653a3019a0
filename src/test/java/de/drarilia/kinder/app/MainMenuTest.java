/*
 * Starts the app from its launcher entry under Robolectric and checks the result. The activity
 * must be MainActivity and the application must be KinderApp. The splash container must have been
 * emptied. Each menu section must hold one clickable button per game or book, with titles in the
 * expected order.
 */
package de.drarilia.kinder.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.SCREEN)
public class MainMenuTest {

    @Test
    public void startsFromLauncherToMainMenuWithAButtonPerGameAndBook() {
        Activity activity = AppStart.startLauncherActivity().get();

        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.getApplication() instanceof KinderApp);
        // An empty splash container means startLauncherActivity ran the splash to its end, not
        // just to its 100-round limit.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.splash_container)).getChildCount());
        assertButtons(activity, R.id.container_games, "Tiere Lernen", "Zahlen Lernen", "Memory", "Suchbilder",
                "Farben Lernen", "Merkspiel", "Puzzle", "Tiere Suchen");
        assertButtons(activity, R.id.container_games_3plus, "Krachmacher", "Apfelschnitz", "Käsefüßchen", "Eiszapfen", "Drachenriegel");
        assertButtons(activity, R.id.container_pixi, "Pixi 3", "Pixi 1", "Pixi 2");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_link_information).getVisibility());
    }

    private static void assertButtons(Activity activity, int containerId, String... titles) {
        ViewGroup container = activity.findViewById(containerId);
        // The count must match exactly, so an extra button fails the test even when every listed
        // title is present.
        assertEquals(titles.length, container.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) container.getChildAt(i)).getText().toString());
            assertTrue(container.getChildAt(i).hasOnClickListeners());
        }
    }
}
