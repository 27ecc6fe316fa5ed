// Stand-in for react-native-webrtc's VideoTrackAdapter: only the flag the app reads.
package com.oney.WebRTCModule;

public class VideoTrackAdapter {
  public static boolean isTestingCacheVideoFlag = false;
}
