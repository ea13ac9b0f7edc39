/*
 * Holds one row of feed_sources in memory as a serializable object with a getter or setter for
 * each column it carries. The deleteAll column arrives as an integer and is kept as a boolean.
 * toString prints every field except that flag.
 */
package com.valrilin.Database.Entities;

import java.io.Serializable;

public class SourceEntity implements Serializable {

    private long id;
    private String name;
    private String url;
    private String type;
    /**
     * state keeps the integer exactly as stored in the column, with no mapping to named values.
     */
    private int state;
    private String etag;
    private String lastModifiedSince;
    /**
     * lastPubDate is a long, matching the INTEGER lastPubDate column.
     */
    private long lastPubDate;
    private int newDataToDownload;
    private int unreadNr;
    /**
     * This flag is set only through setDeleteAll(int), which converts the integer column value.
     */
    private boolean mDeleteAll;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type){
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLastPubDate() {
        return lastPubDate;
    }

    public void setLastPubDate(long lastPubDate) {
        this.lastPubDate = lastPubDate;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getLastModifiedSince() {
        return lastModifiedSince;
    }

    public void setLastModifiedSince(String lastModifiedSince) {
        this.lastModifiedSince = lastModifiedSince;
    }

    public int getUnreadNr() {
        return unreadNr;
    }

    public void setUnreadNr(int unreadNr) {
        this.unreadNr = unreadNr;
    }

    public void setNewDataToDownload(int newDataToDownload) {
        this.newDataToDownload = newDataToDownload;
    }

    public void setDeleteAll(int deleteAll){
        // Any non-zero value counts as true, not only 1: 0 gives false, while 1 and 2 both give
        // true.
        mDeleteAll = deleteAll != 0;
    }

    public boolean isDeleteAll(){
        return mDeleteAll;
    }

    @Override
    public String toString() {
        return "SourceEntity{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                ", state=" + state +
                ", etag='" + etag + '\'' +
                ", lastModifiedSince='" + lastModifiedSince + '\'' +
                ", lastPubDate=" + lastPubDate +
                ", newDataToDownload=" + newDataToDownload +
                ", unreadNr=" + unreadNr +
                '}';
    }
}
