/*
 * Application object that owns the app's preference store, fonts, analytics switch and the app
 * usage timer. Lifecycle callbacks keep the resumed activity in mCurrentActivity. A foreground
 * listener starts the repeating timer while the app is in front and stops it otherwise. Each timer
 * run shows the usage dialog on that activity, and the dialog stops the timer until it is closed.
 * Games and rating values are read and written through the store inherited from BaseApplication.
 */
package de.drarilia.kinder.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.reflect.TypeToken;

import de.elvivio.app.ActivityStateChecker;
import de.elvivio.app.BaseApplication;
import de.elvivio.app.FontManager;
import de.elvivio.model.Defaulter;
import de.elvivio.task.SafeRunnable;
import de.elvivio.util.TimerHandler;
import de.drarilia.kinder.R;
import de.drarilia.kinder.model.Game;
import de.drarilia.kinder.model.GameDefinition;
import de.drarilia.kinder.widget.MarketingBannerHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds app preferences and analytics switches, and shows the usage dialog each time the app has
 * been in the foreground for the usage timeout.
 */
public class KinderApp extends BaseApplication {

    private static final String PREF_GA_TRACKING_ENABLED = "GA_tracking_enabled";
    private static final String PREF_APPRATING_GOALS = "AppRating_Goals";
    private static final String PREF_APPRATING_TIME = "AppRating_Time";
    private static final String PREF_KENNENLERN_DIALOG_WAS_SHOWN = "pref_kennenlern_dialog_was_shown";
    private static final String PREFS_STORE_NAME = "HiPPKinderApp";

    /**
     * 15 * 60 * 1000 = 900000 ms; onCreate replaces it with the countdown_millis_app_usage
     * resource.
     */
    private long timeout = 15 * 60 * 1000;
    private TimerHandler timer = null;
    /**
     * Set on resume and cleared on pause. It is null between a pause and the next resume, so a
     * timer run at that moment shows nothing.
     */
    private Activity mCurrentActivity = null;
    /**
     * True from the moment the usage dialog shows until it is closed; it keeps a foreground change
     * from restarting the timer meanwhile.
     */
    private boolean dialogIsVisible = false;

    public KinderApp() {
        super(PREFS_STORE_NAME);
    }

    public static KinderApp getInstance() {
        return (KinderApp) BaseApplication.getInstance();
    }

    private Runnable appUsage = new SafeRunnable() {

        @Override
        public void safeRun() {
            // Reads the activity at run time, so the dialog attaches to whichever activity is
            // resumed when the timer fires.
            showAppUsageDialog(mCurrentActivity);

        }
    };

    public void showAppUsageDialog(Context context) {
        // Without a resumed activity the timer keeps running, so the dialog comes on a later run.
        if (context == null) {
            return;
        }
        // Set before the dialog shows, so the foreground listener will not restart the timer while
        // the dialog is up.
        dialogIsVisible = true;
        // Stops the repeating timer so no further runs fire while this dialog is up.
        timer.stop();

        final Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_app_usage, null, false);
        view.findViewById(R.id.button_ok).setActivated(true);
        FontManager.getInstance().overrideFonts(context, view);
        MarketingBannerHandler.setupMarketingBannersInDialog(context, view);
        dialog = builder.setView(view).create();
        dialog.show();
        // The OK button, the back key or a touch outside closes the dialog and restarts the timer,
        // with the timeout as both delay and period.
        final View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // timer starten. kommt erst nach X minuten wieder.
                timer.start(appUsage, timeout, timeout);
                dialogIsVisible = false;
            }
        };
        view.findViewById(R.id.button_ok).setOnClickListener(l);
        dialog.setOnCancelListener(d -> l.onClick(null));

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before the timer can start, so every start uses the resource value.
        timeout = getResources().getInteger(R.integer.countdown_millis_app_usage);

        initFonts();

        // Applies the stored tracking switch at startup; with nothing stored, collection is on.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(isTrackingEnabled());
        // Created before the foreground listener is registered, since that listener and appUsage
        // call it.
        timer = new TimerHandler();

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;

            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only clears when the paused activity is the one stored, so a pause arriving
                // after another activity's resume keeps the newer one.
                if (activity.equals(mCurrentActivity)) {
                    mCurrentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

        });

        registerAppAlteringListener(new ActivityStateChecker.AppForegroundAlteringListener() {

            @Override
            public void onAppForegroundStateChanged(boolean foreground) {
                // In front with no dialog showing, the timer runs with the timeout as both first
                // delay and period. Going to the background, or coming to the front while the
                // dialog is still up, stops it; the dialog's OK restarts it.
                if (foreground && !dialogIsVisible) {
                    timer.start(appUsage, timeout, timeout);
                } else {
                    timer.stop();
                }
            }
        });
    }

    private String getComicFont() {
        // The listed language codes get Rubik-Medium; any other language, for example "de", gets
        // KRONIKA_.
        switch (Locale.getDefault().getLanguage()) {
            case "ro":
            case "sl":
            case "sk":
            case "hr":
            case "bs":
            case "pl":
            case "uk":
            case "sr":
            case "cs":
            case "mk":
            case "bg":
            case "ru":
                return "fonts/Rubik-Medium.ttf";
            default:
                return "fonts/KRONIKA_.ttf";
        }
    }

    private void initFonts() {
        registerFont("default", "fonts/Verdana.ttf");
        registerFont("comic", getComicFont());
        // Bold uses the same file as the regular comic font.
        registerFont("comicBold", getComicFont());
        registerFont("cronos", "fonts/Designosaur-Regular.otf");

    }

    private static void registerFont(String name, String resource) {
        // The same file is given for all four styles of the name.
        FontManager.getInstance().registerFont(name, resource, resource, resource, resource);
    }

    @SuppressWarnings("unchecked")
    public List<Game> getGames() {
        // The anonymous TypeToken subclass keeps the generic type List<Game> so the stored data
        // can be read back as that list type.
        Type gamesType = new TypeToken<List<Game>>() {
        }.getType();
        List<Game> games = loadData(Prefs.GAMES, gamesType);
        games = Defaulter.get(games, new ArrayList<Game>());

        // Pads the list with Game(0) until it has one entry per GameDefinition. For example, 3
        // stored entries and 5 definitions gives 2 new ones; a longer list is left as it is.
        while (games.size() < GameDefinition.values().length) {
            games.add(new Game(0));
        }

        // Writes the padded list back so the store matches what is returned.
        setGames(games);
        return games;
    }

    public void setGames(List<Game> games) {
        storeData(Prefs.GAMES, games);
    }

    public int getAppRatingGoals() {
        return this.loadValue(PREF_APPRATING_GOALS, 0);
    }

    public void setAppRatingGoals(int value) {
        this.storeValue(PREF_APPRATING_GOALS, value);
    }

    public long getAppRatingTime() {
        return this.loadValue(PREF_APPRATING_TIME, 0L);
    }

    public void setAppRatingTime(long value) {
        this.storeValue(PREF_APPRATING_TIME, value);
    }

    /**
     * Synchronized and skipped while tracking is off. The action becomes the event name and
     * category is always set. Label is added only when non-empty, and value only when non-null.
     */
    public synchronized void sendTrackingEvent(String category, String action, String label, Long value) {
        if (!isTrackingEnabled()) {
            return;
        }
        Bundle params = new Bundle();
        // category
        params.putString("category", category);
        // label
        if (!TextUtils.isEmpty(label)) {
            params.putString("label", label);
        }
        // value
        if (value != null) {
            params.putLong("value", value);
        }
        FirebaseAnalytics.getInstance(getInstance()).logEvent(action, params);
    }

    public void sendTrackingEvent(String category, String action, String label) {
        sendTrackingEvent(category, action, label, null);
    }

    public void sendTrackingEvent(String category, String action) {
        sendTrackingEvent(category, action, null, null);
    }

    public synchronized void sendTrackingScreen(final Activity activity, String screen) {
        if (!isTrackingEnabled()) {
            return;
        }
        FirebaseAnalytics.getInstance(getInstance()).setCurrentScreen(activity, screen, null);
    }

    public void setTrackingEnabled(boolean value) {
        this.storeValue(PREF_GA_TRACKING_ENABLED, value);
        // The switch is stored and applied at once, so it holds now and at the next start.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(value);
    }

    public boolean isTrackingEnabled() {
        return loadValue(PREF_GA_TRACKING_ENABLED, true);
    }

    public static void showUrlInExternalBrowser(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

}
