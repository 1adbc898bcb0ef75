/*
 * Decodes Base64 text into an in-memory Bitmap, or into raw bytes written to a file path.
 */
package com.valbevan.hatkemessenger.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;

/** Turns the Base64 payloads of picture and voice messages back into their content. */
public class StringConversionBase {

    public static Bitmap decodeToBase64(String input) {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        // decodeByteArray gives null when the bytes are not an image; invalid Base64 makes decode
        // throw IllegalArgumentException.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void decodeToBase64_audio(String input, String fileName) {
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            // Creates or truncates the file; a write failure is only printed, and the method
            // returns normally either way.
            fos.write(Base64.decode(input, Base64.DEFAULT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
