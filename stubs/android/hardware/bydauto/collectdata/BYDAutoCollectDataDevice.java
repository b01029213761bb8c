package android.hardware.bydauto.collectdata;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's collectdata device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoCollectDataDevice extends AbsBYDAutoDevice {
    private static BYDAutoCollectDataDevice instance;

    public static synchronized BYDAutoCollectDataDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoCollectDataDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoCollectDataListener l) {
        for (int i = 0; i < 4; i++) {
            final int m = i;
            watch("mrpm" + m, v -> l.onDriverMotorSpeed(m, (int) v));
            watch("mtq" + m, v -> l.onDriverMotorTorque(m, (int) v));
            watch("mtemp" + m, v -> l.onDriverMotorTemperature(m, (int) v));
            watch("mcur" + m, v -> l.onMotorMCUGeneratrixCurrent(m, (int) v));
            watch("mvolt" + m, v -> l.onMotorMCUGeneratrixVolt(m, (int) v));
        }
    }

}
