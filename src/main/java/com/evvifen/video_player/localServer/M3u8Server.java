package com.evvifen.video_player.localServer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/** Serves local files to the player: the request path after its first "/" names the file. */
public class M3u8Server extends NanoHTTPD {
    private static final String TAG = "M3u8Server";
    public static final int PORT = 8081;

    /** The running server, null while none runs. */
    public static M3u8Server server;

    private M3u8Server() {
        super("127.0.0.1", PORT);
    }

    public static void execute() {
        M3u8Server starting = new M3u8Server();
        try {
            starting.start();
            // Set only once start succeeds, so a failed start leaves the field as it was.
            server = starting;
        } catch (IOException e) {
            Log.e(TAG, "cannot start on port " + PORT, e);
        }
    }

    public static void finish() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Only the first slash is dropped, so the URI "/tmp/a.m3u8" opens "tmp/a.m3u8", relative
        // to the working directory.
        File file = new File(session.getUri().substring(1));
        String name = file.getName();
        String mime = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : getMimeTypeForFile(name);
        try {
            // A missing file makes FileInputStream throw FileNotFoundException, an IOException,
            // which the catch turns into a 404.
            return newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
    }
}
