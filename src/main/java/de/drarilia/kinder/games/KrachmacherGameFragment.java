/*
 * Runs a rhythm game: after a three-two-one countdown it plays a melody on three drums, and the
 * player taps the drums back in order. A State value moves from AUDITION through
 * AUDITION_COUNTDOWN and AUDITIONING to PLAYING; setState switches containers and tint, then
 * starts that state's step, and onPause falls back to AUDITION. During the audition a
 * java.util.Timer fires beats on its own thread and posts view work to the main thread. Each tap
 * is checked against the next drum; a wrong one loses the round and restarts playing, the last
 * right one wins it.
 */
package de.drarilia.kinder.games;

import android.animation.ObjectAnimator;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.drarilia.kinder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class KrachmacherGameFragment extends LevelsAndRoundsPlus3GameFragment {
    /**
     * Seconds per melody step; the timer period becomes 400 ms and an 8-step melody runs its
     * progress bar for 3200 ms.
     */
    private static final double TIME_PER_BEAT = 0.4;
    /**
     * Slot of beat.wav in soundsIds, the tick played for each countdown number.
     */
    private static final int BEAT_SOUND_INDEX = 3;
    /**
     * The beat timer runs on its own thread, so its view updates go through this main-looper
     * handler.
     */
    private final Handler uiThread = new Handler(Looper.getMainLooper());
    /**
     * Next step of the melody: the timer advances it while auditioning, taps advance it while
     * playing, and both phases reset it to 0.
     */
    private int currentBeat = 0;
    private State state;
    private View gameView;

    private Timer beatTimer;
    private SoundPool soundPool;
    /**
     * Slots 0 to 2 hold the left, right and center drum sounds, slot 3 the beat; a tapped drum
     * number n uses slot n - 1.
     */
    private final int[] soundsIds = new int[4];
    /**
     * Last stream started per slot, 0 while none; playSound stops it before replaying the same
     * slot.
     */
    private final int[] streamIds = new int[4];

    private ImageView drumkitLeft;
    private ImageView drumkitRight;
    private ImageView drumkit;
    private ImageView drumCenterButton;
    private ProgressBar playingProgressBar;
    private TextView countdownLabel;

    private View playingContainer;
    private View startAuditionContainer;
    private View auditioningContainer;

    private View drumLeftButton;
    private View drumRightButton;

    /**
     * Indexed by level, then melody, then step; a step of 0 is a rest and 1, 2, 3 mean the left,
     * right and center drum, the same numbers the drum buttons pass to clickDrum. Every melody
     * starts with a drum, which checkPlayedCorrectly relies on because it reads step 0 without
     * skipping rests.
     */
    private static final int[][][] MELODIES_PER_LEVEL = {
            {
                    {1, 0, 1, 0, 2, 0, 2, 0},
                    {3, 0, 3, 0, 1, 1},
                    {2, 0, 2, 0, 1, 0, 1, 0},
                    {1, 2, 1, 2},
                    {2, 1, 2, 1},
                    {1, 0, 3, 3, 1, 0},
                    {2, 0, 3, 3, 2, 0}
            },
            {
                    {1, 0, 1, 0, 2, 2, 2, 0},
                    {2, 0, 2, 0, 1, 1, 1, 0},
                    {1, 2, 1, 2, 3, 0},
                    {2, 1, 2, 1, 3, 0},
                    {3, 0, 2, 1, 2, 1},
                    {3, 0, 3, 0, 1, 1, 1, 0}
            },
            {
                    {3, 0, 1, 0, 2, 0, 1, 0, 2, 0, 3, 0},
                    {1, 3, 0, 0, 1, 3, 0, 0, 2, 2},
                    {3, 0, 3, 0, 3, 3, 0, 0, 1, 0, 3, 0},
                    {3, 1, 3, 1, 3, 1},
                    {3, 1, 3, 1, 3, 2},
                    {3, 1, 3, 2, 3, 3},
            },
            {
                    {3, 0, 3, 0, 1, 1, 0, 0, 3, 0, 3, 0, 1, 1, 0, 0},
                    {1, 1, 2, 3, 1, 1, 2, 3},
                    {1, 0, 2, 2, 0, 0, 1, 0, 1, 0, 2, 2, 0, 0},
                    {1, 3, 0, 0, 1, 3, 0, 0, 1, 3, 2, 2},
                    {3, 1, 3, 1, 3, 1, 3, 1},
                    {3, 1, 3, 1, 3, 1, 3, 2},
                    {3, 1, 3, 2, 3, 3, 3, 3}
            },
            {
                    {2, 2, 3, 0, 3, 0, 2, 0, 2, 0, 1, 1, 1, 0},
                    {3, 0, 1, 0, 1, 0, 3, 0, 2, 0, 2, 0, 2, 1, 2, 1},
                    {3, 0, 1, 0, 2, 0, 3, 2, 3, 0, 3, 0, 1, 0, 2, 0},
                    {2, 0, 2, 0, 1, 1, 2, 2, 0, 2, 0, 1, 1},
                    {3, 1, 3, 1, 3, 1, 3, 1, 3, 1},
                    {3, 1, 3, 1, 3, 1, 3, 3, 1, 2},
                    {3, 1, 3, 2, 3, 3, 3, 3, 3, 2}
            }
    };

    private int[] melody;
    /**
     * Indices already played at this level, from getUsedFiles, plus the one just picked.
     */
    private ArrayList<Integer> usedIndices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SoundPool.Builder needs API 21; older devices use the constructor with the same eight
        // streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .build();
                soundPool = new SoundPool.Builder()
                        .setMaxStreams(8)
                        .setAudioAttributes(audioAttributes)
                        .build();
        } else {
            soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        }

        initSounds();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }


    @Override
    protected View createGameView() {
        gameView = wrappedInflater.inflate(R.layout.game_krachmacher, null, false);
        return gameView;
    }

    @Override
    protected void prepareAndStartGame() {
        melody = createMelody();

        startAuditionContainer = findViewById(R.id.container_startAudition);
        auditioningContainer = findViewById(R.id.container_auditioning);
        playingContainer = findViewById(R.id.container_playing);

        View startAuditionButton = findViewById(R.id.button_startAudition);
        View auditionAgainButton = findViewById(R.id.button_auditionAgain);

        drumLeftButton = findViewById(R.id.button_drumLeft);
        drumRightButton = findViewById(R.id.button_drumRight);
        drumCenterButton = findViewById(R.id.button_drumCenter);

        drumkit = findViewById(R.id.image_drumkit);
        drumkitLeft = findViewById(R.id.image_drumkit_left);
        drumkitRight = findViewById(R.id.image_drumkit_right);
        setDrumKeyFrame(-1);

        playingProgressBar = findViewById(R.id.progress_bar_auditioning);
        countdownLabel = findViewById(R.id.label_countdown);

        startAuditionButton.setOnClickListener(v -> setState(State.AUDITION_COUNTDOWN));
        auditionAgainButton.setOnClickListener(v -> setState(State.AUDITION_COUNTDOWN));

        drumLeftButton.setOnClickListener(v -> clickDrum(1));
        drumRightButton.setOnClickListener(v -> clickDrum(2));
        drumCenterButton.setOnClickListener(v -> clickDrum(3));

        countdownLabel.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // On the first call state is still null, so setState also applies the idle background and
        // dark tint.
        setState(State.AUDITION);
    }

    /**
     * A tap plays at once but is checked 200 ms later; the click lock drops any other tap in that
     * window, so two quick taps cannot both be counted.
     */
    private void clickDrum(int soundIndex) {
        if (getClickLock()) {
            return;
        }

        setClickLock(true);

        playDrum(soundIndex);
        uiThread.postDelayed(() -> {
            // A pause meanwhile has left PLAYING; the tap is then not checked.
            if (state == State.PLAYING) {
                checkPlayedCorrectly(soundIndex);
            }
            setClickLock(false);
        }, 200);
    }

    /**
     * The load order fixes the slot numbers used by playSound and the melodies; a missing asset
     * stops the fragment with a RuntimeException.
     */
    private void initSounds() {
        AssetManager assetManager = getContext().getAssets();
        String prefix = "krachmacher/krachmacher_sound_";
        try {
            soundsIds[0] = soundPool.load(assetManager.openFd(prefix + "left.wav"), 1);
            soundsIds[1] = soundPool.load(assetManager.openFd(prefix + "right.wav"), 1);
            soundsIds[2] = soundPool.load(assetManager.openFd(prefix + "center.wav"), 1);
            soundsIds[3] = soundPool.load(assetManager.openFd(prefix + "beat.wav"), 1);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks a melody of the current level not yet played: with 7 melodies and used files "0" and
     * "3", the candidates are 1, 2, 4, 5 and 6, shuffled, and the first is taken. Each used file
     * must be a decimal index as written by checkPlayedCorrectly.
     */
    private int[] createMelody() {
        int numMelodiesForLevel = MELODIES_PER_LEVEL[getLevel()].length;

        // Indices of the melodies of this level that have not been used yet
        List<Integer> availableIndices = new ArrayList<>();
        for (int i = 0; i < numMelodiesForLevel; i++) {
            availableIndices.add(i);
        }

        usedIndices = new ArrayList<>();
        var usedFiles = getUsedFiles();
        for (String usedFile: usedFiles) {
            int index = Integer.parseInt(usedFile);
            usedIndices.add(index);
        }
        availableIndices.removeAll(usedIndices);

        Collections.shuffle(availableIndices);
        int newIndex = availableIndices.get(0);
        // The chosen index is passed on as a used file when the round is won.
        usedIndices.add(newIndex);

        return MELODIES_PER_LEVEL[getLevel()][newIndex];
    }

    @Override
    public void onPause() {
        // Cancelling the timer keeps beats from playing while paused; returning to AUDITION makes
        // the pending callbacks of the countdown, audition and taps see another state and stop.
        super.onPause();
        stopTimers();
        setState(State.AUDITION);
    }

    private enum State {
        AUDITION, AUDITION_COUNTDOWN, AUDITIONING, PLAYING
    }

    private void setState(State newState) {
        // At most one container is visible; AUDITION_COUNTDOWN shows none of them, leaving room
        // for the countdown label.
        startAuditionContainer.setVisibility(newState == State.AUDITION ? View.VISIBLE : View.INVISIBLE);
        auditioningContainer.setVisibility(newState == State.AUDITIONING ? View.VISIBLE : View.INVISIBLE);
        playingContainer.setVisibility(newState == State.PLAYING ? View.VISIBLE : View.INVISIBLE);

        if (newState == State.AUDITIONING || newState == State.PLAYING) {
            gameView.setBackgroundResource(R.drawable.krachmacher_background_game_playing);
            drumkit.setColorFilter(Color.TRANSPARENT);
            drumCenterButton.setColorFilter(Color.TRANSPARENT);
        } else if (state == null || (state == State.AUDITIONING || state == State.PLAYING)) {
            // The idle look is set only when coming from no state or an active one, so switching
            // between AUDITION and AUDITION_COUNTDOWN leaves it untouched.
            gameView.setBackgroundResource(R.drawable.krachmacher_background_game_idle);
            drumkit.setColorFilter(getResources().getColor(R.color.dark_tint));
            drumCenterButton.setColorFilter(getResources().getColor(R.color.dark_tint));
        }

        // The new state is stored before its step starts, since the countdown and beat callbacks
        // compare against it.
        state = newState;

        // Every change disables the drums; only onStartPlaying enables them again.
        setDrumsUserInteractionEnabled(false);

        if (newState == State.AUDITION_COUNTDOWN) {
            onStartAuditionCountdown();
        } else if (newState == State.AUDITIONING) {
            onStartAuditioning();
        } else if (newState == State.PLAYING) {
            onStartPlaying();
        }
    }

    private void onStartAuditionCountdown() {
        // Shows 3, 2 and 1, each with a beat tick and an 800 ms animation, then starts the
        // audition.
        countDown(3, () -> setState(State.AUDITIONING));
    }

    private void onStartAuditioning() {
        playingProgressBar.setProgress(0);
        playingProgressBar.setMax(1000);

        currentBeat = 0;

        // Cancels a timer left from an earlier audition, so auditioning again does not run two
        // timers at once.
        stopTimers();
        beatTimer = new Timer();

        // The first beat fires at once, then every 400 ms; for 8 steps the ninth tick, at 3200 ms,
        // ends the audition as the progress bar fills.
        beatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onBeat();
            }
        }, 0, (long) (TIME_PER_BEAT * 1000));

        ObjectAnimator animator = ObjectAnimator.ofInt(playingProgressBar, "progress", 1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(melody.length * (long) (TIME_PER_BEAT * 1000));
        animator.start();
    }

    private void onStartPlaying() {
        currentBeat = 0;
        setDrumsUserInteractionEnabled(true);
    }

    private void countDown(int countdownFrom, Runnable andThen) {
        countdownLabel.setVisibility(View.VISIBLE);
        countingTo(1, countdownFrom, andThen);
    }

    /**
     * Counts down recursively from currentCount to finalCount; once currentCount drops below
     * finalCount the label hides and andThen runs.
     */
    private void countingTo(int finalCount, int currentCount, Runnable andThen) {
        if (currentCount < finalCount) {
            countdownLabel.setVisibility(View.INVISIBLE);
            andThen.run();
            return;
        }

        playSound(BEAT_SOUND_INDEX);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setDuration(800);
        animationSet.addAnimation(new AlphaAnimation(0, 1));
        animationSet.addAnimation(new ScaleAnimation(3, 1, 3, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f));

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                countdownLabel.setText(String.valueOf(currentCount));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The next number starts only after this animation ends, so the numbers never
                // overlap. A pause meanwhile has left the countdown, and it ends there.
                if (state == State.AUDITION_COUNTDOWN) {
                    countingTo(finalCount, currentCount - 1, andThen);
                } else {
                    countdownLabel.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        countdownLabel.startAnimation(animationSet);
    }

    private void onBeat() {
        // Runs on the timer thread: SoundPool plays from here directly, while the drum animation
        // is posted to the main thread.
        if (currentBeat < melody.length) {
            int toPlay = melody[currentBeat];
            if (toPlay > 0) {
                // Melody values 1 to 3 map to sound slots 0 to 2.
                playSound(toPlay - 1);
                uiThread.post(() -> animatePlayDrum(toPlay - 1));
            }
            currentBeat++;
        } else {
            stopTimers();
            // setState touches views, so it is posted to the main thread. A pause or a new
            // audition in between has left AUDITIONING, and then playing does not start.
            uiThread.post(() -> {
                if (state == State.AUDITIONING) {
                    setState(State.PLAYING);
                }
            });
        }
    }

    // The beat timer's thread calls this too.
    private synchronized void stopTimers() {
        if (beatTimer != null) {
            beatTimer.cancel();
            beatTimer = null;
        }
    }

    private void playDrum(int soundIndex) {
        animatePlayDrum(soundIndex - 1);
        playSound(soundIndex - 1);
    }

    private void playSound(int index) {
        // Only that slot's previous stream is stopped, so a fast repeat of one drum restarts it
        // while other drums ring on.
        int soundId = soundsIds[index];
        int currentStreamId = streamIds[index];

        if (currentStreamId != 0) {
            soundPool.stop(currentStreamId);
        }

        int newStreamId = soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
        streamIds[index] = newStreamId;
    }

    private void animatePlayDrum(int index) {
        // Indices 0 and 1 swap in the left or right kit image for 200 ms; index 2 pulses the
        // center button to 1.2 times its size and back, 400 ms in all.
        if (index < 2) {
            setDrumKeyFrame(index);
            uiThread.postDelayed(() -> setDrumKeyFrame(-1), 200);
        } else if (index == 2) {
            Animation animation = new ScaleAnimation(1, 1.2f, 1, 1.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new AnticipateInterpolator());
            animation.setDuration(200);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(1);

            drumCenterButton.startAnimation(animation);
        }
    }

    private void setDrumKeyFrame(int key) {
        // For keys -1, 0 and 1 exactly one of the three kit images shows; -1 is the resting kit.
        drumkitLeft.setVisibility(key == 0 ? View.VISIBLE : View.INVISIBLE);
        drumkitRight.setVisibility(key == 1 ? View.VISIBLE : View.INVISIBLE);
        drumkit.setVisibility(key == -1 ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Compares a tap with the melody and skips the rests after it: for {1, 0, 1, 0, 2, 0, 2, 0}
     * the taps are expected at steps 0, 2, 4 and 6, and after the last one currentBeat runs past
     * the trailing rest to 8, ending the melody.
     */
    private void checkPlayedCorrectly(int soundIndex) {
        if (currentBeat >= melody.length) {
            // Ignore illegal state
            return;
        }

        int correctSound = melody[currentBeat];
        currentBeat++;
        while (currentBeat < melody.length && melody[currentBeat] == 0) {
            currentBeat++;
        }

        if (soundIndex != correctSound) {
            // Restarting PLAYING resets currentBeat, so after a miss the player starts the melody
            // over.
            finishRound(false, null);
            setState(State.PLAYING);
        } else {
            if (currentBeat >= melody.length) {
                // The used indices go back as strings, which createMelody parses in the next round
                // to avoid repeating a melody.
                ArrayList<String> usedFiles = new ArrayList<>();
                for (Integer index: usedIndices) {
                    usedFiles.add(String.valueOf(index));
                }
                finishRound(true, usedFiles);
            }
        }
    }

    private void setDrumsUserInteractionEnabled(boolean enabled) {
        // Non-clickable views do not deliver their click listeners, so taps outside PLAYING are
        // ignored.
        drumCenterButton.setClickable(enabled);
        drumRightButton.setClickable(enabled);
        drumLeftButton.setClickable(enabled);
    }
}
