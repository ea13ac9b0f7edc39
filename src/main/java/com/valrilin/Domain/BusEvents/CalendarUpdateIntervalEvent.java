/*
 * Carries one of four SORT_OPT choices, fixed in the constructor and read back through getSort.
 */
package com.valrilin.Domain.BusEvents;

public class CalendarUpdateIntervalEvent {

    private SORT_OPT mSort;


    public CalendarUpdateIntervalEvent(SORT_OPT sort) {
        this.mSort = sort;
    }

    public SORT_OPT getSort() { return mSort; }

    public enum SORT_OPT {
        WEEKLY,
        MONTHLY,
        UPCOMING,
        PREMIERE
    }

}
