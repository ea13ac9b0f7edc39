package com.valrilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrilin.Database.Entities.SourceEntity;
import com.valrilin.Domain.App;
import com.valrilin.UI.Activities.MainActivity;
import com.valrilin.stubs.StubServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Helpers shared by the tests: the stand-in servers, services run as Android would, waiting. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The stand-in servers, started once for the test JVM (AppTestRunner starts them). */
    public static StubServer stubs() throws Exception {
        return StubServer.start();
    }

    /**
     * Runs the next start of the given service by the app, on this thread, as Android's
     * IntentService would; starts of other services before it are passed over.
     */
    public static Intent runNextService(Class<? extends IntentService> type) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(App.getInstance()).getNextStartedService();
            if (intent == null) throw new AssertionError(type.getSimpleName() + " was not started");
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        runService(type, intent);
        return intent;
    }

    public static void runService(Class<? extends IntentService> type, Intent intent) throws Exception {
        Service service = Robolectric.buildService(type, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        idle();
    }

    /**
     * Lets the main looper run for half a second, then on until the loaders' and AsyncTasks'
     * background work has finished and its results are delivered (at most thirty seconds).
     */
    public static void idle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String last = null;
        int same = 0;
        for (int i = 0; (i < 10 || same < 3) && System.currentTimeMillis() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
            String state = settledState();
            same = state != null && state.equals(last) ? same + 1 : 0;
            last = state;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The thread pools' sizes and completed task counts, or null while they or the main looper
     * have work. A task handed to a worker thread that hasn't started yet shows neither as active
     * nor as queued, only as a change of these counts, so idle waits for them to stay the same.
     */
    private static String settledState() throws Exception {
        StringBuilder state = new StringBuilder();
        for (String type : new String[] {"android.support.v4.content.ModernAsyncTask", "android.os.AsyncTask"}) {
            java.lang.reflect.Field field = Class.forName(type).getDeclaredField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) field.get(null);
            if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) return null;
            state.append(executor.getPoolSize()).append('/').append(executor.getCompletedTaskCount()).append(' ');
        }
        return shadowOf(Looper.getMainLooper()).isIdle() ? state.toString() : null;
    }

    /** Waits, running the main looper, until the condition holds; at most thirty seconds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        if (!poll(condition)) throw new AssertionError("timed out; busy: " + busyWorkers());
        idle();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds; whether it held. */
    private static boolean poll(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return true;
    }

    /** Where the loaders' and AsyncTasks' threads are that aren't waiting for work, for a timeout's message. */
    private static String busyWorkers() {
        StringBuilder busy = new StringBuilder();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!thread.getKey().getName().contains("AsyncTask")
                    || java.util.Arrays.toString(thread.getValue()).contains("ThreadPoolExecutor.getTask")) continue;
            busy.append(thread.getKey().getName());
            for (StackTraceElement frame : thread.getValue()) {
                if (!frame.getClassName().startsWith("java") && !frame.getClassName().startsWith("jdk")) {
                    busy.append(" at ").append(frame);
                    break;
                }
            }
            busy.append("; ");
        }
        return busy.toString();
    }

    /**
     * Asserts that the value becomes the expected one while the main looper runs, within thirty
     * seconds: loaders and AsyncTasks finish on their own threads.
     */
    public static void eventually(Object expected, java.util.function.Supplier<?> actual) throws InterruptedException {
        poll(() -> java.util.Objects.equals(expected, actual.get()));
        org.junit.Assert.assertEquals(expected, actual.get());
    }

    /** A one-time code from the Trakt stand-in's authorize page, as its redirect carries it. */
    public static String authorizationCode() throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
                + stubs().getPort() + "/oauth/authorize?response_type=code&client_id=" + StubServer.CLIENT_ID
                + "&redirect_uri=https://localhost").openConnection();
        conn.setInstanceFollowRedirects(false);
        String location = conn.getHeaderField("Location");
        return location.substring(location.indexOf("code=") + 5);
    }

    /** Launches the app's main screen, as the launcher does, and lets its loaders finish. */
    public static MainActivity launchMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Signs in to the Trakt stand-in as the sign-in screen does, and reloads the credential. */
    public static void signIn() throws Exception {
        App.getInstance().getOAuth2Helper().retrieveAndStoreAccessToken(authorizationCode());
        App.getInstance().loadCredentials();
    }

    /** Taps Get News on the News list's empty screen and waits for /Film's three items. */
    public static void getNews(android.widget.ListView list) throws Exception {
        // The user taps once the list's first load has shown the empty screen.
        waitFor(() -> list.getEmptyView() != null);
        ((View) list.getParent().getParent()).findViewById(R.id.okBtn).performClick();
        runNextService(com.valrilin.Domain.Service.UpdateServices.NewsUpdateService.class);
        // The rows stored and the rows listed, so that a failure tells which of the two fell short.
        eventually(java.util.Arrays.asList(3, 3), () -> java.util.Arrays.asList(
                count(com.valrilin.Database.DataProviderContract.Feeds.CONTENT_URI_FEEDS, "is_review = 0"), list.getCount()));
        idle();
    }

    /** Picks the named source in the toolbar's spinner, as the user does. */
    public static android.widget.Spinner chooseSource(android.app.Activity activity, String name) throws Exception {
        android.widget.Spinner spinner = (android.widget.Spinner) activity.findViewById(R.id.spinner_toolbar);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((SourceEntity) spinner.getItemAtPosition(i)).getName().equals(name)) spinner.setSelection(i);
        }
        idle();
        return spinner;
    }

    /** Pulls the list down, as the user does to refresh it. */
    public static void pullToRefresh(View swipe) throws Exception {
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The texts of the group's rows: of the view with the given id in each, or of the row itself for 0. */
    public static List<String> texts(ViewGroup group, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = id == 0 ? group.getChildAt(i) : group.getChildAt(i).findViewById(id);
            if (child instanceof TextView) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    public static int count(Uri uri, String selection) {
        try (Cursor c = App.getInstance().getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    public static int intValue(Uri uri, String column, String selection) {
        try (Cursor c = App.getInstance().getContentResolver().query(uri, new String[]{column}, selection, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    public static String string(Uri uri, String column, String selection) {
        try (Cursor c = App.getInstance().getContentResolver().query(uri, new String[]{column}, selection, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
