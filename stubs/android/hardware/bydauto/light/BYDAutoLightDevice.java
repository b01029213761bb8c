package android.hardware.bydauto.light;

import android.content.Context;
import android.hardware.bydauto.AbsBYDAutoDevice;

/** Stand-in for the car's light device: values live in {@link AbsBYDAutoDevice}. */
public final class BYDAutoLightDevice extends AbsBYDAutoDevice {
    private static BYDAutoLightDevice instance;

    public static synchronized BYDAutoLightDevice getInstance(Context ctx) {
        if (instance == null) instance = new BYDAutoLightDevice();
        return instance;
    }

    public void registerListener(AbsBYDAutoLightListener l) {
        watch("ambient", v -> l.onAmbientStateChanged((int) v));
        watch("drl", v -> l.onDayTimeLightChanged((int) v));
        watch("drl2", v -> l.onDayRunningLightStateChanged((int) v));
    }
    public int setAmbientState(int v) { return set("ambient", v); }
    public int setDayTimeLightState(int v) { return set("drl", v); }
    public int getWelcomeLightState() { return get("welcome"); }
    public int setWelcomeLightState(int v) { return set("welcome", v); }
    public int getAmbientDynamicState() { return get("ambdyn"); }
    public int setAmbientDynamicState(int v) { return set("ambdyn", v); }
    public int getAmbientRhythmState() { return get("ambrhythm"); }
    public int setAmbientRhythmState(int v) { return set("ambrhythm", v); }
    public int getAmbientNightState() { return get("ambnight"); }
    public int setAmbientNightState(int v) { return set("ambnight", v); }
    public int getLowBeamState() { return get("rearfog"); }
    public int setLowBeamState(int v) { return set("rearfog", v); }
    public int getRearFogState() { return get("rearfog2"); }
    public int setRearFogState(int v) { return set("rearfog2", v); }
    public int getDoorLampState() { return get("doorlight"); }
    public int setDoorLampState(int v) { return set("doorlight", v); }
    public int getInsideLightState() { return get("insidelight"); }
    public int setInsideLightState(int v) { return set("insidelight", v); }
    public int getInsideLightDoorState() { return get("insidelightdoor"); }
    public int setInsideLightDoorState(int v) { return set("insidelightdoor", v); }
    public int getReadingLightRearLeft() { return get("rlightrl"); }
    public int setReadingLightRearLeft(int v) { return set("rlightrl", v); }
    public int getReadingLightRearRight() { return get("rlightrr"); }
    public int setReadingLightRearRight(int v) { return set("rlightrr", v); }
    public int getCargoLightState() { return get("cargolight"); }
    public int setCargoLightState(int v) { return set("cargolight", v); }
    public int getHomeLightState() { return get("homelight"); }
    public int setHomeLightState(int v) { return set("homelight", v); }
    public int getAmbientBrightness() { return get("ambbright"); }
    public int setAmbientBrightness(int v) { return set("ambbright", v); }
    public int getHeadlightMode() { return get("headlight"); }
    public int setHeadlightMode(int v) { return set("headlight", v); }
}
