/*
 * Downloads an Atom feed from a URL with the Rome fetcher and turns each entry newer than a given
 * publish date into a FeedEntity. parse registers a listener on the fetcher. When the fetcher
 * reports the feed as retrieved, the listener walks the entries, dates undated ones by their
 * updated date, converts them and adds them to the parserResult field, which parse then returns.
 * Conversion cleans HTML content with jsoup: div and table blocks are dropped, iframes are
 * rebuilt, images keep only src, and the rest passes a relaxed whitelist.
 */
package com.valrilin.Domain.Parser;

import com.valrilin.Database.Entities.FeedEntity;
import com.valrilin.Database.Persistable;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.fetcher.FeedFetcher;
import com.sun.syndication.fetcher.FetcherEvent;
import com.sun.syndication.fetcher.FetcherException;
import com.sun.syndication.fetcher.FetcherListener;
import com.sun.syndication.fetcher.impl.FeedFetcherCache;
import com.sun.syndication.fetcher.impl.HashMapFeedInfoCache;
import com.sun.syndication.fetcher.impl.HttpURLFeedFetcher;
import com.sun.syndication.io.FeedException;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class AtomParser implements Parser {

	/**
	 * Shared by the listener and parse, so a second parse call on the same instance appends to the
	 * same result.
	 */
	private final ParserResult parserResult = new ParserResult();

	/**
	 * Read when the parser is made, so every download date is that instant.
	 */
	private Calendar calActual = Calendar.getInstance(
			TimeZone.getDefault(), Locale.getDefault());

	private String mUrl;
	/**
	 * Entries must be strictly newer than this, in epoch milliseconds as given by Date.getTime.
	 */
	private long mLastPubDate;

	/**
	 * Only the retrieved event adds entries; the polled and unchanged events do nothing, so an
	 * unchanged feed yields an empty result.
	 */
	private class FetcherEventListenerImpl implements FetcherListener {

		@Override
		public void fetcherEvent(FetcherEvent event) {
			String eventType = event.getEventType();

			if (FetcherEvent.EVENT_TYPE_FEED_POLLED.equals(eventType)) {
			} else if (FetcherEvent.EVENT_TYPE_FEED_RETRIEVED
					.equals(eventType)) {
				List<SyndEntryImpl> entries = event.getFeed().getEntries();

		        for (SyndEntryImpl entrie : entries) {
		        	// An entry with no published date is dated by its updated date.
		        	if(entrie.getPublishedDate() == null) {
		        		entrie.setPublishedDate(entrie.getUpdatedDate());
		        	}
		        	// The loop stops at the first entry that is not newer, so it relies on
		        	// newest-first order. With mLastPubDate 1000 and entries dated 3000, 2000,
		        	// 900, 2500, the first two are added and 2500 is never reached.
		        	if(entrie.getPublishedDate().getTime() > mLastPubDate) {
		        		parserResult.addFeed(syndEntryToFeedEntity(entrie));
		        	} else {
		        		break;
		        	}
				}
			} else if (FetcherEvent.EVENT_TYPE_FEED_UNCHANGED.equals(eventType)) {
			}
		}

	}

	public AtomParser(String url, long lastPubDate) {
		mUrl = url;
		mLastPubDate = lastPubDate;
	}

	public ParserResult parse() {
		ParserResult result = null;
		try {
			// The shared cache keeps per-URL fetch info, which lets the fetcher tell whether the
			// feed changed since an earlier fetch in this process.
			FeedFetcherCache feedInfoCache = HashMapFeedInfoCache.getInstance();
			FeedFetcher fetcher = new HttpURLFeedFetcher(feedInfoCache);
			FetcherEventListenerImpl listener = new FetcherEventListenerImpl();
			fetcher.addFetcherEventListener(listener);

			fetcher.retrieveFeed(new URL(mUrl));
			// Reached only when retrieveFeed returns normally. Any caught exception leaves result
			// null, so callers get null rather than an empty result.
			result = parserResult;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FeedException e) {
			e.printStackTrace();
		} catch (FetcherException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds the entity from the first content block, the description, the title, the link, the
	 * published date and the parser's creation time.
	 */
	private Persistable syndEntryToFeedEntity(SyndEntryImpl entrie) {
		String tag = null;
		FeedEntity entity = new FeedEntity();

		SyndContent content = entrie.getContents().isEmpty() ? null
				: (SyndContent) entrie.getContents().get(0);

		if(content != null){
	        String contentType = content.getType();

	        //Verifica se o conteudo é html
	        if(contentType.compareTo("html") == 0 || contentType.compareTo("xhtml") == 0){
	        	// tag keeps the raw content value. The description fallback below reads it, not
	        	// the cleaned document, so that text still includes any div and table text.
	        	tag = content.getValue();
		        Document doc = Jsoup.parseBodyFragment(tag);
		        doc.select("div").remove();
		        doc.select("table").remove();
		        parseIframeTags(doc);
				parseImgTags(doc);
				entity.setContent(filterHtml(doc.body().html(), entrie.getLink()));
	        }
		}
        

		if(entrie.getDescription() != null
				&& entrie.getDescription().getValue() != null){
			// HTML descriptions are reduced to their text; any other or missing type keeps the
			// value as given.
			if(entrie.getDescription().getType() != null
					&& (entrie.getDescription().getType().equals("html")
					|| entrie.getDescription().getType().equals("xhtml"))){
		    	Document doc = Jsoup.parseBodyFragment(entrie.getDescription().getValue());
				entity.setDescription(doc.body().text());
			}else{
				entity.setDescription(entrie.getDescription().getValue());
			}	        	
		}else{
			// With no description, the first image of the HTML content becomes the thumbnail and
			// the content's text becomes the description. The thumbnail is set only on this path.
			if(content != null && tag != null){
				Document doc = Jsoup.parseBodyFragment(tag);
				Element img = doc.select("img").first();
				if(img != null)
					entity.setThumbUrl(img.attr("src"));
				tag = doc.body().text();
				entity.setDescription(tag);
			}
		}

		entity.setTitle(StringEscapeUtils.unescapeHtml4(entrie.getTitle()));
		entity.setPubDate(entrie.getPublishedDate().getTime());	
		entity.setLink(entrie.getLink());	
		entity.setDownloadDate(calActual.getTimeInMillis());
		return entity;
	}

	/**
	 * Cleans with jsoup's relaxed whitelist plus iframe, whose id, src, width, height and
	 * frameborder survive and whose src must use http or https. With preserveRelativeLinks,
	 * relative URLs that resolve against baseUri stay relative instead of being made absolute. A
	 * null baseUri becomes empty.
	 */
	private static String filterHtml(String html, String baseUri) {
		if (html == null) {
			return null;
		}
		Whitelist whitelist = Whitelist.relaxed()
				.addTags("iframe")
				.addAttributes("iframe", "id", "src", "width", "height", "frameborder")
				.addProtocols("iframe", "src", "http", "https")
				.preserveRelativeLinks(true);
		return Jsoup.clean(html, baseUri != null ? baseUri : "", whitelist);
	}

	/**
	 * Strips every attribute except src from each img, so sizes, classes and styles from the feed
	 * are dropped.
	 */
	private void parseImgTags(Document doc) {
		Elements imgs = doc.select("img");
		for (Element img : imgs) {

			List<Attribute> at = img.attributes().asList();
			for (Attribute attr : at) {

				if (attr.getKey().compareTo("src") != 0) {
					img.removeAttr(attr.getKey());
				}
			}
		}
	}

	private void parseIframeTags(Document doc) {
		// ajustando o video para a tela do celular
		Elements iframe = doc.select("iframe");
		if (iframe != null && iframe.size() > 0) {

			for (Element i : iframe) {
				String src = i.attr("src");
				Element newIframe = new Element(
						Tag.valueOf("iframe"), "");
				newIframe.attr("id", "player_1");
				if (src.startsWith("http")) {
					newIframe.attr("src", src);
				} else {
					newIframe.attr("src", "http:" + src);
				}
				newIframe.attr("width", "100%");
				newIframe.attr("height", "50%");
				newIframe.attr("frameborder", "0");
				i.replaceWith(newIframe);
			}
		}
	}
}
