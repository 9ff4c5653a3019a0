/*
 * Loads a level-dependent image from the assets, cuts it into an equal square grid of 2 to 4 tiles
 * per side, and keeps a colour and a grayscale bitmap of each tile. The grayscale tiles fill a
 * grid of tappable views, and one colour tile at a time is shown in imageTile, in an order taken
 * from the shuffled tileIndexes list. A tap on the matching grid cell hides it and calls
 * nextPiece; a wrong tap shows that cell's marker for 500 ms. A click lock is shared by every
 * cell: it is set on each accepted tap and released either by nextPiece's finally block or when
 * the marker is hidden again. Once the last piece is matched, the grid fades out and the round
 * finishes with the image added to the used files.
 */
package de.drarilia.kinder.games;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.graphics.MetricUtils;
import de.elvivio.task.SafeRunnable;
import de.elvivio.widget.ImageViewLoader;
import de.drarilia.kinder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PuzzleGameFragment extends LevelsAndRoundsGameFragment {


	private static final int MAX_ROWS = 5, MAX_COLS = 5;
	/**
	 * Each per-level array has five entries, so getLevel() must lie in 0..4; level 0 gives a 2x2
	 * grid and level 4 a 4x4 grid.
	 */
	private static final int[] Tiles = { 2, 3, 3, 4, 4 };
	private static final int[] MaskResIds = { R.drawable.puzzle_mask_r4,
			R.drawable.puzzle_mask_r3, R.drawable.puzzle_mask_r3,
			R.drawable.puzzle_mask_r2, R.drawable.puzzle_mask_r2 };
	private static final int[] MarkerResIds = { R.drawable.puzzle_marker_r4,
			R.drawable.puzzle_marker_r3, R.drawable.puzzle_marker_r3,
			R.drawable.puzzle_marker_r2, R.drawable.puzzle_marker_r2 };
	private static final int[] Paddings = {32, 24, 24, 16, 16};

	private ImageView imagePuzzle;
	private View puzzleMask;
	private ImageView imageTile;
	private View tileMask;
	private String imageFileName;
	/**
	 * Both arrays are indexed [column][row]; only the top-left getCols() x getRows() cells are
	 * filled for the current level.
	 */
	private Bitmap[][] grayScaleBitmaps = new Bitmap[MAX_COLS][MAX_ROWS];
	private Bitmap[][] colorBitmaps = new Bitmap[MAX_COLS][MAX_ROWS];
	private ImageView[][] imageTiles;
	private List<Integer> tileIndexes = new ArrayList<Integer>();
	/**
	 * Starts at -1 because nextPiece pre-increments it, so the first piece shown is
	 * tileIndexes.get(0).
	 */
	private int currentPieceNumber = -1;

	public PuzzleGameFragment() {
		imageTiles = new ImageView[MAX_COLS][MAX_ROWS];
	}

	@Override
	protected View createGameView() {
		return LayoutInflater.from(getContext()).inflate(R.layout.game_puzzle, null, false);
	}

	private int getRows() {
		return Tiles[getLevel()];
	}

	private int getCols() {
		return Tiles[getLevel()];
	}

	@Override
	protected void prepareAndStartGame() {

		imagePuzzle = findViewById(R.id.image_puzzle);
		puzzleMask = findViewById(R.id.puzzle_mask);
		imageTile = findViewById(R.id.image_tile);
		tileMask = findViewById(R.id.tile_mask);
		View container_top = findViewById(R.id.container_top);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container_top
				.getLayoutParams();
		// The top container's layout weight equals the row count, which scales its share of the
		// screen with the grid size, e.g. weight 3 on level 1.
		layoutParams.weight = getRows();
		container_top.setLayoutParams(layoutParams);

		int padding = MetricUtils.dpToPx(Paddings[getLevel()]);
		container_top.setPadding(padding, 0, padding, 0);

		imageFileName = getImageFileName(getLevel());

		puzzleMask.setBackgroundResource(MaskResIds[getLevel()]);

		tileMask.setBackgroundResource(MaskResIds[getLevel()]);

		new ImageViewLoader(this, imagePuzzle, imageFileName, getContext()) {

			@Override
			public void onImageLoaded(Object value, boolean cached,
					boolean moreImagesToLoad) {

				super.onImageLoaded(value, cached, moreImagesToLoad);

				Bitmap bitmap = (Bitmap) value;

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				// Integer division drops the remainder: a 1000 px wide image split into 3 columns
				// gives 333 px pieces, and the last pixel column is not used.
				int pieceWidth = width / getCols();
				int pieceHeight = height / getRows();

				for (int j = 0; j < getRows(); ++j) {

					for (int i = 0; i < getCols(); ++i) {

						ColorMatrix colorMatrix = new ColorMatrix();
						// A saturation of 0 removes all colour, so drawing through this filter
						// gives the grayscale copy.
						colorMatrix.setSaturation(0);
						ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
								colorMatrix);

						colorBitmaps[i][j] = Bitmap.createBitmap(bitmap, i
								* pieceWidth, j * pieceHeight,
								pieceWidth, pieceHeight);

						// RGB_565 has no alpha channel, so transparent parts of the source are not
						// carried over into the grayscale tile.
						grayScaleBitmaps[i][j] = Bitmap.createBitmap(
								pieceWidth, pieceHeight, Bitmap.Config.RGB_565);

						grayScaleBitmaps[i][j].setDensity(colorBitmaps[i][j]
								.getDensity());

						Canvas canvas = new Canvas(grayScaleBitmaps[i][j]);

						Paint paint = new Paint();
						paint.setColorFilter(colorFilter);

						canvas.drawBitmap(colorBitmaps[i][j], 0, 0, paint);

					}

				}

				final ViewGroup rows = findViewById(R.id.container_rows);

				for (int j = 0; j < getRows(); ++j) {

					ViewGroup pRow = (ViewGroup) wrappedInflater.inflate(
							R.layout.game_puzzle_row, null, false);

					rows.addView(pRow, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							0, 1f));

					for (int i = 0; i < getCols(); ++i) {

						// The flat index is row-major. nextPiece reverses it with index % cols and
						// index / cols, so on a 3x3 grid, index 7 means column 1, row 2.
						final int index = j * getCols() + i;

						final View pCol = wrappedInflater.inflate(
								R.layout.game_puzzle_col, null, false);

						pRow.addView(pCol, new LinearLayout.LayoutParams(
								0,
								ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

						pCol.findViewById(R.id.mask).setBackgroundResource(
								MaskResIds[getLevel()]);

						pCol.findViewById(R.id.marker_frame)
								.setBackgroundResource(
										MarkerResIds[getLevel()]);

						imageTiles[i][j] = pCol
								.findViewById(R.id.image_col);

						imageTiles[i][j]
								.setImageBitmap(grayScaleBitmaps[i][j]);

						imageTiles[i][j].setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
							
								// While the lock is held, all taps are ignored. This keeps a
								// second tap from being judged during the 500 ms marker flash or
								// before the next piece is shown.
								if (!getClickLock()) {
									
									setClickLock(true);

									if (index == tileIndexes.get(currentPieceNumber)) {
	
										// The matched cell keeps its place in the layout but is
										// made invisible through alpha 0 and stops taking taps.
										v.setClickable(false);
										v.setAlpha(0);
										nextPiece();
	
									} else {
	
										final View pm = pCol
												.findViewById(R.id.marker_frame);
										pm.setVisibility(View.VISIBLE);
	
										
										// After 500 ms the wrong-tap marker is hidden again and
										// the lock is released, so the same piece can be tried
										// again.
										new Handler().postDelayed(new SafeRunnable() {
											
											@Override
											public void safeRun() {
												
												pm.setVisibility(View.INVISIBLE);
												
												setClickLock(false);
												
											}
										}, 500);
	
									}
									
								}

							}
						});

					}

				}
				
				imagePuzzle.setVisibility(View.VISIBLE);

				// The grid and the current piece appear 1000 ms after the full image is shown.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						rows.setVisibility(View.VISIBLE);
						imageTile.setVisibility(View.VISIBLE);
						
					}
				}, 1000);

				tileIndexes.clear();

				for (int i = 0; i < getCols() * getRows(); ++i) {

					tileIndexes.add(i);

				}

				// The shuffled list fixes the order in which the pieces are asked for; each index
				// from 0 to rows*cols-1 appears exactly once.
				Collections.shuffle(tileIndexes, rand);
				
				currentPieceNumber = -1;

				nextPiece();

			}

			@Override
			public Bitmap onImageDecoded(Bitmap bitmap) {

				return super.onImageDecoded(bitmap);
			}

		}.setAnimated(false).load();

	}

	/**
	 * Advances to the next shuffled piece and shows its colour bitmap. When the list is used up,
	 * the IndexOutOfBoundsException from get ends the game. The finally block releases the click
	 * lock in both cases.
	 */
	private void nextPiece() {

		try {
			
			int index = tileIndexes.get(++currentPieceNumber);

			imageTile.setImageBitmap(colorBitmaps[index % getCols()][index
					/ getCols()]);
			
		} catch (IndexOutOfBoundsException e) {
			
			imageTile.setVisibility(View.GONE);
			
			// The fade runs from opaque to transparent over 500 ms, and fillAfter keeps the grid
			// hidden after the animation ends.
			Animation animo = new AlphaAnimation(1, 0);
			animo.setInterpolator(new DecelerateInterpolator());
			animo.setDuration(500);
			animo.setFillAfter(true);
			animo.setAnimationListener(new AnimationFinishListener() {
				
				@Override
				public void onAnimationEnd(Animation animation) {

					// The round is finished 1500 ms after the fade has ended, with the current
					// image appended to the used files.
					new Handler().postDelayed(new SafeRunnable() {
						
						@Override
						public void safeRun() {
							
							ArrayList<String> usedList = new ArrayList<String>();
							usedList.addAll(getUsedFiles());
							usedList.add(imageFileName);
							
							finishRound(true, usedList);
							
						}
					}, 1500);
					
				}
			});

			findViewById(R.id.container_rows).startAnimation(animo);
			
		} finally {
			
			setClickLock(false);

		}
		
	}

	/**
	 * Lists the asset folder for the level, e.g. "puzzle/1" for level 0, prefixes each name with
	 * the folder, shuffles, removes the names already in getUsedFiles(), and returns the first one
	 * left. Returns null when the folder cannot be listed.
	 */
	private String getImageFileName(int level) {

		final String folder = "puzzle/" + (level + 1);

		try {

			final String[] files = getContext().getAssets().list(folder);

			List<String> filesList = new ArrayList<String>();

			for (String fileName : files) {

				filesList.add(folder + "/" + fileName);

			}

			Collections.shuffle(filesList, rand);

			filesList.removeAll(getUsedFiles());
			
			return filesList.get(0);

		} catch (IOException e) {

			e.printStackTrace();

		}

		return null;

	}

}
