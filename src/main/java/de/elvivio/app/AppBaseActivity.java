/*
 * Builds each screen from a subclass's layout and wires it to shared helpers. FontManager is
 * applied to the inflated content once creation is done. Results of activities and permission
 * requests flow back through SparseArrays keyed by request code to the callback stored when the
 * request was made. Each callback is removed before it runs, so it fires at most once. Back
 * presses pass through a stack of interceptors before the default handling.
 */
package de.elvivio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity: sets its content from {@link #getContentLayoutResId()}, its title from the
 * "string_title" extra, asks its {@link BackInterceptor}s first on back, and hands activity and
 * permission results to the callback kept for their request code.
 */
public abstract class AppBaseActivity extends AppCompatActivity implements ActivityStarter {

    public static final String EXTRA_TITLE = "string_title";

    /**
     * Asked on back before the activity; returns true when it handled the back press.
     */
    public interface BackInterceptor {
        boolean onBackPressed();
    }

    /**
     * Holds pending result callbacks by request code. Putting a second callback under the same
     * code replaces the first, so only the later one is called.
     */
    private final SparseArray<OnActivityResultCallback> resultCallbacks = new SparseArray<>();
    private final SparseArray<OnRequestPermissionResultCallback> permissionCallbacks = new SparseArray<>();
    /**
     * Kept in registration order; onBackPressed walks it from the end.
     */
    private final List<BackInterceptor> backInterceptors = new ArrayList<>();
    private View contentView;
    private CharSequence subtitle;
    /**
     * When false, finish() suppresses the closing transition.
     */
    private boolean useDefaultAnimation = true;

    protected abstract int getContentLayoutResId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so that onPostCreate can hand this same view tree to FontManager and
        // getContentView can return it.
        contentView = getLayoutInflater().inflate(getContentLayoutResId(), null, false);
        setContentView(contentView);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has finished, so the content view exists, including any views a
        // subclass added in its own onCreate.
        FontManager.getInstance().overrideFonts(this, contentView);
    }

    public View getContentView() {
        return contentView;
    }

    public Context getContext() {
        return this;
    }

    public void setUseDefaultAnimation(boolean useDefaultAnimation) {
        this.useDefaultAnimation = useDefaultAnimation;
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must follow finish() to replace the closing animation; 0, 0
        // means no animation.
        if (!useDefaultAnimation) {
            overridePendingTransition(0, 0);
        }
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    public void setBackInterceptor(BackInterceptor interceptor) {
        // Duplicate registrations are ignored, so each interceptor is asked at most once per back
        // press.
        if (!backInterceptors.contains(interceptor)) {
            backInterceptors.add(interceptor);
        }
    }

    public void detachBackInterceptor(BackInterceptor interceptor) {
        backInterceptors.remove(interceptor);
    }

    @Override
    public void onBackPressed() {
        // The latest interceptor is asked first.
        for (int i = backInterceptors.size() - 1; i >= 0; i--) {
            // The first interceptor that returns true stops both the walk and the default back
            // handling. If none is registered or none handles it, the activity's own back runs.
            if (backInterceptors.get(i).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void startActivityForResultWithCallback(OnActivityResultCallback callback, Intent intent, int requestCode) {
        // Stored before the start, so the callback is already in place when the result arrives.
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnActivityResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            // Removed before the call, so a callback that starts a new request under the same code
            // keeps its new registration.
            resultCallbacks.remove(requestCode);
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void requestPermissionWithCallback(OnRequestPermissionResultCallback callback, String[] params, int requestCode) {
        permissionCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(this, params, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        OnRequestPermissionResultCallback callback = permissionCallbacks.get(requestCode);
        if (callback != null) {
            permissionCallbacks.remove(requestCode);
            callback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public int checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission);
    }

    @Override
    public boolean isPermissionDeclinedPermanently(String permission) {
        // shouldShowRequestPermissionRationale is false both after a permanent denial and before
        // the first request. This method therefore also returns true for a permission that was
        // never asked.
        return !ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    @Override
    public void forceApplicationClose(int exitCode) {
        // finishAffinity also closes the activities below this one in the task. System.exit then
        // ends the process with exitCode.
        finishAffinity();
        System.exit(exitCode);
    }
}
