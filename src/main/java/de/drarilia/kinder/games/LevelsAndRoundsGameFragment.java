/*
 * Base for games split into levels of rounds, where the current position lives only in fragment
 * arguments. Every round or level change copies the argument bundle into a new fragment and swaps
 * it into the content frame. finishRound tracks the answer and then shows one of four dialogs:
 * retry, next round, next level or game finished. Finishing a level's last round also raises the
 * stored unlocked level. Subclasses set a click lock when an answer is tapped, and these dialogs
 * release it. Level and round read from the arguments wrap modulo the level count and
 * getNumberOfRounds.
 */
package de.drarilia.kinder.games;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.elvivio.app.FontManager;
import de.elvivio.model.Defaulter;
import de.elvivio.view.ViewUtils;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.KinderApp;
import de.drarilia.kinder.app.TrackingIds;
import de.drarilia.kinder.model.Game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class LevelsAndRoundsGameFragment extends GameFragment implements GameController
{
	/**
	 * Holds the sound files used in earlier rounds of the current level; goToNextLevel passes
	 * null, so a new level starts with an empty list.
	 */
	public static final String ARG_GAME_USED_FILES = "arg_game_used_files";

	private static final int NUMBER_OF_ROUNDS = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View superView = super.onCreateView(inflater, container, savedInstanceState);

		// Update rounds indicators
		ViewUtils.runOnChildViews(findViewById(R.id.container_rounds), new ViewUtils.ViewRunnable()
		{
			@Override
			public void run(View view, Object... objects)
			{
				if (view instanceof TextView)
				{
					// An indicator is selected when its index among its siblings equals the round,
					// so round 1 selects the second child.
					view.setSelected(((ViewGroup) view.getParent()).indexOfChild(view) == getRound());
				}
			}
		});

		// Display rounds indicators
		findViewById(R.id.container_bottom).setVisibility(getNumberOfRounds() > 1 ? View.VISIBLE : View.GONE);

		// Display level indicator
		((TextView) findViewById(R.id.text_levelNumber)).setText(String.valueOf(getLevel() + 1));
		// INVISIBLE rather than GONE keeps the level container's space in the layout.
		boolean hideLvl = getArguments().getInt(ARG_LEVELS) <= 1;
		findViewById(R.id.container_level).setVisibility(hideLvl ? View.INVISIBLE : View.VISIBLE);

		return superView;
	}

	public final void finishRound(boolean success, ArrayList<String> usedFiles)
	{
		// The answer is tracked before any dialog, for both right and wrong answers.
		trackAnswer(success);

		if (!success)
		{
			showRoundFailedDialog();
		}
		else
		{
			finishedRoundSuccessfully(usedFiles);
		}

	}

	protected final void trackAnswer(boolean success)
	{
		String label = TrackingIds.getIdForGame(getClass());
		String action = success ? TrackingIds.ANSWER_CORRECT : TrackingIds.ANSWER_WRONG;

		KinderApp.getInstance().sendTrackingEvent(TrackingIds.CATEGORY_ANSWER, action, label, (long) getLevel() + 1);
	}

	private void finishedRoundSuccessfully(ArrayList<String> usedFiles)
	{
		// True only on the level's last round: with three rounds, round 2 gives 2 + 1 >= 3.
		boolean roundFinished = getRound() + 1 >= getNumberOfRounds();
		if (!roundFinished)
		{
			showRoundSuccessDialog(usedFiles);
		}
		else
		{
			// With three levels, only level 2 gives 2 + 1 >= 3 and leads to the game-finished
			// dialog.
			boolean levelFinished = getLevel() + 1 >= getArguments().getInt(ARG_LEVELS);

			// Unlock next level if needed
			int unlockedLevel = getLevel() + 1;
			// The stored level only grows: finishing level 0 stores 1 when 0 was stored, while
			// replaying a lower level writes nothing.
			if (unlockedLevel > getGame().getLevel())
			{
				List<Game> games = KinderApp.getInstance().getGames();
				games.get(getArguments().getInt(ARG_GAME_INDEX)).setLevel(unlockedLevel);
				KinderApp.getInstance().setGames(games);
			}

			if (!levelFinished)
			{
				showLevelDialog();
			}
			else
			{
				//send game finished tracking screen
				KinderApp app = KinderApp.getInstance();
				if (getActivity() != null)
				{
					app.sendTrackingScreen(getActivity(), TrackingIds.getIdForGameFinished(getClass()));
				}

				//increase app rating goals
				app.setAppRatingGoals(app.getAppRatingGoals() + 1);
				showGameDialog();
			}
		}



	}
	protected void showRoundFailedDialog()
	{
		Context context = getContext();
		if (context == null)
		{
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_game_round_failed, null, false);
		FontManager.getInstance().overrideFonts(context, layout);
		final Dialog dialog = builder.setView(layout).create();
		// Dismissing only releases the lock; the round and its cards stay, so the child can answer
		// again.
		dialog.setOnDismissListener(dialogInterface -> setClickLock(false));

		layout.findViewById(R.id.button_ok).setOnClickListener(v -> dialog.dismiss());

		dialog.show();
	}

	protected void showRoundSuccessDialog(ArrayList<String> usedFiles)
	{
		Context context = getContext();
		if (context == null)
		{
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_game_round_finished, null, false);
		FontManager.getInstance().overrideFonts(context, layout);
		final Dialog dialog = builder.setView(layout).create();
		// Advancing happens on dismiss, so both the OK button and any other dismissal move to the
		// next round.
		dialog.setOnDismissListener(dialogInterface -> {
			setClickLock(false);
			goToNextRound(usedFiles);
		});

		layout.findViewById(R.id.button_ok).setOnClickListener(v -> dialog.dismiss());

		dialog.show();
	}

	protected void showLevelDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_FullScreen_Dialog);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_game_level_finished, null, false);
		FontManager.getInstance().overrideFonts(getContext(), view);
		final TextView okButton = view.findViewById(R.id.button_ok);
		TextView backButton = view.findViewById(R.id.button_back);
		// The button shows the next level as a 1-based number: finishing level 0 shows 2.
		okButton.setText(getString(R.string.game_next_level_button_text, getLevel() + 2));
		final Dialog dialog = builder.setView(view).create();

		okButton.setOnClickListener(v -> {
			setClickLock(false);
			dialog.dismiss();
			goToNextLevel();
		});
		backButton.setOnClickListener(v -> {
			setClickLock(false);
			dialog.dismiss();
			returnToMainMenu();
		});
		// This dialog has no dismiss listener, so the buttons release the lock themselves, and
		// cancelling leaves for the main menu.
		dialog.setOnCancelListener(dialogInterface -> returnToMainMenu());
		dialog.show();
	}

	protected void showGameDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_FullScreen_Dialog);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_game_finished, null, false);
		FontManager.getInstance().overrideFonts(getContext(), view);
		final Dialog dialog = builder.setView(view).create();
		dialog.setOnDismissListener(dialogInterface -> {
			setClickLock(false);
			returnToMainMenu();
		});

		view.findViewById(R.id.button_ok).setOnClickListener(v -> dialog.dismiss());

		dialog.show();
	}

	protected final void goToNextRound(ArrayList<String> usedFiles)
	{
		restartGame(getLevel(), getRound() + 1, usedFiles);
	}

	protected final void goToNextLevel()
	{
		// A new level restarts at round 0 with no used files.
		restartGame(getLevel() + 1, 0, null);
	}

	protected final void returnToMainMenu()
	{
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}

		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

	/**
	 * All current arguments are copied, and then round, level and used files are overwritten.
	 * commitAllowingStateLoss lets the swap run even after the state has been saved. Without a
	 * fragment manager nothing changes.
	 */
	protected final void restartGame(int level, int round, ArrayList<String> usedFiles)
	{
		Bundle bundle = new Bundle();
		bundle.putAll(getArguments());
		bundle.putStringArrayList(ARG_GAME_USED_FILES, usedFiles);
		bundle.putInt(ARG_GAME_ROUND, round);
		bundle.putInt(ARG_GAME_LEVEL, level);

		Fragment fragment = createNewGameFragment();
		fragment.setArguments(bundle);
		if (getFragmentManager() == null)
		{
			return;
		}

		getFragmentManager().beginTransaction()
								.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
								.replace(R.id.content_frame, fragment)
								.commitAllowingStateLoss();
	}

	protected int getLevel()
	{
		// This wraps modulo the level count, so level 3 of 3 becomes 0. ARG_LEVELS must be at
		// least 1.
		return getArguments().getInt(ARG_GAME_LEVEL) % getArguments().getInt(ARG_LEVELS);
	}

	protected int getRound()
	{
		// Wraps like getLevel, so a round argument of 3 with three rounds reads as 0.
		return getArguments().getInt(ARG_GAME_ROUND) % getNumberOfRounds();
	}

	@Override
	public Game getGame()
	{
		return KinderApp.getInstance().getGames().get(getArguments().getInt(ARG_GAME_INDEX));
	}

	protected Collection<String> getUsedFiles()
	{
		// A missing list yields a fresh empty list, so callers never see null.
		return Defaulter.get(getArguments().getStringArrayList(ARG_GAME_USED_FILES), new ArrayList<String>());
	}

	/**
	 * Subclasses may override this; returning 1 or less hides the round indicators in
	 * onCreateView.
	 */
	protected int getNumberOfRounds()
	{
		return NUMBER_OF_ROUNDS;
	}
}
