/*
 * Gearbox callbacks are sent to SdkEvents under three separate keys, keeping the auto-mode value,
 * the raw gear and the current gear apart rather than merging them.
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.gearbox.AbsBYDAutoGearboxListener;

import com.torvinor.launcher.SdkEvents;

public final class GearListener extends AbsBYDAutoGearboxListener {
    @Override public void onGearboxAutoModeTypeChanged(int mode) {
        SdkEvents.on("gear", mode);
    }
    @Override public void onGearChanged(int gear) {
        SdkEvents.on("gearRaw", gear);
    }
    @Override public void onCurrentGearChanged(int gear) {
        SdkEvents.on("gearCur", gear);
    }
}
