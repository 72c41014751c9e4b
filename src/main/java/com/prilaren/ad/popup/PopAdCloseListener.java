/*
 * Callback invoked when a popup ad window closes.
 */
package com.prilaren.ad.popup;

public interface PopAdCloseListener {
    void onPopAdWindowClose();
}
