package android.hardware.bydauto.charging;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoChargingListener {
    public void onChargingPowerChanged(float kw) {}
    public void onChargingGunStateChanged(int state) {}
    public void onChargingStateChanged(int state) {}
    public void onChargerStateChanged(int state) {}
    public void onChargingRestTimeChanged(int h, int m) {}
}
