package com.prilaren.crash.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One crash (type 0) or ANR (type 1) as CrashRecorder keeps it in debug_crash_record.json and
 * the browser shows it. A repeat raises count and moves time; reported is the browser's
 * "resolved" flag.
 */
public class CrashRecord {
    public int type;
    public long time;
    public int count;
    public boolean reported;
    public ExceptionInfo exceptionInfo;
    public AnrInfo anrInfo;

    public CrashRecord() {
    }

    /**
     * The full text for the log dialog: kind, last time, count, then name, message and trace.
     */
    @JsonIgnore
    public String getText() {
        StringBuilder sb = new StringBuilder();
        sb.append(type == 0 ? "CRASH" : "ANR")
          .append("  ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time)))
          .append("  x").append(count).append('\n');
        if (type == 0 && exceptionInfo != null) {
            sb.append(exceptionInfo.name);
            if (exceptionInfo.msg != null && !exceptionInfo.msg.isEmpty()) {
                sb.append(": ").append(exceptionInfo.msg);
            }
            sb.append('\n').append(exceptionInfo.trace());
        } else if (anrInfo != null) {
            sb.append("ANR in ").append(anrInfo.name).append('\n').append(anrInfo.trace());
        }
        return sb.toString();
    }
}
