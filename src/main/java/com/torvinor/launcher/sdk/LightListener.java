/*
 * Lighting callbacks go to SdkEvents, and the two daytime-light callbacks use distinct keys, "drl"
 * and "drl2", so a receiver can tell the two sources apart.
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.light.AbsBYDAutoLightListener;

import com.torvinor.launcher.SdkEvents;

public final class LightListener extends AbsBYDAutoLightListener {
    @Override public void onAmbientStateChanged(int state) {
        SdkEvents.on("ambient", state);
    }
    @Override public void onDayTimeLightChanged(int state) {
        SdkEvents.on("drl", state);
    }
    @Override public void onDayRunningLightStateChanged(int state) {
        SdkEvents.on("drl2", state);
    }
}
