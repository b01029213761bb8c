/*
 * Per-motor drive readings are passed on to SdkEvents, with the motor index folded into the key so
 * readings from different motors stay apart.
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.collectdata.AbsBYDAutoCollectDataListener;

import com.torvinor.launcher.SdkEvents;

public final class CollectListener extends AbsBYDAutoCollectDataListener {
    /**
     * The key is the prefix plus the motor index with no separator: motor 2 at 3000 becomes
     * ("mrpm2", 3000), and the four methods below follow the same pattern.
     */
    @Override public void onDriverMotorSpeed(int m, int v) {
        SdkEvents.on("mrpm" + m, v);
    }
    @Override public void onDriverMotorTorque(int m, int v) {
        SdkEvents.on("mtq" + m, v);
    }
    @Override public void onDriverMotorTemperature(int m, int v) {
        SdkEvents.on("mtemp" + m, v);
    }
    @Override public void onMotorMCUGeneratrixCurrent(int m, int v) {
        SdkEvents.on("mcur" + m, v);
    }
    @Override public void onMotorMCUGeneratrixVolt(int m, int v) {
        SdkEvents.on("mvolt" + m, v);
    }
}
