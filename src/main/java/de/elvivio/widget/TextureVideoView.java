/*
 * Plays a raw-resource video into a TextureView and can crop it to cover the view. The first play
 * creates a MediaPlayer and prepares it asynchronously. The prepared callback applies the scaling,
 * notifies the listener and starts playback if play was requested and the view is not paused. The
 * surface and the player can appear in either order, and whichever comes second attaches the
 * surface. onPause, onResume and reset set the flags that play and the callbacks read; after
 * reset, the next play builds a new player.
 */
package de.elvivio.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a raw video resource on a TextureView. The player runs whether or not the surface is
 * ready yet; it draws once the surface is there. A player error still reports completion, so that
 * whoever waits for the end is not kept waiting.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public enum ScaleType {
        CENTER_CROP, FIT_XY
    }

    private MediaPlayer player;
    private Surface surface;
    private int videoResId;
    private ScaleType scaleType = ScaleType.FIT_XY;
    /**
     * Set by the prepared callback and cleared by reset. Starting, pausing and transform updates
     * wait for it.
     */
    private boolean prepared;
    /**
     * Records that play was called, so the prepared callback and onResume know to start playback.
     */
    private boolean playWhenPrepared;
    /**
     * Set by onPause and cleared by onResume; while it is set, neither play nor the prepared
     * callback starts the player.
     */
    private boolean paused;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Read only when play creates the player, so set it before the first play or after reset.
     */
    public void setVideoResource(int videoResId) {
        this.videoResId = videoResId;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    /**
     * Prepares the video and starts it as soon as it is prepared.
     */
    public void play() {
        playWhenPrepared = true;
        if (player == null) {
            preparePlayer();
        } else if (prepared && !paused) {
            player.start();
        }
    }

    private void preparePlayer() {
        player = new MediaPlayer();
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            updateTransform(mp.getVideoWidth(), mp.getVideoHeight());
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            if (playWhenPrepared && !paused) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            Log.w("TextureVideoView", "player error " + what + "/" + extra);
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
            return true;
        });
        try {
            Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + videoResId);
            player.setDataSource(getContext(), uri);
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.w("TextureVideoView", "cannot play video", e);
            // A setup failure ends like a player error: the completion listener gets the
            // unprepared player.
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(player);
            }
        }
    }

    public void onResume() {
        paused = false;
        if (player != null && prepared && playWhenPrepared && !player.isPlaying()) {
            player.start();
        }
    }

    public void onPause() {
        paused = true;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Releases the player.
     */
    public void reset() {
        if (player != null) {
            player.release();
            player = null;
        }
        // paused is left unchanged, so a view that is reset while paused stays paused for the next
        // play.
        prepared = false;
        playWhenPrepared = false;
    }

    private void updateTransform(int videoWidth, int videoHeight) {
        // Only CENTER_CROP changes the transform, and only with a known video size and a laid-out
        // view.
        if (scaleType != ScaleType.CENTER_CROP || videoWidth <= 0 || videoHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The texture is stretched to the view; undo the stretch and scale up to cover the view.
        float scaleX = (float) videoWidth / getWidth();
        float scaleY = (float) videoHeight / getHeight();
        // Example: a 1920 x 1080 video in a 1080 x 1920 view gives scaleX 1.78 and scaleY 0.56, so
        // cover is 1.78. The final scales are 3.16 and 1.0: the height fits exactly, the sides are
        // cropped, and the 16:9 proportions are kept.
        float cover = Math.max(1 / scaleX, 1 / scaleY);
        Matrix matrix = new Matrix();
        // The pivot at the view centre makes the crop remove equal parts from both sides.
        matrix.setScale(scaleX * cover, scaleY * cover, getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // If no player exists yet, preparePlayer attaches this surface when it creates one.
        surface = new Surface(surfaceTexture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (player != null && prepared) {
            updateTransform(player.getVideoWidth(), player.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (player != null) {
            // The player is detached before the surface is released. Returning true lets the view
            // release the SurfaceTexture.
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
