package android.hardware.bydauto.seat;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoSeatListener {
    public void onSeatWarmStateChanged(int seat, int v) {}
    public void onSeatVentilationState(int seat, int state) {}
    public void onSteeringWheelWarmStateChanged(int state) {}
}
