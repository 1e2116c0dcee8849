// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which no registry
// here serves: only the members the app calls. Hits are kept in memory (getSentHits) instead of
// being sent, so a run can see which screens and events were sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        this.appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** The hits sent so far (not opted out), oldest first; each map holds the builder's fields plus &tid and &cd. */
    public static List<Map<String, String>> getSentHits() {
        synchronized (SENT) {
            return new ArrayList<Map<String, String>>(SENT);
        }
    }

    public static void clearSentHits() {
        SENT.clear();
    }

    void dispatch(Map<String, String> hit) {
        if (!appOptOut) {
            SENT.add(hit);
        }
    }
}
