/*
 * Hosts a single fragment, chosen through the launching intent, inside R.id.content_frame. The
 * createIntent variants put either the fragment Class, as a serializable extra, or its class name,
 * as a string, into the caller's arguments Bundle, and that whole bundle becomes the intent
 * extras. onCreate reuses a fragment the manager restored after recreation. Otherwise it
 * instantiates the class, hands it all intent extras as arguments and commits it, and finishes the
 * activity on any of the caught failures.
 */
package de.elvivio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.elvivio.application.R;

public class FragmentContainerActivity extends AppSecondLevelActivity {

    public final static String EXTRA_FRAGMENT_CLASS = "ser_fragmentClass";
    @Deprecated
    public final static String EXTRA_FRAGMENT_CLASSNAME = "string_fragmentClassName";

    Fragment mFragment;

    public static Intent createIntent(Context context, String fragmentClassName, Bundle arguments) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        // The caller's Bundle is changed in place, and the class extra travels with it into the
        // fragment's arguments.
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString(EXTRA_FRAGMENT_CLASSNAME, fragmentClassName);
        intent.putExtras(arguments);
        return intent;
    }

    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClass, Bundle arguments) {
        return createIntent(context, FragmentContainerActivity.class, fragmentClass, arguments);
    }

    /**
     * activityClass allows launching a subclass, which reads the same EXTRA_FRAGMENT_CLASS key in
     * this onCreate.
     */
    public static Intent createIntent(Context context, Class<? extends FragmentContainerActivity> activityClass, Class<? extends Fragment> fragmentClass, Bundle arguments) {
        Intent intent = new Intent(context, activityClass);
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putSerializable(EXTRA_FRAGMENT_CLASS, fragmentClass);
        intent.putExtras(arguments);
        return intent;
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the manager has restored the fragment with its state.
        mFragment = fragmentManager.findFragmentById(R.id.content_frame);
        // Returning keeps the restored fragment and its state instead of replacing it with a fresh
        // instance.
        if (mFragment != null) {
            return;
        }

        try {
            Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra(EXTRA_FRAGMENT_CLASS);
            // The serialized Class takes precedence; the deprecated name extra is read only when
            // the Class extra is absent.
            if (fragmentClass == null) {
                fragmentClass = Class.forName(getIntent().getStringExtra(EXTRA_FRAGMENT_CLASSNAME));
            }
            // Needs an accessible no-argument constructor; otherwise an InstantiationException or
            // IllegalAccessException is thrown, and a class that is not a Fragment raises
            // ClassCastException, all of which finish the activity.
            mFragment = (Fragment) fragmentClass.newInstance();
            // The fragment receives every extra, including the class extra, so keys such as
            // BaseFragment.FRAGMENT_TITLE can be passed through createIntent.
            mFragment.setArguments(getIntent().getExtras());

            fragmentManager.beginTransaction().replace(R.id.content_frame, mFragment).commit();
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException | NullPointerException e) {
            e.printStackTrace();
            // Nothing to show: the screen closes rather than staying empty.
            finish();
        }
    }

    /**
     * @return the contained fragment
     */
    public Fragment getContainedFragment() {
        // Null until onCreate finds or creates the fragment, and it stays null if creation failed.
        return mFragment;
    }

}
