package android.hardware.bydauto.instrument;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's instrument device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoInstrumentDevice extends AbsBYDAutoDevice {
    private static BYDAutoInstrumentDevice instance;

    public static synchronized BYDAutoInstrumentDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoInstrumentDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoInstrumentListener l) {
        watch("insNavMode", v -> l.onINSNavDisplayMode((int) v));
        watch("mapFocus", v -> l.onMapFocusChanged((int) v));
        watch("insUi", v -> l.onInsUiChanged((int) v));
        watch("insCenter", v -> l.onINSCenterDisplay((int) v));
        watch("insMenu1", v -> l.onFirstMenuChanged((int) v));
        watch("insMenu2", v -> l.onSecondMenuChanged((int) v));
        watch("insView", v -> l.onInstrumentViewChanged((int) v));
        watch("insViewStatus", v -> l.onViewStatusChanged((int) v));
        watch("insIface", v -> l.onCurrentDriveInterFaceChanged((int) v));
        watch("insScreenType", v -> l.onInstrumentScreenTypeChanged((int) v));
        watch("insMenu2in1", v -> l.on2in1MenuStateChanged((int) v));
    }
    public int getCurrentSpeed() { return get("speed"); }
}
