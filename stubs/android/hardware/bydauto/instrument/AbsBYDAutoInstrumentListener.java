package android.hardware.bydauto.instrument;

/** Stand-in for the vendor SDK's listener base class: every callback does nothing until overridden. */
public abstract class AbsBYDAutoInstrumentListener {
    public void onINSNavDisplayMode(int mode) {}
    public void onMapFocusChanged(int focus) {}
    public void onInsUiChanged(int ui) {}
    public void onINSCenterDisplay(int display) {}
    public void onFirstMenuChanged(int menu) {}
    public void onSecondMenuChanged(int menu) {}
    public void onInstrumentViewChanged(int view) {}
    public void onViewStatusChanged(int status) {}
    public void onCurrentDriveInterFaceChanged(int type) {}
    public void onInstrumentScreenTypeChanged(int type) {}
    public void on2in1MenuStateChanged(int state) {}
}
