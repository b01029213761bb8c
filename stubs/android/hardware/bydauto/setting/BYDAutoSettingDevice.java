package android.hardware.bydauto.setting;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's setting device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoSettingDevice extends AbsBYDAutoDevice {
    private static BYDAutoSettingDevice instance;

    public static synchronized BYDAutoSettingDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoSettingDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoSettingListener l) {
        watch("autoWiper", v -> l.onAutoRainWiperStateChanged((int) v));
        watch("intellock", v -> l.onIntelligentLockStateChanged((int) v));
        watch("intelunlock", v -> l.onIntelligentUnlockStateChanged((int) v));
        watch("tailState", v -> l.onCurrentStateOfTheTailStateChanged((int) v));
        watch("tailPos", v -> l.onTailPositionPercentageChanged((int) v));
        watch("tailFb", v -> l.onTailPositionFeedbackChanged((int) v));
        watch("tailInit", v -> l.onTailInitializationStateChanged((int) v));
        watch("bdElec", v -> l.onBackDoorElectricModeChanged((int) v));
    }
    public int setAutoRainWiperState(int v) { return set("autoWiper", v); }
    public int setTailState(int v) { return set("tailState", v); }
    public int getRainCloseWindowState() { return get("rain"); }
    public int setRainCloseWindowState(int v) { return set("rain", v); }
    public int getLockCloseWindowState() { return get("lockrise"); }
    public int setLockCloseWindowState(int v) { return set("lockrise", v); }
    public int getLongPressWindowState() { return get("longpresswin"); }
    public int setLongPressWindowState(int v) { return set("longpresswin", v); }
    public int getMirrorAutoFoldState() { return get("mirrorauto"); }
    public int setMirrorAutoFoldState(int v) { return set("mirrorauto", v); }
    public int getAutoLockState() { return get("autolock"); }
    public int setAutoLockState(int v) { return set("autolock", v); }
    public int getOverspeedLockState() { return get("overspeed"); }
    public int setOverspeedLockState(int v) { return set("overspeed", v); }
    public int getRegenLevel() { return get("regen"); }
    public int setRegenLevel(int v) { return set("regen", v); }
    public int getBackDoorElectricMode() { return get("bdElec"); }
    public int setBackDoorElectricMode(int v) { return set("bdElec", v); }
    public int getIntelligentLockState() { return get("intellock"); }
    public int setIntelligentLockState(int v) { return set("intellock", v); }
    public int getIntelligentUnlockState() { return get("intelunlock"); }
    public int setIntelligentUnlockState(int v) { return set("intelunlock", v); }
    public int getRearPanelLockState() { return get("rearpanellock"); }
    public int setRearPanelLockState(int v) { return set("rearpanellock", v); }
    public int getEPedalState() { return get("epedal"); }
    public int setEPedalState(int v) { return set("epedal", v); }
    public int getPedalGuardState() { return get("pedalguard"); }
    public int setPedalGuardState(int v) { return set("pedalguard", v); }
    public int getLearnerModeState() { return get("learner"); }
    public int setLearnerModeState(int v) { return set("learner", v); }
    public int getVspState() { return get("vsp"); }
    public int setVspState(int v) { return set("vsp", v); }
    public int getWirelessChargeState() { return get("wireless"); }
    public int setWirelessChargeState(int v) { return set("wireless", v); }
    public int getBeltWarnState() { return get("beltwarn"); }
    public int setBeltWarnState(int v) { return set("beltwarn", v); }
    public int getPreCrashWarnState() { return get("warnprecrash"); }
    public int setPreCrashWarnState(int v) { return set("warnprecrash", v); }
    public int getCrossTrafficWarnState() { return get("warncross"); }
    public int setCrossTrafficWarnState(int v) { return set("warncross", v); }
    public int getFrontBrakeWarnState() { return get("warnfrontbrk"); }
    public int setFrontBrakeWarnState(int v) { return set("warnfrontbrk", v); }
    public int getLaneDepartureWarnState() { return get("warnctrlloss"); }
    public int setLaneDepartureWarnState(int v) { return set("warnctrlloss", v); }
    public int getDoorOpenWarnState() { return get("warndooropen"); }
    public int setDoorOpenWarnState(int v) { return set("warndooropen", v); }
    public int getCollisionWarnState() { return get("warncoll"); }
    public int setCollisionWarnState(int v) { return set("warncoll", v); }
    public int getAebState() { return get("warnaeb"); }
    public int setAebState(int v) { return set("warnaeb", v); }
    public int getSpeedLimitWarnState() { return get("warnisli"); }
    public int setSpeedLimitWarnState(int v) { return set("warnisli", v); }
    public int getTipsVoiceState() { return get("tipsvoice"); }
    public int setTipsVoiceState(int v) { return set("tipsvoice", v); }
    public int getKeyToneState() { return get("keytone"); }
    public int setKeyToneState(int v) { return set("keytone", v); }
}
