/*
 * A mutable holder for what one feed download task reports: the source row it worked on, whether
 * the server had new content, the ETag and Last-Modified values to store for the next conditional
 * request, the parsed rows, and the newest publication date the parser saw. FeedDownloadCallable
 * fills it in, and AbstractUpdateService.persistToDatabase reads it to build its database batch.
 */
package com.valrilin.Domain.Service.Executor;

import android.content.ContentValues;

import com.valrilin.Database.Entities.SourceEntity;

import java.util.List;

public class FeedCallableResult {
	
	/**
	 * Stays null unless content was downloaded and parsed; in check-only runs only newData and the
	 * header values are set.
	 */
	private List<ContentValues> cv = null;
	private Boolean newData = false;
	private String etag;
	private String lastModifiedSince;
	private SourceEntity source;
	private long lastPubDate;
	
	
	public List<ContentValues> getCv() {
		return cv;
	}
	public void setCv(List<ContentValues> cv) {
		this.cv = cv;
	}
	public Boolean hasNewData() {
		return newData;
	}
	public void setNewData(Boolean newData) {
		this.newData = newData;
	}
	public String getEtag() {
		return etag;
	}
	public void setEtag(String etag) {
		this.etag = etag;
	}
	public SourceEntity getSource() {
		return source;
	}
	public void setSource(SourceEntity source) {
		this.source = source;
	}
	public long getLastPubDate() {
		return lastPubDate;
	}
	public void setLastPubDate(long lastPubDate) {
		this.lastPubDate = lastPubDate;
	}
	public String getLastModifiedSince() {
		return lastModifiedSince;
	}
	public void setLastModifiedSince(String lastModifiedSince) {
		this.lastModifiedSince = lastModifiedSince;
	}
	@Override
	public String toString() {
		return "FeedCallableResult{" +
				"etag=" + etag + '\'' +
				", cv=" + cv +
				", newData=" + newData +
				", source=" + source.getName() +
				'}';
	}
}
