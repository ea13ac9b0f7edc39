/*
 * Retrofit interface for the Trakt calendar endpoints, implemented by the RestAdapter built in
 * App. Each call blocks until the response arrives and returns the JSON body as a map of string
 * keys to lists of entries. since and period fill the path, and the overloads add an extended
 * query parameter. Movie entries stay untyped Objects.
 */
package com.valrilin.Domain;

import com.valrilin.Domain.TraktDataObjects.UpcomingShow;

import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface TraktService {
    // Methods for requesting upcoming shows
    @GET("/calendars/shows/{since}/{period}")
    Map<String, List<UpcomingShow>> getUpcomingShows(@Path("since") String since, @Path("period") int peroid);

    @GET("/calendars/shows/{since}/{period}")
    Map<String, List<UpcomingShow>> getUpcomingShows(@Path("since") String since, @Path("period") int peroid,
                                                     @Query("extended") String extendedData);

    /**
     * Same calendar, restricted through the /new/ path segment.
     */
    @GET("/calendars/shows/new/{since}/{period}")
    Map<String, List<UpcomingShow>> getUpcomingNewShows(@Path("since") String since, @Path("period") int peroid);

    @GET("/calendars/shows/new/{since}/{period}")
    Map<String, List<UpcomingShow>> getUpcomingNewShows(@Path("since") String since, @Path("period") int peroid,
                                                        @Query("extended") String extendedData);


    // Methods for requesting upcoming movies
    @GET("/calendars/movies/{since}/{period}")
    Map<String, List<Object>> getUpcomingMovies(@Path("since") String since, @Path("period") int peroid);

    @GET("/calendars/movies/{since}/{period}")
    Map<String, List<Object>> getUpcomingMovies(@Path("since") String since, @Path("period") int peroid,
                                                @Query("extended") String extendedData);
}
