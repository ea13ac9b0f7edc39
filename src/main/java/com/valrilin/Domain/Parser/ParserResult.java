/*
 * Collects parsed entries in insertion order and records a last publish date. The first nonzero
 * date added wins, so with a newest-first feed it is the newest entry's date: adding 3000 and then
 * 2000 keeps 3000.
 */
package com.valrilin.Domain.Parser;

import com.valrilin.Database.Entities.FeedEntity;
import com.valrilin.Database.Persistable;

import java.util.ArrayList;
import java.util.List;

public class ParserResult {
	private String TAG = "ParserResult";
	private long lastPubDate;
	private List<Persistable> feeds;
	public ParserResult() {
		this.feeds = new ArrayList<Persistable>();
	}
	public List<Persistable> getFeeds() {
		return feeds;
	}
	public long getLastPubDate() {
		return lastPubDate;
	}
	public void setLastPubDate(long feedlastPubDate) {
		if(this.lastPubDate == 0){
			this.lastPubDate = feedlastPubDate;
		}
	}
	public void addFeed(Persistable p) {
		// Entries must be FeedEntity instances; the cast fails on any other Persistable.
		FeedEntity f = (FeedEntity) p;
		setLastPubDate(f.getPubDate());		
		this.feeds.add(p);
	}
}
