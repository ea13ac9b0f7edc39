/*
 * Checks the rules under the news and reviews updates: RSS and Atom parsing with a stored last
 * publication date as cutoff, date strings, column defaults on insert, the unread counter carried
 * in source URIs, all-or-nothing bulk and batch writes, marking a type read, and how a download
 * job reports failure. Most tests write through App.getInstance()'s content resolver, then read
 * rows back by selection with TestSupport's count, intValue and string helpers. They assume source
 * rows with ids such as 2, 3, 9, 10 and 20 already exist. Every test that fetches a URL calls
 * TestSupport.stubs() first.
 */
package com.valrilin.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;

import com.valrilin.AppTest;
import com.valrilin.Database.DataProviderContract;
import com.valrilin.Database.Entities.FeedEntity;
import com.valrilin.Database.Persistable;
import com.valrilin.Database.Entities.SourceEntity;
import com.valrilin.Domain.App;
import com.valrilin.Domain.AsyncTasks.FeedActionsTask;
import com.valrilin.Domain.Service.Executor.FeedDownloadCallable;
import com.valrilin.Domain.Service.UpdateServices.AbstractUpdateService;
import com.valrilin.Domain.Service.UpdateServices.NewsUpdateService;
import com.valrilin.Domain.Parser.AtomParser;
import com.valrilin.Domain.Parser.SaxFeedParser;
import com.valrilin.TestSupport;
import com.valrilin.Utils.Utils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The rules the news and reviews jobs rest on: the parsers, the dates and the provider. */
public class FeedRulesTest extends AppTest {

    /**
     * Three items in falling date order. The first holds two images, one with a width attribute
     * and one with a style attribute, plus an iframe with a scheme-less src, as input for the
     * thumbnail and rewrite rules. The second item's date is the cutoff used in the first test.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + item("Newest", "Tue, 15 Dec 2026 18:30:00 +0000",
                "<p><img src=\"http://site/a.jpg\" width=\"9\"/></p><p>One <img src=\"http://site/b.png\" style=\"x\"/></p>"
                + "<iframe src=\"//www.youtube.com/embed/v1\"></iframe>")
            + item("Stored", "Mon, 14 Dec 2026 09:15:00 +0000", "<p>two</p>")
            + item("Older", "Sun, 13 Dec 2026 12:00:00 +0000", "<p>three</p>")
            + "</channel></rss>";

    /**
     * The link is the title appended to a fixed base. The description is wrapped in CDATA so its
     * HTML reaches the parser as text, not as child elements.
     */
    private static String item(String title, String date, String html) {
        return "<item><title>" + title + "</title><link>http://site/" + title + "</link><pubDate>" + date
                + "</pubDate><description><![CDATA[" + html + "]]></description></item>";
    }

    /**
     * Parses the fixture as UTF-8 bytes with the given cutoff. As the first test shows, a cutoff
     * of 0 keeps every item.
     */
    private static List<Persistable> parse(long lastPubDate) {
        return new SaxFeedParser(RSS.getBytes(StandardCharsets.UTF_8), lastPubDate).parse().getFeeds();
    }

    @Test
    public void rssStopsAtTheFirstItemNotNewerThanTheStoredDate() {
        assertEquals(3, parse(0).size());
        // The cutoff is the "Stored" item's own date. Only "Newest" may come back, so an item
        // dated exactly at the cutoff is dropped, and so is "Older" after it.
        List<Persistable> feeds = parse(Utils.getDateFromString("Mon, 14 Dec 2026 09:15:00 +0000"));
        assertEquals(1, feeds.size());
        assertEquals("Newest", ((FeedEntity) feeds.get(0)).getTitle());
    }

    @Test
    public void rssKeepsTheFirstImageAsThumbnailAndRewritesIframes() {
        FeedEntity feed = (FeedEntity) parse(0).get(0);
        // The thumbnail is the first image in document order, a.jpg, not b.png.
        assertEquals("http://site/a.jpg", feed.getThumbUrl());
        // The scheme-less src gains http:, and the iframe gets id player_1 plus width 100%, height
        // 50% and frameborder 0.
        assertTrue(feed.getContent(), feed.getContent().contains(
                "<iframe id=\"player_1\" src=\"http://www.youtube.com/embed/v1\" width=\"100%\" height=\"50%\" frameborder=\"0\">"));
        // The second image stays in the content, with its style attribute stripped.
        assertTrue(feed.getContent(), feed.getContent().contains("<img src=\"http://site/b.png\">"));
        // The description is the trimmed text of the HTML. The first paragraph has only an image
        // and the iframe has no text, so only "One" is left.
        assertEquals("One", feed.getDescription());
    }

    @Test
    public void rssItemsWithoutTextOrDateTakeNothingFromAnotherItem() {
        // "Full" sits between two items that lack a description, so any value carried over from
        // one item to the next would show up in "Undated".
        String rss = "<rss version=\"2.0\"><channel><item><title>Bare</title><pubDate>Tue, 15 Dec 2026 18:30:00 +0000</pubDate></item>"
                + item("Full", "Mon, 14 Dec 2026 09:15:00 +0000", "<p><img src=\"http://site/a.jpg\"/>two</p>")
                + "<item><title>Undated</title></item></channel></rss>";
        List<Persistable> feeds = new SaxFeedParser(rss.getBytes(StandardCharsets.UTF_8), 0).parse().getFeeds();
        // All three are kept, including "Undated", although its date of 0 is not above the cutoff
        // of 0.
        assertEquals(3, feeds.size());
        assertNull(((FeedEntity) feeds.get(0)).getContent());
        FeedEntity undated = (FeedEntity) feeds.get(2);
        assertEquals("Undated", undated.getTitle());
        assertEquals(0, undated.getPubDate());
        assertNull(undated.getDescription());
        assertNull(undated.getContent());
        assertNull(undated.getThumbUrl());
    }

    @Test
    public void atomParserFetchesTheFeedAndKeepsEntriesNewerThanTheStoredDate() throws Exception {
        TestSupport.stubs();
        String url = "http://feeds.feedburner.com/FilmSchoolRejects?format=xml";
        // The stubbed Atom source yields two entries at cutoff 0, in the order the assertions
        // below expect.
        List<Persistable> feeds = new AtomParser(url, 0).parse().getFeeds();
        assertEquals(2, feeds.size());
        FeedEntity first = (FeedEntity) feeds.get(0);
        assertEquals("Why Practical Effects Still Matter", first.getTitle());
        assertEquals("http://filmschoolrejects.com/practical-effects/", first.getLink());
        // Inline markup such as bold survives in the stored content.
        assertTrue(first.getContent(), first.getContent().contains("<b>real explosions</b>"));

        long newest = first.getPubDate();
        // Clears ROME's fetcher cache of feed info. Without this, the second fetch could be
        // answered from the first one's cached info, and the empty result would not prove the date
        // cutoff.
        com.sun.syndication.fetcher.impl.HashMapFeedInfoCache.getInstance().clear();
        // With the newest entry's own date as cutoff, no entry is newer, so nothing comes back.
        assertEquals(0, new AtomParser(url, newest).parse().getFeeds().size());

        // An entry with an html summary and no content gives its summary's text; with only an
        // updated date, it is dated by that.
        feeds = new AtomParser("http://www.theguardian.com/film/film+tone/reviews/rss", 0).parse().getFeeds();
        assertEquals("Three stars.", ((FeedEntity) feeds.get(1)).getDescription());
        // The expected millis are that entry's updated date, because it has no published date.
        assertEquals(1797278400000L, ((FeedEntity) feeds.get(1)).getPubDate());
    }

    @Test
    public void datesAreReadInEachFormatTheFeedsUse() {
        long expected = 1797359400000L; // 2026-12-15 18:30:00 UTC
        // The same instant is read with the zone written as GMT.
        assertEquals(expected, (long) Utils.getDateFromString("Tue, 15 Dec 2026 18:30:00 GMT"));
        // The same instant is read without seconds and with a numeric offset.
        assertEquals(expected, (long) Utils.getDateFromString("Tue, 15 Dec 2026 18:30 +0000"));
        // The same instant is read without the weekday.
        assertEquals(expected, (long) Utils.getDateFromString("15 Dec 2026 18:30:00 GMT"));
        // getDateFromString returns a boxed Long, null when no format matches. The (long) casts
        // above would throw NullPointerException on such input.
        assertNull(Utils.getDateFromString("yesterday"));
    }

    @Test
    public void aNewFeedIsStoredUnreadAndInNoList() {
        FeedEntity feed = new FeedEntity();
        feed.setTitle("T");
        feed.setLink("http://site/t");
        feed.setPubDate(1797359400000L);
        // The link becomes column url and pubDate becomes column data. source_id is added to the
        // values before the insert.
        ContentValues cv = feed.toContentValues();
        cv.put("source_id", 2);
        App.getInstance().getContentResolver().insert(DataProviderContract.Feeds.CONTENT_URI_FEEDS, cv);
        // hasRead, favorite, read_later and tagged were never set, yet each must read 0, so the
        // defaults come from the provider or the schema.
        assertEquals(1, TestSupport.count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "url = 'http://site/t' AND data = 1797359400000"
                + " AND hasRead = 0 AND favorite = 0 AND read_later = 0 AND tagged = 0"));
    }

    @Test
    public void theProviderRaisesAndLowersTheUnreadCount() {
        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri sources = DataProviderContract.Sources.CONTENT_URI_SOURCES;
        // The path id/INC/n raises that source's unreadNr by n, and id/DEC/n lowers it. Values and
        // selection are null because the URI carries everything.
        resolver.update(Uri.withAppendedPath(sources, "9/INC/5"), null, null, null);
        resolver.update(Uri.withAppendedPath(sources, "9/DEC/2"), null, null, null);
        // Starting from 0, raising by 5 and lowering by 2 leaves 3.
        assertEquals(3, TestSupport.intValue(sources, "unreadNr", "source_id = 9"));
        // Source 10 stays at 0, so only the id in the path is touched.
        assertEquals(0, TestSupport.intValue(sources, "unreadNr", "source_id = 10"));
    }

    @Test
    public void bulkInsertRollsBackEveryRowWhenOneFails() {
        ContentValues a = new ContentValues();
        a.put("url", "http://site/same");
        a.put("source_id", 2);
        // b is a copy of a with the same url, so one of the two inserts must fail.
        ContentValues b = new ContentValues(a);
        int inserted = App.getInstance().getContentResolver()
                .bulkInsert(DataProviderContract.Feeds.CONTENT_URI_FEEDS, new ContentValues[]{a, b});
        // bulkInsert reports 0 rather than 1.
        assertEquals(0, inserted);
        // No row is left, so the insert that succeeded was rolled back as well.
        assertEquals(0, TestSupport.count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, null));
    }

    @Test
    public void applyBatchThrowsAndRollsBackWhenAnOperationFails() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(DataProviderContract.Feeds.CONTENT_URI_FEEDS)
                .withValue("url", "http://site/kept").withValue("source_id", 2).build());
        // withExpectedCount(1) on an update that matches no row makes the framework throw
        // OperationApplicationException at this step.
        ops.add(ContentProviderOperation.newUpdate(DataProviderContract.Feeds.CONTENT_URI_FEEDS)
                .withSelection("url = 'http://site/none'", null).withValue("hasRead", 1).withExpectedCount(1).build());
        try {
            App.getInstance().getContentResolver().applyBatch("com.valrilin.DataProvider", ops);
            // Reached only if applyBatch returned normally.
            throw new AssertionError("the batch was reported as stored");
        } catch (OperationApplicationException expected) {
            // The insert that ran before the failing step is undone too.
            assertEquals(0, TestSupport.count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, null));
        }
    }

    @Test
    public void markingATypeReadMarksTheFeedsOfItsActiveSources() throws Exception {
        ContentResolver resolver = App.getInstance().getContentResolver();
        // Inserts one unread feed for each of sources 2, 3 and 20. Each source's counter is raised
        // by 1 so that rows and counters agree before the task runs.
        for (int source : new int[]{2, 3, 20}) {
            ContentValues feed = new ContentValues();
            feed.put("url", "http://site/" + source);
            feed.put("source_id", source);
            feed.put("hasRead", 0);
            resolver.insert(DataProviderContract.Feeds.CONTENT_URI_FEEDS, feed);
            resolver.update(Uri.withAppendedPath(DataProviderContract.Sources.CONTENT_URI_SOURCES, source + "/INC/1"), null, null, null);
        }
        // Opcode 9 with selection "General". The task runs asynchronously, hence the idle() call
        // before any row is read.
        FeedActionsTask.newInstance(App.getInstance()).setSelection("General").setOpcode(9).execute(new Long[0]);
        TestSupport.idle();
        // Source 20 is not active, so its feed stays unread.
        assertEquals(1, TestSupport.count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "hasRead = 0 AND source_id = 20"));
        // Only the feeds of sources 2 and 3 are marked read.
        assertEquals(2, TestSupport.count(DataProviderContract.Feeds.CONTENT_URI_FEEDS, "hasRead = 1"));
        // Source 2's counter falls from 1 back to 0 along with its row.
        assertEquals(0, TestSupport.intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", "source_id = 2"));
    }

    @Test
    public void aFeedServerErrorOrABadUrlIsNoNewData() throws Exception {
        TestSupport.stubs();
        // One URL the stubs make fail, and one string that is not a URL at all.
        for (String url : new String[]{"http://feeds2.feedburner.com/missing", "no url"}) {
            ContentValues cv = new ContentValues();
            cv.put("url", url);
            // The stored source row gets the same url as the entity below, so the provider and the
            // job see one source.
            App.getInstance().getContentResolver().update(Uri.withAppendedPath(DataProviderContract.Sources.CONTENT_URI_SOURCES, "2"), cv, null, null);
            SourceEntity source = new SourceEntity();
            source.setId(2);
            source.setUrl(url);
            // call() runs the download synchronously on this thread. Both inputs must report no
            // new data rather than throw.
            assertFalse(url, new FeedDownloadCallable(App.getInstance(), source, true, AbstractUpdateService.Type.NEWS).call().hasNewData());
        }
    }

    @Test
    public void aNewsUpdateDatesItsSourceWithTheUpdatesTime() throws Exception {
        TestSupport.stubs();
        SourceEntity source = new SourceEntity();
        source.setId(2);
        source.setUrl("http://feeds2.feedburner.com/slashfilm?format=xml");
        Intent intent = new Intent().putExtra("mode", AbstractUpdateService.Mode.SINGLE).putExtra("source", source)
                .putExtra("type", AbstractUpdateService.Type.NEWS);
        // The first run stores the feeds together with the source's etag, last-modified value and
        // lastPubDate.
        TestSupport.runService(NewsUpdateService.class, intent);
        ContentValues again = new ContentValues();
        again.putNull("etag");
        again.putNull("last_modified_since");
        again.put("lastPubDate", 0);
        Uri uri = Uri.withAppendedPath(DataProviderContract.Sources.CONTENT_URI_SOURCES, "2");
        // Clearing the etag, the last-modified value and the cutoff keeps the second run from
        // being skipped as not modified, so it processes entries again.
        App.getInstance().getContentResolver().update(uri, again, null, null);
        // Taken after the first run, so a lastUpdate at or after this time can only come from the
        // second run.
        long before = System.currentTimeMillis();
        TestSupport.runService(NewsUpdateService.class, intent);
        // lastUpdate is read as a string and parsed as milliseconds.
        long lastUpdate = Long.parseLong(TestSupport.string(DataProviderContract.Sources.CONTENT_URI_SOURCES, "lastUpdate", "source_id = 2"));
        assertTrue(lastUpdate + " < " + before, lastUpdate >= before);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownUriIsRefused() {
        // The path "nothing" matches no route of the provider, so update throws
        // IllegalArgumentException.
        App.getInstance().getContentResolver().update(Uri.parse("content://com.valrilin.DataProvider/nothing"),
                new ContentValues(), null, null);
    }
}
