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
    /** Position of one axis (0 backrest, 1 height, 2 fore-aft, 3 cushion, 4 leg rest) of seat 1 (driver) or 2; -1 where the car gives none. */
    public int getSeatPosition(int seat, int axis) { return value("seatPos" + seat + "_" + axis) > 0 ? get("seatPos" + seat + "_" + axis) : -1; }
    public int setSeatPosition(int seat, int axis, int v) { return set("seatPos" + seat + "_" + axis, v); }
    public int setSeatHeatLevel(int area, int v) { return set("seatHeat" + area, v); }
    public int setSeatVentLevel(int area, int v) { return set("seatVent" + area, v); }
    public int setSteeringWheelWarmState(int v) { return set("steerHeat", v); }
    public int getSeatReturnState() { return get("seatreturn"); }
    public int setSeatReturnState(int v) { return set("seatreturn", v); }
    public int getSteeringWheelWarmAuto() { return get("steerauto"); }
    public int setSteeringWheelWarmAuto(int v) { return set("steerauto", v); }
}
