/*
 * Wires up and shows or hides the two marketing banners inside a section of a given view, on a
 * screen or in a dialog. Each banner opens its own URL string resource in an external browser when
 * tapped. Which banners appear is decided by boolean resources, with two extra dialog rules: in
 * landscape nothing is touched at all, and the radioplay banner gives way to the tonies banner
 * when both are enabled.
 */
package de.drarilia.kinder.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.drarilia.kinder.R;
import de.drarilia.kinder.app.KinderApp;

public class MarketingBannerHandler {

    public static void setupMarketingBanners(Context context, View v) {
        init(context, v, false);
    }

    public static void setupMarketingBannersInDialog(Context context, View v) {
        init(context, v, true);
    }

    private static void init(final Context context, View v, boolean inDialog) {
        LinearLayout section = v.findViewById(R.id.section_marketing_banners);
        // A view without the banner section is skipped, as is a dialog not in portrait; in both
        // cases no listener or visibility is changed.
        if (section == null || !assertPortraitModeIfDialog(context, inDialog)) {
            return;
        }

        ImageView radioPlayBanner = section.findViewById(R.id.banner_radioplay);
        ImageView toniesBanner = section.findViewById(R.id.banner_tonies_campaign);

        radioPlayBanner.setOnClickListener((v2) ->
                KinderApp.showUrlInExternalBrowser(context, context.getString(R.string.marketing_banner_url_radioplay)));
        toniesBanner.setOnClickListener((v2) ->
                KinderApp.showUrlInExternalBrowser(context, context.getString(R.string.marketing_banner_url_campaign)));

        // The whole section is hidden only when neither banner is shown, so it takes no space when
        // empty.
        section.setVisibility(isToniesBannerEnabled(context) || isRadioPlayBannerEnabled(context, inDialog) ? View.VISIBLE : View.GONE);
        radioPlayBanner.setVisibility(isRadioPlayBannerEnabled(context, inDialog) ? View.VISIBLE : View.GONE);
        toniesBanner.setVisibility(isToniesBannerEnabled(context) ? View.VISIBLE : View.GONE);
    }

    private static boolean isToniesBannerEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.marketing_banner_tonies_enabled);
    }

    private static boolean isRadioPlayBannerEnabled(Context context, boolean inDialog) {
        return context.getResources().getBoolean(R.bool.marketing_banner_radioplay_enabled)
                && !(inDialog && isToniesBannerEnabled(context));
    }

    private static boolean assertPortraitModeIfDialog(Context context, boolean inDialog) {
        return !inDialog || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
