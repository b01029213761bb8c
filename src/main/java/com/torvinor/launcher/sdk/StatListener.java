/*
 * Driving statistics are relayed to SdkEvents: charge level, range, mileage, trip data and
 * consumption. SDK callbacks that report similar quantities are kept under separate keys.
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.statistic.AbsBYDAutoStatisticListener;

import com.torvinor.launcher.SdkEvents;

public final class StatListener extends AbsBYDAutoStatisticListener {
    /**
     * The double percentage goes under "soc", while the integer variant below uses "socInt", so
     * both precisions arrive as different events.
     */
    @Override public void onElecPercentageChanged(double soc) {
        SdkEvents.on("soc", soc);
    }
    @Override public void onSOCBatteryPercentageChanged(int soc) {
        SdkEvents.on("socInt", soc);
    }
    @Override public void onElecDrivingRangeChanged(int km) {
        SdkEvents.on("range", km);
    }
    /**
     * This second range source is kept apart as "range2", and the same suffix pattern separates
     * "kwh2" from "kwh" further down.
     */
    @Override public void onDrivingRangeValueChanged(int km) {
        SdkEvents.on("range2", km);
    }
    @Override public void onDrivingRangeUnitChanged(int unit) {
        SdkEvents.on("rangeUnit", unit);
    }
    @Override public void onTotalMileageValueChanged(float km) {
        SdkEvents.on("odo", km);
    }
    @Override public void onCurrentTripMileageChanged(float km) {
        SdkEvents.on("trip", km);
    }
    @Override public void onCurrentTripMileageUnitChanged(int unit) {
        SdkEvents.on("tripUnit", unit);
    }
    @Override public void onCurrentTripElecChanged(float kwh) {
        SdkEvents.on("tripElec", kwh);
    }
    @Override public void onCurrentTripTimeChanged(int seconds) {
        SdkEvents.on("tripTime", seconds);
    }
    @Override public void onInstantElecConChanged(float value) {
        SdkEvents.on("instCons", value);
    }
    /**
     * The preview index is appended to the key, so preview 0 with 15.2 becomes ("cons0", 15.2f).
     */
    @Override public void onAverageElectricConsumptionChanged(int preview, float value) {
        SdkEvents.on("cons" + preview, value);
    }
    @Override public void onEVRemainingBatteryPowerChanged(float kwh) {
        SdkEvents.on("kwh", kwh);
    }
    @Override public void onRemainingBatteryPowerChanged(float kwh) {
        SdkEvents.on("kwh2", kwh);
    }
    /**
     * Only the error type is forwarded, under "error"; the message string is not passed on.
     */
    @Override public void onError(int type, String msg) {
        SdkEvents.on("error", type);
    }
}
