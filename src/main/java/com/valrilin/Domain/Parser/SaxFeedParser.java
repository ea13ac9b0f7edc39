/*
 * Parses the bytes of an RSS document, read as UTF-8, with android.sax listeners on
 * rss/channel/item. While an item is read, its title, link, pubDate, description and
 * content:encoded fill one reusable entity; when the item ends, that entity is copied, its content
 * is cleaned, and the copy is added to the result. A pubDate that is not newer than the stored
 * date throws DuplicateException, which parse catches to stop the whole parse while keeping items
 * already added. checkForNewContent reuses that exception to read only the first pubDate.
 */
package com.valrilin.Domain.Parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.valrilin.Database.Entities.FeedEntity;
import com.valrilin.Utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Tag;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.xml.sax.SAXException;

public class SaxFeedParser implements Parser {
	/**
	 * Read when the parser is made, so every download date written from it is that instant.
	 */
	private Calendar calActual = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
	private byte[] mBytes;
	/**
	 * Epoch milliseconds; an item dated at or before this stops parsing.
	 */
	private long lastPubDate;
	/**
	 * Written by both the description and content listeners, each replacing the previous document.
	 */
	private Document doc;
	

	/**
	 * Unchecked so it can leave a listener and the SAX parser. It carries a flag that only
	 * checkForNewContent sets.
	 */
	private class DuplicateException extends RuntimeException{
		private boolean newContent;
		private DuplicateException(String detailMessage) {
			super(detailMessage);
			
		}
		public boolean isNewContent() {
			return newContent;
		}
		public void setNewContent(boolean newContent) {
			this.newContent = newContent;
		}
	}
	
	public SaxFeedParser(byte[] bytes, long _lastPubDate){
		lastPubDate = _lastPubDate;
		mBytes = bytes;
	}
	
	public ParserResult parse(){
        
		final ParserResult result = new ParserResult();
		// One entity collects the current item's fields and is reused for every item. The item end
		// listener copies it into a fresh entity and clears it for the next item.
		final FeedEntity feed = new FeedEntity();
        RootElement root = new RootElement("rss");

        Element item = root.getChild("channel").getChild("item");
        Element content = item.getChild("http://purl.org/rss/1.0/modules/content/", "encoded");
        
        //TITLE
        Element title = item.getChild("title");
        title.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	feed.setTitle(StringEscapeUtils.unescapeHtml4(body));
            }
        });
        //DESCRIPTION     
        Element description = item.getChild("description");
        description.setEndTextElementListener(new EndTextElementListener() {
        	@Override
			public void end(String body) {
        		// Description HTML supplies the thumbnail, provisional content and the plain-text
        		// description. The text is taken after div and table removal, so their text is not
        		// part of it.
        		doc = Jsoup.parseBodyFragment(body);

	            feed.setThumbUrl(getImageUrl(doc));

				// ajustando o video para a tela do celular
	       		parseImgTags(doc);
	       		parseIframeTags(doc);

	       		doc.select("div").remove();
	       		doc.select("table").remove();
	       		
	       		feed.setContent(doc.body().html());
	       		
	       		String s = doc.body().text();
	       		feed.setDescription(s);
        	}
        });
        //LINK
        Element link = item.getChild("link");
        link.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	feed.setLink(StringEscapeUtils.unescapeHtml4(body));
            }
        });
        //PUB DATE
        Element pubDate = item.getChild("pubDate");
        pubDate.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	long timeInMillis = Utils.getDateFromString(body);
            	// Equal dates count as already seen. The throw abandons this item and every later
            	// one, and items finished before it stay in the result.
            	if(timeInMillis <= lastPubDate){
            		throw new DuplicateException("Feed Duplicado");
            	}
            	feed.setPubDate(timeInMillis);
            }
        });
        //CONTENT
        content.setEndTextElementListener(new EndTextElementListener() {
        	@Override
			public void end(String body) {
        		// content:encoded replaces the description's content but keeps a thumbnail already
        		// found there.
        		doc = Jsoup.parse(body);
	       		
	       		
	            if(feed.getThumbUrl() == null){
	            	feed.setThumbUrl(getImageUrl(doc));
	            }
	       		// ajustando o video para a tela do celular
	       		parseImgTags(doc);
	       		parseIframeTags(doc);

	       		doc.select("div").remove();
	       		doc.select("table").remove();

	       		feed.setContent(doc.body().html());
        		
        	}
        });
        
        // The copy gets its content run through handleContent and then filterHtml, with the item
        // link as base. Clearing afterwards matters: a leftover thumbnail could stop the next
        // item's content listener from setting its own.
        item.setEndElementListener(new EndElementListener(){

            public void end() {
            	FeedEntity auxFeed = new FeedEntity();
            	auxFeed.setContent(filterHtml(handleContent(feed.getContent()), feed.getLink()));
            	auxFeed.setDescription(feed.getDescription());
            	auxFeed.setLink(feed.getLink());
            	auxFeed.setPubDate(feed.getPubDate());
            	auxFeed.setTitle(feed.getTitle());
            	auxFeed.setThumbUrl(feed.getThumbUrl());
            	auxFeed.setDownloadDate(calActual.getTimeInMillis());
            	result.addFeed(auxFeed);
            	feed.setTitle(null);
            	feed.setLink(null);
            	feed.setPubDate(0);
            	feed.setDescription(null);
            	feed.setContent(null);
            	feed.setThumbUrl(null);
            }
        });
        
        try {
        	ByteArrayInputStream mByteArrayInputStream =  new ByteArrayInputStream(mBytes);
			Reader reader = new InputStreamReader(mByteArrayInputStream,"UTF-8");
			Xml.parse(reader, root.getContentHandler());
		} catch (SAXException e) {
			e.printStackTrace();
			// A malformed document surfaces as an unchecked exception. I/O and encoding errors
			// instead return whatever was collected.
			throw new RuntimeException(e);
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
        } catch (DuplicateException e) {

		}
        // Holds every item completed before a DuplicateException or I/O error; a feed whose first
        // item is already seen gives an empty result.
        return result;
	}
	
	/**
	 * Parses only until the first pubDate, then throws to stop early. It returns true when that
	 * date is newer than lastPubDate: with lastPubDate 1000, a first date of 1500 gives true and
	 * 1000 gives false. A document with no pubDate gives false.
	 */
	public boolean checkForNewContent(){
		boolean result = false;
		RootElement root = new RootElement("rss");
		Element item = root.getChild("channel").getChild("item");
		//PUB DATE
        Element pubDate = item.getChild("pubDate");
        pubDate.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
            	DuplicateException exception= new DuplicateException("Feed Duplicado");
            	final long timeInMillis = Utils.getDateFromString(body);
            	if(timeInMillis <= lastPubDate){
            		exception.setNewContent(false);
            	}else{
            		exception.setNewContent(true);
            	}
            	throw exception;
            }
        });
        try {
        	ByteArrayInputStream mByteArrayInputStream =  new ByteArrayInputStream(mBytes);
			Reader reader = new InputStreamReader(mByteArrayInputStream,"UTF-8");
			Xml.parse(reader, root.getContentHandler());
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (DuplicateException e) {
			result = e.isNewContent();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;		
	}

	/**
	 * Looks only at the first img. If its src does not end in .png, .jpg or .jpeg
	 * (case-sensitive), the result is null even when a later image would match. Spaces are
	 * encoded, so "a b.jpg" becomes "a%20b.jpg".
	 */
	private String getImageUrl(Document doc){
		String result = null;
		org.jsoup.nodes.Element img = doc.select("img").first();
		if(img != null){
			String url = img.attr("src");
			if(url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg")){
				url = url.replace(" ", "%20");
				result = url;
			}			
		}
		return result;
	}

	/**
	 * Drops a leading image that would repeat the thumbnail: either an img that is the body's
	 * first element or the first child of a first p. When the body has loose text of its own, an
	 * empty p is put at the start.
	 */
	private String handleContent(String content){
		if (content == null)
			return null;
    	Document doc = Jsoup.parse(content);
    	//remove a img, se for o primeiro elemento do corpo do doc
    	org.jsoup.nodes.Element firstChild = doc.body().children().first();
    	if(firstChild != null && firstChild.tagName().equals("img")){
    		Log.i("SaxFeedParser", "Remove a imagem");
    		firstChild.remove();
    	}
    	//se tiver pelo menos um texto solto, adiciona o <p>
    	if(!doc.body().ownText().isEmpty()){
    		Log.i("SaxFeedParser", "Doc tem texto faz prepend do <p>");
    		doc.body().prependElement("p");
    	}
    	// firstChild was taken before the prepend, so this checks the original first element; an
    	// img already removed above does not match.
    	if(firstChild != null && firstChild.tagName().equals("p")){
    		if(firstChild.children().size() > 0){
	    		org.jsoup.nodes.Element secondChild = firstChild.child(0);
	    		if(secondChild != null && secondChild.tagName().equals("img")){
	    			secondChild.remove();
	    		}
    		}
    	}
    	//retorna o HTML corrigido
		return doc.body().html();
	}
	
	/**
	 * Same cleaning as the Atom parser: relaxed tags plus iframe with an http or https src,
	 * relative links kept, and a null base turned into an empty one.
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
	 * Keeps only src on each img.
	 */
	private void parseImgTags(Document doc) {
		Elements imgs = doc.select("img");
		for (org.jsoup.nodes.Element img : imgs) {

			List<Attribute> at = img.attributes().asList();
			for (Attribute attr : at) {
				if (attr.getKey().compareTo("src") != 0) {
					img.removeAttr(attr.getKey());
				}
			}
		}
	}

	/**
	 * Rebuilds every iframe with id player_1, full width, half height and no border, prefixing
	 * "http:" to a src that does not start with http.
	 */
	private void parseIframeTags(Document doc) {
		// ajustando o video para a tela do celular
		Elements iframe = doc.select("iframe");
		if (iframe != null && iframe.size() > 0) {
			for (org.jsoup.nodes.Element i : iframe) {
				String src = i.attr("src");
				org.jsoup.nodes.Element newIframe = new org.jsoup.nodes.Element(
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
