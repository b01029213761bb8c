package android.hardware.bydauto.gearbox;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's gearbox device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoGearboxDevice extends AbsBYDAutoDevice {
    private static BYDAutoGearboxDevice instance;

    public static synchronized BYDAutoGearboxDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoGearboxDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoGearboxListener l) {
        watch("gear", v -> l.onGearboxAutoModeTypeChanged((int) v));
        watch("gearRaw", v -> l.onGearChanged((int) v));
        watch("gearCur", v -> l.onCurrentGearChanged((int) v));
    }

}
