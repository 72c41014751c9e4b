package com.prilaren.crash.bean;

/**
 * An exception's class name, message and stack trace, the trace kept as text so the record
 * round-trips through JSON.
 */
public class ExceptionInfo {
    public String name;
    public String msg;
    public String stack;

    public ExceptionInfo() {
    }

    public ExceptionInfo(String className, String msg, StackTraceElement[] stackTraces) {
        this.name = className;
        this.msg = msg;
        this.stack = StackText.of(stackTraces);
    }

    /**
     * The same crash: equal class name, message and trace.
     */
    public boolean matches(ExceptionInfo other) {
        return other != null
            && StackText.same(name, other.name)
            && StackText.same(msg, other.msg)
            && StackText.same(stack, other.stack);
    }

    public String trace() {
        return stack == null ? "" : stack;
    }
}
