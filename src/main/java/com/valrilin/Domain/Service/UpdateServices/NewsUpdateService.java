/*
 * News version of the update service. It limits sources to state 1 and feed_type 0, plus any extra
 * selection text from the intent, then chooses sources by mode and runs the downloads. Every
 * result that reports new data is persisted. SINGLE runs the one source passed in the intent on
 * its own thread with download forced on, MULTIPLE takes the four least recently updated sources,
 * and ONLY_CHECK turns download off so results only flag their sources. getFeeds supplies the
 * oldest removable feeds of a source for trimming.
 */
package com.valrilin.Domain.Service.UpdateServices;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.valrilin.Database.DataProviderContract;
import com.valrilin.Database.Entities.SourceEntity;
import com.valrilin.Domain.BusEvents.NewsServiceFinished;
import com.valrilin.Domain.Service.Executor.FeedCallableResult;
import com.valrilin.Domain.Service.Executor.FeedDownloadCallable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NewsUpdateService extends AbstractUpdateService {

	private SourceEntity se;

	public NewsUpdateService() {
		super("NewsUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);

		String selection = null, orderBy = null;
		selection = "state = 1 AND feed_type = 0";

		if(intent.getStringExtra("selection") != null){
			// The extra text is appended directly, so it must begin with its own " AND ...".
			selection += intent.getStringExtra("selection");
		}
		
		switch (mode) {
		case SINGLE:
			se = (SourceEntity) intent.getExtras().get("source");
			getSources().add(se);
			break;
		case ALL:
			getSourcesToUpdate(selection, orderBy);
			break;
		case MULTIPLE:
			// Picks the four sources updated longest ago by adding a LIMIT to the order clause.
			orderBy = "lastUpdate ASC LIMIT 4";
			getSourcesToUpdate(selection, orderBy);
			break;
			
		case ONLY_CHECK:
			setDownloadContent(false);
			getSourcesToUpdate(selection, orderBy);
			break;
		default:
			break;
		}
		
		if(getSources().isEmpty()){
			stopSelf();
		}

		initExecutor();
		processFutures();
	}

    @Override
	public void processFutures() {
        Log.d("NewsUpdateService", "Entrou process futures");
        boolean newData = false;
		List<Future<FeedCallableResult>> futures = getFutures();
		
		if (futures != null) {
            for (Future<FeedCallableResult> f : futures) {
				try {
					// A null result comes from a task that saw an interruption, and it is skipped.
					if (f.get() != null) {
						FeedCallableResult result = f.get();
						// Persisting happens in both modes; persistToDatabase itself decides
						// whether to write feeds or only flag the source.
						if(isDownloadContent()){
							if (result.hasNewData()) {
								setNewData(true);
								persistToDatabase(result);
							}
						}else{
							if (result.hasNewData()) {
								setNewData(true);
								persistToDatabase(result);
							}
						}
						if(result.hasNewData()){
							newData = true;
						}
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}catch (CancellationException ex) {
					ex.printStackTrace();
				}catch (ExecutionException ex) {
					ex.printStackTrace();
				}
			}
			
			// The finished event is only posted when no source reported new data.
			if(!newData){
				EventBus.getDefault().post(new NewsServiceFinished());
				notifyUser();
			}
		}
	}

    @Override
    public void initExecutor() {
        // SINGLE uses the source stored from the intent and always downloads content, whatever the
        // preference flag says.
        if(mode == Mode.SINGLE) {
            List<Future<FeedCallableResult>> futures = new ArrayList<Future<FeedCallableResult>>();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            futures.add(executor.submit(
                    new FeedDownloadCallable(this, se, true, mType)));
            // shutdown does not wait; the future may still be running, and the get() in
            // processFutures blocks until it ends.
            executor.shutdown();
            setFutures(futures);
        }else {
            super.initExecutor();
        }
    }

	@Override
	public Cursor getFeeds(int size, FeedCallableResult result, boolean mostRecent, boolean review){
		 String[] mProjection = {
		            "feed_id", 
		            "data", 
		            "tagged",
		            "favorite",
		            "read_later",
					"hasRead",
					"is_review"
		 };
	
		 // Read-later, tagged and favourite feeds are left out, so trimming never deletes them.
		 String selection = 
	             "source_id = " + result.getSource().getId() + 
	             " AND read_later = 0" + 
	             " AND tagged = 0" +
	             " AND favorite = 0" + " ";
		
		if(review){
			selection +=  " AND is_review = 1";
		}else{
			selection += " AND is_review = 0";
		}
		
		 Log.i("NewsUpdateService", "Selection : " + selection);
		 // Oldest first by the data column, so deleteFeeds removes the oldest feeds first.
		 String orderBy = "data ASC ";
		 
		 return getContentResolver().query(DataProviderContract.Feeds.CONTENT_URI_FEEDS, mProjection, selection, null, orderBy);
	}
}
