/*
 * Refreshes stored trailer rows from two fixed YouTube channels. Each run builds a YouTube client
 * and loads the last saved etag of each channel from default shared preferences. For each channel,
 * a HEAD search decides, through its ETag header, whether a full search for up to mTrailersLimit
 * of the newest videos is needed. Rows from both channels go into one list that persistToDatabase
 * writes in a single batch. The etags are saved only if that write succeeds, and a
 * TrailerServiceFinished event is posted unless a request threw.
 */
package com.valrilin.Domain.Service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.BusEvents.TrailerServiceFinished;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrailersService extends IntentService {

    /**
     * Transport and JSON factory reused by the client that each intent builds.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new AndroidJsonFactory();
// Número máximo de resultados buscados por canal
    private int mTrailersLimit = 50;
    private String mApiKey = "YOUR_YOUTUBE_API_KEY";
    /**
     * Etags of each channel's last full search; loadData fills them before any request, and a full
     * search overwrites them.
     */
    private String mVevoEtag;
    private String mMovieClipsEtag;

    /**
     * Rebuilt on every onHandleIntent, before getVideosFromChannel uses it.
     */
    private YouTube youTube;

    public TrailersService() {
        super("TrailersService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The client uses the root URL from the youtube.root.url system property when set, and the
        // library default otherwise.
        Log.i("TrailersService", "Entrou no serviço");
        // Cria o objeto com o Google para a consulta do Youtube
        youTube = new YouTube.Builder(transport, jsonFactory, new HttpRequestInitializer() {
            // Leaves every request unchanged; the API key is set on each call instead.
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
            }
        }).setApplicationName("OnCinema")
                .setRootUrl(System.getProperty("youtube.root.url", YouTube.DEFAULT_ROOT_URL)).build();
        getUserPreferences();
        // Must run before getVideosFromChannel, since the etag checks read the fields it sets.
        loadData();
        getVideosFromChannel();
    }

    private void getVideosFromChannel() {
        Log.i("TrailersService", "Get videos from channel");
        HttpResponse httpResponse;
        try {
            // Sends a HEAD request for an id-only search of the channel, so only headers come
            // back; their ETag is then compared with the stored one.
            httpResponse = youTube.search().list("id").setKey(mApiKey).setChannelId("UCQFbN6CtcG93E3eCJnhgn_f").executeUsingHead();
            List<ContentValues> trailers = new ArrayList<ContentValues>();
            if (isNewDataAvailable(httpResponse, mVevoEtag)) { // Devemos buscar novos dados
                Log.i("TrailersService", "Existe dados novos para o channel com o id: " + "UCQFbN6CtcG93E3eCJnhgn_f");
                // Fetches up to mTrailersLimit videos of the channel ordered by date, with
                // snippets for the row fields.
                SearchListResponse response = youTube.search().list("id,snippet").setMaxResults(Long.valueOf(mTrailersLimit)).setKey(mApiKey)
                        .setChannelId("UCQFbN6CtcG93E3eCJnhgn_f")
                        .setType("video")
                        .setOrder("date").execute();
                List<SearchResult> items = response.getItems();
                for (SearchResult result : items) {
                    trailers.add(searchResultItemToContentValue(result));
                }
                // The etag changes in memory now but reaches preferences only after a successful
                // write, so a failed write leads to a refetch on the next run.
                mVevoEtag = response.getEtag();
            } else { // ja temos todos os dados no banco local
                Log.i("TrailersService", "Não existe dados para o VEVO");
            }

            // Agora busca o canal do MOVIECLIPS
            httpResponse = youTube.search().list("id").setKey(mApiKey).setChannelId("UCu8h5lUNt3eTFtpwzf7QfeK").executeUsingHead();

            // Same check and fetch for the second channel; its rows are appended to the same list.
            if (isNewDataAvailable(httpResponse, mMovieClipsEtag)) { // Devemos buscar novos dados
                Log.i("TrailersService", "Existe dados novos para o channel com o id: " + "UCu8h5lUNt3eTFtpwzf7QfeK");
                SearchListResponse response = youTube.search().list("id,snippet").setMaxResults(Long.valueOf(mTrailersLimit)).setKey(mApiKey).setChannelId("UCu8h5lUNt3eTFtpwzf7QfeK").setType("video").setOrder("date").execute();
                List<SearchResult> items = response.getItems();
                for (SearchResult result : items) {
                    trailers.add(searchResultItemToContentValue(result));
                }
                mMovieClipsEtag = response.getEtag();
            } else { // ja temos todos os dados no banco local
                Log.i("TrailersService", "Não existe dados para o MOVIECLIPS");
            }
            // Se encontrou dados novos para os trailers, grava no banco local
            // Salva os etags, só se a gravação deu certo
            if (persistToDatabase(trailers)) {
                saveData(mVevoEtag, mMovieClipsEtag);
            }
            // Posted whether or not the write succeeded; an IOException from any request skips the
            // write, the etag save and this event.
            EventBus.getDefault().post(new TrailerServiceFinished());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true without touching the database when the list is empty, so unchanged etags are
     * saved again. Otherwise it deletes all rows of each channel present in the list, then inserts
     * every row; 50 rows from each channel give 2 deletes and 100 inserts, and a channel without
     * new data keeps its rows. Returns false only when the batch throws.
     */
    private boolean persistToDatabase(List<ContentValues> values) {
        Log.i("TrailersService", "PersistToDatabase com " + values.size());
        // Cria uma lista para entradas individuais no banco
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (values.size() > 0) {
            // Apaga as entradas dos canais com vídeos novos; os outros canais ficam
            Set<String> channels = new HashSet<String>();
            for (ContentValues cv : values) {
                // Set.add is true only the first time a channel id appears, so each channel gets
                // exactly one delete.
                if (channels.add(cv.getAsString("channelId"))) {
                    ops.add(ContentProviderOperation.newDelete(DataProviderContract.Trailers.CONTENT_URI)
                            .withSelection("channelId = ?", new String[]{cv.getAsString("channelId")}).build());
                }
            }
            // Insere na Query
            for (ContentValues cv : values) {
                ops.add(ContentProviderOperation.newInsert(DataProviderContract.Trailers.CONTENT_URI)
                        .withValues(cv)
                        .build());
            }
            try {
                this.getContentResolver().applyBatch("com.valrilin.DataProvider", ops);
                Log.i("TrailersService", "Escreveu em batch");
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a search result to a trailer row. The date is the publish DateTime value in
     * milliseconds, the thumbnail is the medium URL when thumbnails exist, playlistId is null and
     * duration is always the text 0.
     */
    private ContentValues searchResultItemToContentValue(SearchResult item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", item.getSnippet().getPublishedAt().getValue());
        contentValues.put("description", item.getSnippet().getDescription());
        contentValues.put("etag", item.getEtag());
        contentValues.putNull("playlistId");
        contentValues.put("videoId", item.getId().getVideoId());
        contentValues.put("title", item.getSnippet().getTitle());
        contentValues.put("channelId", item.getSnippet().getChannelId());
        if (item.getSnippet().getThumbnails() != null) {
            contentValues.put("thumbUrl", item.getSnippet().getThumbnails().getMedium().getUrl());
        } else {
            contentValues.putNull("thumbUrl");
        }
        contentValues.put("duration", "0");
        return contentValues;
    }

    /**
     * Compares the stored etag with the part of the header ETag before the first slash; any
     * difference means new data. With loadData's empty default and a header of A/B, "" is compared
     * with A, which differs, so a fetch happens.
     */
    private boolean isNewDataAvailable(HttpResponse response, String etag) {
        return etag.compareTo(response.getHeaders().getETag().split("/")[0]) != 0;
    }

    private void getUserPreferences() {
//Por enquanto não temos preferências
        PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Stores both etags together, even one that did not change; apply writes to disk
     * asynchronously.
     */
    private void saveData(String vevoEtag, String movieClipsEtag) {
        Log.i("TrailersService", "Salva os etags");
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("vevoEtag", vevoEtag);
        editor.putString("movieClipsEtag", movieClipsEtag);
        editor.apply();
    }

    /**
     * Missing keys read as empty strings.
     */
    private void loadData() {
        Log.i("TrailersService", "Load do etag ");
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mVevoEtag = sharedPreferences.getString("vevoEtag", "");
        mMovieClipsEtag = sharedPreferences.getString("movieClipsEtag", "");
    }
}
