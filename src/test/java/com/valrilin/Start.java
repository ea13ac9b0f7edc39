package com.valrilin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrilin.UI.Activities.MainActivity;
import com.valrilin.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command: starts the stand-in servers, then runs the app under Robolectric as Android
 * would (App from the manifest, MainActivity through its lifecycle), prints the first screen and
 * writes its screenshot to target/screenshot-main.png.
 */
public class Start {

    /**
     * The servers are started here, before JUnit builds the runner; AppTestRunner's constructor
     * calls StubServer.start again when it is created.
     */
    public static void main(String[] args) throws Exception {
        StubServer.start();
        // Run's @RunWith sends it through AppTestRunner, so the app and its activity live inside
        // Robolectric's sandbox.
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        StubServer.stop();
        // The exit status is what a calling script sees: 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics makes decor.draw render real pixels, so the screenshot shows the screen
     * rather than a blank bitmap.
     */
    @RunWith(AppTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void run() throws Exception {
            // setup() drives the activity through create, start, resume and visible, as a launch
            // would.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Thirty rounds of 100 ms of looper time plus 100 ms of real sleep give about three
            // seconds for background work to finish and post its results to the main thread.
            for (int i = 0; i < 30; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }

            CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
            System.out.println("Toolbar title: " + (title == null || title.length() == 0 ? "(none)" : title));
            System.out.println("Drawer: " + texts((ViewGroup) activity.findViewById(R.id.drawer_list), R.id.textViewDrawer));
            // The tab strip is the first child of sliding_tabs; id 0 makes texts read each tab
            // view's own text.
            System.out.println("Tabs: " + texts((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0), 0));
            View source = ((Spinner) activity.findViewById(R.id.spinner_toolbar)).getSelectedView();
            // getSelectedView is null when the spinner has no items, which prints "-".
            System.out.println("Source: " + (source == null ? "-" : texts((ViewGroup) source, 0)));
            ListView list = (ListView) activity.findViewById(R.id.feedsListVew);
            System.out.println("News rows: " + texts(list, R.id.feed_title));
            // With no rows, the list's grandparent holds the empty screen, whose title and button
            // texts are printed instead.
            if (list.getCount() == 0) {
                View news = (View) list.getParent().getParent();
                System.out.println("Empty screen: " + ((TextView) news.findViewById(R.id.title)).getText()
                        + " / " + ((TextView) news.findViewById(R.id.okBtn)).getText());
            }

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so setup must already have measured
            // it; a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target/screenshot-main.png");
            try (OutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        }

        /**
         * Joins the row texts with ", "; a group with no text rows gives an empty string.
         */
        private static String texts(ViewGroup group, int id) {
            return String.join(", ", TestSupport.texts(group, id));
        }
    }
}
