/*
 * Vehicle setting callbacks are mapped to SdkEvents, each to one short fixed key, with the integer
 * passed on unchanged.
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.setting.AbsBYDAutoSettingListener;

import com.torvinor.launcher.SdkEvents;

public final class SettingListener extends AbsBYDAutoSettingListener {
    @Override public void onAutoRainWiperStateChanged(int v) {
        SdkEvents.on("autoWiper", v);
    }
    @Override public void onIntelligentLockStateChanged(int v) {
        SdkEvents.on("intellock", v);
    }
    @Override public void onIntelligentUnlockStateChanged(int v) {
        SdkEvents.on("intelunlock", v);
    }
    /**
     * The four tailgate callbacks that follow use "tail"-prefixed keys, keeping state, position
     * percentage, position feedback and initialization separate so each can be read on its own.
     */
    @Override public void onCurrentStateOfTheTailStateChanged(int v) {
        SdkEvents.on("tailState", v);
    }
    @Override public void onTailPositionPercentageChanged(int v) {
        SdkEvents.on("tailPos", v);
    }
    @Override public void onTailPositionFeedbackChanged(int v) {
        SdkEvents.on("tailFb", v);
    }
    @Override public void onTailInitializationStateChanged(int v) {
        SdkEvents.on("tailInit", v);
    }
    /**
     * Back-door electric mode gets its own "bdElec" key rather than the tail prefix used above.
     */
    @Override public void onBackDoorElectricModeChanged(int v) {
        SdkEvents.on("bdElec", v);
    }
}
