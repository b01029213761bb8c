/*
 * Air-conditioning callbacks go to SdkEvents, with the temperature key carrying the zone number,
 * so zone 1 at 22 becomes ("acT1", 22).
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.ac.AbsBYDAutoAcListener;

import com.torvinor.launcher.SdkEvents;

public final class AcListener extends AbsBYDAutoAcListener {
    @Override public void onTemperatureChanged(int zone, int temp) {
        SdkEvents.on("acT" + zone, temp);
    }
    @Override public void onAcTemperatureControlModeChanged(int mode) {
        SdkEvents.on("acDual", mode);
    }
}
