/*
 * Supplies a fragment base that keeps its own title and subtitle, pushes them to the host activity
 * on resume, and forwards permission requests, activity launches and forced closing to a host that
 * implements ActivityStarter. Title and subtitle are first read from the activity in onAttach. In
 * onViewCreated they are replaced by the FRAGMENT_TITLE and FRAGMENT_SUBTITLE arguments when those
 * are present. Async tasks given to observeTask are collected in a list that onDetach cancels. The
 * fragment registers itself as the back interceptor of an AppBaseActivity host on attach and
 * removes itself on detach. An onPostResume hook runs 600 ms after each resume.
 */
package de.elvivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

public class BaseFragment extends Fragment implements ActivityStarter, AsyncTaskObserver, AppBaseActivity.BackInterceptor {

    public static final String FRAGMENT_TITLE = "fragment_title";
    public static final String FRAGMENT_SUBTITLE = "fragment_subtitle";

    private CharSequence mTitle = null;
    private CharSequence mSubtitle = null;
    /**
     * Starts null; each observeTask call hands the current list to TaskObserverUtil and replaces
     * this field with the returned list.
     */
    private List<AsyncTask> mTaskList = null;

    public BaseFragment() {
        super();
        // Keeps the instance across configuration changes, so the stored title, subtitle and task
        // list survive when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an AppBaseActivity takes a back interceptor and supplies a subtitle; with any other
        // host mSubtitle keeps its previous value, while the title is always read from the
        // activity.
        if (activity instanceof AppBaseActivity) {
            AppBaseActivity appActivity = (AppBaseActivity) activity;
            appActivity.setBackInterceptor(this);
            this.mSubtitle = appActivity.getSubtitle();
        }
        this.mTitle = activity.getTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // Arguments override the values read in onAttach; a missing key yields null and leaves
            // the earlier value in place.
            CharSequence title = getArguments().getString(FRAGMENT_TITLE);
            if (title != null) {
                this.mTitle = title;
            }
            CharSequence subtitle = getArguments().getString(FRAGMENT_SUBTITLE);
            if (subtitle != null) {
                this.mSubtitle = subtitle;
            }
        }
        // Applies FontManager's mapped typefaces to every TextView in the new view tree; nothing
        // changes while FontManager is disabled.
        this.overrideFonts(this.getContext(), this.getView());
    }

    public void overrideFonts(Context context, View v) {
        FontManager.getInstance().overrideFonts(context, v);
    }

    public void setTitle(CharSequence title) {
        this.mTitle = title;
        Activity activity = getActivity();
        // The title is stored even when it is not applied, so a later refreshTitle or onResume
        // pushes it once the fragment is added; a null title is stored but never sent to the
        // activity.
        if (activity != null && title != null) {
            if (isAdded()) {
                activity.setTitle(title);
            }
        }
    }

    public void refreshTitle() {
        setTitle(getTitle());
    }

    public CharSequence getSubtitle() {
        return this.mSubtitle;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.mSubtitle = subtitle;
        Activity activity = getActivity();
        // Same rule as setTitle, except that the subtitle is applied only when the host is an
        // AppBaseActivity.
        if (activity instanceof AppBaseActivity && subtitle != null) {
            if (isAdded()) {
                ((AppBaseActivity) activity).setSubtitle(subtitle);
            }
        }
    }

    public void refreshSubtitle() {
        setSubtitle(getSubtitle());
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Counts as visible only when the menu is shown and the fragment is resumed, the same test
        // as isVisibleToUser; for example, setMenuVisibility(true) before resume reports false.
        onUserVisibilityChanged(menuVisible && isResumed());
    }

    public boolean isVisibleToUser() {
        return isMenuVisible() && isResumed();
    }

    public void onUserVisibilityChanged(boolean isUserVisible) {
        // event hook for visibility change
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        CharSequence title = getTitle();
        if (title != null) {
            activity.setTitle(title);
        }
        CharSequence subtitle = getSubtitle();
        if (activity instanceof AppBaseActivity) {
            ((AppBaseActivity) activity).setSubtitle(subtitle);
        }
        // Reports menu visibility alone, without the isResumed check used in setMenuVisibility.
        this.onUserVisibilityChanged(this.isMenuVisible());
        // delay hook for fragment resume
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseFragment.this.onPostResume();
            }
        }, 600);
    }

    /**
     * Can be overridden by child classes to initialize objects after all views were set correctly.<br />
     * This is the delayed alternative to {@link #onResume()}.
     */
    public void onPostResume() {
    }

    public final CharSequence getTitle() {
        return this.mTitle;
    }

    @Override
    public void requestPermissionWithCallback(OnRequestPermissionResultCallback callback, String[] params, int requestCode) {
        Activity activity = getActivity();
        if (activity instanceof ActivityStarter) {
            ((ActivityStarter) activity).requestPermissionWithCallback(callback, params, requestCode);
        }
    }

    @Override
    public void startActivityForResultWithCallback(OnActivityResultCallback callback, Intent intent, int requestCode) {
        Activity activity = getActivity();
        if (activity instanceof ActivityStarter) {
            ((ActivityStarter) activity).startActivityForResultWithCallback(callback, intent, requestCode);
        }
    }

    @Override
    public int checkPermission(String permission) {
        Activity activity = getActivity();
        if (activity instanceof ActivityStarter) {
            return ((ActivityStarter) activity).checkPermission(permission);
        }
        // Without an ActivityStarter host the fragment checks the permission against getContext,
        // which resolves to the host activity.
        return ContextCompat.checkSelfPermission(getContext(), permission);
    }

    @Override
    public boolean isPermissionDeclinedPermanently(String permission) {
        // A permission that has never been requested also has no rationale to show, so it is
        // reported here as declined permanently as well.
        return !shouldShowRequestPermissionRationale(permission);
    }

    @Override
    public Context getContext() {
        // Returns the host activity instead of the fragment's own context, so this is null
        // whenever getActivity is null.
        return getActivity();
    }

    @Override
    public void forceApplicationClose(int exitCode) {
        Activity activity = getActivity();
        if (activity instanceof ActivityStarter) {
            ((ActivityStarter) activity).forceApplicationClose(exitCode);
        }
    }

    @Override
    public void observeTask(AsyncTask task) {
        this.mTaskList = TaskObserverUtil.observeTask(this.mTaskList, task);
    }

    @Override
    public boolean onBackPressed() {
        // by default no back interception
        return false;
    }

    @Override
    public void onDetach() {
        // cancel all tasks related to this fragment
        TaskObserverUtil.cancelTasks(this.mTaskList);

        // Only an AppBaseActivity received the interceptor in onAttach, so only that host is asked
        // to drop it.
        if (getActivity() instanceof AppBaseActivity) {
            ((AppBaseActivity) getActivity()).detachBackInterceptor(this);
        }
        super.onDetach();
    }

    public void invalidateOptionsMenu() {
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    public AsyncTaskObserver getTaskObserver() {
        return this;
    }

    public <T extends View> T findViewById(int id) {
        View view = getView();
        if (view != null) {
            // Searches only this fragment's own view tree and returns null while there is no
            // fragment view.
            return view.findViewById(id);
        }
        return null;
    }
}
