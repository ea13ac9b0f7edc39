/*
 * Shows one feed item: its title, a relative date, an optional hero image loaded with Picasso, the
 * HTML body in a ScrollWebView, and a floating button that toggles the favorite state through
 * ActionsTask. The feed comes from setFeed before the fragment is created, from the saved state
 * under "feed", or from a LoadFeedEvent on the default EventBus; each path ends in loadFeed, which
 * sets up the button and web view, then fills the text views and fades out the empty layout. A
 * HideFeedEvent brings the empty layout back and suppresses the options menu. mHasHeroImage
 * chooses the layout, the HTML top padding and whether scrolling drives the parallax and toolbar
 * fade.
 */
package com.valrilin.UI.Fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrilin.Database.Entities.FeedEntity;
import com.valrilin.Domain.AsyncTasks.ActionsTask;
import com.valrilin.Domain.BusEvents.HideFeedEvent;
import com.valrilin.Domain.BusEvents.LoadFeedEvent;
import com.valrilin.R;
import com.valrilin.Utils.Utils;
import com.valrilin.Widgets.ScrollWebView;
import com.melnykov.fab.FloatingActionButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FeedDetailFragment extends Fragment {

    /**
     * The item on screen, set by setFeed, by a LoadFeedEvent or from the saved state; most methods
     * dereference it without a null check, so they run only once it is set.
     */
    private FeedEntity mFeed;
    private ScrollWebView mWebView;
    /**
     * Local favorite flag, seeded from the feed and flipped after each button animation; it picks
     * the task opcode and which look the button switches to.
     */
    private boolean mIsFavorite;
    private TextView mDate;
    private TextView mTitle;
    private ImageButton mFab;

    private View heroImage;
    private View titleBar;
    private View mAnchorView;
    private View mEmptyLayout;

    private ProgressBar mImageSpinner;
    private ProgressBar mWebviewSpinner;

    private Drawable mActionBarDrawable;
    /**
     * Toolbar height in pixels on phones and 0 on tablets, so on tablets the title bar pins at the
     * very top and no toolbar fade is computed.
     */
    private int mToolbarHeightPx;

    private boolean mHasHeroImage;
    private boolean mIsTablet;
    private Menu mMenu;
    /**
     * Set by a HideFeedEvent; while true, onCreateOptionsMenu inflates nothing.
     */
    private boolean mHide;
    /**
     * Last hide event received, kept so initEmptyLayout can read its message and icon ids.
     */
    private HideFeedEvent mHideEvent;

    /**
     * Separate Picasso instance; here it only cancels requests on the hero view and is shut down
     * in onDestroy, while the image itself loads through Picasso.with.
     */
    private Picasso mPic;

    /**
     * Attaches the bundle with setArguments; the feed itself still has to be passed in with
     * setFeed.
     */
    public static FeedDetailFragment newInstance(Bundle args) {
        FeedDetailFragment fragment = new FeedDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public FeedDetailFragment() {}

    /**
     * Registration must happen here so both onEvent methods receive bus events for the fragment's
     * lifetime. mHasHeroImage and mIsFavorite are read from mFeed now, so setFeed must be called
     * before the fragment is created for the image layout to be picked.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        if (mFeed != null && mFeed.getThumbUrl() != null) {
            mHasHeroImage = true;
        }
        if (mFeed != null) {
            mIsFavorite = mFeed.isFavorite();
        }

        mIsTablet = Utils.isTablet(getActivity());
        mToolbarHeightPx = !mIsTablet ?
                (int) getResources().getDimension(R.dimen.toolbar_height) : 0;

        // The listener is empty, so image load failures are silently ignored.
        mPic = new Picasso.Builder(getActivity())
                .debugging(false)
                .listener(new Picasso.Listener() {
                    @Override public void onImageLoadFailed(Picasso pic, Uri uri, Exception e) {
                    }
                })
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Tablets always inflate the full layout; phones take the no-image layout when the feed
        // has no thumbnail URL.
        View rootView = inflater
                .inflate(Utils.isTablet(getActivity()) ? R.layout.fragment_feed_detail :
                                (mHasHeroImage ? R.layout.fragment_feed_detail
                                        : R.layout.fragment_feed_detail_no_image),
                        container, false);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
        return rootView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mImageSpinner = (ProgressBar) view.findViewById(R.id.image_spinnner);
        heroImage = view.findViewById(R.id.hero_image);

        // The inflated layout can still contain the hero view, as on tablets, so it and its
        // spinner are removed when there is no thumbnail.
        if (!mHasHeroImage && heroImage != null && mImageSpinner != null) {
            heroImage.setVisibility(View.GONE);
            mImageSpinner.setVisibility(View.GONE);
        }

        mWebviewSpinner = (ProgressBar) view.findViewById(R.id.webView_spinnner);
        titleBar = view.findViewById(R.id.scrollContainer);
        mAnchorView = view.findViewById(R.id.anchorView);
        mWebView = (ScrollWebView) view.findViewById(R.id.webView);
        mTitle = (TextView) view.findViewById(R.id.title);
        mDate = (TextView) view.findViewById(R.id.date);
        mFab = (ImageButton) view.findViewById(R.id.fab);
        mEmptyLayout = view.findViewById(R.id.emptyLayout);

        // In a two-pane activity the empty layout is shown until a feed loads; loadFeed then fades
        // it out.
        if (mEmptyLayout != null && isDualPane()) {
            initEmptyLayout();
            mEmptyLayout.setVisibility(View.VISIBLE);
        }

        // A saved feed replaces whatever setFeed supplied before recreation.
        if (savedInstanceState != null) {
            mFeed = (FeedEntity) savedInstanceState.getSerializable("feed");
        }

        if (getActivity() != null) {
            // Keeps the toolbar's background drawable so the scroll listener can change its alpha
            // directly.
            mActionBarDrawable = getActivity().findViewById(R.id.toolbar).getBackground();
        }

        // With no feed yet the view stays empty until a LoadFeedEvent arrives.
        if (mFeed != null) {
            loadFeed(mFeed);
        }
    }

    @SuppressLint("WrongViewCast")
    private void initWebView() {
        if (mWebView != null) {
            mWebView.setWebChromeClient(new MyWebChromeClient());
            mWebView.setWebViewClient(new MyWebViewClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.scrollTo(0, 0);
            // Below API 19 the view is first pointed at a blank page and the HTML is loaded with
            // loadData; from 19 on it goes through loadDataWithBaseURL. Both wrap the content with
            // getHtmlData and need mFeed to be set.
            if (Build.VERSION.SDK_INT < 19) {
                mWebView.loadUrl("about:blank");
                mWebView.loadData(getHtmlData(mFeed.getContent()), "text/html; charset=UTF-8",
                        null);
            } else {
                mWebView.loadDataWithBaseURL("fake.url", getHtmlData(mFeed.getContent()),
                        "text/html; charset=UTF-8", null, null);
            }

            if (mHasHeroImage) {
                // The parallax listener is attached only when a hero image exists at setup time.
                mWebView.setOnScrollListener(new ScrollWebView.OnScrollListener() {

                    private int mImageOffset;

                    // Example: t=300, oldt=280 gives an offset of 20, so anchor and image move up
                    // 20px. If the anchor's top minus 20 falls under the toolbar height, the title
                    // bar sticks at that height; otherwise it follows the anchor. For the fade, a
                    // 600px image with a 168px toolbar gives headerHeight 432; t=216 yields ratio
                    // 0.5 and alpha 127, and any t of 432 or more clamps to 255.
                    @Override public void onScroll(int l, int t, int oldl, int oldt) {
                        mImageOffset = t - oldt;
                        if (mHasHeroImage) {
                            mAnchorView.offsetTopAndBottom(-mImageOffset);
                            heroImage.offsetTopAndBottom(-mImageOffset);

                            int matchDistance = mAnchorView.getTop() - mImageOffset;
                            if (matchDistance < mToolbarHeightPx) {
                                titleBar.setTop(mToolbarHeightPx);
                            } else {
                                titleBar.setTop(mAnchorView.getTop());
                            }

                            if (!mIsTablet) {
                                int headerHeight = heroImage.getHeight() - mToolbarHeightPx;
                                float ratio = (float) Math.min(Math.max(t, 0), headerHeight)
                                        / headerHeight;
                                int newAlpha = (int) (ratio * 255);
                                if (mActionBarDrawable != null) {
                                    mActionBarDrawable.setAlpha(newAlpha);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts the button at scale 0 so onResume or a LoadFeedEvent can grow it in; green with a
     * check icon means favorite, accent color with a heart means not.
     */
    private void initFab() {
        if (mFab != null) {
            mFab.setScaleX(0);
            mFab.setScaleY(0);

            if (mFeed.isFavorite()) {
                ((FloatingActionButton)mFab).setColorNormal(getResources().getColor(R.color
                        .color_primary_green));
                ((FloatingActionButton)mFab).setColorPressed(getResources().getColor(R.color
                        .color_green_fab_pressed));
                mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_white_18dp));
            } else {
                ((FloatingActionButton)mFab).setColorNormal(getResources().getColor(R.color
                        .color_accent));
                ((FloatingActionButton)mFab).setColorPressed(getResources().getColor(R.color
                        .color_accent_darker));
                mFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_white_18dp));
            }

            mFab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {

                    // The opcode is 4 when the item is currently a favorite and 2 otherwise; the
                    // feed id goes in as a single-element Long array inside the outer array.
                    ActionsTask task = ActionsTask
                            .newInstance(ActionsTask.TaskType.FEEDS, getActivity());
                    task.setOpcode(mIsFavorite ? 4 : 2);
                    task.execute(new Long[][] {{mFeed.getId()}});

                    // The button shrinks horizontally over 300ms; only when that ends does it swap
                    // look, grow back and flip mIsFavorite.
                    mFab.animate().scaleX(0).setDuration(300)
                            .setListener(new Animator.AnimatorListener() {
                                @Override public void onAnimationStart(Animator animator) {
                                }

                                @Override public void onAnimationEnd(Animator animator) {
                                    // This branch tests the state before the toggle: an item that
                                    // was not a favorite now gets the green check look.
                                    if (!mIsFavorite) {
                                        ((FloatingActionButton)mFab).setColorNormal(getResources()
                                                .getColor(R.color.color_primary_green));
                                        ((FloatingActionButton)mFab).setColorPressed(getResources()
                                                .getColor(R.color.color_green_fab_pressed));
                                        mFab.setImageDrawable(getResources()
                                                .getDrawable(R.drawable.ic_done_white_18dp));
                                        // The listener is cleared here because a
                                        // ViewPropertyAnimator keeps its listener for later
                                        // animations, and this end handler would otherwise run
                                        // again when the grow finishes.
                                        mFab.animate().scaleX(1).setDuration(300).setListener(null)
                                                .start();
                                    } else {
                                        ((FloatingActionButton)mFab).setColorNormal(getResources()
                                                .getColor(R.color.color_accent));
                                        ((FloatingActionButton)mFab).setColorPressed(getResources()
                                                .getColor(R.color.color_accent_darker));
                                        mFab.setImageDrawable(getResources()
                                                .getDrawable(R.drawable.ic_favorite_white_18dp));
                                        mFab.animate().scaleX(1).setDuration(300).setListener(null)
                                                .start();
                                    }
                                    mIsFavorite = !mIsFavorite;
                                    animator.removeAllListeners();
                                }

                                @Override public void onAnimationCancel(Animator animator) {
                                }

                                @Override public void onAnimationRepeat(Animator animator) {
                                }
                            }).start();
                }
            });
        }
    }

    /**
     * Order matters: initFab and initWebView read mFeed, and mTitle, mDate and mEmptyLayout are
     * used without null checks, so the view must be created and the feed set before this runs.
     */
    private void loadFeed(FeedEntity feed) {

        initFab();
        initWebView();

        if (heroImage != null && feed != null && feed.getThumbUrl() != null) {
            Picasso.with(getActivity()).load(feed.getThumbUrl()).into((ImageView) heroImage,
                    new Callback() {
                        @Override public void onSuccess() {
                            if (mImageSpinner != null) {
                                mImageSpinner.setVisibility(View.INVISIBLE);
                            }
                            // On phones the loaded image fades in from transparent over one
                            // second; tablets show it at once.
                            if (!Utils.isTablet(getActivity())) {
                                heroImage.setAlpha(0);
                                heroImage.animate().alpha(1).setDuration(1000).start();
                            }
                            mPic.cancelRequest((ImageView) heroImage);
                        }

                        @Override public void onError() {
                            mPic.cancelRequest((ImageView) heroImage);
                        }
                    });
        }

        mTitle.setText(feed.getTitle());
        // getDate turns the publication time in milliseconds into a relative label.
        mDate.setText(getDate(feed.getPubDate()));

        // Fades the empty layout out over 250ms and then removes it from layout.
        if (mEmptyLayout.getVisibility() == View.VISIBLE) {
            mEmptyLayout.animate().setDuration(250).alpha(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animator) {
                        }

                        @Override public void onAnimationEnd(Animator animator) {
                            mEmptyLayout.setVisibility(View.GONE);
                            // Clearing the listener stops later show or hide animations on the
                            // empty layout from running this handler and setting it GONE.
                            mEmptyLayout.animate().setListener(null);
                            animator.removeAllListeners();
                        }

                        @Override public void onAnimationCancel(Animator animator) {
                        }

                        @Override public void onAnimationRepeat(Animator animator) {
                        }
                    }).start();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Returning false lets the WebView open tapped links itself instead of handing them
         * elsewhere.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // The content spinner is hidden once a resource with a data: URL loads.
            if (url.startsWith("data:") && mWebviewSpinner != null) {
                mWebviewSpinner.setVisibility(View.INVISIBLE);
            }
        }

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button finishes the whole host activity rather than popping the fragment.
            case android.R.id.home:
                getActivity().finish();
                return true;
            case R.id.action_share:
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                String shareBody = mFeed.getDescription();
                // Descriptions over 80 characters are cut to at most 120 and get "... " appended.
                // Example: 100 characters stay whole plus the suffix, 200 become the first 120
                // plus the suffix, 60 pass unchanged. A null description is sent as null text.
                if (mFeed.getDescription() != null && mFeed.getDescription().length() > 80) {
                    int maxChars = 120;
                    shareBody = shareBody
                            .substring(0, shareBody.length() > maxChars ? maxChars : shareBody.length())
                            .concat("... ");
                }

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mFeed.getTitle());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A HideFeedEvent calls supportInvalidateOptionsMenu, which comes back here and, with
        // mHide true, leaves the menu empty.
        if (!mHide) {
            inflater.inflate(R.menu.activity_feed_detail, menu);
        }
        mMenu = menu;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Read back in onViewCreated, which casts it to FeedEntity.
        outState.putSerializable("feed", mFeed);
        super.onSaveInstanceState(outState);
    }

    @Override public void onResume() {
        super.onResume();

        if (mFab != null) {
            // Grows the button from the zero scale set in initFab over one second.
            mFab.animate().scaleX(1).scaleY(1).setDuration(1000).start();
        }

    }

    @Override public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // This fragment's own Picasso stops its threads with it.
        mPic.shutdown();
        super.onDestroy();
    }

    /**
     * Two-pane when the activity holds either the list frame or the left container; needs the
     * fragment to be attached.
     */
    private boolean isDualPane() {
        return getActivity().findViewById(R.id.listFeedFrame) != null ||
                getActivity().findViewById(R.id.leftContainer) != null;

    }

    /**
     * Wraps the body in a page with a spacer div and side padding. Example: density 2 and an 8dp
     * margin of 16px give "padding-left:8px", because the WebView treats CSS pixels as
     * density-independent. The spacer height follows the with-image or without-image dimension,
     * and the CSS hides the body's first image and collapses it to zero height.
     */
    private String getHtmlData(String bodyHTML) {
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) getResources().getDimension(R.dimen.margin_8dp); // converted dp to px
        padding = (int) (padding / density); // convert px back to dp

        int paddingTop = (mHasHeroImage) ?
                (int) getResources().getDimension(R.dimen.webViewPaddingTop) :
                (int) getResources().getDimension(R.dimen.webViewPaddingTopNoImage);
        paddingTop = (int) (paddingTop / density); // convert px back to dp

        String head =
                "<head><style type='text/css'> #paddingTop{height:" + paddingTop + "px} " +
                        "body{line-height: 150%;padding-top:0; " +
                        "padding-left:" + padding + "px; padding-right:" + padding + "px;} " +
                        "img{ text-align:center; max-width:100%; width:auto; height:auto;} " +
                        "body img:nth-of-type(1){ visibility:hidden; height:0; padding:0; margin:0;} " +
                        " </style></head>";
        return "<html>" + head + "<body>" + "<div id=\"paddingTop\"></div>" + bodyHTML + "</html>";
    }

    /**
     * The date part depends on whole days from Utils.daysDiff; the clock time always follows.
     * Anything under one day, including negative values, reads "Today", exactly one reads
     * "Yesterday", and older items show the full month name and day. Example: an item from the
     * previous day at 21:05 gives "Yesterday - 21:05".
     */
    private String getDate(long data) {
        // Calendar days are counted, from midnight to midnight.
        Calendar calActual = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        Calendar calData = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
        calData.setTimeInMillis(data);

        long diffDays = Utils.daysDiff(calData, calActual);

        String date;

        if (diffDays < 1) {
            date = "Today";
        } else if (diffDays == 1) {
            date = "Yesterday";
        } else {
            SimpleDateFormat sf = new SimpleDateFormat("MMMM d");
            sf.setTimeZone(TimeZone.getDefault());
            date = sf.format(new Date(data));
        }

        // Formats in the default time zone and locale, matching the calendars above.
        date += " - " + new SimpleDateFormat("HH:mm").format(data);
        return date;
    }

    /**
     * Only stores the feed; nothing is drawn until onViewCreated or a LoadFeedEvent calls
     * loadFeed.
     */
    public void setFeed(FeedEntity feed) {
        this.mFeed = feed;
    }

    /**
     * Clears the hide flag, then syncs hero visibility, mHasHeroImage and mIsFavorite with the new
     * feed; these updates run only when the layout has a hero view. After loadFeed the button,
     * which initFab shrank to zero, grows back over one second.
     */
    public void onEvent(LoadFeedEvent loadFeedEvent) {
        mHide = false;
        setFeed(loadFeedEvent.getFeed());
        if (mFeed != null && mFeed.getThumbUrl() != null && heroImage != null) {
            heroImage.setVisibility(View.VISIBLE);
            mHasHeroImage = true;
            mIsFavorite = mFeed.isFavorite();
        } else if (mFeed != null && mFeed.getThumbUrl() == null && heroImage != null) {
            heroImage.setVisibility(View.GONE);
            mHasHeroImage = false;
            mIsFavorite = mFeed.isFavorite();
        }
        loadFeed(mFeed);
        if (mFab != null) {
            mFab.animate().scaleX(1).scaleY(1).setDuration(1000).start();
        }
    }

    /**
     * Acts only when the layout has an empty layout. Hiding rebuilds the menu without items, fades
     * the empty layout in and fills it from the event; un-hiding makes it invisible at once while
     * its alpha animates to 0.
     */
    public void onEvent(HideFeedEvent hideFeedEvent) {
        if (mEmptyLayout != null) {
            mHideEvent = hideFeedEvent;
            mHide = hideFeedEvent.isHide();
            if (mHide) {
                getActivity().supportInvalidateOptionsMenu();
                mEmptyLayout.setVisibility(View.VISIBLE);
                mEmptyLayout.animate().alpha(1).setDuration(250).start();
                initEmptyLayout();
            } else {
                mEmptyLayout.setVisibility(View.INVISIBLE);
                mEmptyLayout.animate().alpha(0).setDuration(250).start();
            }
        }
    }

    /**
     * Fills the message and icon from the last HideFeedEvent; before any event has arrived it does
     * nothing.
     */
    private void initEmptyLayout() {
        if (mHideEvent != null && mEmptyLayout != null) {
            TextView tv = (TextView) mEmptyLayout.findViewById(R.id.message);
            if (tv != null) {
                tv.setText(mHideEvent.getMessageId());
            }

            ImageView iv = (ImageView) mEmptyLayout.findViewById(R.id.image);
            if (iv != null) {
                iv.setImageDrawable(getResources().getDrawable(mHideEvent.getIconId()));
            }
        }
    }
}
