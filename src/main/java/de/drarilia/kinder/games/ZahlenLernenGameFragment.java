/*
 * Runs a counting round: a target number is drawn from the current level's range of five, and five
 * buttons are labeled with the consecutive numbers of that range. Rows are filled with exactly
 * that many image cards, each placed at a random position. The first button tap sets the shared
 * click lock and finishes the round, with success only when the tapped number equals the number of
 * cards.
 */
package de.drarilia.kinder.games;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvivio.widget.ImageViewLoader;
import de.drarilia.kinder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZahlenLernenGameFragment extends LevelsAndRoundsGameFragment {

	private static final ImageView.ScaleType[] scaleTypes = {ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END};
	private boolean isButtonClickable = getClickLock();
	private List<String> imagePaths;

	@Override
	protected View createGameView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.game_zahlen_lernen, null, false);
	}

	@Override
	protected void prepareAndStartGame() {
		// Each level covers five numbers: level 0 gives buttons 1..5, level 1 gives 6..10.
		final int buttonOffset = getLevel() * 5;
		// Target is in buttonOffset+1..buttonOffset+5; for example, level 1 with nextInt returning
		// 3 gives 9.
		final int number = rand.nextInt(5) + buttonOffset + 1;
		// For 9 this gives minRows 2, maxRows 3 and maxColumns 5, so 15 slots; for every target
		// from 1 to 25, maxRows*maxColumns exceeds the target, so the placement loop below always
		// finds a free slot.
		final int minRows = number / 5 + 1;
		final int maxRows = 1 + minRows;
		final int maxColumns = 2 + number / 3;
		imagePaths = buildImagesList(getLevel());
		ViewGroup buttonGroup = findViewById(R.id.container_buttons);
		// The button container must have five children; every TextView directly inside a button
		// gets that button's number.
		for (int i = 0; i < 5; i++) {
			final int buttonNumber = buttonOffset + i + 1;
			ViewGroup button = (ViewGroup) buttonGroup.getChildAt(i);
			for (int j = 0; j < button.getChildCount(); j++) {
				View view = button.getChildAt(j);
				if (view instanceof TextView) {
					((TextView) view).setText(String.valueOf(buttonNumber));
				}
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shared lock lets only the first tap finish the round, so repeated taps
					// have no effect.
					if (!getClickLock()) {
						setClickLock(true);
						finishRound(buttonNumber == number, null);
					}
				}
			});
		}

		ViewGroup rows = findViewById(R.id.container_rows);
		// The minRows rows are added up front with equal weight; more rows are added later only if
		// a random pick needs them.
		for (int i = 0; i < minRows; i++) {
			rows.addView(createCardRow(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}

		for (int i = 0; i < number; i++) {
			boolean addedImage = false;
			do {
				// The picked row can be past the existing rows, so rows are appended until that
				// index exists; the row count therefore never exceeds maxRows.
				int selectedRow = rand.nextInt(maxRows);
				while (selectedRow >= rows.getChildCount()) {
					rows.addView(createCardRow(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
				}
				LinearLayout row = (LinearLayout) rows.getChildAt(selectedRow);
				// A full row is skipped and the do-while draws another random row.
				if (row.getChildCount() < maxColumns) {
					row.addView(createCardView(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					addedImage = true;
				}
			} while (!addedImage);
		}
	}

	private View createCardRow() {
		return wrappedInflater.inflate(R.layout.game_zahlen_lernen_row, null, false);
	}

	private List<String> buildImagesList(int level) {
		String path = "zahlenLernen/" + (level + 1);

		try {
			String[] imageFilenames = getContext().getAssets().list(path);
			List<String> imagePaths = new ArrayList<>();
			for (String fileName : imageFilenames) {
				imagePaths.add(path + "/" + fileName);
			}
			Collections.shuffle(imagePaths, rand);
			return imagePaths;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private View createCardView() {
		int level = getLevel();
		// Images come only from the first upperBound shuffled paths: levels 0 and 1 use a single
		// image, level 2 uses two, and so on.
		int upperBound = level > 0 ? level : 1;

		View cardView = wrappedInflater.inflate(R.layout.game_zahlen_lernen_card, null, false);
		ImageView imageView = cardView.findViewById(R.id.image_card);
		// A random scale type makes the images sit at the start, center or end of their cards.
		imageView.setScaleType(scaleTypes[rand.nextInt(scaleTypes.length)]);
		new ImageViewLoader(this, imageView,
				imagePaths.get(rand.nextInt(upperBound)), getContext()).setAnimated(false).load();

		return cardView;
	}
}
