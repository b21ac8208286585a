/*
 * Plays a looping, muted video from the app's assets on this view's surface and records frame
 * pacing in a shared DiagStats object. startPlayback stores the asset name and the wish to play.
 * The player is created only once a surface exists, either right away or later from
 * onSurfaceTextureAvailable. Each texture update passes the interval since the previous frame to
 * stats, and a window of about one second sets stats.fps. Video size changes rescale the view so
 * the video fills it, with the overflow cropped.
 */
package com.brasavio.diagnostic;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

final class VideoStageView extends TextureView implements TextureView.SurfaceTextureListener {
    private final Context context;
    private final DiagStats stats;
    private Surface surface;
    private MediaPlayer player;
    /**
     * The asset the next player opens; startPlayback replaces it only with a different non-empty
     * name, releasing the current player first.
     */
    private String requestedAsset = "wildlife_real.mp4";
    private String loadedAsset = "";
    /**
     * Checked in onPrepared and onSurfaceTextureAvailable, so a stopPlayback before preparation
     * finishes keeps the player from starting.
     */
    private boolean playRequested;
    private int videoWidth;
    private int videoHeight;
    /**
     * Zero means no baseline frame yet; releasePlayer clears it so a new player's first frame is
     * not timed against the old one.
     */
    private long lastFrameNs;
    private long fpsWindowNs;
    private int frames;

    VideoStageView(Context context, DiagStats stats) {
        super(context);
        this.context = context.getApplicationContext();
        this.stats = stats;
        setSurfaceTextureListener(this);
    }

    void startPlayback(String asset) {
        if (asset != null && asset.length() > 0 && !asset.equals(requestedAsset)) {
            requestedAsset = asset;
            releasePlayer();
        }
        playRequested = true;
        // Without a surface only the request is kept; onSurfaceTextureAvailable creates the player
        // later. A new player is still preparing, and its onPrepared starts it.
        if (player != null) player.start();
        else if (surface != null) ensurePlayer();
    }

    void stopPlayback() {
        playRequested = false;
        if (player != null && player.isPlaying()) player.pause();
    }

    void release() {
        playRequested = false;
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (playRequested) ensurePlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        updateTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        // Returning true lets TextureView release the SurfaceTexture itself once release() has
        // dropped the player and Surface.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        long now = System.nanoTime();
        if (lastFrameNs == 0L) {
            lastFrameNs = now;
            return;
        }
        long dt = now - lastFrameNs;
        lastFrameNs = now;
        // Guards against a clock that did not advance, which would give a zero or negative frame
        // time.
        if (dt <= 0L) return;
        float frameMs = dt / 1000000f;
        // At 60 Hz the expected frame is 1000/60 ≈ 16.67 ms; a refresh rate of 1 or less counts as
        // unknown and falls back to the same 60 Hz budget.
        float expected = stats.displayRefreshHz > 1f ? 1000f / stats.displayRefreshHz : 16.666f;
        stats.recordFrameTiming(frameMs, expected, stats.visualStage);
        frames++;
        fpsWindowNs += dt;
        // The window closes on the first frame past one second: for example, 61 intervals
        // totalling 1.01 s give 61e9/1.01e9 ≈ 60.4 fps.
        if (fpsWindowNs > 1000000000L) {
            stats.fps = frames * 1000000000f / fpsWindowNs;
            frames = 0;
            fpsWindowNs = 0L;
        }
    }

    private void ensurePlayer() {
        if (player != null || surface == null) return;
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(requestedAsset);
            // The field is only set once the player is fully configured and preparing.
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    updateTransform(getWidth(), getHeight());
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (playRequested) mp.start();
                }
            });
            mediaPlayer.prepareAsync();
            player = mediaPlayer;
            loadedAsset = requestedAsset;
        } catch (Throwable t) {
            stats.lastError = "Video playback: " + t.getClass().getSimpleName();
            stats.visualStage = "Video unavailable";
        }
    }

    private void updateTransform(int width, int height) {
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        // Taking the larger ratio fills the view and crops the other axis: a 1920x1080 video in a
        // 1080x1920 view gives scale 1.778 and a 3413x1920 image. The view already stretches the
        // video to its own size, so the matrix scales x by 3413/1080 ≈ 3.16 and y by 1, about the
        // centre.
        float scale = Math.max(width / (float) videoWidth, height / (float) videoHeight);
        float scaledW = videoWidth * scale;
        float scaledH = videoHeight * scale;
        Matrix m = new Matrix();
        m.setScale(scaledW / width, scaledH / height, width / 2f, height / 2f);
        setTransform(m);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing the video size makes updateTransform do nothing until the new player reports
        // its size, and the identity matrix removes the old crop.
        loadedAsset = "";
        videoWidth = 0;
        videoHeight = 0;
        lastFrameNs = 0L;
        fpsWindowNs = 0L;
        frames = 0;
        setTransform(new Matrix());
    }
}
