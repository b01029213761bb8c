/*
 * Door, lock and mirror callbacks reach SdkEvents, with the door index appended so each door's
 * open state and lock state use distinct keys such as "door0" and "lock0".
 */
package com.torvinor.launcher.sdk;

import android.hardware.bydauto.doorlock.AbsBYDAutoDoorLockListener;

import com.torvinor.launcher.SdkEvents;

public final class DoorListener extends AbsBYDAutoDoorLockListener {
    @Override public void onDoorStatusChanged(int door, int state) {
        SdkEvents.on("door" + door, state);
    }
    @Override public void onDoorLockStatusChanged(int door, int state) {
        SdkEvents.on("lock" + door, state);
    }
    @Override public void onAutoExternalRearMirrorFoldedState(int state) {
        SdkEvents.on("mirror", state);
    }
}
