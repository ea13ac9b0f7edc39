/*
 * Holds one feed item in memory and turns it into the ContentValues of a database row. Callers
 * fill it through the setters. toContentValues maps the fields onto column names that differ from
 * the field names: link goes to url, pubDate to data, downloadDate to download_data, and read to
 * hasRead. The id is kept on the object but is not written to the row.
 */
package com.valrilin.Database.Entities;

import android.content.ContentValues;

import com.valrilin.Database.Persistable;

import java.io.Serializable;

/**
 * Serializable in-memory form of a feeds row, filled by the parsers and carried by the lists,
 * the pager and the bus events. source_id, source_name and is_review are added by the caller.
 */
public class FeedEntity implements Serializable, Persistable {

    /**
     * Row id, read and set through the accessors; toContentValues leaves it out of the values it
     * builds.
     */
    private long id;
    private String title;
    private String description;
    private String content;
    private String link;
    private long pubDate;
    private String thumbUrl;
    private long downloadDate;
    private boolean favorite;
    private boolean read;

    /**
     * A new item is unread, neither favourite, read-later nor tagged: 0, not NULL, since the
     * unread queries select on "= 0".
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("description", description);
        cv.put("url", link);
        cv.put("content", content);
        cv.put("data", pubDate);
        cv.put("thumbUrl", thumbUrl);
        // Booleans are stored as 1 or 0; for example, an entity whose setFavorite was never called
        // writes favorite = 0.
        cv.put("favorite", favorite ? 1 : 0);
        // read_later and tagged have no fields here, so every row built from an entity gets 0 for
        // both.
        cv.put("read_later", 0);
        cv.put("hasRead", read ? 1 : 0);
        cv.put("tagged", 0);
        cv.put("download_data", downloadDate);
        return cv;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getPubDate() {
        return pubDate;
    }

    public void setPubDate(long pubDate) {
        this.pubDate = pubDate;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    /**
     * There is no getter; the value reaches the database only through toContentValues.
     */
    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
