/*
 * Builds intents that open a fragment class inside a FragmentContainerActivity subclass. The
 * intent is either started directly from the stored context or routed through an ActivityStarter,
 * so that the result reaches a callback. Both paths share createIntent, which puts the title under
 * the extra that AppBaseActivity reads in onCreate.
 */
package de.elvivio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Opens a fragment as the content of its own {@link FragmentContainerActivity}.
 */
public class FragmentUtil {

    private final Context context;

    public FragmentUtil(Context context) {
        this.context = context;
    }

    public void startFragmentAsActivity(Class<? extends Fragment> fragmentClass, Class<? extends FragmentContainerActivity> activityClass,
                                        CharSequence title, Bundle arguments) {
        context.startActivity(createIntent(fragmentClass, activityClass, title, arguments));
    }

    public void startFragmentAsActivityForResult(ActivityStarter starter, ActivityStarter.OnActivityResultCallback callback,
                                                 Class<? extends Fragment> fragmentClass, Class<? extends FragmentContainerActivity> activityClass,
                                                 int requestCode, Bundle arguments) {
        // The title is always null here, so no EXTRA_TITLE goes on a screen opened for a result.
        starter.startActivityForResultWithCallback(callback, createIntent(fragmentClass, activityClass, null, arguments), requestCode);
    }

    private Intent createIntent(Class<? extends Fragment> fragmentClass, Class<? extends FragmentContainerActivity> activityClass,
                                CharSequence title, Bundle arguments) {
        Intent intent = FragmentContainerActivity.createIntent(context, activityClass, fragmentClass, arguments);
        // A null title adds no extra. Otherwise toString is needed because the activity reads the
        // extra back with getStringExtra.
        if (title != null) {
            intent.putExtra(AppBaseActivity.EXTRA_TITLE, title.toString());
        }
        return intent;
    }
}
