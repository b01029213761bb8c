/*
 * Seat heating, seat ventilation and steering-wheel heating reach SdkEvents, with the seat index
 * appended to the seat keys, so seat 1 at heat level 2 becomes ("seatHeat1", 2).
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.seat.AbsBYDAutoSeatListener;

import com.torvinor.launcher.SdkEvents;

public final class SeatListener extends AbsBYDAutoSeatListener {
    @Override public void onSeatWarmStateChanged(int seat, int v) {
        SdkEvents.on("seatHeat" + seat, v);
    }
    @Override public void onSeatVentilationState(int seat, int state) {
        SdkEvents.on("seatVent" + seat, state);
    }
    @Override public void onSteeringWheelWarmStateChanged(int state) {
        SdkEvents.on("steerHeat", state);
    }
}
