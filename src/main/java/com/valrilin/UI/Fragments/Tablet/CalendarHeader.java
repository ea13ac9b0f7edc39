/*
 * A calendar grid entry that holds one date string and reports itself as the HEADER type, so code
 * working over CalendarGridItem values can tell header rows apart through getType.
 */
package com.valrilin.UI.Fragments.Tablet;

import com.valrilin.Adapter.CalendarAdapter;

public class CalendarHeader implements CalendarAdapter.CalendarGridItem {

    private CalendarAdapter.CalendarGridItem.TYPE type = CalendarAdapter.CalendarGridItem.TYPE.HEADER;
    private String date;

    public CalendarHeader(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    @Override
    public TYPE getType() {
        return type;
    }

    @Override
    public String toString() {

        return "CalendarHeader{"
                + "date='" + date + '\''
                + '}';
    }
}
