/*
 * Fetches a cinema listings page for the location and day index given in the intent, scrapes each
 * theater's movies and session times from the HTML, and replaces that day's rows in the showtimes
 * provider. onHandleIntent only queues a Volley request and returns. On success, the listener
 * hands the body to a new thread that runs parseResponse, which calls persistToDatabase when
 * anything was scraped. The success, empty-page and request-failure paths each end in notifyUser,
 * which posts a ShowtimesFinishedEvent on the default EventBus.
 */
package com.valrilin.Domain.Service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.BusEvents.ShowtimesFinishedEvent;
import com.valrilin.Domain.Network.VolleyManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ShowtimesService extends IntentService {

    /**
     * Status put on the result intent: OK when parsing returned normally, NO_RESULT when parsing
     * threw, ERROR when the request itself failed.
     */
    public enum Status {
        OK,
        ERROR,
        NO_RESULT
    }

    public ShowtimesService() {
        super("Showtimes service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Obtém parâmetros
        getUserPreferences();
        // With no extras, or with no query extra, nothing is requested and no event is posted.
        if (intent.getExtras() != null) {
            final String location = intent.getExtras().getString("query");
            // A missing "date" extra reads as 0. Each request keeps its own date, as a later
            // intent may come before this response.
            final int date = intent.getExtras().getInt("date");
            if (location != null) {
                RequestQueue requestQueue = VolleyManager.getInstance(this).getRequestQueue();
                String baseUrl = "http://www.google.com/movies?";
                String url = baseUrl + "near=" + location + "&date=" + date + "";
                StringRequest request = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Parsing and the batch write run on a fresh thread so they stay
                                // off the thread that delivers Volley responses, which by default
                                // is the main thread.
                                Thread thread = new Thread(new Runnable() {
                                    private String response;
                                    @Override
                                    public void run() {
                                        Intent i = new Intent("com.valrilin.service.SHOWTIMES_FINISHED");
                                        try {
                                            // Any exception here, including the one parseResponse
                                            // throws when the results block is absent, sets the
                                            // status to NO_RESULT; the finally block adds the date
                                            // on both paths.
                                            parseResponse(response, date);
                                            i.putExtra("status", Status.OK);
                                        } catch (Exception e) {
                                            i.putExtra("status", Status.NO_RESULT);
                                            e.printStackTrace();
                                        } finally {
                                            i.putExtra("date", date);
                                        }
                                        notifyUser(i);
                                    }

                                    // Stores the body in the runnable's own field before the
                                    // thread starts, and run reads it from there.
                                    public Runnable init(String response) {
                                        this.response = response;
                                        return this;
                                    }
                                }.init(response));
                                thread.start();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Intent i = new Intent("com.valrilin.service.SHOWTIMES_FINISHED");
                                i.putExtra("date", date);
                                i.putExtra("status", Status.ERROR);
                                notifyUser(i);
                            }
                        });
                requestQueue.add(request);
            }
        }
    }

    /**
     * Walks each element of class theater under movie_results and scans its left column, then its
     * right column. Each .movie element found yields one row with the date, theater name and
     * address, movie name, info text and the joined session times.
     */
    private void parseResponse(String response, int date) {
        Document doc = Jsoup.parse(response);
        Element body = doc.body();
        Element results = body.getElementById("movie_results");
        // A page without movie_results counts as no result; the run method catches this throw.
        if (results == null)
            throw new RuntimeException();

        Elements theaters = results.getElementsByClass("theater");
        final String[] selector = {"div.showtimes div.show_left", "div.showtimes div.show_right"};
        final List<ContentValues> values = new ArrayList<ContentValues>();
        for (Element theater : theaters) {
            for (String tag : selector) {
                Elements movies = theater.select(tag).select(".movie");
                for (Element movie : movies) {
                    String times = "";
                    ContentValues cv = new ContentValues();
                    cv.put("date", date);
                    cv.put("theater", theater.select("div.desc h2 a").text());
                    cv.put("theaterAddress", theater.select("div.desc div").text());
                    cv.put("movie", movie.select("div.name a").text());
                    cv.put("duration", movie.select("span.info").text());
                    Elements sessions = movie.select("div.times span");
                    for (Element session : sessions) {
                        // Only spans whose direct parent has class times are kept, so spans nested
                        // deeper are skipped; spans 19:00 and 21:30 give "19:00 21:30 " with a
                        // trailing space.
                        if (session.parent().hasClass("times")) {
                            times = times.concat(session.text() + " ");
                        }
                    }
                    cv.put("sessions", times);
                    values.add(cv);
                }
            }
        }

        // When nothing was scraped, the rows already stored for that date are left untouched.
        if (!values.isEmpty()) {
            persistToDatabase(values, date);
        }
    }

    private void getUserPreferences() {
        PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Builds one batch that first deletes every row for this date and then inserts each scraped
     * row, so the new set replaces that day's rows while other days stay. Batch failures are
     * printed and swallowed, so parseResponse returns normally and the status stays OK.
     */
    private void persistToDatabase(List<ContentValues> values, int date) {
        // Cria uma lista para entradas individuais no banco
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Apaga tudo do mesmo dia
        ops.add(ContentProviderOperation.newDelete(DataProviderContract.Showtimes.URI)
                .withSelection("date" +
                        " = " + date, null)
                .build());
        // Insere na Query
        for (ContentValues cv : values) {
            ops.add(ContentProviderOperation.newInsert(DataProviderContract.Showtimes.URI)
                    .withValues(cv)
                    .build());
        }
        try {
            getContentResolver().applyBatch("com.valrilin.DataProvider", ops);

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a fresh ShowtimesFinishedEvent; subscribers receive no status or date through it.
     */
    private void notifyUser(Intent i) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new ShowtimesFinishedEvent());
    }
}
