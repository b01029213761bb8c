package android.hardware.bydauto.light;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoLightListener {
    public void onAmbientStateChanged(int state) {}
    public void onDayTimeLightChanged(int state) {}
    public void onDayRunningLightStateChanged(int state) {}
}
