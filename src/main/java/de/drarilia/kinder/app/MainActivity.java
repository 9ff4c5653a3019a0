/*
 * Builds the main menu screen. On a fresh start it overlays a splash fragment, picked by the
 * games_3plus_enabled flag. The splash reports back through OnSplashFinishedListener, and
 * onSplashFinished removes it. Creation also wires a scroll listener that shrinks and shifts the
 * header, inflates one themed button per enabled game and PixiDefinition entry, and hooks up the
 * information dialog. The header-animal rocking waits for the first global layout, because it
 * needs the view's measured width for its pivot. onStart sets whole sections visible or gone from
 * boolean resources, and onResume sends a start-page tracking screen.
 */
package de.drarilia.kinder.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import de.elvivio.app.AppFirstLevelActivity;
import de.elvivio.app.FontManager;
import de.elvivio.app.FragmentContainerActivity;
import de.elvivio.content.ContextHelper;
import de.drarilia.kinder.R;
import de.drarilia.kinder.model.GameDefinition;
import de.drarilia.kinder.model.PixiDefinition;
import de.drarilia.kinder.widget.MarketingBannerHandler;

/**
 * MainActivity displaying the main menu to the user.
 */
public class MainActivity extends AppFirstLevelActivity implements OnSplashFinishedListener {

    /**
     * Fraction by which the logo and app image shrink at full header offset, so their scale runs
     * from 1 down to 0.8.
     */
    private static final float LOGO_SCALE_FACTOR = 0.2f;
    /**
     * Only this share of the scroll distance past the threshold moves the header, so the header
     * slides slower than the content.
     */
    private static final float SCROLL_SCALE_FACTOR = 0.3f;
    /**
     * Scrolling up to 40% of the header height leaves the header alone; a 500 px header starts
     * moving only after 200 px.
     */
    private static final float THRESHOLD_FACTOR = 0.4f;
    /**
     * The rating dialog after a game needs at least this many goals, as returned by
     * getAppRatingGoals.
     */
    private static final int MIN_RATING_GOALS = 2;
    /**
     * Seven days in milliseconds (604,800,000). This is the minimum time since getAppRatingTime
     * before the rating dialog may show.
     */
    private static final long MIN_RATING_PERIOD = 7l * 24l * 60l * 60l * 1000l; // 7d

    public MainActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width is zero before the first layout pass, so the header-animal setup waits for it. The
        // listener removes itself so the setup runs only once.
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initHeaderAnimal();
            }
        });
        // A re-created activity gets its splash back from the fragment manager, if it still ran.
        if (savedInstanceState == null) {
            initSplashAnimation();
        }
        initHeaderAnimation();
        MarketingBannerHandler.setupMarketingBanners(this, getContentView().getRootView());
        initGames();
        initPixis();
        initFooter();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_main;
    }

    private void initSplashAnimation() {
        // The video splash is used when the 3+ games are enabled; otherwise the animated-leaves
        // splash is used.
        Fragment splashFragment = getResources().getBoolean(R.bool.games_3plus_enabled) ? new Splash3PlusFragment() : new SplashFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.splash_container, splashFragment).commit();
    }

    @Override
    public void onSplashFinished(Fragment activeFragment) {
        // Called from an animation end, which can come after the activity saved its state; a plain
        // commit would throw in that case.
        getSupportFragmentManager().beginTransaction().remove(activeFragment).commitAllowingStateLoss();
    }

    private void initHeaderAnimal() {
        View animal = findViewById(R.id.image_header_animal);
        animal.setScaleX(0.7f);
        animal.setScaleY(0.7f);
        // Pivot at the right edge keeps the 0.7-scaled animal anchored to the right, which is why
        // the measured width is needed.
        animal.setPivotX(animal.getWidth());
        // Rocks between 0° and -5° around a point 1.5 widths to the right and 0.2 heights down of
        // the view, reversing each second forever.
        Animation animation = new RotateAnimation(0, -5, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0.2f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animal.startAnimation(animation);
    }

    private void initHeaderAnimation() {
        final View header = findViewById(R.id.header);
        final View logo = findViewById(R.id.image_header_logo);
        final View headerApp = findViewById(R.id.image_header_app);
        final View headerAnimal = findViewById(R.id.image_header_animal);
        final NestedScrollView scrollView = findViewById(R.id.scroller);
        scrollView.scrollTo(0, 1);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            int height = header.getHeight();
            // Header not measured yet; with maxOffset 0, offset / maxOffset would be 0/0 and yield
            // a NaN scale.
            if (height == 0) {
                return;
            }
            float maxOffset = height / 2f;
            float threshold = height * THRESHOLD_FACTOR;
            // The offset is capped at half the header height. With height 500 (threshold 200) and
            // scrollY 600: (600 - 200) * 0.3 = 120, below the cap of 250.
            float offset = Math.min(maxOffset, Math.max(0, scrollY - threshold) * SCROLL_SCALE_FACTOR);

            // The header slides up by the offset, the logo is pushed down by three quarters of it,
            // and the animal is shifted up and to the right.
            header.setTranslationY(-offset);
            logo.setTranslationY(0.75f * offset);
            // Scale falls linearly to 0.8 at full offset; in the example, 1 - 0.2 * 120 / 250 =
            // 0.904.
            float scale = 1 - LOGO_SCALE_FACTOR * offset / maxOffset;
            logo.setScaleX(scale);
            logo.setScaleY(scale);
            headerAnimal.setTranslationY(-offset);
            headerAnimal.setTranslationX(1.35f * offset);

            // Cubing the remaining fraction makes the app image fade faster than it shrinks: 1 -
            // 120/250 = 0.52 gives an alpha of about 0.14.
            float a = 1 - offset / maxOffset;
            headerApp.setAlpha(a * a * a);
            headerApp.setScaleX(scale);
            headerApp.setScaleY(scale);
        });
    }

    /**
     * Fills two containers, first from valuesHippis and then from values3Plus. Each entry goes
     * through initGame, which skips disabled definitions.
     */
    private void initGames() {
        ViewGroup hippis = findViewById(R.id.container_games);
        for (GameDefinition game : GameDefinition.valuesHippis()) {
            initGame(game, hippis);
        }
        ViewGroup games3Plus = findViewById(R.id.container_games_3plus);
        for (GameDefinition game : GameDefinition.values3Plus()) {
            initGame(game, games3Plus);
        }
    }

    private void initGame(GameDefinition definition, ViewGroup container) {
        // A disabled definition gets no button at all, not a hidden one.
        if (!definition.isEnabled(getResources()))
            return;
        View view = inflateGameButton(definition.themeResId, container);
        // Starts the game with a result callback. After it returns, the rating dialog shows only
        // when both the goal count and the time since getAppRatingTime reach their minimums.
        view.setOnClickListener(v -> GameContainerActivity.startGame(this, (requestCode, resultCode, data) -> {
            KinderApp app = KinderApp.getInstance();
            long currentTimeMillis = System.currentTimeMillis();
            if (app.getAppRatingGoals() >= MIN_RATING_GOALS && currentTimeMillis - app.getAppRatingTime() >= MIN_RATING_PERIOD) {
                AppRating.showRateAppDialog(getContext());
            }
        }, getContext(), definition));
        container.addView(view);
    }

    private void initPixis() {
        ViewGroup container = findViewById(R.id.container_pixi);
        for (PixiDefinition definition : PixiDefinition.values()) {
            if (!definition.isEnabled(getResources()))
                continue;
            View view = inflateGameButton(definition.themeResId, container);
            view.setOnClickListener(v -> GameContainerActivity.startPixi(getContext(), definition, getString(R.string.pixi_title)));
            container.addView(view);
        }
    }

    private View inflateGameButton(int themeResId, ViewGroup container) {
        Context context = new ContextThemeWrapper(getContext(), themeResId);
        int layoutResId = ContextHelper.resolveAttributeResourceId(context, R.attr.gameOverviewButtonLayout);
        // The layout comes from the gameOverviewButtonLayout attribute of each definition's theme,
        // so each entry can use its own layout. The button is not attached, so the caller adds it
        // after setting the click listener.
        return LayoutInflater.from(context).inflate(layoutResId, container, false);
    }

    private void initFooter() {
        findViewById(R.id.button_link_information).setOnClickListener(v -> showFooterDialog());
    }

    private void showFooterDialog() {
        Context context = getContext();
        // Without a context no dialog can be built, so the click does nothing.
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Inflated with a null parent because the dialog provides the container through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_information, null, false);
        FontManager.getInstance().overrideFonts(context, view);
        Dialog dialog = builder
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> dialog1.dismiss())
                .setTitle(R.string.home_textlink_information)
                .setView(view)
                .create();
        CompoundButton switchView = view.findViewById(R.id.switch_ga);
        // The switch starts at the current tracking setting. Its change listener is attached only
        // further down, so this initial setChecked does not call setTrackingEnabled.
        switchView.setChecked(KinderApp.getInstance().isTrackingEnabled());
        // Privacy and imprint links open in an external browser and close the dialog; the
        // acknowledgements link leaves the dialog open.
        view.findViewById(R.id.button_link_privacy).setOnClickListener(v -> {
            KinderApp.showUrlInExternalBrowser(this, getString(R.string.home_url_privacy));
            dialog.dismiss();
        });
        view.findViewById(R.id.button_link_imprint).setOnClickListener(v -> {
            KinderApp.showUrlInExternalBrowser(this, getString(R.string.home_url_imprint));
            dialog.dismiss();
        });
        view.findViewById(R.id.button_link_acknowledgements).setOnClickListener(v -> {
            // Opens the bundled licenses HTML asset in a ShowWebViewFragment, passing the fragment
            // class name, the title and the asset URL as extras to FragmentContainerActivity.
            Intent intent = new Intent(context, FragmentContainerActivity.class);
            intent.putExtra(FragmentContainerActivity.EXTRA_FRAGMENT_CLASSNAME, ShowWebViewFragment.class.getName());
            intent.putExtra(EXTRA_TITLE, getString(R.string.home_textlink_acknowledgements));
            intent.putExtra(ShowWebViewFragment.EXTRA_URL, "file:///android_asset/licenses.html");
            startActivity(intent);
        });
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> KinderApp.getInstance().setTrackingEnabled(isChecked));
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Section visibility comes from boolean resources and is applied on every start,
        // separately from the per-definition isEnabled checks.
        boolean showPixiBooks = getResources().getBoolean(R.bool.pixi_books_enabled);
        findViewById(R.id.section_pixi).setVisibility(showPixiBooks ? View.VISIBLE : View.GONE);

        boolean showGames3plus = getResources().getBoolean(R.bool.games_3plus_enabled);
        findViewById(R.id.section_3plus).setVisibility(showGames3plus ? View.VISIBLE : View.GONE);

        boolean showGamesOld = getResources().getBoolean(R.bool.games_old_enabled);
        findViewById(R.id.section_oldGames).setVisibility(showGamesOld ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on each resume, including returns from a game or from the acknowledgements screen.
        KinderApp.getInstance().sendTrackingScreen(this, TrackingIds.START_PAGE);
    }

}
