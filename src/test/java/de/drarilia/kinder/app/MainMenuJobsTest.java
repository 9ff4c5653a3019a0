/*
 * Robolectric tests of the main menu's behaviour: the header's scroll effects, the information
 * dialog with its tracking switch and links, the marketing banners, the usage-time dialog and the
 * app-rating dialogs. Before each test the app starts from its launcher entry and the splash runs
 * out. The menu's controller, the menu activity and the KinderApp instance are kept in fields. The
 * timing tests mix wall-clock sleeps with idling the main looper, because the timer runs on real
 * time while the work it posts waits on the Robolectric looper.
 */
package de.drarilia.kinder.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.elvivio.app.FragmentContainerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.SCREEN)
public class MainMenuJobsTest {

    /**
     * The controller is kept so that tests can drive the menu through pause, stop, start and
     * resume.
     */
    private ActivityController<? extends Activity> menuController;
    private Activity menu;
    private KinderApp app;

    @Before
    public void startMenu() {
        menuController = AppStart.startLauncherActivity();
        menu = menuController.get();
        app = KinderApp.getInstance();
    }

    @Test
    public void scrollingMovesTheHeaderUpShrinksTheLogoAndFadesTheAppImage() {
        View header = menu.findViewById(R.id.header);
        View logo = menu.findViewById(R.id.image_header_logo);
        View appImage = menu.findViewById(R.id.image_header_app);
        // The header's animal image already has an animation set once the menu shows.
        assertNotNull(menu.findViewById(R.id.image_header_animal).getAnimation());

        NestedScrollView scroller = menu.findViewById(R.id.scroller);
        // 160 px header: threshold 64, so 164 gives an offset of 30 of at most 80.
        scroller.scrollTo(0, 164);
        // The header moves up by the offset, giving -30 px.
        assertEquals(-30f, header.getTranslationY(), 0.01f);
        // The logo shrinks by up to 20 % over the 80 px range: 1 - 0.2 * 30 / 80 = 0.925.
        assertEquals(1 - 0.2f * 30 / 80, logo.getScaleX(), 0.001f);
        float a = 1 - 30f / 80;
        // The app image's alpha is the cube of the remaining fraction: 0.625 cubed is about 0.244,
        // so it fades faster than the header moves.
        assertEquals(a * a * a, appImage.getAlpha(), 0.001f);

        // Scrolling far past the range caps the offset at 80, which leaves the header 80 px up and
        // the app image fully transparent.
        scroller.scrollTo(0, 2000);
        assertEquals(-80f, header.getTranslationY(), 0.01f);
        assertEquals(0f, appImage.getAlpha(), 0.001f);
    }

    @Test
    public void informationDialogSwitchesTrackingAndOpensItsLinks() {
        menu.findViewById(R.id.button_link_information).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CompoundButton trackingSwitch = dialog.findViewById(R.id.switch_ga);
        // Tracking starts enabled, so the switch is checked the first time the dialog opens.
        assertTrue(trackingSwitch.isChecked());

        trackingSwitch.performClick();
        assertFalse(app.isTrackingEnabled());
        // Clearing the log first means the checks below count only the events sent here.
        ShadowLog.clear();
        app.sendTrackingEvent("Test", "Aktion");
        assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
        trackingSwitch.performClick();
        assertTrue(app.isTrackingEnabled());
        app.sendTrackingEvent("Test", "Aktion");
        // With tracking enabled again, one event writes exactly one entry under the Analytics tag.
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").size());

        dialog.findViewById(R.id.button_link_privacy).performClick();
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(menu.getString(R.string.home_url_privacy), browser.getDataString());
        // Following the privacy link also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void trackingChoiceHoldsAfterARestart() {
        app.setTrackingEnabled(false);
        // Running the application's onCreate again repeats start-up, which must read the stored
        // choice back. Afterwards, even an event logged directly through FirebaseAnalytics leaves
        // no Analytics entry.
        app.onCreate();
        ShadowLog.clear();
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(app).logEvent("after_restart", null);
        assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
        menu.findViewById(R.id.button_link_information).performClick();
        // The switch in a newly opened dialog also shows the stored choice.
        assertFalse(((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.switch_ga)).isChecked());
    }

    @Test
    public void acknowledgementsOpenTheLicencesPageWithItsTitle() {
        menu.findViewById(R.id.button_link_information).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_link_acknowledgements).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), intent.getComponent().getClassName());

        FragmentContainerActivity licences = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        // Idling lets the fragment transaction run before the contained fragment is checked.
        GameFlow.idle();
        assertTrue(licences.getContainedFragment() instanceof ShowWebViewFragment);
        assertEquals("Lizenzen", ((TextView) licences.findViewById(R.id.toolbar_title)).getText().toString());
        // The licences page loads a bundled HTML asset into its WebView.
        assertEquals("file:///android_asset/licenses.html", shadowOf((WebView) licences.findViewById(R.id.webview)).getLastLoadedUrl());
        licences.findViewById(R.id.toolbar_back).performClick();
        // The toolbar's back button finishes the page.
        assertTrue(licences.isFinishing());
    }

    @Test
    public void bannersOpenTheirAddresses() {
        ViewGroup banners = menu.findViewById(R.id.section_marketing_banners);
        assertEquals(View.VISIBLE, banners.getVisibility());
        menu.findViewById(R.id.banner_radioplay).performClick();
        // Each banner starts a view intent whose data is its URL string resource.
        // getNextStartedActivity consumes each intent, so the second check sees the second
        // banner's intent.
        assertEquals(menu.getString(R.string.marketing_banner_url_radioplay), shadowOf(menu).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.banner_tonies_campaign).performClick();
        assertEquals(menu.getString(R.string.marketing_banner_url_campaign), shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void usageDialogAppearsAfterTheTimeoutAndOkRestartsTheTimer() throws Exception {
        // The real timeout is 15 minutes of wall-clock time; the timer is restarted with 300 ms.
        Field timeout = KinderApp.class.getDeclaredField("timeout");
        timeout.setAccessible(true);
        menuController.pause().stop();
        timeout.set(app, 300L);
        menuController.start().resume();
        // Resetting the dialog shadow drops earlier dialogs, so waitForDialog finds only a dialog
        // shown after this point.
        ShadowDialog.reset();

        Dialog usage = waitForDialog();
        assertNotNull(usage);
        // The banners in the dialog: with both enabled only the campaign banner shows.
        assertEquals(View.GONE, usage.findViewById(R.id.banner_radioplay).getVisibility());
        usage.findViewById(R.id.button_ok).performClick();
        assertFalse(usage.isShowing());
        ShadowDialog.reset();
        // Closed with the back key, the dialog comes again too.
        waitForDialog().cancel();
        ShadowDialog.reset();
        assertNotNull(waitForDialog());

        // A screen change within the app keeps the timer; leaving the app stops it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        ShadowDialog.reset();
        Intent licences = FragmentContainerActivity.createIntent(menu, ShowWebViewFragment.class.getName(), null);
        licences.putExtra(ShowWebViewFragment.EXTRA_URL, "file:///android_asset/licenses.html");
        ActivityController<FragmentContainerActivity> second = Robolectric.buildActivity(FragmentContainerActivity.class, licences).setup();
        // Stopping the menu while the licences activity is still started is a screen change inside
        // the app, so the dialog still appears.
        menuController.pause().stop();
        assertNotNull(waitForDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        ShadowDialog.reset();
        second.pause().stop();
        // With both activities stopped, no dialog appears within waitForDialog's 2.5 s, which is
        // well past the 300 ms timeout.
        assertNull(waitForDialog());

        // Back in the app: the timer fires between a pause and the next resume, with no screen to
        // show the dialog on, and keeps running for the next time.
        menuController.start().resume().pause();
        // Sleeping 400 ms, longer than the 300 ms timeout, lets the timer fire while the menu is
        // paused; idling then runs the work it posted.
        Thread.sleep(400);
        GameFlow.idle();
        menuController.resume();
        // The dialog is looked for only after the resume, when a screen is there to show it.
        assertNotNull(waitForDialog());
    }

    private static Dialog waitForDialog() throws InterruptedException {
        // Polls up to 50 times with a 50 ms sleep, about 2.5 s of wall-clock time. The main looper
        // is idled in each round so that work posted by the timer runs. A dialog counts only while
        // it is showing, and null means none appeared in time.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(50);
            GameFlow.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void ratingDialogShowsWhenAGameReturnsWithEnoughGoalsAndTime() {
        // Two goals with a rating time of 0 is enough for the dialog; the test for too few goals
        // shows that one goal, or a time one second ago, is not.
        app.setAppRatingGoals(2);
        app.setAppRatingTime(0L);
        Dialog rating = returnFromGame();
        assertNotNull(rating);

        rating.findViewById(R.id.button_like).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Liking opens a second dialog instead of going straight to the store.
        assertTrue(confirm != rating && confirm.isShowing());
        confirm.findViewById(R.id.button_store).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
        assertEquals(Integer.MIN_VALUE, app.getAppRatingGoals());
    }

    @Test
    public void notLikeWritesAMailAndCancelStoresZeroGoals() {
        app.setAppRatingGoals(3);
        app.setAppRatingTime(0L);
        returnFromGame().findViewById(R.id.button_notlike).performClick();
        Intent mail = shadowOf(menu).getNextStartedActivity();
        // Not liking opens a mailto URI with the configured address and subject.
        assertTrue(mail.getDataString().startsWith("mailto:" + menu.getString(R.string.apprating_email_address)));
        assertTrue(mail.getDataString().contains(menu.getString(R.string.apprating_email_subject)));

        app.setAppRatingGoals(2);
        app.setAppRatingTime(0L);
        long before = System.currentTimeMillis();
        // Cancel stores 0 goals and the current time. before is taken first, so the stored time
        // has a lower bound to check against.
        returnFromGame().findViewById(R.id.button_cancel).performClick();
        GameFlow.idle();
        assertEquals(0, app.getAppRatingGoals());
        assertTrue(app.getAppRatingTime() >= before);
    }

    @Test
    public void noRatingDialogWithTooFewGoalsOrTooEarly() {
        app.setAppRatingGoals(1);
        app.setAppRatingTime(0L);
        assertNull(returnFromGame());
        app.setAppRatingGoals(2);
        // The goal count alone is not enough: a rating time only one second ago also keeps the
        // dialog from showing.
        app.setAppRatingTime(System.currentTimeMillis() - 1000);
        assertNull(returnFromGame());
    }

    /**
     * Opens the first game from the menu and lets it return; the rating dialog if one shows.
     */
    private Dialog returnFromGame() {
        // Clearing the dialogs first means a non-null result is a dialog shown by this return.
        ShadowDialog.reset();
        ((ViewGroup) menu.findViewById(R.id.container_games)).getChildAt(0).performClick();
        Intent game = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameContainerActivity.class.getName(), game.getComponent().getClassName());
        // The result goes straight to the menu; the game activity itself is never built.
        shadowOf(menu).receiveResult(game, Activity.RESULT_OK, null);
        // Idling runs the result handling, which shows the rating dialog if one is due.
        GameFlow.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
