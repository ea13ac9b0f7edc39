/*
 * Base IntentService for refreshing feeds. onHandleIntent reads the mode, action and type from the
 * intent and sets fixed preference flags. A subclass then fills the source list, calls
 * initExecutor to run one FeedDownloadCallable per source on a pool sized to the CPU count, and
 * walks the futures in processFutures. persistToDatabase turns one result into a single batch of
 * provider operations: it trims old feeds, inserts new rows and updates the source's ETag, dates
 * and flags. It then recounts that source's unread feeds. getFeeds and processFutures are empty
 * hooks here, and sources, futures and the delete/insert counts are kept in instance fields.
 */
package com.valrilin.Domain.Service.UpdateServices;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valrilin.Database.DataProviderContract;
import com.valrilin.Database.Entities.SourceEntity;
import com.valrilin.Domain.BusEvents.NewsServiceFinished;
import com.valrilin.Domain.Service.Executor.FeedCallableResult;
import com.valrilin.Domain.Service.Executor.FeedDownloadCallable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class AbstractUpdateService extends IntentService {
	
	private static String ACTION;
	public Mode mode;
	/**
	 * The thread pool size equals the number of available processors.
	 */
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	private List<SourceEntity> sources;
	private List<Future<FeedCallableResult>> futures;
	
	/**
	 * The per-source feed cap that calculateFeeds checks when the service is not in most-recent
	 * mode.
	 */
	private int mLimit;
	private boolean mMostRecent;
	private boolean mOnlyWifi;
	/**
	 * mFeedsToDelete and mFeedsToInsert are outputs of calculateFeeds (mFeedsToInsert is also set
	 * directly) and are read later in persistToDatabase.
	 */
	private int mFeedsToDelete;
	private boolean newData;
	public Type mType;
	private boolean mDownloadContent;
	private int mFeedsToInsert;
	
	public enum Mode{
		SINGLE,
		MULTIPLE,
		ALL, 
		ONLY_CHECK
	}

	public enum Type{
		NEWS,
		REVIEW
	}
	
	protected AbstractUpdateService(String name) {
		super(name);
		sources = new ArrayList<SourceEntity>();
	}

	/**
	 * Every Async service (News and Reviews) have in there onHandleIntent :
	 * - super.onHandleIntent(intent)
	 * - build the correspondent selection
	 * - Perform the operations defined in the intent
	 * - initExecutor()
	 * - processFutures()
	 * - Override the method getFeeds
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent.getExtras().get("mode") == null){
			stopSelf();
		}
		mode = (Mode) intent.getExtras().get("mode");
		ACTION = intent.getStringExtra("action");
		mType = (Type)intent.getSerializableExtra("type");
		Log.i("AbstractUpdateService", "Type: " + mType);

		// Sets the download, WiFi and most-recent flags before the subclass builds its source
		// list.
		getUserPreferences();
	}

	/**
	 * Appends to sources without clearing it and loads only id, name, url and etag; the download
	 * task reloads the rest.
	 */
	public void getSourcesToUpdate(String selection, String orderBy) {
		String[] projection = { "source_id", "name", "url", "etag" };

		Cursor cursor = getContentResolver().query(DataProviderContract.Sources.CONTENT_URI_SOURCES, projection, selection, null, orderBy);
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop adds
		// nothing.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			SourceEntity entry = new SourceEntity();
			entry.setId(cursor.getLong(0));
			entry.setName(cursor.getString(1));
			entry.setUrl(cursor.getString(2));
			entry.setEtag(cursor.getString(3));

			sources.add(entry);
			cursor.moveToNext();
		}
		cursor.close();
	}

	public void initExecutor(){
		// invokeAll blocks until every task has finished or thrown, so all futures are done when
		// processFutures reads them. With no tasks, futures keeps its previous value, which is
		// null on a fresh instance. shutdown in finally frees the threads either way.
		ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_CORES);

		List<FeedDownloadCallable> tasks = new ArrayList<FeedDownloadCallable>();
	    for (SourceEntity se : sources) {
			tasks.add(new FeedDownloadCallable(this , se, isDownloadContent(), mType));
		}

        try {
            if(!tasks.isEmpty()){
                futures = executor.invokeAll(tasks);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }
	}

	public void processFutures(){}
	
	public void persistToDatabase(FeedCallableResult result) {
		Uri insertUri = DataProviderContract.Feeds.CONTENT_URI_FEEDS;

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		List<ContentValues> values = result.getCv();

        // In check-only mode no feeds are touched; the source row is only flagged as having data
        // to download.
        if(!isDownloadContent()){
            ContentValues cv = new ContentValues();
            cv.put("newDataToDownload", 1);
            operationList.add(ContentProviderOperation.newUpdate(Uri.parse(DataProviderContract.Sources.CONTENT_URI_SOURCES + "/" + result.getSource().getId())).withValues(cv).build());
        }else{
            mFeedsToInsert = values.size();
            // getFeeds must return the source's removable feeds, oldest first, because deleteFeeds
            // deletes from the top of the cursor.
            Cursor c = getFeeds(values.size(), result, mMostRecent,  mType == Type.REVIEW);

            c.moveToFirst();

            // In most-recent mode, as many of the oldest feeds are removed as new ones arrive,
            // capped by what exists. For example, 10 stored and 3 new deletes 3 and inserts 3,
            // while 2 stored and 5 new deletes 2 and inserts 5. With deleteAll set, the whole
            // source is cleared instead.
            if (mMostRecent) {
                if (result.getSource().isDeleteAll()) {
                    deleteAllFeeds(result.getSource().getId(), operationList);
                    // deleteFeeds closes the cursor itself, so only this branch needs to close it
                    // here.
                    c.close();
                } else {
                    deleteFeeds(c.getCount() >= values.size() ? values.size() : c.getCount(), c, operationList);
                }
                mFeedsToInsert = values.size();
            } else {
                calculateFeeds(c.getCount(), values.size());
                deleteFeeds(mFeedsToDelete, c, operationList);
            }

            // Only the first mFeedsToInsert parsed rows are inserted, so in limit mode the rows
            // past the cap are dropped.
            for (int i = 0; i < mFeedsToInsert; i++) {
                ContentValues cv = values.get(i);
                operationList.add(ContentProviderOperation.newInsert(insertUri).withValues(cv).build());
            }

            // The source update goes last in the same batch: its new ETag, dates and flags are
            // only written with the feed changes.
            ContentValues sourceValues = getSourcesContentValue(result);
            operationList.add(ContentProviderOperation.newUpdate(Uri.parse(DataProviderContract.Sources.CONTENT_URI_SOURCES + "/" + result.getSource().getId())).withValues(sourceValues).build());
        }

		try {
			// The operations are applied in list order: deletes, then inserts, then the source
			// update.
			getContentResolver().applyBatch("com.valrilin.DataProvider", operationList);
			
			// After the batch, the unread feeds of this source and type are counted and written to
			// the source's unreadNr. This is skipped if applyBatch throws.
			String selection =  "hasRead = 0 AND "
								+ "source_id = " + result.getSource().getId();
		
			if(mType == Type.REVIEW){
				selection += " AND is_review = 1";
			}else{
				selection += " AND is_review = 0";
			}
			
			Cursor c = getContentResolver().query(DataProviderContract.Feeds.CONTENT_URI_FEEDS, new String[] {"feed_id"}, selection, null, null);
			int unreaNr = 0;
			if ( c!= null)
			{
			   c.moveToFirst();
			   unreaNr = c.getCount();
			   c.close();
			}
			Log.d("AbstractUpdateService", "UnreadNr: " + unreaNr);
			ContentValues cv = new ContentValues();
			cv.put("unreadNr", unreaNr);
			getContentResolver().update(Uri.parse(DataProviderContract.Sources.CONTENT_URI_SOURCES + "/" + result.getSource().getId()), cv, null, null);

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}
	
	public void getUserPreferences(){
		PreferenceManager.getDefaultSharedPreferences(this);
		
		// The flags are fixed here: always download content, no WiFi-only restriction, and
		// most-recent trimming, so calculateFeeds is not reached.
		mDownloadContent = true;
		mOnlyWifi = false;
		mMostRecent = true;
	}
	
	public void notifyUser(){
		EventBus.getDefault().post(new NewsServiceFinished());
	}
	
	private ContentValues getSourcesContentValue(FeedCallableResult result) {
		
		// Stores the new validators and publication date, stamps lastUpdate in epoch milliseconds,
		// and switches the source from "to download" to "persisted".
		ContentValues sourceValues = new ContentValues();
		sourceValues.put("etag", result.getEtag());
		sourceValues.put("lastPubDate", result.getLastPubDate());
		sourceValues.put("last_modified_since", result.getLastModifiedSince());
		sourceValues.put("lastUpdate", System.currentTimeMillis());
		sourceValues.put("newDataPersisted", 1);
		sourceValues.put("newDataToDownload", 0);
		
		return sourceValues;
	}
	
	/**
	 * Returns null here, and persistToDatabase uses the cursor straight away, so any subclass that
	 * downloads content must override this.
	 */
	public Cursor getFeeds(int size, FeedCallableResult result, boolean mostRecent, boolean review){
		return null;
	}

	
	/**
	 * Calculate how many feeds have to be deleted and inserted
	 * for the specified source, based on the limit
	 * 
	 * @param totalFeeds
	 * @param newFeeds
	 */
	private void calculateFeeds(int totalFeeds, int newFeeds){
		// With mLimit 20: 15 stored and 3 new fit, so 0 are deleted and 3 inserted. 15 stored and
		// 10 new gives 25, so 5 are deleted and 10 inserted. 15 stored and 25 new deletes all 15
		// and inserts only 20.
		if(totalFeeds + newFeeds <= mLimit){
			mFeedsToDelete = 0;
		}else{
			if(newFeeds <= mLimit){
				mFeedsToDelete = totalFeeds + newFeeds - mLimit;
			}else{
				mFeedsToDelete = totalFeeds;		
			}
		}
		mFeedsToInsert = newFeeds > mLimit ? mLimit : newFeeds;
	}

	/**
	 * Delete the first feedsToDelete feeds of the cursor
	 * 
	 * @param feedsToDelete
	 * @param cursor
	 * @param ops
	 */
	private void deleteFeeds(int feedsToDelete, Cursor cursor, List<ContentProviderOperation> ops) {
		// Deletes the feed ids in column 0 from the start of the cursor and then closes it, so
		// feedsToDelete must not exceed the cursor's row count.
		cursor.moveToFirst();
		Uri uri = DataProviderContract.Feeds.CONTENT_URI_FEEDS; 
		for (int i = 0; i < feedsToDelete; i++) {
			Uri uriToDelete = Uri.parse(uri + "/" + cursor.getInt(0));
			ops.add(ContentProviderOperation.newDelete(uriToDelete).build());
			cursor.moveToNext();
		}	
		cursor.close();
	}
	
	/**
	 * A single selection-based delete removes every feed of this source and type. The source's
	 * deleteAll flag is then reset to 0, so later runs go back to trimming.
	 */
	private void deleteAllFeeds(long sourceId, List<ContentProviderOperation> ops){
		String selection;
		try {
			selection = "source_id = " + sourceId;
			
			if(mType == Type.REVIEW){
				selection += " AND is_review = 1";
			}else{
				selection +=  " AND is_review = 0";
			}
			
			ops.add(ContentProviderOperation.newDelete(DataProviderContract.Feeds.CONTENT_URI_FEEDS).withSelection(selection, null).build());
			
			ContentValues values = new ContentValues();
			values.put("deleteAll", 0);
			ops.add(ContentProviderOperation.newUpdate(Uri.parse(DataProviderContract.Sources.CONTENT_URI_SOURCES + "/" + sourceId)).withValues(values).build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public boolean isDownloadContent() {
		return mDownloadContent;
	}


	public void setDownloadContent(boolean downloadContent) {
		this.mDownloadContent = downloadContent;
	}


	public List<SourceEntity> getSources() {
		return sources;
	}

	public List<Future<FeedCallableResult>> getFutures() {
		return futures;
	}

	public void setFutures(List<Future<FeedCallableResult>> futures) {
		this.futures = futures;
	}


	public void setNewData(boolean newData) {
		this.newData = newData;
	}
}
