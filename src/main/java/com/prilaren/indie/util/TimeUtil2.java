/*
 * Formats milliseconds as mm:ss, rounded to the nearest second; e.g. 125,400 ms gives 02:05.
 */
package com.prilaren.indie.util;

public class TimeUtil2 {

    public static String formatDuration(long millis) {
        long minutes = millis / 60000;
        // 59,600 ms rounds to 60 seconds, which is carried into minutes to give 01:00.
        long seconds = Math.round((millis % 60000) / 1000.0f);
        // rounding may reach a full minute
        if (seconds == 60) {
            minutes++;
            seconds = 0;
        }
        String time = "";
        time += (minutes < 10 ? "0" + minutes : minutes) + ":";
        time += seconds < 10 ? "0" + seconds : seconds;
        return time;
    }
}
