package android.hardware.bydauto.ac;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's ac device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoAcDevice extends AbsBYDAutoDevice {
    private static BYDAutoAcDevice instance;

    public static synchronized BYDAutoAcDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoAcDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoAcListener l) {
        watch("acT1", v -> l.onTemperatureChanged(1, (int) v));
        watch("acT2", v -> l.onTemperatureChanged(2, (int) v));
        watch("acDual", v -> l.onAcTemperatureControlModeChanged((int) v));
    }
    public int setAcTemperature(int zone, int v) { return set("acT" + zone, v); }
    public int setAcTemperatureControlMode(int v) { return set("acDual", v); }
    public int getOutsideTemperature() { return get("outTemp"); }
    public int getAcWindLevel() { return get("acWind"); }
    public int setAcWindLevel(int v) { return set("acWind", v); }
    public int getAcAutoState() { return get("acAuto"); }
    public int setAcAutoState(int v) { return set("acAuto", v); }
    public int getAcCompressorState() { return get("acComp"); }
    public int setAcCompressorState(int v) { return set("acComp", v); }
    public int getAcCycleMode() { return get("acCycle"); }
    public int setAcCycleMode(int v) { return set("acCycle", v); }
    public int getAcPowerState() { return get("acOn"); }
    public int setAcPowerState(int v) { return set("acOn", v); }
    public int getAcWindMode() { return get("windMode"); }
    public int setAcWindMode(int v) { return set("windMode", v); }
    public int getRearAcState() { return get("rearac"); }
    public int setRearAcState(int v) { return set("rearac", v); }
    public int getAcAntibacState() { return get("antibac"); }
    public int setAcAntibacState(int v) { return set("antibac", v); }
    public int getDefrostState(int area) { return get("defrost" + area); }
    public int setDefrostState(int area, int v) { return set("defrost" + area, v); }
    public int getMaxCoolState() { return get("maxcool"); }
    public int setMaxCoolState(int v) { return set("maxcool", v); }
    public int getCleanAirState() { return get("cleanair"); }
    public int setCleanAirState(int v) { return set("cleanair", v); }
}
