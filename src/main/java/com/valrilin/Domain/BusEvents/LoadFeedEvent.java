/*
 * Wraps one FeedEntity reference, returned by getFeed exactly as it was passed in.
 */
package com.valrilin.Domain.BusEvents;

import com.valrilin.Database.Entities.FeedEntity;

public class LoadFeedEvent {

    private FeedEntity feed;

    public LoadFeedEvent(FeedEntity feed) {
        this.feed = feed;
    }


    public FeedEntity getFeed() {
        return feed;
    }
}
