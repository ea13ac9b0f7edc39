/*
 * Holds one show's title, network, year, rating, vote count and images. UpcomingShow fills it from
 * a database row through the setters and reads it back through the getters when building column
 * values.
 */
package com.valrilin.Domain.TraktDataObjects;

import java.util.HashMap;

public class Show {
    private String title;
    private String network;
    private int year;
    /**
     * Has no setter or getter in this class, so toString is its only reader.
     */
    private HashMap<String, Object> ids;
    private int votes;
    private float rating;
    /**
     * Stays null until setImages is called. UpcomingShow.toContentValues dereferences it, so it
     * must be set before saving.
     */
    private Images images;

    public void setImages(Images images) {
        this.images = images;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public Images getImages() {
        return images;
    }

    public int getVotes() {
        return votes;
    }

    public float getRating() {
        return rating;
    }

    public String getNetwork() {
        return network;
    }

    /**
     * Prints only the title, the year and the ids; the other fields are left out.
     */
    @Override
    public String toString() {
        return "Show{" +
                "title='" + title + '\'' +
                ", year=" + year +
                ", ids=" + ids +
                '}';
    }
}
