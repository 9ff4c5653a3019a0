/*
 * Swaps in its own layouts for every result dialog and adds a badge to the level-finished and
 * game-finished dialogs. Both use one private builder: a finished level shows the badge at the
 * current level index, while game completion uses index 4 and hides the next-level button.
 * failAndRestartRound lets subclasses record a wrong answer and rebuild the same round with the
 * used-file list cleared, without going through finishRound.
 */
package de.drarilia.kinder.games;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.elvivio.app.FontManager;
import de.elvivio.content.ContextHelper;
import de.drarilia.kinder.R;

import java.util.ArrayList;

public abstract class LevelsAndRoundsPlus3GameFragment extends LevelsAndRoundsGameFragment
{
	/**
	 * Tracks the wrong answer itself rather than through finishRound, so callers must not also
	 * call finishRound for the same answer.
	 */
	protected final void failAndRestartRound()
	{
		Context context = getContext();
		if (context == null)
		{
			return;
		}

		trackAnswer(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_game_3plus_round_failed, null, false);
		FontManager.getInstance().overrideFonts(context, layout);
		final Dialog dialog = builder.setView(layout).create();
		dialog.setOnDismissListener(dialogInterface -> setClickLock(false));

		layout.findViewById(R.id.button_ok).setOnClickListener(v -> {
			dialog.dismiss();
			// Dismissing first releases the lock, then the same level and round are rebuilt with
			// null used files, which clears the list.
			restartGame(getLevel(), getRound(), null);
		});

		dialog.show();
	}

	@Override
	protected void showRoundFailedDialog()
	{
		// The round stays as it is after dismissal; only the click lock is released.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_game_3plus_round_failed, null, false);
		FontManager.getInstance().overrideFonts(getContext(), layout);
		final Dialog dialog = builder.setView(layout).create();
		dialog.setOnDismissListener(dialogInterface -> setClickLock(false));

		layout.findViewById(R.id.button_ok).setOnClickListener(v -> dialog.dismiss());

		dialog.show();
	}

	@Override
	protected void showRoundSuccessDialog(ArrayList<String> usedFiles)
	{
		Context context = getContext();
		if (context == null)
		{
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_game_3plus_round_finished, null, false);
		FontManager.getInstance().overrideFonts(context, layout);
		final Dialog dialog = builder.setView(layout).create();
		dialog.setOnDismissListener(dialogInterface -> {
			setClickLock(false);
			goToNextRound(usedFiles);
		});

		layout.findViewById(R.id.button_ok).setOnClickListener(v -> dialog.dismiss());

		dialog.show();
	}

	@Override
	protected void showLevelDialog()
	{
		showLevelDialog(getLevel(), false);
	}

	@Override
	protected void showGameDialog()
	{
		// Index 4 is used for the badge name and image, so both themed arrays need at least five
		// entries.
		showLevelDialog(4, true);
	}

	private void showLevelDialog(int level, boolean gameComplete)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_FullScreen_Dialog);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_game_3plus_level_finished, null, false);
		FontManager.getInstance().overrideFonts(getContext(), view);

		final TextView okButton = view.findViewById(R.id.button_ok);
		TextView backButton = view.findViewById(R.id.button_back);
		TextView badgeName = view.findViewById(R.id.text_badge_name);
		ImageView badgeImage = view.findViewById(R.id.image_badge);
		TextView headline = view.findViewById(R.id.text_headline);

		if (!gameComplete)
		{
			// For level 0 the button shows 2 and the headline shows 1.
			okButton.setText(getString(R.string.game_next_level_button_text, level + 2));
			headline.setText(getString(R.string.game_plus3_level_success_title, level + 1));
		}
		else
		{
			okButton.setVisibility(View.GONE);
			headline.setText(R.string.game_plus3_game_success_title);
			// With the next-level button hidden, the back button takes the themed button
			// background and white text.
			backButton.setTextColor(getResources().getColor(R.color.white_normal));
			backButton.setBackgroundResource(ContextHelper.resolveAttributeResourceId(getContext(), R.attr.buttonBackground));
		}
		int badgeNamesId = ContextHelper.resolveAttributeResourceId(getContext(), R.attr.badgeNames);
		// Both badge arrays are resolved through theme attributes and indexed by level, which must
		// lie within each array.
		badgeName.setText(getResources().getStringArray(badgeNamesId)[level]);

		int badgeImagesId = ContextHelper.resolveAttributeResourceId(getContext(), R.attr.badgeImages);
		TypedArray badgeImages = getResources().obtainTypedArray(badgeImagesId);
		int imageResId = badgeImages.getResourceId(level, 0);
		// The TypedArray is recycled once the resource id has been read; the id stays valid
		// afterwards.
		badgeImages.recycle();
		badgeImage.setImageResource(imageResId);

		final Dialog dialog = builder.setView(view).create();

		okButton.setOnClickListener(v -> {
			dialog.dismiss();
			goToNextLevel();
		});
		backButton.setOnClickListener(v -> {
			dialog.dismiss();
			returnToMainMenu();
		});
		// Any dismissal releases the lock, including the one made by the buttons before they
		// navigate.
		dialog.setOnDismissListener(dialogInterface -> setClickLock(false));
		// Cancelling, such as with the back key, also leaves for the main menu.
		dialog.setOnCancelListener(dialogInterface -> returnToMainMenu());
		dialog.show();
	}
}
