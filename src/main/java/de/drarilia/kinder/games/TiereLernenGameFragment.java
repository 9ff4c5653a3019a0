/*
 * Gives a LernenGameFragment its decoration layout, opens sounds as asset file descriptors, and
 * builds image/sound pairs from the asset folder "tiereLernen/<level+1>". The file names are
 * sorted and paired when two neighbours share a base name and are one mp3 and one webp. The pairs
 * are then shuffled and cut or padded to exactly four.
 */
package de.drarilia.kinder.games;

import android.content.res.AssetFileDescriptor;
import android.util.Log;
import android.view.View;

import de.drarilia.kinder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TiereLernenGameFragment extends LernenGameFragment {

    private static final String TAG = "TiereLernen";

    @Override
    protected View createDecorationView() {
        return wrappedInflater.inflate(R.layout.game_tiere_lernen_decoration, null, false);
    }

    @Override
    protected AssetFileDescriptor getSoundFd(String fileName) throws IOException {
        return getContext().getAssets().openFd(fileName);
    }

    @Override
    protected List<ImageSoundPair> pickImageSoundPairs() {

        final List<ImageSoundPair> list = new ArrayList<ImageSoundPair>();

        final String folder = "tiereLernen/" + (getLevel() + 1);

        try {

            final String[] files = getContext().getAssets().list(folder);

            List<String> filesList = new ArrayList<String>(Arrays.asList(files));
            // sort file list so that as every game the same ordering is guaranteed
            Collections.sort(filesList);

            // assume that for every animal, there are only two files: the sound and the image
            // the sound is in an .mp3, the image in an .webp
            String soundFile = null;
            String imageFile = null;
            // Adjacent names are tested as a pair, and a match skips both of them. Sorted,
            // ["cat.mp3","cat.webp","dog.mp3","dog.webp"] pairs at i=0 and then at i=2.
            for (int i = 0; i <= filesList.size() - 2; ++i) {

                soundFile = filesList.get(i);
                imageFile = filesList.get(i + 1);

		        Log.d(TAG, String.format("pickImageSoundPairs: considering files %s and %s", soundFile, imageFile));

                // A name with more than one period, or with none, gives a split length other than
                // 2 and is skipped.
                String[] soundSplit = soundFile.split("\\.");
                String[] imageSplit = imageFile.split("\\.");

                if (soundSplit.length != 2 || imageSplit.length != 2) {
			        Log.e(TAG, "pickImageSoundPairs: at least one of the file names does not contain a period (.)");
                    continue;
                }

                if (!soundSplit[0].equals(imageSplit[0])) {
			        Log.e(TAG, "pickImageSoundPairs: considered file names do not match");
                    continue;
                }

                if ("mp3".equals(soundSplit[1]) && "webp".equals(imageSplit[1])) {
                    // The ImageSoundPair constructor takes the image path first and the sound path
                    // second.
                    list.add(new ImageSoundPair(folder + "/" + imageFile, folder + "/" + soundFile));
                } else if ("mp3".equals(imageSplit[1]) && "webp".equals(soundSplit[1])) {
                    list.add(new ImageSoundPair(folder + "/" + soundFile, folder + "/" + imageFile));
                } else {
			        Log.e(TAG, "pickImageSoundPairs: files are not an mp3 and a webp each");
                    continue;
                }

                i++;

            }

            Collections.shuffle(list);

            // With fewer than four pairs, the first one is repeated, e.g. [A,B] becomes [A,B,A,A].
            while (list.size() < 4) {

                list.add(list.get(0));

            }

            return list.subList(0, 4);

        } catch (IOException e) {

            e.printStackTrace();

        }

        // Reached only when the folder cannot be listed, and then the list is empty.
        return list;

    }

}
