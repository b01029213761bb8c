package android.hardware.bydauto.collectdata;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoCollectDataListener {
    public void onDriverMotorSpeed(int m, int v) {}
    public void onDriverMotorTorque(int m, int v) {}
    public void onDriverMotorTemperature(int m, int v) {}
    public void onMotorMCUGeneratrixCurrent(int m, int v) {}
    public void onMotorMCUGeneratrixVolt(int m, int v) {}
}
