package android.hardware.bydauto.seat;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's seat device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoSeatDevice extends AbsBYDAutoDevice {
    private static BYDAutoSeatDevice instance;

    public static synchronized BYDAutoSeatDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoSeatDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoSeatListener l) {
        for (int i = 1; i <= 2; i++) {
            final int s = i;
            watch("seatHeat" + s, v -> l.onSeatWarmStateChanged(s, (int) v));
            watch("seatVent" + s, v -> l.onSeatVentilationState(s, (int) v));
        }
        watch("steerHeat", v -> l.onSteeringWheelWarmStateChanged((int) v));
    }
    public int setSeatHeatLevel(int area, int v) { return set("seatHeat" + area, v); }
    public int setSeatVentLevel(int area, int v) { return set("seatVent" + area, v); }
    public int setSteeringWheelWarmState(int v) { return set("steerHeat", v); }
    public int getSeatReturnState() { return get("seatreturn"); }
    public int setSeatReturnState(int v) { return set("seatreturn", v); }
    public int getSteeringWheelWarmAuto() { return get("steerauto"); }
    public int setSteeringWheelWarmAuto(int v) { return set("steerauto", v); }
}
