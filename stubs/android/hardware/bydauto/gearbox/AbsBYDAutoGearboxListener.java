package android.hardware.bydauto.gearbox;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoGearboxListener {
    public void onGearboxAutoModeTypeChanged(int mode) {}
    public void onGearChanged(int gear) {}
    public void onCurrentGearChanged(int gear) {}
}
