/*
 * Instrument-cluster display callbacks are relayed to SdkEvents under one fixed key per callback,
 * with the integer passed on unchanged.
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.instrument.AbsBYDAutoInstrumentListener;

import com.torvinor.launcher.SdkEvents;

/**
 * Each of the eleven overrides is a one-line pass-through that keeps no state, so events reach
 * SdkEvents in the same order and on the same thread in which the SDK calls them.
 */
public final class InstrumentListener extends AbsBYDAutoInstrumentListener {
    @Override public void onINSNavDisplayMode(int mode) { SdkEvents.on("insNavMode", mode); }
    @Override public void onMapFocusChanged(int focus) { SdkEvents.on("mapFocus", focus); }
    @Override public void onInsUiChanged(int ui) { SdkEvents.on("insUi", ui); }
    @Override public void onINSCenterDisplay(int display) { SdkEvents.on("insCenter", display); }
    @Override public void onFirstMenuChanged(int menu) { SdkEvents.on("insMenu1", menu); }
    @Override public void onSecondMenuChanged(int menu) { SdkEvents.on("insMenu2", menu); }
    @Override public void onInstrumentViewChanged(int view) { SdkEvents.on("insView", view); }
    @Override public void onViewStatusChanged(int status) { SdkEvents.on("insViewStatus", status); }
    @Override public void onCurrentDriveInterFaceChanged(int type) { SdkEvents.on("insIface", type); }
    @Override public void onInstrumentScreenTypeChanged(int type) { SdkEvents.on("insScreenType", type); }
    /**
     * This key spells out "2in1" as in the callback name, unlike the numbered menu keys "insMenu1"
     * and "insMenu2" above.
     */
    @Override public void on2in1MenuStateChanged(int state) { SdkEvents.on("insMenu2in1", state); }
}
