package com.jaldatia.adad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows one ad at a time in a fixed 320x48dp box, cycles ads on a background thread, and reports
 * impressions and clicks through AdsManager.
 */
public class AdView extends View implements AdsManager.OnAdsAvailableListener {
    private static final String TAG = "Adad";
    private static final boolean DEBUG = false;

    private static final int AD_WIDTH = 320;  // width of an ad is 320dp
    private static final int AD_HEIGHT = 48;  // height of an ad is 48dp

    private int mTextOneColor = Color.rgb(77, 77, 77);
    private int mTextTwoColor = Color.BLACK;
    private int mTopColor = Color.WHITE;
    private int mBottomColor = Color.rgb(192, 192, 192);
    private int mTextOneSize = 18;
    private int mTextTwoSize = 16;
    private int mCornerRound = 5; // in DIP unit

    private float mDensity; // a value for DIP to Pixels
    private float mScaledDensity; // a value for scale-pixel to pixels

    private Paint mTextOnePaint;
    private Paint mTextTwoPaint;
    private Paint mBackgroundPaint;
    private Context mContext;

    private String mMessage = "Getting ads\u2026";
    private boolean mShowUrl = false;

    private int mInitialDisplayTime = 5000; // 5 seconds
    private int mUrlDisplayTime = 5000; // 5 seconds
    private int mTextTwoDisplayTime = 10000; // 10 seconds
    private int mTotalAdDisplayTime = 60000; // 1 minute

    private Handler mHandler = new Handler();

    private int mWidth;
    private int mHeight;

    private boolean mVisible = false;

    // Ad related member variables
    private AdsManager mAdsManager;
    private AdsManager.Ad mAd = null;
    private Thread mCycleThread = null; // the thread that cycles the ads, if any

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public AdView(Context context) {
        super(context);
        initUI(context);
    }

    private void initUI(Context context) {
        mContext = context;
        mVisible = true;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;
        mScaledDensity = metrics.scaledDensity;

        mTextOnePaint = new Paint();
        mTextOnePaint.setColor(mTextOneColor);
        mTextOnePaint.setAntiAlias(true);
        mTextOnePaint.setTextSize(mTextOneSize * mScaledDensity);
        mTextOnePaint.setTypeface(Typeface.DEFAULT_BOLD);

        mTextTwoPaint = new Paint();
        mTextTwoPaint.setColor(mTextTwoColor);
        mTextTwoPaint.setAntiAlias(true);
        mTextTwoPaint.setTextSize(mTextTwoSize * mScaledDensity);

        mBackgroundPaint = new Paint();
        // The gradient spans the view's measured height, so it runs from top color to bottom color
        // over the full height. At density 1.5 that is 72 px.
        int ad_height = (int) (AD_HEIGHT * mDensity);
        LinearGradient linearGradient = 
            new LinearGradient(0, 0, 0, ad_height, mTopColor, mBottomColor, Shader.TileMode.CLAMP);
        mBackgroundPaint.setShader(linearGradient);
        mBackgroundPaint.setAntiAlias(true);

        mAdsManager = new AdsManager(mContext);
        mAdsManager.requestAdsFromServer();
        mAdsManager.setOnAdsAvailableListener(this);
    }

    public void onAdsAvailable() {
        // Cycle through the ads until interrupted; for each ad, alternate the second line
        // between the second text and the display url. A running cycle is stopped first.
        if (mCycleThread != null) {
            mCycleThread.interrupt();
        }
        mCycleThread = new Thread() {
            @Override
            public void run() {
                // This loop ends only when the thread is interrupted. Each ad shows for 65 seconds:
                // 5 s of the second text first, then url 5 s and text two 10 s in turn. Four such
                // 15 s pairs reach the 60 s limit, so each ad ends on the second text.
                while (true) {
                    int totalTime = 0;
                    int displayTime = mInitialDisplayTime;
                    mAd = mAdsManager.nextAd();
                    mShowUrl = false;
                    // Redraws go through the handler so that invalidate runs on the thread that
                    // built the view, not on this worker thread.
                    mHandler.post(updateUI); // asynchronously process runnable

                    // show the second text for the initial display time
                    try {
                        Thread.sleep(displayTime);
                    } catch (InterruptedException e) {
                        return; // the view was detached or the cycle restarted
                    }

                    // alternate between url and second text until the ad's total time is used up
                    while (totalTime < mTotalAdDisplayTime) {
                        if (mShowUrl) {
                            mShowUrl = false;
                            displayTime = mTextTwoDisplayTime;
                        } else {
                            mShowUrl = true;
                            displayTime = mUrlDisplayTime;
                        }
                        mHandler.post(updateUI); // asynchronously process runnable
                        totalTime += displayTime;
                        try {
                            Thread.sleep(displayTime);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        };
        mCycleThread.start();
    }

    private Runnable updateUI = new Runnable() {
        public void run() {
            invalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Read the ad once: the cycling thread may swap it while this draws
        AdsManager.Ad ad = mAd;
        if (ad != null) {
            String text2;
            if (mVisible) {
                // This is called on every redraw while the window has focus, not once per ad.
                mAdsManager.startImpression(ad.mId);
            }

            Rect drawTo = canvas.getClipBounds();
            float r = mCornerRound * mDensity;
            RectF oval = new RectF(drawTo);

            // Draw background
            canvas.drawRoundRect(oval, r, r, mBackgroundPaint);

            String text1 = ad.mTextOne;
            if (mShowUrl) {
                text2 = ad.mDisplayUrl;
            } else {
                text2 = ad.mTextTwo;
            }
    
            // Center both lines horizontally; the second line sits below the first
            float len1 = mTextOnePaint.measureText(text1);
            float len2 = mTextTwoPaint.measureText(text2);
    
            Paint.FontMetrics metrics1 = mTextOnePaint.getFontMetrics();
            // Using -top as the baseline puts the top of the tallest glyph of line one at y = 0.
            // Line two's tallest glyph then starts right at line one's bottom.
            float bottom1 = -metrics1.top;
            Paint.FontMetrics metrics2 = mTextTwoPaint.getFontMetrics();
            float bottom2 = metrics1.bottom + bottom1 - metrics2.top;
            // Centering: with a width of 480 px and text 200 px long, x = (480 - 200) / 2 + left =
            // 140 + left.
            float width1 = (float) ((drawTo.right - drawTo.left - len1) / 2.0 + drawTo.left);
            float width2 = (float) ((drawTo.right - drawTo.left - len2) / 2.0 + drawTo.left);
            canvas.drawText(text1, width1, bottom1, mTextOnePaint);
            canvas.drawText(text2, width2, bottom2, mTextTwoPaint);
        } else {
            // No ad to show: clear the view and stop counting the impression
            canvas.drawColor(Color.TRANSPARENT);
            // With no ad there is nothing on screen, so no impression is counted.
            mAdsManager.stopImpression();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size ignores the measure specs. At density 2 the view is always 640x96 px.
        mWidth = measureWidth(widthMeasureSpec);
        mHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

    private int measureWidth(int measureSpec) {
        return (int) (AD_WIDTH * mDensity);
    }
    
    private int measureHeight(int measureSpec) {
        return (int) (AD_HEIGHT * mDensity);
    }
   
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle touch event
       int action = event.getAction();
       // Returning true on ACTION_DOWN is what lets this view receive the matching ACTION_UP.
       boolean result = true;
       AdsManager.Ad ad = mAd; // the click and the url must be of the same ad
       switch(action) {
         case MotionEvent.ACTION_DOWN:
             break;

         case MotionEvent.ACTION_UP:
             if (ad != null) {
                 Date date = new Date();
                 Calendar c = Calendar.getInstance();
                 long timeInMSec = date.getTime();
                 // This is the total offset from UTC in minutes, including daylight saving. For
                 // example, UTC+3:30 gives 210.
                 int timeZoneOffset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;

                 mAdsManager.saveClick(ad.mId, timeInMSec, timeZoneOffset);

                 Intent newIntent = new Intent(Intent.ACTION_VIEW);
                 newIntent.setData(Uri.parse(ad.mUrl));
                 mContext.startActivity(newIntent);
                 break;
             }
             // no ad yet: fall through to the default handling

         default:
             result = super.onTouchEvent(event);
       }

       return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus decides whether impressions are counted, both here and in onDraw.
        mVisible = hasWindowFocus;
        Log.i(TAG, "onWindowFocusChanged(" + hasWindowFocus + ")");
        if (!hasWindowFocus) {
            mAdsManager.stopImpression();
        } else {
            if (mAd != null) {
                mAdsManager.startImpression(mAd.mId);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(TAG, "onAttachedToWindow()");
        // Cycling stopped at detach starts again on the next attach
        if (mCycleThread != null) {
            onAdsAvailable();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        Log.i(TAG, "onDetachedFromWindow()");
        if (mCycleThread != null) {
            mCycleThread.interrupt();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // Any value other than the three below is logged as an empty name.
        String result = "";
        switch (visibility) {
            case View.VISIBLE:
                result = "VISIBLE";
                break;
            case View.INVISIBLE:
                result = "INVISIBLE";
                break;
            case View.GONE:
                result = "GONE";
                break;
        }
        Log.i(TAG, "onWindowVisibilityChanged(" + result + ")");
    }
}
