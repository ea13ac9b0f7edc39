/*
 * Plain data holder for one calendar episode: season, episode number, title and images, with
 * getters, setters and a toString that prints all four fields.
 */
package com.valrilin.Domain.TraktDataObjects;

/**
 * An episode of the Trakt calendar. Gson fills the fields by name from the calendar JSON.
 */
public class Episode {
    private int season;
    private int number;
    private String title;
    private Images images;

    public int getSeason() {
        return season;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Images getImages() {
        return images;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    @Override
    public String toString() {
        // images is printed through its own toString, and a null value shows as null.
        return "Episode{" + "season=" + season + ", number=" + number + ", title='" + title + '\'' + ", images=" + images + '}';
    }
}
