/*
 * Reads the level's info.json into a Wimmel, which holds a background image and tiles in bitmap
 * coordinates, and loads that background into image_wimmel. It then checks that every tile fits
 * inside the bitmap. A global layout listener waits until the view has a size and the bitmap is
 * loaded, then places one ImageView per picked tile over the background, scaled from bitmap
 * coordinates to view coordinates. The last tile of the picked list is the one to find: its image
 * is shown over the matching background crop in image_to_find. Tapping it plays a zoom and
 * finishes the round, while any other tile only wobbles. A single isAnimationRunning flag lets
 * only one tile animate at a time.
 */
package de.drarilia.kinder.games;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.elvivio.animation.AnimationFinishListener;
import de.elvivio.json.JsonUtils;
import de.elvivio.model.Defaulter;
import de.elvivio.widget.ImageViewLoader;
import de.drarilia.kinder.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class SuchbilderGameFragment extends LevelsAndRoundsGameFragment {
	
	/**
	 * Tile count per level; getNumberOfAnimals falls back to the first entry when the level is
	 * outside this array.
	 */
	private static final int[] numberOfLevelAnimals = {5, 7, 9, 14, 18};
	
	/**
	 * Set in the loader callback; the layout listener does nothing until this is non-null.
	 */
	private Bitmap bitmapWimmel;

	@Override
	protected View createGameView() {
		return wrappedInflater.inflate(R.layout.game_suchbilder, null, false);
	}
	
	@Override
	protected void prepareAndStartGame() {
		final ImageView imageViewWimmel = findViewById(R.id.image_wimmel);
		
		final Wimmel wimmel = readWimmel(getLevel());

		new ImageViewLoader(this, imageViewWimmel, "suchbilder/"+(getLevel()+1)+"/"+wimmel.getBackgroundImage(), getContext()) {
			@Override
			public void onImageLoaded(Object value, boolean cached, boolean moreImagesToLoad) {
				bitmapWimmel = (Bitmap) value;
				// Throws IllegalArgumentException before super.onImageLoaded runs if any tile
				// reaches past the bitmap's right or bottom edge.
				assertTilesAreWithin(wimmel.getTiles(),bitmapWimmel.getWidth(),bitmapWimmel.getHeight());
				super.onImageLoaded(value, cached, moreImagesToLoad);
			}
		}.setAnimated(false).load();
		
		imageViewWimmel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			// onGlobalLayout fires on every layout pass and the listener stays registered, so this
			// flag stops the tiles from being added a second time.
			private boolean done = false;
			// shared by all tiles, so only one tile animates at a time
			private boolean isAnimationRunning = false;
			// The tiles are picked once, when the listener is created in prepareAndStartGame, not
			// on each layout pass.
			private final List<Tile> tileInfos = pickRandomTiles(wimmel.getTiles(), getNumberOfAnimals());

			@Override
			public void onGlobalLayout() {
				
				float screenWidth = imageViewWimmel.getWidth();
				float screenHeight = imageViewWimmel.getHeight();
				
				if (!done 
						&& screenWidth > 0 
						&& screenHeight > 0 
						&& bitmapWimmel != null) {
					
					for (final Tile tile : tileInfos) {
						// The scale maps bitmap pixels to view pixels. With a 2000 px bitmap in a
						// 1000 px view, the factor is 0.5, so a tile at x=400 with width 200 gets
						// a 200 px margin and is 100 px wide; the int casts then truncate.
						float scaleImageX = screenWidth / bitmapWimmel.getWidth();
						float scaleImageY = screenHeight / bitmapWimmel.getHeight();
						float width = tile.getWidth() * scaleImageX;
						float height = tile.getHeight() * scaleImageY;
						float xOff = tile.getX() * scaleImageX;
						float yOff = tile.getY() * scaleImageY;
						final ImageView iv = new ImageView(getContext());
						// Tiles are added to the background's parent with RelativeLayout params,
						// so that parent must accept RelativeLayout.LayoutParams for the margins
						// to position them.
						final ViewGroup v = (ViewGroup) imageViewWimmel.getParent();
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)width, (int)height);
						params.width = (int)width;
						params.height = (int)height;
						params.leftMargin = (int)xOff;
						params.topMargin = (int)yOff;
						v.addView(iv,params);
						new ImageViewLoader(SuchbilderGameFragment.this, iv, "suchbilder/" + tile.getImagePath(), getContext()) {
							@Override
							public void onImageLoaded(Object value, boolean cached, boolean moreImagesToLoad) {
								
								// The tile to find is the last entry of tileInfos, compared
								// through Tile.equals, which compares image path hash codes.
								final boolean isTileToFind = tile.equals(tileInfos.get(tileInfos.size() -1));
								
								if (value instanceof Bitmap) {
									if (isTileToFind) {
										Bitmap bitmap;
										try {
											int w = tile.getWidth();
											int h = tile.getHeight();
											// The crop uses the tile's unscaled bitmap
											// coordinates, so the preview shows the real
											// background under the tile image. If the crop throws,
											// the preview is left unset.
											bitmap = Bitmap.createBitmap(bitmapWimmel, tile.getX(), tile.getY(), w, h);
											ImageView iv = findViewById(R.id.image_to_find);
											iv.setBackgroundDrawable(new BitmapDrawable(bitmap));
											iv.setImageBitmap((Bitmap)value);
										} catch (IllegalArgumentException ex) {
										}
									}
								}
								
								iv.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(final View v) {
										if (!isAnimationRunning) {
											
											isAnimationRunning = true;
											
											Animation animation;
											
											if (isTileToFind) {

												// The tile grows to twice its size around its centre
												// over 1000 ms, then reverses once, so it is back to
												// normal after about 2000 ms.
												animation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
												animation.setInterpolator(new OvershootInterpolator());
												animation.setDuration(1000);
												animation.setRepeatMode(Animation.REVERSE);
												animation.setRepeatCount(1);
												
											} else {
												
												// A 10-degree rotation of 50 ms, played 8 times with
												// each repeat reversing, gives a wobble of about 400
												// ms.
												animation = new RotateAnimation(0.0f, 10.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
												animation.setInterpolator(new BounceInterpolator());
												animation.setDuration(50);
												animation.setRepeatMode(Animation.REVERSE);
												animation.setRepeatCount(7);
												
											}
											
											animation.setAnimationListener(new AnimationFinishListener() {
												
												@Override
												public void onAnimationEnd(Animation a) {
													
													final ArrayList<String> usedList = new ArrayList<String>();
													usedList.addAll(getUsedFiles());
													usedList.add(tile.getImagePath());
													
													// Only the tile to find ends the round; other tiles
													// just release the animation flag.
													if (isTileToFind) {

														finishRound(true, usedList);
														
													}
													isAnimationRunning = false;
												}
											});
											
											v.startAnimation(animation);
										}
									}
								});
								super.onImageLoaded(value, cached, moreImagesToLoad);
							}
						}.setAnimated(false).load();
					}
					done = true;
				}
			}
		});
	}

	/**
	 * The counter is 1-based so that the message names the tile by its position in the JSON list.
	 */
	private void assertTilesAreWithin(List<Tile> tiles, int width, int height) {
		int i = 0;
		for (Tile t : tiles) {
			i++;
			if (t.x + t.getWidth() > width || t.y + t.getHeight() > height) {
				throw new IllegalArgumentException("Tile #" + i + " " +  t + " does not fit into rect [" + width + "," + height + "]");
			}
		}
	}

	/**
	 * Uses the level as an index into numberOfLevelAnimals, e.g. level 3 gives 14.
	 */
	private int getNumberOfAnimals() {
		int n;
		try {
			n = numberOfLevelAnimals[getLevel()];
		} catch (IndexOutOfBoundsException e) {
			n = numberOfLevelAnimals[0];
		}
		return n;
	}

	/**
	 * Filled by readWimmel from the level's info.json through JsonUtils.readFromContent.
	 */
	class Wimmel {
		private String backgroundImage;
		private Tile[] tiles;
		
		public String getBackgroundImage() {
			return Defaulter.get(backgroundImage);
		}
		
		public List<Tile> getTiles() {
			return Defaulter.get(tiles);
		}
	}
	
	class Tile {
		private Integer x;
		private Integer y;
		private Integer width;
		private Integer height;
		private String image;
		
		public int getX() {
			return Defaulter.get(x);
		}
		
		public int getY() {
			return Defaulter.get(y);
		}
		
		public int getWidth() {
			return Defaulter.get(width);
		}
		
		public int getHeight() {
			return Defaulter.get(height);
		}
		
		public String getImagePath() {
			return Defaulter.get(image);
		}
		
		/**
		 * Equal image paths give equal hash codes, so the HashSet in pickRandomTiles holds at most
		 * one tile per image path.
		 */
		@Override
		public boolean equals(Object el) {
			return el.hashCode() == this.hashCode();
		}
		
		@Override
		public int hashCode() {
			return getImagePath().hashCode();
		}
		
		@Override
		public String toString() {
			return image + " at [" + x + "," + y + "," + width + "," + height + "]";
		}
	}

	/**
	 * Joins the lines of "suchbilder/<level+1>/info.json" without line breaks and parses the
	 * result. On an IOException, the text read up to that point is parsed.
	 */
	private Wimmel readWimmel(int level) {
		StringBuilder builder = new StringBuilder();
		try {
			InputStream inputStream = getContext().getAssets().open("suchbilder/"+(level + 1) + "/info.json");
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
		} catch (IOException e) {
		}
		return JsonUtils.readFromContent(builder.toString(), Wimmel.class);
	}

	/**
	 * Drops the tiles whose image is in the used files, shuffles the rest, and collects them into
	 * a set until it holds getNumberOfAnimals() tiles or the list runs out. The final shuffle
	 * matters because the last element decides which tile must be found.
	 */
	private List<Tile> pickRandomTiles(List<Tile> tiles, int n) {
		List<Tile> remainingTiles = new ArrayList<Tile>(tiles);
		removeUsedTiles(remainingTiles);
		Collections.shuffle(remainingTiles);
		Set<Tile> pickedTiles = new HashSet<Tile>();
		int i = 0;
		while (pickedTiles.size() < getNumberOfAnimals()) {
			try {
				Tile tile = remainingTiles.get(i++);
				pickedTiles.add(tile);
			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}
		ArrayList<Tile> shuffledTiles = new ArrayList<Tile>(pickedTiles);
		Collections.shuffle(shuffledTiles);
		return shuffledTiles;
	}

	private void removeUsedTiles(List<Tile> tiles) {
		Set<String> usedFiles = new HashSet<String>(getUsedFiles());
		// Removing through the iterator edits the list in place while walking it, without a
		// ConcurrentModificationException.
		ListIterator<Tile> it = tiles.listIterator();
		while (it.hasNext()) {
			Tile t = it.next();
			if (usedFiles.contains(t.getImagePath())) {
				it.remove();
			}
		}
	}

}
