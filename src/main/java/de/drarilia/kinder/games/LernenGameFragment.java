/*
 * A four-card listening game: setup takes four image/sound pairs from the subclass and picks one
 * whose sound is not yet among the used files. It then shows all four images disabled under a
 * half-transparent white filter. Pressing the button plays the picked sound, raising a muted music
 * stream first, and enables the cards. Tapping a card locks clicks, stops playback and passes the
 * base class the result plus the used-file list extended by the picked sound. The picked pair is
 * held in usedImageSoundPair, which both listeners read.
 */
package de.drarilia.kinder.games;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.elvivio.widget.ImageViewLoader;
import de.drarilia.kinder.R;
import de.drarilia.kinder.sound.FxPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;

public abstract class LernenGameFragment extends LevelsAndRoundsGameFragment
{
	private static final String TAG = "Lernen";
	/**
	 * Applied only when the music stream is at zero; with a maximum of 15 steps this sets round(15
	 * * 0.6) = 9.
	 */
	private static final int PERCENT_VOLUME = 60;

	private Timer timer;
	private FxPlayer fxPlayer;

	protected ImageSoundPair usedImageSoundPair;
	/**
	 * Filled in layout order, and matched index by index with the pair list in fillCards.
	 */
	private List<View> cards = new ArrayList<>();

	@Override
	protected View createGameView()
	{
		return wrappedInflater.inflate(R.layout.game_lernen, null, false);
	}

	@Override
	protected void prepareAndStartGame()
	{
		// Set up vars
		cards.add(findViewById(R.id.card0));
		cards.add(findViewById(R.id.card1));
		cards.add(findViewById(R.id.card2));
		cards.add(findViewById(R.id.card3));
		timer = new Timer();

		final List<ImageSoundPair> imageSoundPairs = pickImageSoundPairs();
		// Any count other than four stops setup before cards are filled or the button is wired, so
		// fxPlayer stays null.
		if (imageSoundPairs.size() != cards.size())
		{
			return;
		}

		// Must be picked before the cards are wired, because their click listeners compare against
		// this field.
		usedImageSoundPair = pickUsedImageSoundPair(imageSoundPairs);
		fillCards(imageSoundPairs);

		fxPlayer = new FxPlayer(getContext());

		// Set up listeners
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Raise the volume if the music stream is muted
				final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				int streamType = AudioManager.STREAM_MUSIC;
				if (audioManager.getStreamVolume(streamType) == 0)
				{
					audioManager.setStreamVolume(streamType, Math.round(audioManager.getStreamMaxVolume(streamType) * (PERCENT_VOLUME / 100f)), 0);
				}

				// Play the sound of the picked pair
				try
				{
					fxPlayer.play(getSoundFd(usedImageSoundPair.soundFileName));
				}
				catch (IOException e)
				{
					Log.e(TAG, "error loading track " + usedImageSoundPair.soundFileName);
				}
				// Cards become tappable only after the button is pressed, even when loading the
				// sound threw.
				activateCards();
			}
		});
	}

	private void activateCards()
	{
		for (View card : cards)
		{
			card.setEnabled(true);
			((ImageView) card.findViewById(R.id.image_card)).setColorFilter(Color.argb(0, 0, 0, 0));
		}
	}


	private ImageSoundPair pickUsedImageSoundPair(List<ImageSoundPair> imageSoundPairs)
	{
		List<ImageSoundPair> availablePairs = new ArrayList<>();

		for (ImageSoundPair pair : imageSoundPairs)
		{
			if (!getUsedFiles().contains(pair.soundFileName))
			{
				availablePairs.add(pair);
			}
		}

		Random rnd = new Random();
		// nextInt throws IllegalArgumentException when every pair's sound is already used, since
		// the bound is then zero.
		return availablePairs.get(rnd.nextInt(availablePairs.size()));
	}

	private void fillCards(List<ImageSoundPair> imageSoundPairs)
	{
		for (int n = 0; n < cards.size(); n++)
		{
			final View card = cards.get(n);

			final ImageSoundPair imageSoundPair = imageSoundPairs.get(n);
			ImageView imageView = card.findViewById(R.id.image_card);
			// Alpha 127 white veils the image until activateCards clears it.
			imageView.setColorFilter(Color.argb(127, 255, 255, 255));
			new ImageViewLoader(this, imageView, imageSoundPair.imageFileName, getContext())
					   .setAnimated(false)
					   .load();
			card.setEnabled(false);
			// The tag carries the pair so the shared listener can compare the tapped card with the
			// picked pair.
			card.setTag(imageSoundPair);
			card.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The lock keeps a second tap from finishing the round twice; the base class
					// dialogs release it when dismissed.
					if (!getClickLock())
					{
						setClickLock(true);
						stopPlayback();

						// A new list is built so the picked sound is added without altering what
						// getUsedFiles returned.
						ArrayList<String> usedFiles = new ArrayList<String>(getUsedFiles());
						usedFiles.add(usedImageSoundPair.soundFileName);
						finishRound(usedImageSoundPair.equals(view.getTag()), usedFiles);
					}
				}
			});
		}
	}

	protected abstract List<ImageSoundPair> pickImageSoundPairs();

	private void stopPlayback()
	{
		// Stop background track playback
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		// fxPlayer is not created when setup returned early.
		if (fxPlayer != null)
		{
			fxPlayer.stop();
		}
	}

	/**
	 * Stops sound when the fragment leaves the foreground, not only when a card is tapped.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		stopPlayback();
	}

	protected abstract AssetFileDescriptor getSoundFd(String soundFileName) throws IOException;

	/**
	 * Two pairs are equal when both file names match, with nulls compared null-safely; this is
	 * what decides a correct answer in the card listener.
	 */
	protected class ImageSoundPair
	{
		String imageFileName;
		String soundFileName;

		ImageSoundPair(String imageFileName, String soundFileName)
		{
			this.imageFileName = imageFileName;
			this.soundFileName = soundFileName;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			ImageSoundPair that = (ImageSoundPair) o;

			if (imageFileName != null ? !imageFileName.equals(that.imageFileName) : that.imageFileName != null)
				return false;
			return soundFileName != null ? soundFileName.equals(that.soundFileName) : that.soundFileName == null;

		}

		@Override
		public int hashCode()
		{
			int result = imageFileName != null ? imageFileName.hashCode() : 0;
			result = 31 * result + (soundFileName != null ? soundFileName.hashCode() : 0);
			return result;
		}
	}
}
