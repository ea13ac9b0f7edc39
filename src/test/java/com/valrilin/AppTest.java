package com.valrilin;

import com.valrilin.Database.DatabaseHandler;
import com.valrilin.Domain.Network.VolleyManager;
import com.valrilin.Domain.OnCinemaState;
import com.valrilin.Domain.TraktController;
import com.sun.syndication.fetcher.impl.HashMapFeedInfoCache;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;

/**
 * Base of the tests that run the app: the stand-in servers are up before each test, and the
 * process-wide singletons that a device would lose with its process are dropped after it, since
 * Robolectric keeps static state between tests.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    @Before
    public void startStubs() throws Exception {
        TestSupport.stubs().setTraktDown(false);
        TestSupport.stubs().setTraktCalendarEmpty(false);
    }

    @After
    public void dropSingletons() throws Exception {
        // Background work of this test ends first, so that none of it makes a new singleton that
        // the next test's app would then find.
        TestSupport.idle();
        DatabaseHandler db = (DatabaseHandler) clear(DatabaseHandler.class, "instance");
        if (db != null) db.close();
        VolleyManager volley = (VolleyManager) clear(VolleyManager.class, "instance");
        if (volley != null) volley.getRequestQueue().stop();
        clear(OnCinemaState.class, "instance");
        clear(TraktController.class, "instance");
        clear(EventBus.class, "defaultInstance");
        HashMapFeedInfoCache.getInstance().clear();
    }

    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}
