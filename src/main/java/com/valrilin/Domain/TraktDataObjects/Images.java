/*
 * Holds image URLs for a show or an episode, with one map per image kind, each keyed by size name.
 * UpcomingShow fills the poster and screenshot maps from a row and reads their "full", "medium"
 * and "thumb" entries when saving.
 */
package com.valrilin.Domain.TraktDataObjects;

import java.util.HashMap;

public class Images {
    private HashMap<String, String> fanart = new HashMap<>();
    private HashMap<String, String> poster = new HashMap<>();
    private HashMap<String, String> logo = new HashMap<>();
    private HashMap<String, String> banner = new HashMap<>();
    private HashMap<String, String> thumb = new HashMap<>();
    private HashMap<String, String> screenshot = new HashMap<>();

    /**
     * Returns the live map, not a copy, so the put calls in UpcomingShow.fromCursor fill this
     * Images object directly.
     */
    public HashMap<String, String> getPoster() {
        return poster;
    }

    public HashMap<String, String> getScreenshot() {
        return screenshot;
    }

    @Override
    public String toString() {
        return "Images{" + "fanart=" + fanart + ", poster=" + poster + ", logo=" + logo + ", banner=" + banner + ", thumb=" + thumb + ", screenshot=" + screenshot + '}';
    }
}
