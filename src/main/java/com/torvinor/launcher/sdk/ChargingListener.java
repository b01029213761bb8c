/*
 * Charging callbacks are relayed to SdkEvents under one fixed key each, except the remaining-time
 * callback, which is split into two keys.
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.charging.AbsBYDAutoChargingListener;

import com.torvinor.launcher.SdkEvents;

/** Not cached, just forwarded. */
public final class ChargingListener extends AbsBYDAutoChargingListener {
    @Override public void onChargingPowerChanged(float kw) {
        SdkEvents.on("chargeKw", kw);
    }
    @Override public void onChargingGunStateChanged(int state) {
        SdkEvents.on("gun", state);
    }
    @Override public void onChargingStateChanged(int state) {
        SdkEvents.on("chargeState", state);
    }
    @Override public void onChargerStateChanged(int state) {
        SdkEvents.on("charger", state);
    }
    /**
     * Hours and minutes go out as two separate calls, hours first, so 1 h 25 min yields ("restH",
     * 1) and then ("restM", 25).
     */
    @Override public void onChargingRestTimeChanged(int h, int m) {
        SdkEvents.on("restH", h);
        SdkEvents.on("restM", m);
    }
}
