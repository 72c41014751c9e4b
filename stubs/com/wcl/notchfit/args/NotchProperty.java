// Stand-in for the NotchFit library (com.wcl.notchfit), which no Maven registry serves: the notch
// description handed to the fit callback. The stand-in always describes a screen without a notch.
package com.wcl.notchfit.args;

public class NotchProperty {
    private final int notchHeight;

    public NotchProperty(int notchHeight) {
        this.notchHeight = notchHeight;
    }

    public int getNotchHeight() {
        return notchHeight;
    }
}
