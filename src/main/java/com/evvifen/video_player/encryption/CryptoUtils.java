/*
 * Encodes text as one line of URL-safe Base64, '-' and '_' replacing '+' and '/', so it fits a
 * query parameter.
 */
package com.evvifen.video_player.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class CryptoUtils {
    /** The code that stands after "?code=" in a stream's url: URL-safe Base64 of the text. */
    public static String encrypt(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
