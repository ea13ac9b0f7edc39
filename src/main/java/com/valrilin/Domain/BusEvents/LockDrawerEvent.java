/*
 * Carries one public boolean that receivers read directly, since there is no getter.
 */
package com.valrilin.Domain.BusEvents;

public class LockDrawerEvent {
    public boolean lockDrawer;

    public LockDrawerEvent(boolean lockDrawer) {
        this.lockDrawer = lockDrawer;
    }
}
