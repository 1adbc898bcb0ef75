/*
 * Formats message timestamps for display.
 */
package com.valbevan.hatkemessenger.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Helpers {

    /** The date and time of a message, as shown under it. */
    public static String getDate(long millis) {
        // Builds a new formatter on every call, in the device's locale and time zone; hh is a
        // 12-hour clock, so 14:07 prints as 02:07 with the PM marker.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(millis));
    }
}
