/*
 * Plays a URI in a SurfaceView through android.media.MediaPlayer and reports state changes as 1 to
 * 4 to a single listener. setVideoURI frees any old player and prepares a new one asynchronously.
 * A start or seek asked for before preparation is stored and replayed by the prepared callback, so
 * callers need not wait for it. The surface is attached by whichever of setVideoURI and
 * surfaceCreated runs second. The speed outlives each player and is applied when a player is
 * opened or started, not while it is paused.
 */
package com.evvifen.video_player.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The player view that VideoPlayer drives: a SurfaceView showing an android.media.MediaPlayer.
 * Playback states: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public class IjkVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "IjkVideoView";

    public interface PlayerStateChangedListener {
        void onPlayerStateChanged(int playbackState);
    }

    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private PlayerStateChangedListener mListener;
    private boolean mPrepared;
    // A start or seek asked for before the player is prepared, carried out once it is.
    private boolean mPendingStart;
    /**
     * -1 means no seek is pending; a later seekTo before preparation overwrites an earlier one.
     */
    private int mPendingSeek = -1;
    private float mSpeed = 1.0f;
    // The received-bytes sample that the download speed is measured from, taken once a second.
    private long mSampleBytes, mSampleTime = -1;
    private String mTcpSpeed = "0";

    public IjkVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setPlayerStateChangedListener(PlayerStateChangedListener listener) {
        mListener = listener;
    }

    private void notifyState(int playbackState) {
        if (mListener != null) {
            mListener.onPlayerStateChanged(playbackState);
        }
    }

    public void setVideoURI(Uri uri) {
        // release(false) keeps a pending start and seek, so one asked for on the old source is
        // replayed once the new source is prepared.
        release(false);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            // The seek is made before state 3 is reported and before start, so playback begins at
            // the pending position.
            if (mPendingSeek >= 0) {
                mp.seekTo(mPendingSeek);
                mPendingSeek = -1;
            }
            notifyState(3);
            if (mPendingStart) {
                mPendingStart = false;
                start();
            }
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                notifyState(2);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                notifyState(3);
            }
            return false;
        });
        mMediaPlayer.setOnCompletionListener(mp -> notifyState(4));
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "error " + what + "," + extra);
            // Cleared so that later start and seek calls are queued rather than sent to a player
            // in its error state.
            mPrepared = false;
            notifyState(1);
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener and report state 4.
            return true;
        });
        try {
            mMediaPlayer.setDataSource(getContext(), uri);
            applySpeed();
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.prepareAsync();
            notifyState(2);
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + uri, e);
            release(false);
        }
    }

    // On a prepared player a speed also starts playback, so a paused one gets it at start().
    private void applySpeed() {
        mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
    }

    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
            applySpeed();
        } else {
            mPendingStart = true;
        }
    }

    public void pause() {
        // Clearing the pending start means a pause made before preparation cancels an earlier
        // start.
        mPendingStart = false;
        if (mPrepared) {
            mMediaPlayer.pause();
        }
    }

    public void toggle() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        } else {
            mPendingSeek = msec;
        }
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        // While paused or unprepared the speed is only stored, because applying it to a prepared
        // player would start playback; start() and the next setVideoURI apply it.
        if (isPlaying()) {
            applySpeed();
        }
    }

    public float getSpeed() {
        return mSpeed;
    }

    /** Stops and frees the player; clearTargetState also forgets a pending start and seek. */
    public void release(boolean clearTargetState) {
        if (clearTargetState) {
            mPendingStart = false;
            mPendingSeek = -1;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
            // State 1 is reported only when a player existed, so repeated releases stay silent.
            notifyState(1);
        }
    }

    /** The download speed in whole KB/s over the last second; "" with no player or no counter. */
    public String getTcpSpeed() {
        long bytes = TrafficStats.getTotalRxBytes();
        if (mMediaPlayer == null || bytes == TrafficStats.UNSUPPORTED) {
            return "";
        }
        long now = SystemClock.elapsedRealtime();
        // The first call only takes a sample and returns the initial "0". Calls made less than a
        // second after a sample return the previous value.
        if (mSampleTime < 0 || now - mSampleTime >= 1000) {
            if (mSampleTime >= 0) {
                // Multiplying by 1000 before dividing keeps precision: 20480 bytes over 1000 ms
                // gives 20480*1000/1024/1000 = 20 KB/s. The counter covers the whole device's
                // traffic, not just this player's.
                mTcpSpeed = String.valueOf((bytes - mSampleBytes) * 1000 / 1024 / (now - mSampleTime));
            }
            mSampleBytes = bytes;
            mSampleTime = now;
        }
        return mTcpSpeed;
    }

    private void setSurface(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setSurface(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        setSurface(null);
    }
}
