/*
 * Downloads one feed source on a pool thread and reports what changed. call() first reloads the
 * source row from the content provider to get its current ETag, Last-Modified and last publication
 * date, then makes a conditional HTTP request. Only a 200 answer marks new data; the body is then
 * buffered and its root element decides between RSS and Atom. In check-only mode an RSS body is
 * scanned for items newer than the stored date, while in download mode the body is parsed into
 * ContentValues tagged with the source. conn, mbytes and mFeedType are instance fields that carry
 * data between these steps, so the steps must run in this order.
 */
package com.valrilin.Domain.Service.Executor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valrilin.Database.DataProviderContract;
import com.valrilin.Database.Entities.SourceEntity;
import com.valrilin.Database.Persistable;
import com.valrilin.Domain.Parser.Parser;
import com.valrilin.Domain.Parser.ParserFactory;
import com.valrilin.Domain.Parser.ParserResult;
import com.valrilin.Domain.Parser.SaxFeedParser;
import com.valrilin.Domain.Service.UpdateServices.AbstractUpdateService;
import com.google.api.client.util.IOUtils;
import com.sun.syndication.io.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class FeedDownloadCallable implements Callable<FeedCallableResult> {

	private HttpURLConnection conn;

	private Context mCtx;
	
	private byte[] mbytes;
	
	public enum FeedType{
		RSS, 
		ATOM
	};
	
	private SourceEntity mSource = null;

	private Boolean mDownloadContent;

	private FeedType mFeedType;
	
	private static final String THREAD_ID = " Thread ID: " + Long.toString(Thread.currentThread().getId());
	private AbstractUpdateService.Type mType;
	

	public FeedDownloadCallable(Context ctx, SourceEntity se, Boolean downloadContent, AbstractUpdateService.Type type) {
		mCtx = ctx;
		mSource = se;
		mDownloadContent = downloadContent;
		mType = type;
	}
	
	@Override
	public FeedCallableResult call() throws IOException {
		FeedCallableResult result = new FeedCallableResult();
		try{
			// An interrupted task returns null rather than a result, so whoever reads the Future
			// has to check for null.
			if(Thread.currentThread().isInterrupted()){ 
				result = null;
			}else{
				// Reloads the row because the passed-in entity may hold only id, name, url and
				// etag, while the later steps need lastPubDate and deleteAll as well.
				SourceEntity se = getSource(mSource.getId());
				result.setSource(se);
				checkForNewDataAvailable(se, result);
				// Only a 200 answer has a feed to read.
				if(result.hasNewData()){
					getContent(conn);
					getFeedType();
				}
				
				// For RSS in check-only mode, the SAX scan replaces the 200-based flag, so a
				// changed feed with nothing newer than lastPubDate counts as no new data. Atom
				// keeps the flag from the HTTP status.
				if(!mDownloadContent && result.hasNewData() && mFeedType == FeedType.RSS){
						SaxFeedParser parser = new SaxFeedParser(mbytes, se.getLastPubDate());
						result.setNewData(parser.checkForNewContent());
				}
				
				// The interruption is checked again before the costly parse, which may follow a
				// slow download.
				if(mDownloadContent && result.hasNewData()){
					if(Thread.currentThread().isInterrupted()){
						result = null;
					}else{
						downloadContent(result, mSource.getUrl(), se.getLastPubDate());
					}
				}	
			}
			
			return result;
		}catch(RuntimeException e){
			e.printStackTrace();
			throw e;
		}
	}
	

	/**
	 * Opens the request and stores the connection in conn so that getContent can read the body
	 * afterwards. An IOException is only printed and leaves newData at its default of false.
	 */
	private void checkForNewDataAvailable(SourceEntity se, FeedCallableResult result) {
			URL url;

			try {
				url = new URL(se.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			conn.setRequestProperty("Accept", "*/*");
			
			// Only one validator is sent, and the ETag wins over Last-Modified when both are
			// stored.
			if (se.getEtag() != null) {
				conn.setRequestProperty("If-None-Match", se.getEtag());
			}else if(se.getLastModifiedSince() != null){
				conn.setRequestProperty("If-Modified-Since", se.getLastModifiedSince());
			}

			// getResponseCode performs the request. Any status other than 200 or 304 also leaves
			// newData false.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// These headers may be null when the server omits them; they are saved with the
				// source for the next run.
				result.setLastModifiedSince(conn.getHeaderField("Last-Modified"));
				result.setEtag(conn.getHeaderField("ETag"));
				result.setNewData(true);
			} else if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
				result.setNewData(false);
			}
		
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	
	private void downloadContent(FeedCallableResult result, String url, long lastPubDate) throws RuntimeException{
		
		List<ContentValues> contentValues;

		try {
			// The factory picks the parser from the detected feed type, and lastPubDate is passed
			// so it can compare items against the stored date.
			Parser parser = ParserFactory.getParserFactory().getParser(mFeedType, url, mbytes, lastPubDate);
			ParserResult parserResult = parser.parse();
			contentValues = feedsToContentValues(parserResult.getFeeds());
			
			// If nothing survives parsing, the result is marked as no new data, so processFutures
			// does not persist it.
			if(contentValues.size() == 0){
				result.setNewData(false);
			}
			result.setCv(contentValues);
			result.setLastPubDate(parserResult.getLastPubDate());
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * A feed whose conversion throws is printed and skipped, so the list can be shorter than the
	 * input. Each row is stamped with the source id, source name and a review flag taken from the
	 * service type.
	 */
	private List<ContentValues> feedsToContentValues(List<Persistable> feeds){
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		
		for (Persistable f : feeds) {
			 
			try {
				ContentValues cv = f.toContentValues();
				cv.put("source_id", mSource.getId());
				cv.put("source_name", mSource.getName());
				cv.put("is_review", mType == AbstractUpdateService.Type.REVIEW);
				contentValues.add(cv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return contentValues;
	}
	
	private SourceEntity getSource(long id){
		 // Column order matters: the reads below use indices 0 to 5 in exactly this order.
		 String[] mProjection = {
		            "source_id", 
		            "etag", 
		            "lastPubDate", 
		            "last_modified_since", 
		            "url",
		            "deleteAll"
		};
		 
		 // Addresses the single source row by appending its id to the sources URI.
		 Uri uri = Uri.parse(DataProviderContract.Sources.CONTENT_URI_SOURCES + "/" + id);
		 Cursor cursor = mCtx.getContentResolver().query(uri, mProjection, null, null, null);
		 if(cursor!= null){
			 cursor.moveToFirst();
		 }
		
		 SourceEntity se = new SourceEntity();
		 se.setId(cursor.getLong(0));
		 se.setEtag(cursor.getString(1));
		 se.setLastPubDate(cursor.getLong(2));
		 se.setLastModifiedSince(cursor.getString(3));
		 se.setUrl(cursor.getString(4));
		 se.setDeleteAll(cursor.getInt(5));
		 cursor.close();
		 
		 return se;
	}

	
	public void getFeedType(){
		// A non-validating builder that parses the buffered body as UTF-8. A root named "feed"
		// means Atom, and anything else is treated as RSS. On a parse error mFeedType keeps
		// whatever value it had before.
		SAXBuilder builder = new SAXBuilder(false);
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(mbytes);
			Reader reader = new InputStreamReader(byteArrayInputStream, "UTF-8");
			Document xml = builder.build(reader);

			Element root = xml.getRootElement();
			if (root.getName() != null) {
				mFeedType =  root.getName().compareTo("feed") == 0 ? FeedType.ATOM : FeedType.RSS;
			}else{
				mFeedType = FeedType.RSS;
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads the whole response body into memory. If reading fails, mbytes keeps its earlier value.
	 */
	private void getContent(HttpURLConnection conn) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			IOUtils.copy(conn.getInputStream(), byteArrayOutputStream);
			mbytes = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}
