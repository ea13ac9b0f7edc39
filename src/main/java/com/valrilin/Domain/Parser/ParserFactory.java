/*
 * Picks the parser for a feed type. RSS parses bytes that were already downloaded, while Atom
 * fetches the URL itself; both skip entries that are not newer than lastDate.
 */
package com.valrilin.Domain.Parser;

import com.valrilin.Domain.Service.Executor.FeedDownloadCallable;

public class ParserFactory {

	public static ParserFactory getParserFactory() {
		return new ParserFactory();
	}

	public Parser getParser(FeedDownloadCallable.FeedType type, String url, byte[] data,long lastDate) {
		Parser parser = null;
		// Any other type leaves parser null.
		switch (type) {
		case RSS:
			parser = new SaxFeedParser(data, lastDate);
			break;
		case ATOM:
			parser = new AtomParser(url, lastDate);
			break;
		}
		return parser;
	}
}
