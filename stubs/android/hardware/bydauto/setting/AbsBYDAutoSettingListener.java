package android.hardware.bydauto.setting;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoSettingListener {
    public void onAutoRainWiperStateChanged(int v) {}
    public void onIntelligentLockStateChanged(int v) {}
    public void onIntelligentUnlockStateChanged(int v) {}
    public void onCurrentStateOfTheTailStateChanged(int v) {}
    public void onTailPositionPercentageChanged(int v) {}
    public void onTailPositionFeedbackChanged(int v) {}
    public void onTailInitializationStateChanged(int v) {}
    public void onBackDoorElectricModeChanged(int v) {}
}
