package com.valrilin.news;

import static com.valrilin.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.valrilin.Database.DataProviderContract;
import com.valrilin.Domain.Service.UpdateServices.NewsUpdateService;
import com.valrilin.R;
import com.valrilin.UI.Activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.valrilin.AppTestRunner;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class NewsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        stubs();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void getNewsDownloadsTheSourceAndListsItNewestFirst() throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.feedsListVew);
        View news = (View) list.getParent().getParent();
        news.findViewById(R.id.okBtn).performClick();
        runNextService(NewsUpdateService.class);

        assertEquals(Arrays.asList("Space Western Sequel Starts Shooting in March",
                "First Look at the Lighthouse Mystery", "Festival Line-up Announced"), texts(list, R.id.feed_title));
        assertEquals(3, intValue(DataProviderContract.Sources.CONTENT_URI_SOURCES, "unreadNr", "source_id = 2"));
    }
}
