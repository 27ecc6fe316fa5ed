package com.norterix.watt;

import java.util.Map;

/**
 * Told by a ZYITWattView of the conference events that the JS side reports through ExternalAPI.
 */
public interface ZYITWattViewListener {
    void onConferenceJoined(Map<String, Object> data);

    void onConferenceTerminated(Map<String, Object> data);

    void onConferenceWillJoin(Map<String, Object> data);
}
