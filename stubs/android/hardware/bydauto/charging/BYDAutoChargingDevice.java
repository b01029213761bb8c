package android.hardware.bydauto.charging;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's charging device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoChargingDevice extends AbsBYDAutoDevice {
    private static BYDAutoChargingDevice instance;

    public static synchronized BYDAutoChargingDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoChargingDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoChargingListener l) {
        watch("chargeKw", v -> l.onChargingPowerChanged((float) v));
        watch("gun", v -> l.onChargingGunStateChanged((int) v));
        watch("chargeState", v -> l.onChargingStateChanged((int) v));
        watch("charger", v -> l.onChargerStateChanged((int) v));
        watch("restM", v -> l.onChargingRestTimeChanged(get("restH"), (int) v));
    }
    public int getChargeLimit() { return get("chargelimit"); }
    public int setChargeLimit(int v) { return set("chargelimit", v); }
    public int getV2lState() { return get("v2l"); }
    public int setV2lState(int v) { return set("v2l", v); }
    public int getBatteryPreheatState() { return get("preheat"); }
    public int setBatteryPreheatState(int v) { return set("preheat", v); }
    public int getBatteryKeepTempState() { return get("keeptemp"); }
    public int setBatteryKeepTempState(int v) { return set("keeptemp", v); }
    public int getAcChargeCurrent() { return get("aclimit"); }
    public int setAcChargeCurrent(int v) { return set("aclimit", v); }
}
