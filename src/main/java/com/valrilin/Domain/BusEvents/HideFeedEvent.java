/*
 * Holds a hide flag and two int ids, named message and icon, set once in the constructor and
 * exposed through getters.
 */
package com.valrilin.Domain.BusEvents;

public class HideFeedEvent {

    private boolean mHide;
    private int messageId;
    private int mIconId;


    /**
     * The order is hide flag, then message id, then icon id; both ids are plain ints, so swapping
     * them still compiles.
     */
    public HideFeedEvent(boolean hide, int msgId, int iconId) {
        this.mHide = hide;
        this.messageId = msgId;
        this.mIconId = iconId;
    }


    public boolean isHide() {
        return mHide;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getMessageId() {
        return messageId;
    }
}
