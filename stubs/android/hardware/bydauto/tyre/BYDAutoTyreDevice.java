package android.hardware.bydauto.tyre;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's tyre device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoTyreDevice extends AbsBYDAutoDevice {
    private static BYDAutoTyreDevice instance;

    public static synchronized BYDAutoTyreDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoTyreDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoTyreListener l) {
        for (int i = 0; i < 4; i++) {
            final int a = i;
            watch("tyre" + a, v -> l.onTyrePressureValueByTypeChanged(a, (float) v));
            watch("tyreT" + a, v -> l.onTyreTemperatureValueChanged(a, (int) v));
        }
    }

}
