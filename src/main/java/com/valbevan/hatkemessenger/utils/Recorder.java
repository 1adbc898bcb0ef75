/*
 * Creates images and audio folders under the app's internal files directory on construction, then
 * turns a key into a cache path there (key.jpg or key.wav). It also reads a sound file's length
 * through a throwaway MediaPlayer.
 */
package com.valbevan.hatkemessenger.utils;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/** Names the files that picture and voice messages are cached in, in the app's own storage. */
public class Recorder {

    private final File images;
    private final File audio;

    public Recorder(Context context) {
        images = new File(context.getFilesDir(), "images");
        audio = new File(context.getFilesDir(), "audio");
        // mkdirs returns false when a folder already exists and the result is ignored, so another
        // Recorder leaves existing files in place.
        images.mkdirs();
        audio.mkdirs();
    }

    public String getFilename_image_rec(String key) {
        return new File(images, key + ".jpg").getPath();
    }

    public String getFilename_audio(String key) {
        return new File(audio, key + ".wav").getPath();
    }

    /** The duration of the audio file in milliseconds, or null where it can't be read. */
    public String get_audio_lenth(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            // getDuration is in milliseconds, so a three-second file gives "3000"; finally
            // releases the player on every path, and only an IOException turns into null.
            return String.valueOf(player.getDuration());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            player.release();
        }
    }
}
