/*
 * Plays a video splash over the menu, then fades the whole splash out. A still image covers the
 * video until the player is prepared, then fades away. When playback completes, the splash view
 * fades over 500 ms. The host activity, cast to OnSplashFinishedListener, is then told to remove
 * this fragment. Resume, pause and destroy are forwarded to the video view so playback follows the
 * fragment lifecycle.
 */
package de.drarilia.kinder.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.app.FontManager;
import de.elvivio.widget.TextureVideoView;
import de.drarilia.kinder.R;

public class Splash3PlusFragment extends Fragment {

    private TextureVideoView videoView;
    /* package */ ImageView videoImage;
    private View splash;

    private Handler uiThread = new Handler(Looper.getMainLooper());

    public Splash3PlusFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash_3plus, container, false);
        FontManager.getInstance().overrideFonts(getContext(), view);
        splash = view.findViewById(R.id.splash);
        videoView = view.findViewById(R.id.video);
        videoImage = view.findViewById(R.id.videoImage);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoView.setVideoResource(R.raw.splash);
        videoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
        // Once the player is prepared, the cover image holds for 300 ms, fades over 100 ms, and is
        // then made invisible so it stops drawing. fillBefore keeps it opaque during the offset.
        videoView.setOnPreparedListener(player -> {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(100); // set duration
            animation.setStartOffset(300);
            animation.setFillBefore(true);
            animation.setFillAfter(true);
            animation.setAnimationListener(new AnimationFinishListener() {
                @Override
                public void onAnimationEnd(Animation _animation) {
                    videoImage.setVisibility(View.INVISIBLE);
                }
            });
            videoImage.startAnimation(animation);
        });
        videoView.setOnCompletionListener(player -> {
            splash.startAnimation(createFadeOutAnimation(0, () -> {
                // getActivity returns null once the fragment is detached, in which case no
                // listener is notified.
                OnSplashFinishedListener listener = (OnSplashFinishedListener) getActivity();
                if (listener != null) listener.onSplashFinished(Splash3PlusFragment.this);
            }));
        });
        videoView.play();
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView.reset();
    }

    /**
     * Builds a fade from opaque to transparent over 500 ms after startOffset. fillAfter keeps the
     * view transparent afterwards, and andThen runs when the fade ends. The only caller passes an
     * offset of 0.
     */
    private static Animation createFadeOutAnimation(int startOffset, Runnable andThen) {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500); // set duration
        animation.setStartOffset(startOffset);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new AnimationFinishListener() {
            @Override
            public void onAnimationEnd(Animation _animation) {
                andThen.run();
            }
        });
        return animation;
    }

}
