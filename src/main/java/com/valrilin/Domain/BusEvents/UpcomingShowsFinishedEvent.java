/*
 * Reports how a fetch of upcoming shows ended, with a status code, the start date requested and an
 * optional map of show lists; only the code has a getter.
 */
package com.valrilin.Domain.BusEvents;

import com.valrilin.Domain.StatusCode;
import com.valrilin.Domain.TraktDataObjects.UpcomingShow;

import java.util.List;
import java.util.Map;

public class UpcomingShowsFinishedEvent {

    private Map<String, List<UpcomingShow>> shows;
    private StatusCode code;
    private String startDate;


    /**
     * GetUpcomingShowsJob always passes null for shows, because its results go to the content
     * provider and not into the event.
     */
    public UpcomingShowsFinishedEvent(Map<String, List<UpcomingShow>> shows, StatusCode code, String startDate) {
        this.shows = shows;
        this.code = code;
        this.startDate = startDate;
    }


    public StatusCode getCode() {
        return code;
    }

}
