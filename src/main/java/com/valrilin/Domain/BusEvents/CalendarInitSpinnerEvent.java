/*
 * Carries one int position, stored privately and set only at construction.
 */
package com.valrilin.Domain.BusEvents;

public class CalendarInitSpinnerEvent {

    private int pos;


    public CalendarInitSpinnerEvent(int pos) {
        this.pos = pos;
    }
}
