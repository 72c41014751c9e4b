package com.prilaren.ad.popup;

/**
 * 插屏广告位
 */

public interface AdSlot {
}
