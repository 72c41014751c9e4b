/*
 * Single callback an adapter invokes when a VIP-locked item is tapped.
 */
package com.prilaren.indie.adapter;

public interface VipItemListener {
    void onClickVipItem();
}
