package android.hardware.bydauto.statistic;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoStatisticListener {
    public void onElecPercentageChanged(double soc) {}
    public void onSOCBatteryPercentageChanged(int soc) {}
    public void onElecDrivingRangeChanged(int km) {}
    public void onDrivingRangeValueChanged(int km) {}
    public void onDrivingRangeUnitChanged(int unit) {}
    public void onTotalMileageValueChanged(float km) {}
    public void onCurrentTripMileageChanged(float km) {}
    public void onCurrentTripMileageUnitChanged(int unit) {}
    public void onCurrentTripElecChanged(float kwh) {}
    public void onCurrentTripTimeChanged(int seconds) {}
    public void onInstantElecConChanged(float value) {}
    public void onAverageElectricConsumptionChanged(int preview, float value) {}
    public void onEVRemainingBatteryPowerChanged(float kwh) {}
    public void onRemainingBatteryPowerChanged(float kwh) {}
    public void onError(int type, String msg) {}
}
