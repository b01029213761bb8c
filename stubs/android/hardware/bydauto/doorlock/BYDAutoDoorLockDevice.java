package android.hardware.bydauto.doorlock;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's doorlock device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoDoorLockDevice extends AbsBYDAutoDevice {
    private static BYDAutoDoorLockDevice instance;

    public static synchronized BYDAutoDoorLockDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoDoorLockDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoDoorLockListener l) {
        for (int i = 0; i < 4; i++) {
            final int d = i;
            watch("door" + d, v -> l.onDoorStatusChanged(d, (int) v));
            watch("lock" + d, v -> l.onDoorLockStatusChanged(d, (int) v));
        }
        watch("mirror", v -> l.onAutoExternalRearMirrorFoldedState((int) v));
    }
    /** Locks (1) or unlocks (2) every door. */
    public int setDoorLock(int v) { for (int d = 0; d < 4; d++) set("lock" + d, v); return 0; }
    public int setRearMirrorFold(int v) { return set("mirror", v); }
    public int getWindowOpenPercent() { return get("window"); }
    public int setWindowOpenPercent(int v) { return set("window", v); }
    public int getSunshadePosition() { return get("sunshade"); }
    public int setSunshadePosition(int v) { return set("sunshade", v); }
    public int getChildLockState(int side) { return get("childLock" + side); }
    public int setChildLockState(int side, int v) { return set("childLock" + side, v); }
    public int getRearWindowLock() { return get("rearwinlock"); }
    public int setRearWindowLock(int v) { return set("rearwinlock", v); }
}
