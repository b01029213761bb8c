package android.hardware.bydauto.ac;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoAcListener {
    public void onTemperatureChanged(int zone, int temp) {}
    public void onAcTemperatureControlModeChanged(int mode) {}
}
