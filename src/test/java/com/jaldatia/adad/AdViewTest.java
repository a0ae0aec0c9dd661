/*
 * Robolectric tests that drive AdView and AdsManager against the AdServer stub on a free loopback
 * port. setUp writes that server's URL into the manifest meta-data before any view or manager is
 * built, because AdsManager reads it in its constructor. The fetch runs on a real thread but lands
 * through a post to the main looper, which Robolectric runs only when idled, so drawWhenAdArrives
 * sleeps and idles in turn. Reports come from background threads, so they are checked by polling
 * AdServer.RECEIVED with a timeout.
 */
package com.jaldatia.adad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private HttpServer mServer;
    private ActivityController<Activity> mController;
    private AdView mAdView;

    @Before
    public void setUp() throws Exception {
        mServer = AdServer.start(0);
        // RECEIVED is static, so it is cleared each time to keep one test's reports out of the
        // next test's polls.
        AdServer.RECEIVED.clear();
        // Point the manifest's ad server setting at the stand-in
        Context app = RuntimeEnvironment.getApplication();
        // The trailing slash is required because AdsManager appends "ads", "impression" and
        // "click" directly.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData.putString("com.jaldatia.adad.SERVER_URL",
                "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private void showAdView() {
        mController = Robolectric.buildActivity(Activity.class).setup();
        mAdView = new AdView(mController.get());
        mController.get().setContentView(mAdView);
    }

    // The texts that the view draws
    private List<String> draw() {
        final List<String> texts = new ArrayList<String>();
        // Only this drawText overload is recorded, so text drawn through any other overload would
        // be missed.
        mAdView.draw(new Canvas(Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    // Draws the view until it shows an ad, for two seconds at most
    private List<String> drawWhenAdArrives() throws InterruptedException {
        List<String> texts = draw();
        // Up to 200 tries of 10 ms, about 2 s. The sleep gives the fetch thread time to finish,
        // and idle() runs what it posted. An empty list means nothing arrived.
        for (int i = 0; i < 200 && texts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            texts = draw();
        }
        return texts;
    }

    private void tap() {
        mAdView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mAdView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    // The view's ad cycling threads that are still running, less those in others
    private List<Thread> cyclingThreads(Set<Thread> others) throws InterruptedException {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Counts threads whose class is declared inside AdView and that aren't in the
            // snapshot. join(500) lets threads that are ending finish, so only ones still running
            // count.
            if (thread.getClass().getEnclosingClass() == AdView.class && !others.contains(thread)) {
                thread.join(500);
                if (thread.isAlive()) {
                    threads.add(thread);
                }
            }
        }
        return threads;
    }

    @Test
    public void adsArriveAndFirstAdIsDrawn() throws Exception {
        showAdView();
        assertEquals(Arrays.asList("Prayer Times", "Never miss a prayer again"), drawWhenAdArrives());
    }

    @Test
    public void losingFocusReportsImpression() throws Exception {
        showAdView();
        drawWhenAdArrives();
        // idleFor moves Robolectric's clock, which SystemClock.elapsedRealtime follows, so the
        // reported duration is exactly 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        mController.windowFocusChanged(false);
        assertEquals("impression ad=1&duration=3000", AdServer.RECEIVED.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void tapOnAdReportsClickAndOpensUrl() throws Exception {
        showAdView();
        drawWhenAdArrives();
        long before = System.currentTimeMillis();
        tap();
        String click = AdServer.RECEIVED.poll(5, TimeUnit.SECONDS);
        // getOffset gives milliseconds, divided into minutes: for UTC+3:30, 12600000 / 60000 =
        // 210.
        int offset = TimeZone.getDefault().getOffset(before) / 60000;
        assertTrue(click, click.startsWith("click ad=1&time=") && click.endsWith("&offset=" + offset));
        long time = Long.parseLong(click.replaceAll(".*time=(\\d+).*", "$1"));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        Intent intent = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://example.com/prayer"), intent.getData());
    }

    @Test
    public void impressionGoesOnForOneAdAndEndsForAnother() throws Exception {
        // Uses a bare manager without a view. The second startImpression(1) keeps the running
        // impression, so ad 1 reports 1 s + 1 s = 2000. Ad 2 reports 0 because the clock hasn't
        // moved, and the last stop has nothing to report.
        AdsManager manager = new AdsManager(RuntimeEnvironment.getApplication());
        manager.startImpression(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.startImpression(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.startImpression(2);
        assertEquals("impression ad=1&duration=2000", AdServer.RECEIVED.poll(5, TimeUnit.SECONDS));
        manager.stopImpression();
        assertEquals("impression ad=2&duration=0", AdServer.RECEIVED.poll(5, TimeUnit.SECONDS));
        manager.stopImpression();
        assertNull(AdServer.RECEIVED.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void tapBeforeAdsArriveDoesNothing() throws Exception {
        showAdView();
        tap();
        assertNull(shadowOf(mController.get()).getNextStartedActivity());
        assertNull(AdServer.RECEIVED.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void noServerLeavesViewBlank() throws Exception {
        // The server goes down before the view is built, so the fetch fails and the view must stay
        // blank through the whole 2 s of polling.
        mServer.stop(0);
        showAdView();
        assertTrue(drawWhenAdArrives().isEmpty());
    }

    @Test
    public void cyclingStopsAtDetachAndRunsOnceAtAttach() throws Exception {
        // Snapshot of the threads that exist before the view, so only threads started by AdView
        // are counted.
        Set<Thread> others = Thread.getAllStackTraces().keySet();
        showAdView();
        drawWhenAdArrives();
        // A second onAdsAvailable must not start another cycling thread; a detach must end it, and
        // a re-attach must start exactly one.
        mAdView.onAdsAvailable();
        assertEquals(1, cyclingThreads(others).size());
        ViewGroup parent = (ViewGroup) mAdView.getParent();
        parent.removeView(mAdView);
        assertTrue(cyclingThreads(others).isEmpty());
        parent.addView(mAdView);
        assertEquals(1, cyclingThreads(others).size());
    }
}
