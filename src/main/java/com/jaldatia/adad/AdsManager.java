/*
 * Fetches a JSON list of ads from the server URL in the app's manifest meta-data, hands the ads
 * out in turn, and posts impression and click reports back to the server. requestAdsFromServer
 * parses on a background thread and posts the list to mHandler's thread. That thread stores the
 * list and calls notifyListener, as setOnAdsAvailableListener also does, so the listener fires
 * once both the ads and the listener are in place. A single running impression (ad id and start
 * time) is kept between startImpression and stopImpression. Each report goes out on its own
 * thread, and a failure is only logged.
 */
package com.jaldatia.adad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Gets the ads from the ad server, hands them out one after another, and reports impressions and
 * clicks to the server. The server's address is the manifest's meta-data SERVER_URL.
 */
public class AdsManager {
    private static final String TAG = "Adad";
    private static final String SERVER_URL = "com.jaldatia.adad.SERVER_URL";

    /**
     * Callback for when the ads have arrived from the server.
     */
    public interface OnAdsAvailableListener {
        void onAdsAvailable();
    }

    /**
     * One ad as the server gives it.
     */
    public static class Ad {
        public int mId;
        public String mTextOne;
        public String mTextTwo;
        public String mDisplayUrl;
        public String mUrl;
    }

    private String mServerUrl;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the manager, so
     * the manager must be built on a looper thread such as the main one.
     */
    private Handler mHandler = new Handler();
    private OnAdsAvailableListener mListener = null;
    private List<Ad> mAds = null;
    private int mNextAd = 0;

    // The impression that runs, if any, and when it started
    private Integer mImpressionAdId = null;
    private long mImpressionStart;

    public AdsManager(Context context) {
        try {
            // If the lookup fails, mServerUrl stays null, so later URLs start with "null" and fail
            // as malformed inside the catches below, which only log.
            mServerUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(SERVER_URL);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No ad server setting", e);
        }
    }

    public void requestAdsFromServer() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Scanner scanner = new Scanner(new URL(mServerUrl + "ads").openStream(), "UTF-8");
                    // The \A delimiter matches only the start of input, so next() returns the
                    // whole body as one token; an empty body throws and is caught below.
                    JSONArray array = new JSONArray(scanner.useDelimiter("\\A").next());
                    scanner.close();
                    final List<Ad> ads = new ArrayList<Ad>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        Ad ad = new Ad();
                        // A missing or mistyped key throws JSONException, which drops the whole
                        // list, not just this ad.
                        ad.mId = object.getInt("id");
                        ad.mTextOne = object.getString("textOne");
                        ad.mTextTwo = object.getString("textTwo");
                        ad.mDisplayUrl = object.getString("displayUrl");
                        ad.mUrl = object.getString("url");
                        ads.add(ad);
                    }
                    // An empty array leaves mAds unset, so mAds is never an empty list and the
                    // modulo in nextAd never divides by zero.
                    if (!ads.isEmpty()) {
                        // Hand the ads over on the thread that sets the listener, so it is told once
                        mHandler.post(new Runnable() {
                            public void run() {
                                mAds = ads;
                                notifyListener();
                            }
                        });
                    }
                } catch (Exception e) {
                    // No server or a bad answer: no ads, and the view stays blank
                    Log.w(TAG, "No ads: " + e);
                }
            }
        }.start();
    }

    public void setOnAdsAvailableListener(OnAdsAvailableListener listener) {
        mListener = listener;
        notifyListener();
    }

    private void notifyListener() {
        if (mAds != null && mListener != null) {
            mListener.onAdsAvailable();
        }
    }

    /**
     * Round-robin over the list; it expects the ads to have arrived. With 3 ads and mNextAd 2, it
     * returns the third ad and sets mNextAd to (2 + 1) % 3 = 0.
     */
    public Ad nextAd() {
        Ad ad = mAds.get(mNextAd);
        mNextAd = (mNextAd + 1) % mAds.size();
        return ad;
    }

    /**
     * Comparing the Integer with the int unboxes it, so ids are compared by value; a different id
     * first closes and reports the running impression.
     */
    public void startImpression(int id) {
        // The view asks on every redraw: the same ad goes on with the impression it has
        if (mImpressionAdId != null && mImpressionAdId == id) {
            return;
        }
        stopImpression();
        mImpressionAdId = id;
        mImpressionStart = SystemClock.elapsedRealtime();
    }

    public void stopImpression() {
        if (mImpressionAdId != null) {
            // elapsedRealtime is monotonic, so wall-clock changes don't skew the duration; a start
            // at 5000 ms and a stop at 8000 ms report duration=3000.
            long duration = SystemClock.elapsedRealtime() - mImpressionStart;
            report("impression", "ad=" + mImpressionAdId + "&duration=" + duration);
            mImpressionAdId = null;
        }
    }

    public void saveClick(int id, long timeInMSec, int timeZoneOffset) {
        report("click", "ad=" + id + "&time=" + timeInMSec + "&offset=" + timeZoneOffset);
    }

    /**
     * Sends form as a POST body, since setDoOutput switches the method, to mServerUrl plus path,
     * on a new thread, without retry.
     */
    private void report(final String path, final String form) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection =
                        (HttpURLConnection) new URL(mServerUrl + path).openConnection();
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    // HttpURLConnection buffers the body and only completes the request when the
                    // response is read, so this call is what actually sends the report.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    Log.w(TAG, "Not reported: " + path + " " + form, e);
                }
            }
        }.start();
    }
}
