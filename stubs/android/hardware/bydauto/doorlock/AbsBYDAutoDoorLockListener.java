package android.hardware.bydauto.doorlock;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoDoorLockListener {
    public void onDoorStatusChanged(int door, int state) {}
    public void onDoorLockStatusChanged(int door, int state) {}
    public void onAutoExternalRearMirrorFoldedState(int state) {}
}
