/*
 * Plays one sound at a time through a single MediaPlayer that is created on first use. The three
 * play overloads turn a raw resource id, an asset file name or a given descriptor into an
 * AssetFileDescriptor, pass it to doPlay and log any IOException it throws. A new play call cuts
 * off whatever is still playing, and stop releases the player so the next play builds a fresh one.
 */
package de.drarilia.kinder.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class FxPlayer {

    private static final String TAG = "FxPlayer";

    private Context context;

    private MediaPlayer player;

    public FxPlayer(Context context) {
        super();
        this.context = context;
    }

    public void play(int resId) {
        try {
            AssetFileDescriptor afd = this.context.getResources().openRawResourceFd(resId);
            doPlay(afd);
        } catch (IOException e) {
            Log.e(TAG, "error loading track " + context.getResources().getResourceName(resId) + " from assets", e);
        }
    }

    public void play(String fileName) {
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(fileName);
            doPlay(afd);
        } catch (IOException e) {
            Log.e(TAG, "error loading track " + fileName + " from assets", e);
        }
    }

    public void play(AssetFileDescriptor afd) {
        try {
            doPlay(afd);
        } catch (IOException e) {
            Log.e(TAG, "error loading track", e);
        }
    }

    /**
     * Synchronized with stop so the shared player is not reset and released at once; an existing
     * player is stopped and reset back to the idle state that setDataSource requires.
     */
    private synchronized void doPlay(AssetFileDescriptor afd) throws IOException {
        if (this.player != null) {
            this.player.stop();
            this.player.reset();
        } else {
            this.player = new MediaPlayer();
        }

        this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor is closed here, so a caller of play(AssetFileDescriptor) must not reuse
        // it afterwards.
        afd.close();

        // prepare is synchronous and blocks the calling thread until the sound is ready.
        this.player.prepare();
        this.player.start();
    }

    public synchronized void stop() {
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }

}
