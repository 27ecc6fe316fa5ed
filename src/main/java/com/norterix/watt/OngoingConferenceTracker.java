package com.norterix.watt;

import com.facebook.react.bridge.ReadableMap;

/**
 * Follows the conference the JS side reports through ExternalAPI events: the URL of the one it
 * is joining or has joined, none after it ends.
 */
public class OngoingConferenceTracker {
    private static final OngoingConferenceTracker instance = new OngoingConferenceTracker();

    private String currentConference;

    public static OngoingConferenceTracker getInstance() {
        return instance;
    }

    public synchronized String getCurrentConference() {
        return currentConference;
    }

    synchronized void onExternalAPIEvent(String name, ReadableMap data) {
        if (data == null || !data.hasKey("url")) {
            return;
        }
        String url = data.getString("url");
        if (BaseReactView.CONFERENCE_WILL_JOIN.equals(name)) {
            currentConference = url;
        } else if (BaseReactView.CONFERENCE_TERMINATED.equals(name) && url != null && url.equals(currentConference)) {
            currentConference = null;
        }
    }
}
