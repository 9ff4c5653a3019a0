/*
 * Runs a sound hide-and-seek round: a level-specific sound file is picked from the assets and kept
 * in the fragment arguments, and the start screen names the matching animal. Tapping the button
 * starts a countdown drawn on the ring indicator. After that, the sound plays at full music volume
 * and repeats on a timer at a level-dependent interval until the "found" tap stops playback and
 * finishes the round, with the file added to the used list. Pausing stops playback and sets a
 * flag, and resuming then replaces this fragment with a new one that gets the same arguments, so
 * the round restarts with the same sound.
 */
package de.drarilia.kinder.games;

import android.content.Context;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.elvivio.app.BaseApplication;
import de.elvivio.widget.RingIndicator;
import de.drarilia.kinder.R;
import de.drarilia.kinder.sound.FxPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TiereSuchenGameFragment extends LevelsAndRoundsGameFragment {

	private static final String ARG_SOUND_FILE_NAME = "string_soundFileName";
	private static final int ANIMATION_DURATION_MS = 300;
	/**
	 * Read once, when the class loads, through the application instance; the value is in
	 * milliseconds and is shown to the player in whole seconds.
	 */
	private static final int COUNTDOWN_MS = BaseApplication.getInstance().getResources().getInteger(R.integer.countdown_millis_tiereSuchen);
	/**
	 * Replay interval in milliseconds, indexed by getLevel(), so levels 0 to 4; for example, level
	 * 2 replays every 7000 ms.
	 */
	private static final int[] SOUND_FREQUENCIES = {5000, 6000, 7000, 8000, 9000};
	/**
	 * One name array per level, indexed by getLevel(); entry i belongs to the sound file ending in
	 * "0i.mp3".
	 */
	private static final int[] animalNamesResId = {R.array.tiere_suchen_animals_level1, R.array.tiere_suchen_animals_level2, R.array.tiere_suchen_animals_level3,
	R.array.tiere_suchen_animals_level4, R.array.tiere_suchen_animals_level5};

	private TextView tvTop;
	private TextView tvBottom;
	private TextView tvCenter;
	private TextView tvCountdown;
	private RingIndicator ring;
	private View button;
	private Timer timer;
	private FxPlayer fxPlayer;
	private String pickedSound;
	/**
	 * Set in onPause and consumed in onResume, so a round that was interrupted restarts from its
	 * start screen.
	 */
	private boolean shouldRestartRound;

	@Override
	protected View createGameView() {
		return wrappedInflater.inflate(R.layout.game_tiere_suchen, null, false);
	}

	@Override
	protected View createDecorationView() {
		View decoView = wrappedInflater.inflate(R.layout.game_tiere_suchen_decoration, null, false);
		decoView.findViewById(R.id.image_deco).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation shake = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f);
				shake.setDuration(200l);
				shake.setRepeatCount(5);
				shake.setRepeatMode(Animation.REVERSE);
				shake.setInterpolator(new AccelerateDecelerateInterpolator());
				v.startAnimation(shake);
			}
		});
		return decoView;
	}

	@Override
	protected void prepareAndStartGame() {
		tvTop = findViewById(R.id.tvTop);
		tvBottom = findViewById(R.id.tvBottom);
		tvCenter = findViewById(R.id.tvCenter);
		tvCountdown = findViewById(R.id.tvCountdown);
		ring = findViewById(R.id.ringIndicator);
		button = findViewById(R.id.button);
		fxPlayer = new FxPlayer(getContext());

		// The sound must be picked before initNewGame, because the animal name shown there comes
		// from the file name; the timer is created here and set to null again by stopPlayback.
		pickedSound = getPickedSound();
		timer = new Timer();

		initNewGame(getAnimalNameFromSoundFile(pickedSound));
	}

	private String getDeviceName() {
		return getResources().getString(R.string.tiere_suchen_device);
	}

	private void initNewGame(String animalName) {
		tvTop.setText(getString(R.string.tiere_suchen_start_hint_top, getDeviceName()));
		tvBottom.setText(getString(R.string.tiere_suchen_start_hint_bottom, getDeviceName()));
		tvCountdown.setVisibility(View.INVISIBLE);
		tvCenter.setVisibility(View.VISIBLE);
		tvCenter.setText(getString(R.string.tiere_suchen_start_button, animalName));
		tvCenter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tiere_suchen_ic_sound, 0, 0);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCountdown();
			}
		});
	}

	private void startCountdown() {
		tvTop.setText(R.string.tiere_suchen_countdown_hint_top);
		tvBottom.setVisibility(View.INVISIBLE);

		animatePopIn(tvCountdown);
		// Shows the full countdown in seconds before the first tick; for example, 10000 ms shows
		// "10".
		tvCountdown.setText(String.format(Locale.US, "%d", COUNTDOWN_MS / 1000));
		tvCountdown.setVisibility(View.VISIBLE);
		tvCenter.setVisibility(View.INVISIBLE);
		// Shrinking the button and removing its listener means the countdown cannot be started a
		// second time while it runs.
		button.animate().setInterpolator(new AccelerateInterpolator()).scaleX(0f).scaleY(0f).setDuration(ANIMATION_DURATION_MS).start();
		button.setOnClickListener(null);
		// A 1 ms tick interval asks for ticks as often as the timer can deliver them; progress and
		// text come from the remaining time, not from a count of ticks.
		new CountDownTimer(COUNTDOWN_MS, 1) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Maps elapsed time to 0..360 degrees; for example, with 10000 ms and 2500 ms
				// remaining, (10000-2500)*360/10000 = 270.
				ring.setProgress((COUNTDOWN_MS - millisUntilFinished) * 360f / (float) COUNTDOWN_MS);
				// Rounding up keeps the number from showing 0 while ticks arrive: 9200 ms
				// remaining shows 10, and 400 ms shows 1.
				tvCountdown.setText(String.format(Locale.US, "%d", (int)Math.ceil(millisUntilFinished / 1000f)));
			}

			@Override
			public void onFinish() {
				// The timer can fire after the fragment has left its activity, and then no UI work
				// or sound should start.
				if (getActivity() == null) return;

				// The last tick can arrive before the full angle is reached, so the ring is set to
				// its maximum explicitly.
				ring.setProgress(ring.getMaxProgress());
				ring.animate().setInterpolator(new AccelerateInterpolator()).alpha(0f).setDuration(ANIMATION_DURATION_MS).start();
				startSearch();
			}
		}.start();
	}

	private static void animatePopIn(View view) {
		view.setScaleX(0f);
		view.setScaleY(0f);
		view.animate().setInterpolator(new AccelerateInterpolator()).scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION_MS).start();
	}

	private void startSearch() {
		tvTop.setText(getString(R.string.tiere_suchen_found_hint_top, getDeviceName()));
		tvBottom.setVisibility(View.INVISIBLE);
		tvCountdown.setVisibility(View.INVISIBLE);
		tvCenter.setVisibility(View.VISIBLE);
		animatePopIn(tvCenter);
		tvCenter.setText(getString(R.string.tiere_suchen_found_button, getDeviceName()));
		tvCenter.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// On "found", playback stops first, then the used list gets the current file so later
		// picks skip it; removing the stored name makes the next fragment pick a fresh sound.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayback();
				ArrayList<String> usedFiles = new ArrayList<>();
				usedFiles.addAll(getUsedFiles());
				usedFiles.add(pickedSound);
				getArguments().remove(ARG_SOUND_FILE_NAME);
				finishRound(true, usedFiles);
			}
		});
		// Grows the button back from the zero scale it was given in startCountdown.
		button.animate().setInterpolator(new AccelerateInterpolator()).scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION_MS).start();

		playSound();
	}

	private void playSound() {
		// The timer is null after stopPlayback, for example after a pause during the countdown,
		// and then no sound starts.
		if (timer != null) {
			// max audio
			AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			// Sets the music stream to its maximum with flags 0, so no volume UI is requested.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					0);
			// Plays once right away; the task then replays the sound on the Timer's own thread,
			// with both the first delay and the period equal to the level's interval.
			fxPlayer.play(pickedSound);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					fxPlayer.play(pickedSound);
				}
			}, SOUND_FREQUENCIES[getLevel()], SOUND_FREQUENCIES[getLevel()]);
		}
	}

	private void restartRound() {
		// The new fragment gets this fragment's arguments, which still hold the picked file name,
		// so it shows the same animal.
		Fragment newGame = createNewGameFragment();
		newGame.setArguments(getArguments());
		if (getFragmentManager() != null) {
			// Allowing state loss lets the replace go through even when it runs after the state
			// has been saved; without a fragment manager nothing is replaced.
			getFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.content_frame, newGame)
					.commitAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (shouldRestartRound) {
			// Clearing the flag first means a single pause leads to only one restart.
			shouldRestartRound = false;
			restartRound();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot schedule again, so the round can only continue through the
		// restart that the flag triggers in onResume.
		stopPlayback();
		shouldRestartRound = true;
	}

	private void stopPlayback() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The player is stopped even when the timer was already cancelled, to end a sound that is
		// still playing.
		fxPlayer.stop();
	}

	private String getAnimalNameFromSoundFile(String soundFile) {
		String[] animalNames = getResources().getStringArray(animalNamesResId[getLevel()]);
		try {
			// Maps the suffixes 00 to 04 onto array indexes 0 to 4; any other suffix, or a level
			// array with fewer entries, returns "".
			if (soundFile.endsWith("00.mp3")) {
				return animalNames[0];
			} else if (soundFile.endsWith("01.mp3")) {
				return animalNames[1];
			} else if (soundFile.endsWith("02.mp3")) {
				return animalNames[2];
			} else if (soundFile.endsWith("03.mp3")) {
				return animalNames[3];
			} else if (soundFile.endsWith("04.mp3")) {
				return animalNames[4];
			}
		} catch (IndexOutOfBoundsException e) {
			// return ""
		}
		return "";
	}

	private String getPickedSound() {
		// Asset folders are numbered from 1 and levels from 0, so level 0 reads "tiereSuchen/1".
		String path = "tiereSuchen/" + (getLevel() + 1);
		try {
			String fileName = getArguments().getString(ARG_SOUND_FILE_NAME);
			// A stored name is reused, so a restarted fragment keeps the same sound; otherwise a
			// new file is picked at random from the files not yet used and stored.
			if (fileName == null) {
				List<String> soundFiles = new ArrayList<>();
				String[] files = getContext().getAssets().list(path);
				for (String file : files) {
					soundFiles.add(path + "/" + file);
				}
				// Used entries are stored with the same "tiereSuchen/<n>/" prefix, so they match
				// these paths exactly.
				soundFiles.removeAll(getUsedFiles());
				fileName = soundFiles.get(new Random().nextInt(soundFiles.size()) % soundFiles.size());
				getArguments().putString(ARG_SOUND_FILE_NAME, fileName);
			}
			return fileName;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns null only when the asset folder cannot be listed.
		return null;
	}
}
