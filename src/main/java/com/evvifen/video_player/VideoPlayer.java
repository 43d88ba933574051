/*
 * Wraps an IjkVideoView as a Weex component whose JS-callable methods load, play, pause, seek and
 * tune a video, and report back through callbacks or fired events. Every load path turns the key
 * and lesson id into an encrypted code query parameter, releases the current player, then sets the
 * new URI; local files are routed through M3u8Server on 127.0.0.1. A Timer polls TCP speed every
 * 500 ms on its own thread and posts it to a Handler, which fires onBandwidth on the thread that
 * created that handler. Activity destruction stops the timer, drops pending messages, stops the
 * local server and restores a portrait, non-fullscreen window.
 */
package com.evvifen.video_player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.evvifen.video_player.encryption.CryptoUtils;
import com.evvifen.video_player.encryption.function.impl.Algorithm;
import com.evvifen.video_player.localServer.M3u8Server;
import com.evvifen.video_player.media.IjkVideoView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends WXComponent<IjkVideoView> {
    private static final String TAG = "VideoPlayer";

    /**
     * Message code shared by the timer task that sends and the handler switch that receives; both
     * must use the same value.
     */
    private static final int GET_BANDWIDTH = 21;

    private IjkVideoView mPlayerView;
    /**
     * Kept from the last initPlayer or initAndPlay so toggleVideoResolution can rebuild the code
     * without the page resending them; playLocalFile does not update them.
     */
    private String encryptionKey, lessonId;

    private AudioManager mAudioManager;
    /**
     * Read once when the host view is created; setVolume clamps requests to it.
     */
    private int mMaxVolume;
    /**
     * Created with the field; startGetBandwidth only replaces it when it is null.
     */
    private Timer mBandwidthTimer = new Timer();
    private TimerTask mBandwidthTask;
    private BandwidthHandler bandwidthHandler;
    private Context mContext;

    public VideoPlayer(WXSDKInstance instance, WXVContainer container, BasicComponentData basicComponentData) {
        super(instance, container, basicComponentData);
    }

    // 初始化组件IjkVideoView
    @Override
    protected IjkVideoView initComponentHostView(Context context) {
        // Kept so the orientation, fullscreen and brightness calls can act, which they do only
        // when it is an Activity.
        mContext = context;
        mPlayerView = new IjkVideoView(context);

        // Created before the timer starts because the task runs with zero delay and its first tick
        // needs a handler to deliver to.
        bandwidthHandler = new BandwidthHandler(this);
        startGetBandwidth();

        // 获取系统最大音量
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "mMaxVolume:" + mMaxVolume);

        // The server is a static shared across components, so it is started only when not already
        // running.
        if (M3u8Server.server == null) {
            M3u8Server.execute();
        }
        return mPlayerView;
    }

    @JSMethod
    public void initPlayer(String url, String key, String lessonId) {
        Log.d(TAG, "initPlayer");
        encryptionKey = key;
        this.lessonId = lessonId;
        String code = CryptoUtils.encrypt(new Algorithm().mainEntranceEncrypt(key, lessonId, 1));

        // Stops the old stream before a new URI is set on the same view.
        releasePlayer();
        preparePlayer(Uri.parse(url + "?code=" + code));
    }

    @JSMethod
    public void releasePlayer() {
        if (mPlayerView != null) {
            mPlayerView.release(true);
        }
    }

    /**
     * Sets the URI and installs a fresh state listener but never starts playback; callers that
     * want playback call start themselves.
     */
    private void preparePlayer(Uri uri) {
        if (mPlayerView != null) {
            mPlayerView.setVideoURI(uri);
            mPlayerView.setPlayerStateChangedListener(new IjkVideoView.PlayerStateChangedListener() {
                @Override
                public void onPlayerStateChanged(int playbackState) {
                    switch (playbackState) {
                        case 1:
                            Log.d(TAG, "===========空闲========");
                            break;
                        case 2:
                            Log.d(TAG, "===========缓冲中========");
                            break;
                        case 3:
                            Log.d(TAG, "===========准备完成========");
                            break;
                        case 4:
                            Log.d(TAG, "===========结束========");
                            break;
                        default:
                            Log.d(TAG, "===========未知========");
                            break;
                    }
                    // Event payload has the shape {detail: {playbackState: n}}, with n the raw
                    // state number even when it falls in the unknown branch.
                    Map<String, Object> param = new HashMap<>();
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("playbackState", playbackState);

                    param.put("detail", detail);
                    fireEvent("onPlayerStateChanged", param);
                }
            });
        }
    }

    private void startGetBandwidth(){
        mBandwidthTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so the value goes through the handler before
                // fireEvent. Empty speeds are skipped, and "128" is sent as "128KB/s".
                // Read once, as onActivityDestroy may clear it.
                BandwidthHandler handler = bandwidthHandler;
                // Also skips while the view is null, so a tick before the view exists sends
                // nothing.
                if (handler != null && mPlayerView != null && !TextUtils.isEmpty(mPlayerView.getTcpSpeed())) {
                    Message msg = new Message();
                    msg.what = GET_BANDWIDTH;
                    Bundle data = new Bundle();
                    data.putString("bandwidth", mPlayerView.getTcpSpeed() + "KB/s");
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
        };
        // Recreates the timer if it was cleared.
        if (mBandwidthTimer == null) {
            mBandwidthTimer = new Timer();
        }
        //每隔0.5s获取一次网速并通知JS层
        mBandwidthTimer.schedule(mBandwidthTask, 0, 500);
    }

    @JSMethod
    public void initAndPlay(String url, String key, String lessonId) {
        Log.d(TAG, "initAndPlay");
        encryptionKey = key;
        this.lessonId = lessonId;
        String code = CryptoUtils.encrypt(new Algorithm().mainEntranceEncrypt(key, lessonId, 1));

        releasePlayer();
        preparePlayer(Uri.parse(url + "?code=" + code));
        // Differs from initPlayer only in starting playback right after preparing.
        mPlayerView.start();
    }

    @JSMethod
    public void startPlay() {
        Log.d(TAG, "startPlay");
        if (mPlayerView != null) {
            // 播放视频
            mPlayerView.start();
        }
    }

    @JSMethod
    public void stopPlay() {
        if (mPlayerView != null) {
            mPlayerView.pause();
        }
    }

    @JSMethod
    public void togglePlay() {
        if (mPlayerView != null) {
            mPlayerView.toggle();
        }
    }

    @JSMethod
    public void toggleVideoResolution(String url) {
        if (mPlayerView != null) {
            // Read before releasePlayer so the new stream resumes at the same point.
            int currentPlayPos = mPlayerView.getCurrentPosition();
            Log.d(TAG, "toggleVideoResolution---currentPlayPos:" + currentPlayPos);
            // Reuses the stored key and lesson id, so initPlayer or initAndPlay must have run
            // first for the code to match the lesson.
            String code = CryptoUtils.encrypt(new Algorithm().mainEntranceEncrypt(encryptionKey, lessonId, 1));

            releasePlayer();
            preparePlayer(Uri.parse(url + "?code=" + code));
            // 设定当前的播放时长
            mPlayerView.seekTo(currentPlayPos);
            mPlayerView.start();
        }
    }

    @JSMethod
    public void isPlaying(final JSCallback callback) {
        // Reported as false when there is no view.
        boolean isPlaying = false;
        if (mPlayerView != null) {
            isPlaying = mPlayerView.isPlaying();
        }
        Log.d(TAG, "isPlaying:" + isPlaying);

        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isPlaying", isPlaying);
            callback.invoke(jsonObject);
        }
    }

    /**
     * Called only from BandwidthHandler, so fireEvent runs off the timer thread; payload is
     * {detail: {bandwidth: "128KB/s"}}.
     */
    private void showBandwidth(String bandwidth) {
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> detail = new HashMap<>();
        detail.put("bandwidth", bandwidth);

        param.put("detail", detail);
        fireEvent("onBandwidth", param);
    }

    @JSMethod
    public void getCurrentPosition(final JSCallback callback) {
        // With no view the callback is never invoked, so the page gets no answer rather than a
        // zero.
        if (mPlayerView != null) {
            if (callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("currentPosition", mPlayerView.getCurrentPosition());
                callback.invoke(jsonObject);
            }
        }
    }

    @JSMethod
    public void getDuration(final JSCallback callback) {
        if (mPlayerView != null) {
            if (callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("duration", mPlayerView.getDuration());
                callback.invoke(jsonObject);
            }
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        // Order matters: stop the player, stop polling, then drop queued speed messages so no
        // onBandwidth fires after destruction.
        super.onActivityDestroy();
        releasePlayer();
        if (mBandwidthTimer != null) {
            mBandwidthTimer.cancel();
        }
        if (bandwidthHandler != null) {
            // A null token removes every pending message and callback on this handler.
            bandwidthHandler.removeCallbacksAndMessages(null);
            bandwidthHandler = null;
        }
        // Stops the shared local server, which also affects local playback started from any other
        // instance.
        M3u8Server.finish();
        // 还原屏幕方向以及全屏/取消全屏
        if (mContext instanceof Activity) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // The page drops the component; the activity may live on.
    @Override
    public void destroy() {
        // Unlike onActivityDestroy, this leaves the handler, the local server and the window state
        // as they are.
        super.destroy();
        releasePlayer();
        if (mBandwidthTimer != null) {
            mBandwidthTimer.cancel();
        }
    }

    // 获取当前声音大小
    @JSMethod
    public void getCurrentVolume(JSCallback callback) {
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            // Reads the live music-stream volume each call rather than a cached value.
            jsonObject.put("volume", mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            callback.invoke(jsonObject);
        }
    }

    // 获取系统最大音量
    @JSMethod
    public void getMaxVolume(JSCallback callback) {
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("volume", mMaxVolume);
            callback.invoke(jsonObject);
        }
    }

    // 调整声音
    @JSMethod
    public void setVolume(final int volume) {
        // Negative values are ignored and values above the maximum are clamped, e.g. max 15 and a
        // request of 20 sets 15; flags 0 shows no system volume UI.
        if (volume >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume > mMaxVolume ? mMaxVolume : volume, 0);
        }
    }

    @JSMethod
    public void setPlaybackSpeed(String speed) {
        // Parsed before the view check, so a non-numeric string throws NumberFormatException even
        // when there is no view; "1.5" becomes 1.5f.
        float speedValue = Float.parseFloat(speed);

        if (mPlayerView != null) {
            mPlayerView.setSpeed(speedValue);
        }
    }

    @JSMethod
    public void getPlaybackSpeed(final JSCallback callback) {
        if (mPlayerView != null) {
            float speed = mPlayerView.getSpeed();
            if (callback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("speed", speed);
                callback.invoke(jsonObject);
            }
        }
    }

    @JSMethod
    public void seekToPostion(int position) {
        if (mPlayerView != null) {
            // The position is passed through unchecked.
            mPlayerView.seekTo(position);
        }
    }

    @JSMethod
    public void playLocalFile(String url, String encryptionKey, String lessonId) {
        // Uses its own parameters, which shadow the stored key and lesson id.
        String code = CryptoUtils.encrypt(new Algorithm().mainEntranceEncrypt(encryptionKey, lessonId, 1));
        String fileUrl = Uri.parse(url).toString();
        fileUrl +="?code=" + code;

        String localUrl = String.format("http://127.0.0.1:%d/%s",
                M3u8Server.PORT, fileUrl);
        // Makes sure the local server is running before the player requests the local URL.
        if (M3u8Server.server == null) {
            M3u8Server.execute();
        }

        releasePlayer();
        preparePlayer(Uri.parse(localUrl));
        mPlayerView.start();
    }

    @JSMethod
    public void onOrientationChange(int orientation) {
        Log.d(TAG, "onOrientationChange-----orientation:" + orientation);
        // 1 restores portrait and leaves fullscreen, 2 switches to landscape fullscreen, and any
        // other value does nothing.
        if (orientation == 1) {
            if (mContext instanceof Activity) {
                ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else if (orientation == 2) {
            if (mContext instanceof Activity) {
                ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @JSMethod
    public void setBrightness(float screenBrightness) {
        if (mContext instanceof Activity) {
            Window window = ((Activity) mContext).getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Per window LayoutParams, a value from 0 to 1 overrides the brightness of this window
            // only, and a negative value falls back to the user setting.
            params.screenBrightness = screenBrightness;
            window.setAttributes(params);
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the component
     * reachable.
     */
    private static class BandwidthHandler extends Handler {
        private final WeakReference<VideoPlayer> mOuter;

        public BandwidthHandler(VideoPlayer player) {
            mOuter = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_BANDWIDTH: {
                    // Reads the same "bandwidth" key the timer task wrote into the bundle.
                    String bandwidth = msg.getData().getString("bandwidth");
                    mOuter.get().showBandwidth(bandwidth);
                }
                break;
            }
        }
    }
}
