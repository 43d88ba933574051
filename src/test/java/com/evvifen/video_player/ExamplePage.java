/*
 * Runs a script of commands against a VideoPlayer hosted in a Robolectric activity and prints each
 * event, callback answer and error. A line is "wait N", "destroy", a "#" comment, or a @JSMethod
 * name followed by its arguments. The script path comes from the page system property. Stream
 * durations come from fetching the playlist and the segments named by each data source.
 */
package com.evvifen.video_player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.TrafficStats;
import android.os.Looper;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

/** Hosts VideoPlayer as the Weex runtime does and runs a page of JavaScript calls on it (see README). */
@RunWith(RobolectricTestRunner.class)
public class ExamplePage {
    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ExamplePage::readStream);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayer player = new VideoPlayer(new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                System.out.println("event " + type + " " + params);
            }
        }, null, new BasicComponentData());
        player.createView();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page", "example/lesson.page")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("wait")) {
                // Time moves in 50 ms steps of both real sleep and looper idling, so background
                // threads and main-thread callbacks advance together; "wait 120" runs three steps,
                // 150 ms in all.
                for (long ms = Long.parseLong(words[1]); ms > 0; ms -= 50) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                }
            } else if (words[0].equals("destroy")) {
                player.onActivityDestroy();
            } else if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                call(player, words);
            }
        }
    }

    private static void call(VideoPlayer player, String[] words) {
        // The first public @JSMethod with a matching name is used; overloads are not told apart by
        // argument count.
        for (Method method : VideoPlayer.class.getMethods()) {
            if (method.getName().equals(words[0]) && method.isAnnotationPresent(JSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                try {
                    // Words fill the parameters in order. A JSCallback takes no word and gets a
                    // printing callback, int and float words are parsed, and other types get the
                    // raw string, so "seekToPostion 5000" passes 5000. Missing words or bad
                    // numbers land in the catch.
                    for (int i = 0, word = 1; i < types.length; i++) {
                        args[i] = types[i] == JSCallback.class
                                ? (JSCallback) data -> System.out.println("callback " + words[0] + " " + data)
                                : types[i] == int.class ? Integer.valueOf(words[word++])
                                : types[i] == float.class ? Float.valueOf(words[word++]) : words[word++];
                    }
                    method.invoke(player, args);
                } catch (Exception e) {
                    // An exception thrown inside the method arrives wrapped in
                    // InvocationTargetException, so its cause is printed instead.
                    System.out.println("error " + words[0] + ": " + (e.getCause() != null ? e.getCause() : e));
                }
                return;
            }
        }
        System.out.println("error " + words[0] + ": no such @JSMethod");
    }

    private static ShadowMediaPlayer.MediaInfo readStream(Object source) {
        try {
            URL url = new URL(ReflectionHelpers.<String>getField(source, "dataSource"));
            double seconds = 0;
            for (String line : new String(fetch(url), UTF_8).split("\n")) {
                if (line.startsWith("#EXTINF:")) {
                    // "#EXTINF:2.0," yields "2.0", the text between the 8-character tag and the
                    // first comma; these durations sum to the stream's length.
                    seconds += Double.parseDouble(line.substring(8, line.indexOf(',')));
                } else if (!line.isBlank() && !line.startsWith("#")) {
                    // Each segment is resolved against the playlist URL and fetched; its bytes are
                    // discarded but still added to the traffic counter.
                    fetch(new URL(url, line.trim()));
                }
            }
            return new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 0);
        } catch (Exception e) {
            System.out.println("cannot read stream: " + e);
            return null;
        }
    }

    private static byte[] fetch(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            byte[] data = in.readAllBytes();
            // Adds each download to Robolectric's received-bytes total so bandwidth readings
            // follow real traffic; Math.max lifts a negative counter such as UNSUPPORTED to 0
            // first.
            ShadowTrafficStats.setTotalRxBytes((int) Math.max(TrafficStats.getTotalRxBytes(), 0) + data.length);
            return data;
        }
    }
}
