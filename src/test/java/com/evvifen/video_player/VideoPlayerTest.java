/*
 * Exercises VideoPlayer through its JavaScript-facing methods with Robolectric's shadow media
 * player, recording each fired event as its type followed by its detail map. Setup hosts the
 * component in a fresh activity and creates its view. Each test drives the main looper by hand
 * with idle. Teardown calls onActivityDestroy even where a test already did, so that call must
 * bear being repeated.
 */
package com.evvifen.video_player;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.evvifen.video_player.localServer.M3u8Server;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Never fetched: the media info provider set up below answers for any URL.
     */
    private static final String STREAM = "http://media.test/lesson.m3u8";
    private static final String IDLE = "onPlayerStateChanged {playbackState=1}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File("target"));

    private final List<String> events = new ArrayList<>();
    private String played;
    private Activity activity;
    private VideoPlayer player;

    @Before
    public void setUp() {
        // A stream named "missing" can't be opened; any other plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = ReflectionHelpers.getField(source, "dataSource");
            return played.contains("missing") ? null : new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new VideoPlayer(new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                // Only the detail entry is kept, so an event reads like "onBandwidth
                // {bandwidth=20KB/s}".
                events.add(type + " " + params.get("detail"));
            }
        }, null, new BasicComponentData());
        player.createView();
    }

    @After
    public void tearDown() {
        player.onActivityDestroy();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Works only for methods that answer synchronously; a callback run later leaves null, and the
     * caller then fails with a NullPointerException.
     */
    private static JSONObject ask(Consumer<JSCallback> method) {
        JSONObject[] answer = new JSONObject[1];
        method.accept(data -> answer[0] = (JSONObject) data);
        return answer[0];
    }

    private boolean playing() {
        return ask(player::isPlaying).getBooleanValue("isPlaying");
    }

    private int position() {
        return ask(player::getCurrentPosition).getIntValue("currentPosition");
    }

    private boolean fullscreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void initPlayerPreparesWithoutPlayingAndAStreamThatCannotBeOpenedLeavesItIdle() {
        player.initPlayer(STREAM, "key", "lesson");
        // idle(0) runs what the main looper has queued without moving its clock.
        idle(0);
        assertTrue(events.contains("onPlayerStateChanged {playbackState=3}"));
        assertFalse(playing());
        assertEquals(60000, ask(player::getDuration).getIntValue("duration"));
        player.seekToPostion(5000);
        idle(0);
        assertEquals(5000, position());

        player.initAndPlay("http://media.test/missing.m3u8", "key", "lesson");
        idle(0);
        // An unopenable source must leave state 1 as the last event, not a prepared state.
        assertEquals(IDLE, events.get(events.size() - 1));
        assertFalse(playing());
    }

    @Test
    public void initAndPlayPlaysUntilTheEndAndControlsFlipIt() {
        player.initAndPlay(STREAM, "key", "lesson");
        idle(0);
        assertTrue(playing());
        player.stopPlay();
        assertFalse(playing());
        player.startPlay();
        assertTrue(playing());
        player.togglePlay();
        assertFalse(playing());
        player.togglePlay();
        // 61 s of looper time passes the 60 s duration, so completion reports state 4.
        idle(61000);
        assertTrue(events.contains("onPlayerStateChanged {playbackState=4}"));
    }

    @Test
    public void resolutionSwitchResumesAtTheSamePointWithTheSpeedKept() {
        player.initAndPlay(STREAM, "key", "lesson");
        idle(0);
        player.setPlaybackSpeed("1.5");
        player.seekToPostion(7000);
        idle(0);
        player.toggleVideoResolution("http://media.test/lesson-hd.m3u8");
        idle(0);
        // The new URL carries the stream code too, and the position and speed must survive the
        // switch.
        assertTrue(played.startsWith("http://media.test/lesson-hd.m3u8?code="));
        assertTrue(playing());
        assertEquals(7000, position());
        assertEquals(1.5f, ask(player::getPlaybackSpeed).getFloatValue("speed"), 0);
    }

    private void await(String event) throws InterruptedException {
        // Polls up to 100 times, about 5 s of real time, mixing sleeps with looper runs so a
        // report made off the main thread or by a queued message can arrive. On timeout it returns
        // quietly and the following assertion decides.
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    @Test
    public void bandwidthIsReportedEachSecondUntilDestroyReleasesAndRestoresPortrait() throws InterruptedException {
        player.initPlayer(STREAM, "key", "lesson");
        player.onOrientationChange(2);
        // The first sample reads 10 KB and reports the initial 0; after 20 KB more and exactly
        // 1000 ms of clock, 20480*1000/1024/1000 gives 20KB/s.
        ShadowTrafficStats.setTotalRxBytes(10 * 1024);
        await("onBandwidth {bandwidth=0KB/s}");
        ShadowTrafficStats.setTotalRxBytes(30 * 1024);
        idle(1000);
        await("onBandwidth {bandwidth=20KB/s}");
        assertTrue(events.contains("onBandwidth {bandwidth=20KB/s}"));

        player.onActivityDestroy();
        // Destroy must report idle, stop the local server, and restore portrait without the
        // fullscreen flag.
        assertEquals(IDLE, events.get(events.size() - 1));
        assertNull(M3u8Server.server);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(fullscreen());
        events.clear();
        // Real and looper time both pass after clearing, so any bandwidth report still scheduled
        // would show up here.
        Thread.sleep(600);
        idle(1000);
        assertTrue(events.isEmpty());
    }

    @Test
    public void removingTheComponentReleasesThePlayer() {
        player.initAndPlay(STREAM, "key", "lesson");
        idle(0);
        player.destroy();
        assertFalse(playing());
    }

    @Test
    public void streamCodeDecryptsToTheLessonUnderTheKey() throws Exception {
        // No idle is needed: the provider runs as soon as the data source is set, which fills
        // played.
        player.initPlayer(STREAM, "key", "lesson-7");
        String code = Uri.parse(played).getQueryParameter("code");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("MD5").digest("key".getBytes(UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Undoes the layers in reverse: URL-safe Base64 around standard Base64 around one AES
        // round, matching CryptoUtils.encrypt applied to one-round Algorithm output.
        byte[] sealed = Base64.getDecoder().decode(Base64.getUrlDecoder().decode(code));
        assertEquals("lesson-7", new String(cipher.doFinal(sealed), UTF_8));
    }

    @Test
    public void playLocalFileServesThePlaylistAndItsSegments() throws Exception {
        File playlist = folder.newFile("a.m3u8");
        Files.write(playlist.toPath(), "#EXTINF:2.0,\nseg0.ts\n".getBytes(UTF_8));
        // 188 bytes is one MPEG-TS packet; only the content type of the segment is checked.
        Files.write(folder.newFile("seg0.ts").toPath(), new byte[188]);
        player.playLocalFile(playlist.getPath(), "key", "lesson");
        URL url = new URL(played);

        HttpURLConnection list = (HttpURLConnection) url.openConnection();
        assertEquals("application/vnd.apple.mpegurl", list.getContentType());
        assertEquals("#EXTINF:2.0,\nseg0.ts\n", new String(list.getInputStream().readAllBytes(), UTF_8));
        // A segment named in the playlist resolves against the playlist URL into the same folder.
        HttpURLConnection segment = (HttpURLConnection) new URL(url, "seg0.ts").openConnection();
        assertEquals("video/mp2t", segment.getContentType());
        assertEquals(404, ((HttpURLConnection) new URL(url, "seg1.ts").openConnection()).getResponseCode());

        player.onActivityDestroy();
        assertThrows(ConnectException.class, () -> url.openStream().close());
    }

    @Test
    public void volumeAnswersAndIsClampedToTheMaximum() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = ask(player::getMaxVolume).getIntValue("volume");
        player.setVolume(max + 5);
        assertEquals(max, ask(player::getCurrentVolume).getIntValue("volume"));
        player.setVolume(1);
        // A negative volume is ignored, leaving the 1 set before, which is checked through
        // AudioManager directly.
        player.setVolume(-1);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void orientationTurnsLandscapeFullscreenAndBackAndBrightnessIsSet() {
        // 2 means landscape with the fullscreen flag, 1 portrait without it.
        player.onOrientationChange(2);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(fullscreen());
        player.onOrientationChange(1);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(fullscreen());
        player.setBrightness(0.3f);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0);
    }
}
