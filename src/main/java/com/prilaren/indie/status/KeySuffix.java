package com.prilaren.indie.status;

import com.prilaren.indie.AppMode;

/**
 * The suffix of the status preference file names. It keeps the data of the two build modes
 * (AppMode) apart: "" for the ENABLED build, "_" + the mode value otherwise.
 */
public class KeySuffix {

    private static final KeySuffix instance = new KeySuffix();

    private final String suffix;

    private KeySuffix() {
        suffix = AppMode.ENABLED.equals(AppMode.CURRENT) ? "" : "_" + AppMode.CURRENT;
    }

    public static KeySuffix getInstance() {
        return instance;
    }

    public String getSuffix() {
        return suffix;
    }
}
