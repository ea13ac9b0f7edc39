/*
 * Carries one int position, set at construction and read through getPos.
 */
package com.valrilin.Domain.BusEvents;

public class InitSpinnerEvent {

    private int pos;


    public InitSpinnerEvent(int pos) {
        this.pos = pos;
    }


    public int getPos() {
        return pos;
    }
}
