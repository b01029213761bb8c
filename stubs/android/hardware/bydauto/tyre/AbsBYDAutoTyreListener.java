package android.hardware.bydauto.tyre;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoTyreListener {
    public void onTyrePressureValueByTypeChanged(int area, float bar) {}
    public void onTyreTemperatureValueChanged(int area, int v) {}
}
