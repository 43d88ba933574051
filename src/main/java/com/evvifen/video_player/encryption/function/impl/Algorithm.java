/*
 * Encrypts text with AES in ECB mode under a 128-bit key, which is the MD5 digest of the key
 * string's UTF-8 bytes. Each round's Base64 output is fed back in as the next round's input, and
 * crypto failures surface as IllegalStateException.
 */
package com.evvifen.video_player.encryption.function.impl;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Algorithm {
    /** AES/ECB/PKCS5Padding under the MD5 of key, rounds times over, each round as Base64. */
    public String mainEntranceEncrypt(String key, String text, int rounds) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, "AES"));
            // With rounds of zero or less the text comes back unchanged. The one cipher serves
            // every round because doFinal leaves it ready for another message.
            for (int i = 0; i < rounds; i++) {
                text = Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            }
            return text;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
