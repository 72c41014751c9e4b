/*
 * Formats millisecond durations as minute:second text, with or without a tenths digit.
 */
package com.prilaren.album.util;

public class TimeUtil {

  /**
   * Truncates: 83456 gives minutes 1, second 23, millisecond 456 and tenths 4, so the result is
   * "01:23.4".
   */
  public static String parseDuration(long duration) {
    long minutes = duration / 60000;
    float seconds = (duration % 60000);
    long second = (long) (seconds / 1000);
    long millisecond = Math.round(seconds % 1000);
    String strMinute = "" + (minutes < 10 ? "0" + minutes : minutes) + ":";    //分
    strMinute += (second < 10 ? "0" + second : second) + ".";    //秒
    int abs = (int) (millisecond / 100);
    if (abs > 100) {
      abs = (int) (abs / 100f);
    } else if (abs > 10) {
      abs = (int) (abs / 10f);
    }
    strMinute += abs;
    return strMinute;
  }

  public static String parseDurationMS(long duration) {
    // Rounds to the nearest second; the +500 and the % 60 keep minutes and seconds in step, so
    // 59600 gives "01:00" and 59400 gives "00:59".
    long minutes = (duration + 500) / 60000;
    float seconds = (duration % 60000);
    long second = Math.round(seconds / 1000) % 60;
    String strMinute = "" + (minutes < 10 ? "0" + minutes : minutes) + ":";    //分
    strMinute += (second < 10 ? "0" + second : second);    //秒

    return strMinute;
  }
}
