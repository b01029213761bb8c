package android.hardware.bydauto.statistic;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's statistic device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoStatisticDevice extends AbsBYDAutoDevice {
    private static BYDAutoStatisticDevice instance;

    public static synchronized BYDAutoStatisticDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoStatisticDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoStatisticListener l) {
        watch("soc", v -> l.onElecPercentageChanged(v));
        watch("socInt", v -> l.onSOCBatteryPercentageChanged((int) v));
        watch("range", v -> l.onElecDrivingRangeChanged((int) v));
        watch("range2", v -> l.onDrivingRangeValueChanged((int) v));
        watch("rangeUnit", v -> l.onDrivingRangeUnitChanged((int) v));
        watch("odo", v -> l.onTotalMileageValueChanged((float) v));
        watch("trip", v -> l.onCurrentTripMileageChanged((float) v));
        watch("tripUnit", v -> l.onCurrentTripMileageUnitChanged((int) v));
        watch("tripElec", v -> l.onCurrentTripElecChanged((float) v));
        watch("tripTime", v -> l.onCurrentTripTimeChanged((int) v));
        watch("instCons", v -> l.onInstantElecConChanged((float) v));
        watch("kwh", v -> l.onEVRemainingBatteryPowerChanged((float) v));
        watch("kwh2", v -> l.onRemainingBatteryPowerChanged((float) v));
        watch("cons0", v -> l.onAverageElectricConsumptionChanged(0, (float) v));
        watch("cons1", v -> l.onAverageElectricConsumptionChanged(1, (float) v));
        watch("error", v -> l.onError((int) v, "error " + (int) v));
    }

}
