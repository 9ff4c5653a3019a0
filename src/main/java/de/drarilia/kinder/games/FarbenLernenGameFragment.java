/*
 * Runs a color game round on top of LernenGameFragment: it picks four image and sound pairs, each
 * from a different color directory where enough exist. After the base start it tints the button
 * image with the color named by the shown image's directory. That color is looked up as a color
 * resource, and its perceived brightness picks one foreground color for the label, the button
 * background and the sound icon. Sounds are raw resources found by name instead of asset files.
 */
package de.drarilia.kinder.games;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.drarilia.kinder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class FarbenLernenGameFragment extends LernenGameFragment {

    @Override
    protected void prepareAndStartGame() {
        super.prepareAndStartGame();
        TextView button = findViewById(R.id.tvCenterBottom);
        button.setText(R.string.farben_lernen_button);

        // Both the pair and its sound name must be set, but the color itself is read from the
        // image path.
        if (usedImageSoundPair != null && usedImageSoundPair.soundFileName != null) {
            String path = usedImageSoundPair.imageFileName;
            String colorName = null;
            String[] parts = path.split("/");
            if (parts.length < 2) {
                Log.e("FarbenLernen", "Sound file name does not contain a color.");
                return;
            }
            if (parts.length >= 2) {
                // The directory holding the image names the color, so farbenLernen/1/Abc/img.png
                // gives Abc.
                colorName = parts[parts.length - 2];
            }
            // Locale.US keeps lowercasing independent of the device language, so the resource name
            // matches, e.g. farben_lernen_abc.
            colorName = colorName.toLowerCase(Locale.US);

            colorName = "farben_lernen_" + colorName;
            int color_id = getResources().getIdentifier(colorName, "color", getContext().getPackageName());
            // getIdentifier returns 0 for an unknown name, so every color directory needs a
            // matching color resource or the game stops here.
            if (color_id == 0) {
                throw new RuntimeException("No color found with name " + colorName);
            }

            int color = getResources().getColor(color_id);
            ImageView imageView = findViewById(R.id.button);
            imageView.setColorFilter(color);

            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            // Perceived brightness of the color
            double brightness = Math.sqrt(
                    red * red * .299 +
                            green * green * .587 +
                            blue * blue * .114);

            int foregroundColor;
            // The value tops out at 255 for white, so only near-white colors pass 250; pure yellow
            // (255, 255, 0) gives about 240 and keeps the normal foreground.
            if (brightness > 250) {
                foregroundColor = getResources().getColor(R.color.farben_lernen_foreground_color_bright_background);
            } else {
                foregroundColor = getResources().getColor(R.color.farben_lernen_foreground_color_normal);
            }

            button.setTextColor(foregroundColor);

            ImageView button_bg = findViewById(R.id.buttonBg);
            button_bg.setColorFilter(foregroundColor);

            ImageView ivSound = findViewById(R.id.ivSound);
            ivSound.setColorFilter(foregroundColor);
        } else {
            Log.e("FarbenLernen", "No sound file!");
        }
    }

    @Override
    protected View createDecorationView() {
        return wrappedInflater.inflate(R.layout.game_farben_lernen_decoration, null, false);
    }

    @Override
    protected List<ImageSoundPair> pickImageSoundPairs() {
        List<ImageSoundPair> pairs = new ArrayList<>();

        // Levels are zero-based but the asset directories start at 1, so level 0 reads
        // farbenLernen/1.
        String levelDirName = "farbenLernen/" + (getLevel() + 1);
        try {
            String[] allColorDirs = getContext().getAssets().list(levelDirName);
            // Select 4 random colors
            final int numCheckDirs = 4;
            ArrayList<String> dirs = new ArrayList<>(Arrays.asList(allColorDirs));
            int maxColorDirs = dirs.size();
            int tries = 0;
            Random rand = new Random();
            // Each try removes one directory, so the loop ends after four pairs or once every
            // directory was drawn, and tries never outrun the list size.
            while (pairs.size() < numCheckDirs && tries < maxColorDirs) {
                tries++;
                // Get a random color/directory. The files in the directory start with the same color and then show
                // things of that color. Remove directory from list to make sure it's unique.
                String dirName;
                dirName = dirs.get(rand.nextInt(dirs.size()));
                dirs.remove(dirName);
                // Pick a random file in that directory
                String[] files = getContext().getAssets().list(levelDirName + "/" + dirName);
                String imageFileName;
                imageFileName = files[rand.nextInt(files.length)];
                String imageFullFileName = levelDirName + "/" + dirName + "/" + imageFileName;
                // The sound name is a raw resource name built from the lowercased directory name
                // and resolved later by getSoundFd.
                String soundFullFileName = "farben_lernen_game_" + dirName.toLowerCase(Locale.US);
                pairs.add(new ImageSoundPair(imageFullFileName, soundFullFileName));
            }

            // In case we don't have numCheckDirs colors, use first color again to fill up
            while (pairs.size() < numCheckDirs) {
                // With only two color directories, pairs is [a, b] and this adds a twice more,
                // giving [a, b, a, a].
                pairs.add(pairs.get(0));
            }
        } catch (IOException e) {
            // On a listing failure the pairs gathered so far, possibly none, are returned.
            e.printStackTrace();
        }

        return pairs;
    }

    @Override
    protected AssetFileDescriptor getSoundFd(String name) throws IOException {
        // The sound is a raw resource; look up its ID by name.
        int id = getResources().getIdentifier(name, "raw", getContext().getPackageName());
        // An unknown name gives id 0, for which openRawResourceFd throws
        // Resources.NotFoundException.
        return getResources().openRawResourceFd(id);
    }
}
