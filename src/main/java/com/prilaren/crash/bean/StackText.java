/*
 * Helpers for the crash beans: of writes one tab-indented "at" line per frame, giving "" for null,
 * and same is null-safe equality.
 */
package com.prilaren.crash.bean;

/**
 * Turns stack frames into the "at ..." lines stored in records.
 */
final class StackText {
    private StackText() {
    }

    static String of(StackTraceElement[] frames) {
        StringBuilder sb = new StringBuilder();
        if (frames != null) {
            for (StackTraceElement frame : frames) {
                sb.append("\tat ").append(frame).append('\n');
            }
        }
        return sb.toString();
    }

    static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
