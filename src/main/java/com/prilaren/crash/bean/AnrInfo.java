package com.prilaren.crash.bean;

/**
 * An ANR: the activity in front when it happened and the main thread's stack at that moment.
 */
public class AnrInfo {
    public String name;
    public String stack;

    public AnrInfo() {
    }

    public AnrInfo(String activityName, StackTraceElement[] mainTrace) {
        this.name = activityName;
        this.stack = StackText.of(mainTrace);
    }

    /**
     * The same ANR: equal activity and equal main-thread trace.
     */
    public boolean matches(AnrInfo other) {
        return other != null
            && StackText.same(name, other.name)
            && StackText.same(stack, other.stack);
    }

    public String trace() {
        return stack == null ? "" : stack;
    }
}
