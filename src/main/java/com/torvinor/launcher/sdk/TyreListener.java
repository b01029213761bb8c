/*
 * Tyre pressure and temperature reach SdkEvents per wheel area, so area 3 at 2.4 becomes ("tyre3",
 * 2.4f) and its temperature goes under "tyreT3".
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.tyre.AbsBYDAutoTyreListener;

import com.torvinor.launcher.SdkEvents;

public final class TyreListener extends AbsBYDAutoTyreListener {
    @Override public void onTyrePressureValueByTypeChanged(int area, float bar) {
        SdkEvents.on("tyre" + area, bar);
    }
    @Override public void onTyreTemperatureValueChanged(int area, int v) {
        SdkEvents.on("tyreT" + area, v);
    }
}
